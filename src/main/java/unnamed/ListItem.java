package unnamed;

//
// A ListItem is single item stored inside ListBox.
//

public final class ListItem {
	// Owner - list box object.
	final ListBox owner;

	// Label and icon (can be null/no icon state).
	String text;
	public Picture icon;

	public ListItem(ListBox owner, String text, Picture icon) {
		this.owner = owner;
		this.text = text;
		this.icon = icon;
	}
}
