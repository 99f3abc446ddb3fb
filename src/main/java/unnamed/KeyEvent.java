package unnamed;

/**
 * Defaults to no target, index 0 and collapsed.
 */
final class KeyEvent extends InputEvent {
	Widget target;
	int index;
	boolean expanded;
	
	public KeyEvent() {
		target = null;
		index = 0;
		expanded = false;
	}
}
