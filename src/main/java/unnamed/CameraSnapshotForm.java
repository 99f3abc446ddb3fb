/*
 * Shows a live camera preview over the form and captures one still image through the Mobile Media
 * API. startPreview opens the capture player, places its video over the form's layout area and
 * starts it. The snap button starts a worker thread that asks the VideoControl for a snapshot,
 * first as PNG with a size, then with a size only, then in the default format. Snapshot, cancel
 * and sub-window select all end in finish, which stops the preview, stores the bytes in
 * snapshotData and notifies the host dialog at most once.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraSnapshotForm 
  extends FormPanel
  implements ActionHandler, SelectionHandler, java.lang.Runnable
{
  public CameraSnapshotForm (Dialog host)
  {
    super(false, MainCanvas.getInstance().getString("snp.title"));
    this.callback = host;

    final StatusBar menu = new StatusBar();
    menu.setLeftItem(this.snapButton);
    menu.setRightItem(this.cancelButton);
    menu.setCallback(this);
    setMenu(menu);

    final MainCanvas display = MainCanvas.getInstance();
    display.addScreen(new ScreenStack(this), this);
  }

  // starts camera preview
  // returns: true if succeeded
  // returns: false if failed
  public boolean startPreview (int width, int height)
  {
    // The size is only used later by run to build the snapshot query; it does not change the
    // preview size.
    this.snapshotWidth  = width;
    this.snapshotHeight = height;

  try
  {
    this.player = Manager.createPlayer("capture://video");
    final Player player = this.player;

    player.realize();

    // When the player offers no video control, the player is closed again and false is returned.
    this.videoControl = (VideoControl)player.getControl("VideoControl");

    final VideoControl video = this.videoControl;
    if (video == null)
    {
      stopPreview();
      return false;
    }

    final Container viewport = this.layout2;
    // The video is shown on the main canvas at the position and size of layout2, so it covers that
    // area of the form.
    video.initDisplayMode(1, MainCanvas.getInstance());
    video.setDisplayLocation(viewport.getX(), viewport.getY());
    video.setDisplaySize(viewport.getWidth2(), viewport.getHeight2());

    player.prefetch();
    video.setVisible(true);
    player.start();
    return true;
  }
  catch (final java.lang.Exception x1)
  {
    // cannot startPreview
    stopPreview();
    Log.log(x1);
    return false;
  }
  }

  private void stopPreview ()
  {
    final Player player = this.player;
    // Does nothing when no player is open; in that case the form is also not removed from the
    // display.
    if (player == null) return;

  try
  {
    // A failure in stop is ignored so that close and the widget removal still run.
    player.stop();
  }
  catch (java.lang.Exception x) {}

    player.close();
    this.player = null;

    MainCanvas display = MainCanvas.getInstance();
    display.removeWidget(this);
  }

  // result: null on failure
  private void finish (final byte[] result)
  {
    stopPreview();

    Dialog sink = this.callback;
    // Clearing callback before notifying means only the first finish reaches the host; a later
    // one, such as cancel after a snapshot, just stops the preview.
    this.callback = null;
    if (sink != null)
    {
      // The host reads the result from this public field while inside select; null means cancelled
      // or failed.
      this.snapshotData = result;
      sink.select(null);
    }
  }

  public void run ()
  {
  try
  {
  try
  {
{
  final VideoControl param = this.videoControl;
  StringBuffer buf = new StringBuffer();
  // With the defaults this builds "encoding=png&width=160&height=120".
  buf.append("encoding=png&width=");
  buf.append(this.snapshotWidth);
  buf.append("&height=");
  buf.append(this.snapshotHeight);
  final java.lang.String locator = buf.toString();
  // This runs on the worker thread started by onAction, so the event thread is not held while the
  // image is captured.
  final byte[] image = param.getSnapshot(locator);
  finish(image);
}
  }
  catch (final java.lang.Exception x1)
  // png not supported
  {
  try
  {
{
  final VideoControl param = this.videoControl;
  StringBuffer buf = new StringBuffer();
  // With the defaults this builds "width=160&height=120".
  buf.append("width=");
  buf.append(this.snapshotWidth);
  buf.append("&height=");
  buf.append(this.snapshotHeight);
  final java.lang.String locator = buf.toString();
  final byte[] image = param.getSnapshot(locator);
  finish(image);
}
  }
  catch (final java.lang.Exception x2)
  // metrics not supported
  {
{
  final VideoControl param = this.videoControl;
  // A null type asks the implementation for its default snapshot format.
  final byte[] image = param.getSnapshot(null);
  finish(image);
}
  }
  }
  }
  catch (final java.lang.Exception x)
  // failed to create encoded image
  {
    // Reached only when all three attempts fail; the host gets null in snapshotData.
    finish(null);
    Log.log(x);
  }
  }

  public void onAction (Object source)
  {
    if (source == this.snapButton)
    {
      // Each press starts a new thread; if two captures run, only the first to call finish reaches
      // the host.
      final Thread worker = new Thread(this);
      worker.start();
    }
    else if (source == this.cancelButton)
    {
      finish(null);
    }
  }

  public boolean canSelect (PopupScreen subwnd)
  {
    return true;
  }

  public void select (PopupScreen subwnd)
  {
    // A select from a sub-window is treated as a cancel.
    finish(null);
  }

  private Player player              = null;
  private VideoControl videoControl = null;

  private Dialog callback = null;

  public byte[] snapshotData = null;
  /**
   * Defaults that apply until startPreview sets the size.
   */
  private int    snapshotWidth  = 160;
  private int    snapshotHeight = 120;

  private ListItem2 snapButton   = new ListItem2(MainCanvas.getInstance().getString("snp.snap"));
  private ListItem2 cancelButton = new ListItem2(MainCanvas.getInstance().getString("btn.cancel"));
}
