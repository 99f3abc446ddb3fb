/*
 * Provides a container for popups whose busy-state and show/hide calls go to the busy overlay of
 * the root screen taken at construction. It can size itself to fill the canvas or be centered at a
 * clamped preferred size. It tracks a focused widget for arrow-key traversal, lets close listeners
 * veto closing, and stops registered animations in disposeAll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Popup container bound to the root ScreenStack. Busy begin and end, show and hide are forwarded to
 * host.busyOverlay.
 */
public class PopupScreen extends Container {
	public PopupScreen() {
		// host is captured once, so the popup stays bound to the root screen present at
		// construction. If it is null, the busy and show methods do nothing and return false or
		// null.
		host = MainCanvas.getInstance().getRootScreen();
	}

	public PopupScreen(boolean modal) {
		this();
		this.modal = true;
	}

	public boolean isActive() {
		if (null == host)
			return false;
		return host.busyOverlay.isActive();
	}

	public String beginBusy(final int timeout, final ProgressSource progress) {
		if (null == host)
			return null;
		return host.busyOverlay.beginBusy(timeout, progress);
	}

	public void endBusy(final String label) {
		if (null == host)
			return;
		host.busyOverlay.endBusy(label);
	}

	public void onShow() {
		if (null == host)
			return;
		host.busyOverlay.onShow();
	}

	public void onHide() {
		if (null == host)
			return;
		host.busyOverlay.onHide();
	}

	public final void fillScreen() {
		MainCanvas screen = MainCanvas.getInstance();
		if (null != screen) {
			this.setBounds(0, 0,
					screen.getWidth(), screen.getHeight());
		}
	}

	public final void centerOnScreen() {
		MainCanvas screen = MainCanvas.getInstance();
		// Relayout runs first so the preferred sizes used below reflect the current content.
		relayout();
		int width, height;
		width = getPreferredWidth();
		// Width is clamped between half the screen and the screen width less 10, and height is
		// only capped at the screen height less 20. On a 240-wide screen, a preferred width of 60
		// becomes 120 and 300 becomes 230.
		if (width > screen.getWidth() - 10)
			width = screen.getWidth() - 10;
		else if (width < screen.getWidth() / 2)
			width = screen.getWidth() / 2;
		height = getPreferredHeight();
		if (height > screen.getHeight() - 20)
			height = screen.getHeight() - 20;
		this.setBounds((screen.getWidth() - width) / 2,
				(screen.getHeight() - height) / 2, width, height);
	}

	public final void setFocused(Widget widget) {
		if (widget == focused)
			return;
		focused = widget;
		invalidate();
	}

	public boolean canClose() {
		int size = closeListeners.size();
		// Listeners are asked last-added first, and the first refusal stops the scan and vetoes
		// the close; null entries are skipped.
		for (int i = size - 1; i >= 0; --i) {
			Object _o = closeListeners.elementAt(i);
			SelectionHandler _l = (SelectionHandler) _o;
			if (null != _l && !_l.canSelect(this))
				return false;
		}
		return true;
	}

	public final void addCloseListener(SelectionHandler listener) {
		if (null == listener)
			return;
		// Duplicates are ignored, so each listener is asked only once per close check.
		if (closeListeners.contains(listener))
			return;
		closeListeners.addElement(listener);
	}

	public final void removeCloseListener(SelectionHandler listener) {
		closeListeners.removeElement(listener);
	}

	public final synchronized void addDisposable(AnimatedGif object) {
		if (null == disposables)
			disposables = new Vector();
		if (null == object)
			return;
		if (disposables.contains(object))
			return;
		// start runs once per distinct object, when it is registered.
		object.start();
		disposables.addElement(object);
	}

	public final synchronized void disposeAll() {
		if (null == disposables)
			return;
		for (int i = 0, count = disposables.size(); i < count; ++i) {
			Object _object = disposables.elementAt(i);
			if (null != _object) {
				AnimatedGif object = (AnimatedGif) _object;
				// Animations are stopped by setting their stopped flag rather than by calling a
				// method on them.
				object.stopped = true;
			}
		}
		disposables.removeAllElements();
		// Dropping the list means a later addDisposable starts a fresh one.
		disposables = null;
	}

	public void keyStateChanged(int keyCode, boolean pressed) {
		int keyMapped = SyncWaiter.mapKeyToAction(keyCode);
		// UP/LEFT move focus back and RIGHT/DOWN forward; the pressed flag is not consulted.
		if (Canvas.UP == keyMapped || Canvas.LEFT == keyMapped)
			moveFocus(focused, false);
		if (Canvas.DOWN == keyMapped || Canvas.RIGHT == keyMapped)
			moveFocus(focused, true);
	}

	// the implementation helpers
	boolean modal = false;
	ScreenStack host = null;
	Widget focused = null;
	private Vector disposables = null;
	Vector closeListeners = new Vector();
}
