/*
 * Carries a name and caller data from openUrl to a StreamListener. The stream is handed over only
 * when the action's argument is a complete FileTransfer whose sink is a MemoryStream. Any other
 * case reports failure with a null stream.
 */
package unnamed;

/**
 * Passes a finished memory download to a StreamListener, then ends the busy label on screen if
 * screen is set by then.
 */
final class ResultCallback
  implements ActionHandler
{
  PopupScreen screen = null;
  String busyLabel = null;
  private String name = null;
  private Object data = null;
  private StreamListener listener = null;

  ResultCallback(NetworkSession l, String strName, StreamListener downloadCallback, Object objParam)
  {
    this.name = strName;
    this.data = objParam;
    this.listener = downloadCallback;
  }

  public final void onAction(Object objParam)
  {
    try
    {
      // With no listener, the finally still ends the busy label.
      if (this.listener == null) {
        return;
      }

      MemoryStream memStream = null;

      if ((objParam != null) && ((objParam instanceof FileTransfer)))
      {
        FileTransfer transfer = (FileTransfer)objParam;
        FileHandle sink = transfer.getSink();

        if ((transfer.isComplete()) && (sink != null) && ((sink instanceof MemoryStream)))
        {
          memStream = (MemoryStream)sink;
        }
      }

      if (memStream != null)
      {
        try
        {
          this.listener.loadStream(this.name, true, memStream.getInputStream(), this.data);
        }
        finally
        {
          // The memory stream is closed as soon as loadStream returns, so the listener must read
          // it during that call.
          memStream.closeStreams();
        }
      }
      else
      {
        this.listener.loadStream(this.name, false, null, this.data);
      }
    }
    finally
    {
      if (this.screen != null) this.screen.endBusy(this.busyLabel);
    }
  }
}
