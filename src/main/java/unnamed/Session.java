package unnamed;

/**
 * One connection of the Dispatcher: a socket (SocketStream) or HTTP (HttpStream, one POST per
 * frame whose response carries the frames for the client). start() runs a reader thread that
 * hands every frame read to the Dispatcher; stop() closes the transport and ends that thread.
 */
public final class Session
  implements Runnable
{
  public Transport transport = null;

  private Dispatcher owner = null;
  // Each session decodes on its own, since a channel keeps its read buffer and cipher
  private EbusChannel channel = new EbusChannel();
  private FrameSlot slot = new FrameSlot();
  private Thread reader = null;

  public Session(Dispatcher owner, boolean socket)
  {
    this.owner = owner;
    this.transport = socket ? (Transport)new SocketStream() : new HttpStream();
  }

  public final synchronized void start()
  {
    this.reader = new Thread(this, "EbusReader");
    this.reader.start();
  }

  /**
   * True from start() to stop(): the session of a login.
   */
  final boolean isRunning()
  {
    return null != this.reader;
  }

  /**
   * Closes the transport and waits up to a second for the reader to leave, so that it cannot
   * close a later connection of the same transport.
   */
  public final void stop()
  {
    Thread t = this.reader;
    this.reader = null;
    this.transport.reset();
    for (int i = 0; (t != null) && (t != Thread.currentThread()) && t.isAlive() && (i < 20); i++)
    {
      try { Thread.sleep(50L); } catch (Throwable e) { }
    }
    this.slot.reset(-1);
  }

  /**
   * Sends one frame. An HTTP exchange still open (its response not read to the end) is waited
   * for first, up to 60 s, as HTTP carries one exchange at a time; chunked uploads do not wait.
   */
  final synchronized boolean send(byte[] frame)
  {
    for (int i = 0; (i < 600) && this.transport.isConnected() && !this.transport.isSocket() && !((HttpStream)this.transport).useChunked; i++)
    {
      try { Thread.sleep(100L); } catch (Throwable e) { }
    }
    return this.transport.writeAll(frame, 0) == frame.length;
  }

  /**
   * Reads the next frame, or null on timeout or when the connection ends.
   */
  final EbusMessage receive(int ttl)
  {
    return this.channel.receive(this.transport, this.slot, ttl);
  }

  /**
   * Reader loop. A socket session ends when its connection closes; an HTTP one idles between
   * exchanges until stop().
   */
  public final void run()
  {
    while (this.reader == Thread.currentThread())
    {
      try
      {
        if (this.transport.isConnected())
        {
          EbusMessage m = receive(60000);
          if ((m != null) && (this.reader == Thread.currentThread()))
          {
            this.owner.deliver(m);
          }
        }
        else if (this.transport.isSocket())
        {
          break;
        }
        else
        {
          Thread.sleep(100L);
        }
      }
      catch (Throwable e)
      {
        Log.log(e);
      }
    }
  }
}
