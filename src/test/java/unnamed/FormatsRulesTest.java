package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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

    @Test
    public void gifFramesAreReadInPiecesShowThroughTransparentPixelsAndTakeNothingOfAnEarlierFile() {
        // red green, then a transparent pixel and a white one, each frame kept under the next
        byte[] two = gif(2, new int[] {1, -1, 0, 2, 0, 1}, new int[] {1, 2, 0, 2, 2, 3});
        GifDecoder decoder = new GifDecoder();
        // a few bytes a read, as from the network
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(two) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 4));
            }
        }));
        assertEquals(0xff0000, rgb(decoder.getFrame(1), 0));
        assertEquals(0xffffff, rgb(decoder.getFrame(1), 1));

        byte[] one = gif(2, new int[] {1, -1, 0, 1, 2});
        GifDecoder fresh = new GifDecoder();
        fresh.read(new ByteArrayInputStream(one));
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(one)));
        assertEquals(rgb(fresh.getFrame(0), 1), rgb(decoder.getFrame(0), 1));
    }

    /**
     * A GIF of width x 1 pixels with the colours red, green, blue and white; a frame is {disposal,
     * transparent index or -1, left, width, its colour indices...}.
     */
    private static byte[] gif(int width, int[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 'G', 'I', 'F', '8', '9', 'a', width, 0, 1, 0, 0x81, 0, 0, 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255);
        for (int[] f : frames) {
            write(out, 0x21, 0xf9, 4, f[0] << 2 | (f[1] < 0 ? 0 : 1), 0, 0, Math.max(f[1], 0), 0);
            write(out, 0x2c, f[2], 0, 0, 0, f[3], 0, 1, 0, 0, 2);
            // 3-bit codes: each index after a clear code (4), then the end code (5)
            long bits = 0;
            int n = 0;
            for (int i = 4; i < f.length; i++, n += 6) {
                bits |= (4L | f[i] << 3) << n;
            }
            bits |= 5L << n;
            int size = (n + 10) / 8;
            out.write(size);
            for (int i = 0; i < size; i++) {
                out.write((int) (bits >> 8 * i));
            }
            out.write(0);
        }
        out.write(0x3b);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    private static int rgb(Image image, int x) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void fillsColoursWidthsEmptyCompressedDataAndUnplayedSounds() throws Exception {
        byte[] b = new byte[4];
        TextUtil.clearBytes(b, 1, 3, (byte) 7);
        assertArrayEquals(new byte[] {0, 7, 7, 0}, b);
        assertEquals("3c88040", new ArgbColor(3, 200, 128, 64).toString());
        TextFont font = new TextFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        assertEquals(font.stringWidth("WW"), font.substringWidth("iiWW", 2, 2));
        assertEquals(0, Request.decompress(new byte[0]).length);
        // a sound the phone cannot play: its stream is closed
        final boolean[] closed = {false};
        TextUtil.playStream(new ByteArrayInputStream(new byte[8]) {
            public void close() {
                closed[0] = true;
            }
        }, "audio/amr");
        assertTrue(closed[0]);
    }
}
