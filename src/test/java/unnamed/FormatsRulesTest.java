package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of the data formats the pages rest on: XML, dates, text files, GIFs and the small helpers. */
@RunWith(PhoneRunner.class)
public class FormatsRulesTest {

    static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;

    @Test(timeout = 20000)
    public void xmlIsReadFromAStreamThatStaysOpenWithTextBeforeCDataAndInTheCallersEncoding() throws Exception {
        // As a socket's stream does, a read gives what has come, a few bytes (the body's tag
        // comes in two), and waits while nothing more has.
        InputStream open = new ByteArrayInputStream("<page>Hi you <body>Hi <![CDATA[<there>]]></body></page>".getBytes("UTF-8")) {
            boolean ended;

            public synchronized int read(byte[] b, int off, int len) {
                if (available() == 0 && !ended) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        ended = true;
                    }
                }
                return super.read(b, off, Math.min(len, 5));
            }
        };
        assertEquals("Hi <there>", new XmlDocument(open).root.nextChild().text);
        byte[] latin = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><a>\u00e9</a>".getBytes("UTF-8");
        assertEquals("\u00e9", new XmlDocument(new ByteArrayInputStream(latin), "utf-8", true).root.text);
    }

    @Test
    public void datesKeepTheirDayWestOfGreenwichAndBeforeTheEpoch() {
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // the registration's birth date
            assertEquals("1980/06/15 00:00:00", CalendarDate.parse("1980/06/15").toString());
        } finally {
            TimeZone.setDefault(home);
        }
        assertEquals("1968/12/31 00:00:00", new CalendarDate(-366 * DAY).toString());
        assertEquals("1969/01/01 12:00:00", new CalendarDate(-365 * DAY + 12 * HOUR).toString());
        CalendarDate eve = new CalendarDate(-1), epoch = new CalendarDate(0);
        assertEquals(1, CalendarDate.daysBetween(epoch, eve));
        assertFalse(CalendarDate.isBetween(epoch, new CalendarDate(DAY), eve));
        CalendarDate morning = new CalendarDate(-14 * HOUR);
        morning.setHour(11);
        assertEquals("1969/12/31 11:00:00", morning.toString());
    }

    @Test
    public void aTextFileOfSeveralChunksIsShownWhole() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 7000; i++) {
            // 3 bytes in UTF-8, so the chunks of 8192 bytes end inside a character
            text.append("a\u00e9");
        }
        assertEquals(text.toString(), shown(text.toString()));
        String full = text.toString().replace('\u00e9', 'b').substring(0, 8192);
        assertEquals(full, shown(full));
    }

    /** The paragraphs a page shows for that text as a UTF-8 file. */
    private static String shown(String text) throws Exception {
        PageView page = new PageView();
        MemoryStream file = new MemoryStream();
        byte[] bytes = text.getBytes("UTF-8");
        file.write(bytes, 0, bytes.length);
        assertTrue(page.loadReader(file, "utf-8"));
        StringBuffer sb = new StringBuffer();
        for (Object item : PageView.getPendingItems(page)) {
            if (item instanceof ParagraphItem && ((ParagraphItem) item).paragraph != null) {
                sb.append(((ParagraphItem) item).paragraph);
            }
        }
        return sb.toString();
    }
}
