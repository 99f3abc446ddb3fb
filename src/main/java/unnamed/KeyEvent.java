package unnamed;

/**
 * Defaults to no target, key code 0 and not repeated.
 */
final class KeyEvent extends InputEvent {
	Widget target;
	int keyCode;
	boolean repeated;
	
	public KeyEvent() {
		target = null;
		keyCode = 0;
		repeated = false;
	}
}
