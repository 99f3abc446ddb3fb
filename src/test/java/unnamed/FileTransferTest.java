/*
 * Runs memory downloads and uploads of several chunks through the logged-in service endpoint and
 * compares the bytes with the server's data folder. It checks that a missing file gives no
 * transfer and sets lastErrorCode. It shows that a request blocked on the shared waiting monitor
 * keeps waiting through foreign notifyAll calls until cancelPending. It also cancels an upload
 * whose source blocks after its first chunk, and checks that the server's hidden part file goes
 * and no stored file appears. The tests share one login and the server's data folder.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * File transfers of the logged-in client with the server, through the calls the program's own
 * callers make (NetworkSession.openDownloadDefault for memory downloads, openUpload for a
 * script's fileUpload, FileTransfer.cancel for the transfer list's cancel button).
 */
@RunWith(PhoneRunner.class)
public class FileTransferTest {

    /**
     * The server's data folder, set once in logIn and read by every test to place and find files.
     */
    private static File data;

    @BeforeClass
    public static void logIn() {
        data = (File) Phone.server("getData");
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
    }

    /** Bytes 0, 1, ... 250, 0, 1, ...: no chunk looks like its neighbour. */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // 251 is prime, so the pattern's period never lines up with a power-of-two chunk size;
            // for example, byte 251 is 0 again and byte 256 is 5.
            b[i] = (byte) (i % 251);
        }
        return b;
    }

    /**
     * Polls until the transfer stops; the assert then fails the test if Phone.until gave up while
     * the transfer was still running.
     */
    private static void waitEnd(final FileTransfer t) {
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return !t.isRunning();
            }
        });
        assertFalse("transfer still running", t.isRunning());
    }

    @Test
    public void downloadAndUploadOfSeveralChunks() throws Exception {
        // 40000 bytes make the download span several chunks, and the first 20000 make the upload
        // span more than one.
        byte[] content = bytes(40000);
        File source = new File(data, "files/transfers/sample.bin");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), content);
        FileTransfer down = Screens.serviceEndpoint.openDownloadDefault("transfers/sample.bin", new MemoryStream(), false, null);
        assertNotNull(down);
        waitEnd(down);
        assertTrue(down.isComplete());
        // The memory sink is read back whole and must equal the file the server served.
        assertArrayEquals(content, ((MemoryStream) down.getSink()).buffer.toByteArray());

        MemoryStream upload = new MemoryStream();
        upload.write(content, 0, 20000);
        // Offset 0 uploads the stream from its start, and the "notes/first.bin" path is checked
        // below as "uploads/notes_first.bin".
        FileTransfer up = Screens.serviceEndpoint.openUpload(upload, 0, "notes/first.bin", false, null);
        assertNotNull(up);
        waitEnd(up);
        assertTrue(up.isComplete());
        File stored = new File(data, "uploads/notes_first.bin");
        // Completion at the client can come before the server has written the file, so the test
        // waits for it to exist before reading it.
        Transfers.waitFile(stored, true);
        byte[] expected = new byte[20000];
        System.arraycopy(content, 0, expected, 0, expected.length);
        assertArrayEquals(expected, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void aMissingFileStartsNoDownload() {
        // A missing source gives null instead of a transfer, and the endpoint keeps the server's
        // error code.
        assertNull(Screens.serviceEndpoint.openDownloadDefault("transfers/missing.bin", new MemoryStream(), false, null));
        assertEquals(0x0194, Screens.serviceEndpoint.lastErrorCode);
    }

    /** A request waits its whole time for its reply while the replies to other requests wake the waiters. */
    @Test
    public void aRequestWaitsForItsReplyWhileOtherRepliesCome() throws Exception {
        // A one-element array lets the anonymous thread report back to the test thread.
        final boolean[] done = {false};
        Thread chunk = new Thread() {
            public void run() {
                // a chunk of no running upload, which the server does not answer
                Screens.serviceEndpoint.sendRequestBytes(5, null, "i:none\0".getBytes(), false);
                done[0] = true;
            }
        };
        chunk.start();
        // 150 rounds of 20 ms give about three seconds of wake-ups, each acting like the reply to
        // some other request.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            // as a reply to another request does
            synchronized (Screens.serviceEndpoint.waiting) {
                Screens.serviceEndpoint.waiting.notifyAll();
            }
        }
        // The sender must still be blocked, because none of those wake-ups carried its own reply.
        assertFalse(done[0]);
        // cancelPending releases the waiting request; join then gives it up to five seconds to set
        // done.
        Screens.serviceEndpoint.cancelPending();
        chunk.join(5000);
        assertTrue(done[0]);
    }

    /** An upload cancelled after its first chunk: the server drops what it has and stores nothing. */
    @Test
    public void aCancelledUploadIsDropped() {
        // gate and open hold back every read after the first until the test has cancelled the
        // upload.
        final Object gate = new Object();
        final boolean[] open = {false};
        FileHandle slow = new FileHandle() {
            private int reads;

            public long getSize() {
                return 32000;
            }

            public boolean skip(long n) {
                return true;
            }

            public int read(byte[] buffer, int offset, int count) {
                // The first read reports count bytes without filling them, so one full chunk
                // leaves at once; later reads block on the gate.
                if (reads++ == 0) {
                    return count;
                }
                synchronized (gate) {
                    while (!open[0]) {
                        try {
                            gate.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the read as if the source were empty.
                            return -1;
                        }
                    }
                }
                return -1;
            }

            public void closeStreams() {
            }

            public String getUrl() {
                return "slow";
            }
        };
        FileTransfer up = Screens.serviceEndpoint.openUpload(slow, 0, "cancelled.bin", false, null);
        assertNotNull(up);
        final File[] part = {null};
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                File[] files = new File(data, "uploads").listFiles();
                for (int k = 0; files != null && k < files.length; k++) {
                    // A hidden file of 16000 bytes in uploads is the server's part file after the
                    // first chunk.
                    if (files[k].getName().startsWith(".") && files[k].length() == 16000) {
                        part[0] = files[k];
                    }
                }
                return part[0] != null;
            }
        });
        assertNotNull("no first chunk at the server", part[0]);
        // The cancel comes while the second read is still blocked, so no further chunk can be sent
        // before it.
        up.cancel();
        synchronized (gate) {
            open[0] = true;
            gate.notifyAll();
        }
        assertTrue(up.isCancelled());
        // The server drops the part file once it learns of the cancel, and the final name must
        // never appear.
        Transfers.waitFile(part[0], false);
        assertFalse(new File(data, "uploads/cancelled.bin").exists());
    }
}
