/*
 * Records where the pointer was pressed and marks a drag once it moves more than 13 pixels on
 * either axis. Moves are forwarded only after that, so subclasses can tell taps from drags.
 */
package unnamed;

public abstract class TouchComponent extends Widget {
	/* methods implementing pointer input messages */
	public void pointerMoved(int x, int y) {
		final int THRESHOLD = 13;
		if (Math.abs(pressX - x) > THRESHOLD
				|| Math.abs(pressY - y) > THRESHOLD)
			moved = true;
		if (moved)
			super.pointerMoved(x, y);
	}

	public void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
		pressed = true;
		moved = false;
		super.pointerPressed(x, y);
	}

	public void pointerReleased(int x, int y) {
		moved = false;
		pressed = false;
		super.pointerReleased(x, y);
	}

	// touch button press tracking
	private int pressX = 0, pressY = 0;
	protected boolean pressed = false;
	protected boolean moved = false;
}
