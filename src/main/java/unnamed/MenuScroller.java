package unnamed;

final class MenuScroller extends ScrollPane {
	private MenuPanel owner = null;

	public MenuScroller(MenuPanel ownerIn, Widget child, boolean sVert, boolean sHoriz) {
		super(child, true, true);

		owner = ownerIn;
		// Updates when a bar moves, without an extra step.
		directScroll = true;
	}

	public final void onChanged(Object sender, int type, boolean state) {
		super.onChanged(sender, type, state);

		MenuPanel menu = owner;

		// Keeps the header bar horizontally aligned with the table as it scrolls.
		if (menu.model.getX() != menu.view.getX()) {
			menu.model.setPosition(menu.view.getX(), menu.model.getY());
			menu.model.invalidate();
		}

		return;
	}
}
