package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A file upload or download over the Ebus session. As a ProgressSource it reports its progress in
 * percent (getValue) and is cancelled through abort, as the busy overlay does. The listener is told
 * once, when the transfer ends: complete, failed or cancelled.
 *
 * Transfer protocol. Bodies are key:value fields, each ended by NUL; in a data chunk a second NUL
 * ends the fields and the raw data follows. A chunk holds 1 to 16000 data bytes, so that a body
 * stays within the 16384 bytes a frame may carry. Pushes from the server have no context and get
 * no reply. Transfer ids are the server's, unique among its running transfers.
 *
 * Download
 *   client  REQU /7  p:(source path) l:(locale)
 *   server  RESP 0   i:(id) l:(size in bytes) p:(source path)      any other code: no transfer
 *   client  REQU /8  i:(id)                        start; socket only, and only when size > 0
 *   server  REQU /5  i:(id) o:(offset) NUL (data)  pushed in order; offset = bytes sent before;
 *                                                  the download is complete at offset+data = size
 * Upload
 *   client  REQU /4  p:(server file tag) l:(bytes to send) [a:1 = compress the file]
 *   server  RESP 0   i:(id) l:(bytes to send)                      any other code: no transfer
 *   client  REQU /5  i:(id) o:(offset) NUL (data)  sent in order, no reply; the upload is complete
 *                                                  when offset+data = l
 * Cancel    client  REQU /6  i:(id)    the client has given up; the server sends no more for it
 * Failure   server  REQU /9  i:(id)    the server has given up; the client ends it as failed
 *
 * In HTTP mode the download's data pushes (REQU /5) make up the response to the second POST
 * (X-DID: id, body ">") and no REQU /8 is sent; the upload's chunks (REQU /5) are the chunks of the
 * second POST (X-TID: id, chunked).
 */
public final class FileTransfer
  implements ProgressSource, Runnable
{
  private static final int CHUNK_SIZE = 16000;

  /** Running transfers by id. */
  private static Hashtable transfers = new Hashtable();

  private NetworkSession owner = null;
  private Session session = null;
  private boolean upload = false;
  private FileHandle file = null;
  private ActionHandler listener = null;
  private String id = null;
  private String name = null;
  private String path = null;
  private long total = 0L;
  private long done = 0L;
  private boolean running = true;
  private boolean complete = false;
  private boolean cancelled = false;

  /**
   * Starts the transfer that the server has opened with the reply. A size of 0 or less starts
   * nothing: the caller either ends it (acceptChunk) or drops it.
   */
  public FileTransfer(NetworkSession owner, Session sess, boolean bUpload, FileHandle file, boolean bSilent, EbusMessage reply, String strName, ActionHandler listener)
  {
    this.owner = owner;
    this.session = sess;
    this.upload = bUpload;
    this.file = file;
    this.name = strName;
    this.listener = listener;

    if (null != reply.content)
    {
      reply.parseProperties(true);
    }
    this.id = reply.getString("i", "");
    this.total = reply.getLong("l", bUpload ? file.getSize() : -1L);
    this.path = bUpload ? file.getUrl() : reply.getString("p", strName);

    if (this.total > 0L)
    {
      transfers.put(this.id, this);
      if (bUpload)
      {
        new Thread(this, "Upload").start();
      }
      else if (sess.transport.isSocket())
      {
        owner.sendRequestWith(sess, 8, null, fields(this.id, -1L), true);
      }
    }
  }

  /**
   * "i:id" and, for offset 0 or more, "o:offset" and the NUL that ends the fields of a chunk.
   */
  private static byte[] fields(String strId, long lOffset)
  {
    return new StringBuffer().append("i:").append(strId).append('\000').append(lOffset < 0L ? "" : "o:" + lOffset + "\000\000").toString().getBytes();
  }

  public static Hashtable getTransfers()
  {
    return transfers;
  }

  /**
   * Ends every running transfer as failed; the session is gone.
   */
  public static void clearAll()
  {
    Vector all = new Vector();
    synchronized (transfers)
    {
      for (Enumeration e = transfers.elements(); e.hasMoreElements();)
      {
        all.addElement(e.nextElement());
      }
    }
    for (int i = 0; i < all.size(); i++)
    {
      ((FileTransfer)all.elementAt(i)).end(false);
    }
  }

  /**
   * Takes the pushed data chunks (5) and failures (9) of running transfers.
   */
  public static boolean handleMessage(EbusMessage m)
  {
    m.parseProperties(false);
    FileTransfer t = (FileTransfer)transfers.get(m.getString("i", ""));
    if (null == t)
    {
      return false;
    }
    if (5 == m.requestNumber)
    {
      t.acceptChunk(m.getInt("o", -1), null == m.content ? new byte[0] : m.content);
      return true;
    }
    if (9 == m.requestNumber)
    {
      t.end(false);
      return true;
    }
    return false;
  }

  /**
   * Writes a downloaded chunk to the sink; a chunk out of place or a failed write ends the
   * transfer as failed.
   */
  public final void acceptChunk(int iOffset, byte[] data)
  {
    if (!this.running)
    {
      return;
    }
    if ((iOffset != this.done) || !this.file.write(data, 0, data.length))
    {
      end(false);
      return;
    }
    this.done += data.length;
    if (this.done >= this.total)
    {
      end(true);
    }
  }

  /**
   * Upload thread: sends the file from where it stands, chunk after chunk.
   */
  public final void run()
  {
    byte[] buf = new byte[CHUNK_SIZE];
    int n;
    while (this.running && (this.done < this.total) && ((n = this.file.read(buf, 0, buf.length)) > 0))
    {
      byte[] head = fields(this.id, this.done);
      Request r = new Request(this.owner);
      r.session = this.session;
      r.sequence = this.owner.nextId();
      r.compress = this.owner.compress;
      r.encrypt = this.owner.encrypt;
      r.requestNumber = 5;
      r.body = new byte[head.length + n];
      System.arraycopy(head, 0, r.body, 0, head.length);
      System.arraycopy(buf, 0, r.body, head.length, n);
      if (!this.owner.send(r))
      {
        break;
      }
      this.done += n;
    }
    // Over HTTP the empty last chunk ends the POST, whose response tells that all has come
    end((this.done >= this.total) && (this.session.transport.isSocket() || (0 == this.session.transport.writeAll(new byte[0], 0))));
  }

  private void end(boolean bComplete)
  {
    synchronized (this)
    {
      if (!this.running)
      {
        return;
      }
      this.running = false;
      this.complete = bComplete;
    }
    transfers.remove(this.id);
    if (this.session != this.owner.session)
    {
      this.session.stop();
      this.owner.sessions.removeElement(this.session);
    }
    // A memory sink keeps its data for the listener, who closes it after reading.
    if (this.upload || !(this.file instanceof MemoryStream))
    {
      this.file.closeStreams();
    }
    if (null != this.listener)
    {
      this.listener.onAction(this);
    }
  }

  /**
   * Cancels a running transfer and tells the server.
   */
  public final void cancel()
  {
    if (!this.running)
    {
      return;
    }
    this.cancelled = true;
    this.owner.sendRequestWith(this.owner.session, 6, null, fields(this.id, -1L), true);
    end(false);
  }

  /**
   * Cancel request from the busy overlay.
   */
  public final boolean abort()
  {
    cancel();
    return true;
  }

  /**
   * Progress in percent.
   */
  public final double getValue()
  {
    if (this.total <= 0L)
    {
      return this.complete ? 100.0 : 0.0;
    }
    return this.done * 100.0 / this.total;
  }

  public final long getTotalSize()
  {
    return this.total;
  }

  /**
   * Server file tag of an upload; local file (or "Memory/body") of a download.
   */
  public final String getFileName()
  {
    return this.name;
  }

  /**
   * Local file of an upload; source path of a download.
   */
  public final String getFilePath()
  {
    return this.path;
  }

  public final boolean isUpload()
  {
    return this.upload;
  }

  public final FileHandle getSink()
  {
    return this.file;
  }

  public final boolean isComplete()
  {
    return this.complete;
  }

  public final boolean isRunning()
  {
    return this.running;
  }

  public final boolean isCancelled()
  {
    return this.cancelled;
  }
}
