package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of the data formats the pages rest on: XML, dates, text files, GIFs and the small helpers. */
@RunWith(PhoneRunner.class)
public class FormatsRulesTest {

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
}
