/*
 * Thread that waits about 300 ms and then hands the target FileTransfer an empty chunk at offset
 * 0. It does nothing when the target is null.
 */
package unnamed;

final class DelayedRequest extends Thread
{
  private FileTransfer target = null;

  DelayedRequest(NetworkSession l, FileTransfer xtTarget)
  {
    this.target = xtTarget;
  }

  public final void run()
  {
    if (this.target == null) {
      return;
    }

    try { Thread.sleep(300L); }
    catch (Exception e)
    {
    }

    this.target.acceptChunk(0, new byte[0]);
  }
}
