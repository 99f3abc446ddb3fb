/*
 * A full-screen popup that shows a ListBox's items in a vertical ScrollPane inside a menu
 * container. The menu is placed right under the box, or above it when there is no room below.
 */
package unnamed;

final class ListPopup extends PopupScreen {
	public ListPopup(ListBox owner) {
		super(true);
		this.owner = owner;
		menu = new Container();
		list = new ListBoxContent(this.owner);
		scroll = new ScrollPane(list, false, true);
		setVisible(false);
		menu.addChild(scroll, 5);
		addChild(menu, -1);
	}

	public final void layout() {
		// Intentionally left blank
	}

	//
	//
	// Logic:
	//
	//
	private final ListBox owner;

	//
	//
	// Content:
	//
	//
	private Container menu;
	private ListBoxContent list;
	ScrollPane scroll;

	public final void show() {
		fillScreen();
		int width = owner.getWidth2();
		int height = owner.getHeight2();
		// At most 5 rows plus 3 px are shown, so 8 items with a 14 px font give 73.
		int scrollHeight = 3 + Math.min(5, owner.items.size()) * owner.getFont().font.getHeight();
		Point position = owner.getPosition();
		if(position.y + height + scrollHeight <= getHeight2()) {
			menu.setBounds(position.x, position.y + height, width, scrollHeight);
		}
		else {
			menu.setBounds(position.x, position.y - scrollHeight, width, scrollHeight);
		}

		// Scrolling starts at the selected row.
		scroll.verticalScrollBar.setPosition(owner.getFont().font.getHeight() * owner.selectedIndex);
		UiUtils.showDialog(this);
	}

	public final void hide() {
		MainCanvas.getInstance().removeWidget(this);
	}

	/**
	 * A press reaching the popup itself closes it.
	 */
	public final void pointerPressed(int x, int y) {
		hide();
	}
}
