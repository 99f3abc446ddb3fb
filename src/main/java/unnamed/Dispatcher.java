package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Request queue and message router under NetworkSession. Requests get a q number and wait in
 * pending until the worker sends them (processNext). Frames read by the sessions wait in replies
 * until the worker dispatches them (processReply): a reply goes to the caller waiting for its q
 * in waiting; a request pushed by the server goes, in order and on a thread of its own, to the
 * Filter registered for its context and request number; a pushed request 2 without context means
 * the server has ended the session.
 */
public abstract class Dispatcher
{
  /** Current main session. */
  public Session session = null;
  /** Extra sessions opened for HTTP transfers. */
  Vector sessions = new Vector();
  /** q (as text) to the reply, or to the placeholder while the reply has not come. */
  Hashtable waiting = new Hashtable();
  /** Requests to send; the worker sleeps on it and is woken for new requests and frames. */
  Vector pending = new Vector();
  /** Set when the server has ended the session: the worker stops and does not reconnect. */
  public boolean kickedOut = false;
  /** Set when a disconnect is requested: the worker stops. */
  boolean stopRequested = false;
  /** Time of the last frame sent. */
  long lastActivity = 0L;

  private Vector replies = new Vector();
  private Vector pushes = new Vector();
  private Hashtable routes = new Hashtable();
  private EbusChannel channel = new EbusChannel();
  private EbusAddress target = EbusAddress.parse("0");
  private int lastId = 0;

  protected Dispatcher()
  {
    this.session = new Session(this, true);
  }

  /**
   * Routes pushed requests with this context (null for none) and number to the filter,
   * replacing an earlier one.
   */
  public final boolean addRoute(String strContext, int iRequest, Filter f)
  {
    this.routes.put(strContext + "/" + iRequest, f);
    return true;
  }

  public final boolean removeRoute(String strContext, int iRequest)
  {
    return null != this.routes.remove(strContext + "/" + iRequest);
  }

  /**
   * Next q number, from 1 up.
   */
  final synchronized int nextId()
  {
    if (++this.lastId <= 0)
    {
      this.lastId = 1;
    }
    return this.lastId;
  }

  final void enqueue(Request r)
  {
    synchronized (this.pending)
    {
      this.pending.addElement(r);
      this.pending.notifyAll();
    }
  }

  /**
   * Called by a session's reader for each frame read. The end of the session is taken at once,
   * before the reader can find the connection closed.
   */
  final void deliver(EbusMessage m)
  {
    if (m.request && (2 == m.requestNumber) && (null == m.context))
    {
      this.kickedOut = true;
      return;
    }
    synchronized (this.pending)
    {
      this.replies.addElement(m);
      this.pending.notifyAll();
    }
  }

  /**
   * Encodes and sends one request. A caller waiting for its reply is woken at once when the
   * send fails.
   */
  final boolean send(Request r)
  {
    byte[] frame;
    synchronized (this.channel)
    {
      this.channel.sequence = r.sequence;
      frame = this.channel.encodeMessage(r.compress, r.encrypt, this.target, r.context, r.requestNumber, r.body);
    }
    this.lastActivity = System.currentTimeMillis();
    if ((null != frame) && r.session.send(frame))
    {
      return true;
    }
    synchronized (this.waiting)
    {
      this.waiting.remove(Integer.toString(r.sequence));
      this.waiting.notifyAll();
    }
    return false;
  }

  /**
   * Sends every queued request.
   */
  final void processNext()
  {
    for (;;)
    {
      Request r;
      synchronized (this.pending)
      {
        if (this.pending.size() <= 0)
        {
          return;
        }
        r = (Request)this.pending.elementAt(0);
        this.pending.removeElementAt(0);
      }
      send(r);
    }
  }

  /**
   * Dispatches one frame read by the sessions; false when there was none.
   */
  final boolean processReply()
  {
    EbusMessage m;
    synchronized (this.pending)
    {
      if (this.replies.size() <= 0)
      {
        return false;
      }
      m = (EbusMessage)this.replies.elementAt(0);
      this.replies.removeElementAt(0);
    }
    if (!m.request)
    {
      String strID = Integer.toString(m.sequence);
      synchronized (this.waiting)
      {
        // A reply nobody waits for any more (timed out, cancelled, not awaited) is dropped.
        if (this.waiting.containsKey(strID))
        {
          this.waiting.put(strID, m);
          this.waiting.notifyAll();
        }
      }
    }
    else
    {
      // Filters may run script functions, which wait for a script busy in a request; so pushes
      // go to a thread of their own, in order, and the replies that script waits for still come.
      synchronized (this.pushes)
      {
        this.pushes.addElement(m);
        if (1 == this.pushes.size())
        {
          new Thread(new Runnable() {
            public void run()
            {
              routePushes();
            }
          }).start();
        }
      }
    }
    return true;
  }

  /**
   * Hands the queued pushes to the filters of their context and number, one after the other.
   */
  private void routePushes()
  {
    for (;;)
    {
      EbusMessage m;
      synchronized (this.pushes)
      {
        if (this.pushes.isEmpty())
        {
          return;
        }
        m = (EbusMessage)this.pushes.elementAt(0);
      }
      Filter f = (Filter)this.routes.get(m.context + "/" + m.requestNumber);
      try
      {
        if (f != null)
        {
          f.accept(m);
        }
      }
      catch (Throwable e)
      {
        Log.log(e);
      }
      synchronized (this.pushes)
      {
        this.pushes.removeElementAt(0);
      }
    }
  }

  /**
   * Sends one request on the session and reads its reply right here, for use while no worker
   * runs (login and the requests before it). Other frames read meanwhile are dropped. Returns
   * null when the send fails, the connection ends or the time runs out.
   */
  final EbusMessage requestRaw(Session s, boolean bCompress, boolean bEncrypt, int iRequest, String strContext, byte[] body, int iTimeout)
  {
    Request r = new Request(this);
    r.session = s;
    r.sequence = nextId();
    r.compress = bCompress;
    r.encrypt = bEncrypt;
    r.requestNumber = iRequest;
    r.context = strContext;
    r.body = body;

    long lEnd = System.currentTimeMillis() + iTimeout;
    try
    {
      if (!send(r))
      {
        return null;
      }
      EbusMessage m;
      long lLeft;
      while (((lLeft = lEnd - System.currentTimeMillis()) > 0L) && (null != (m = s.receive((int)lLeft))))
      {
        if ((!m.request) && (m.sequence == r.sequence))
        {
          return m;
        }
      }
    }
    catch (Throwable e)
    {
      Log.log(e);
    }
    return null;
  }
}
