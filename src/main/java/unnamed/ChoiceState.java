package unnamed;

/**
 * Defaults to no target, index 0 and collapsed.
 */
final class ChoiceState extends Extent {
	Widget target;
	int index;
	boolean expanded;
	
	public ChoiceState() {
		target = null;
		index = 0;
		expanded = false;
	}
}
