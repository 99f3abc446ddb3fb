/*
 * Combines a header bar of columns with a TableList of grouped rows, which MenuScroller scrolls.
 * Each group is a TableRow whose children are its title, if there is one, followed by its item
 * strings. Its integer type is kept in the row's id. Reads and writes of the rows lock the
 * view.records vector. Changes then call invalidate so the table repaints.
 */
package unnamed;

/**
 * Pairs a header bar model with a scrollable table view. The constructor adds both through
 * super.addChild.
 */
public final class MenuPanel extends Container {
	public HeaderBar model = null;
	public TableList view = null;
	private MenuScroller scroller = null;

	/**
	 * The view is built against this panel and the header, and the scroller wraps the view. The
	 * header is then told the scroller, so it can follow the table's scrolling.
	 */
	public MenuPanel() {
		super();

		model = new HeaderBar();
		view = new TableList(this, model);
		scroller = new MenuScroller(this, view, true, true);

		super.addChild(model, 3);
		super.addChild(scroller, 5);
		model.scrollPane = scroller;
	}

	/**
	 * Ignores null, and a listener already registered by equals.
	 */
	public final void addListener(IndexListener listener) {
		if (listener == null || view.listeners.contains(listener))
			return;

		view.listeners.addElement(listener);

		return;
	}
	
	/**
	 * Refuses outside children, so the panel keeps only its header bar and scroller.
	 */
	public final boolean addChild(Widget child, int align) {
		return false;
	}

	/**
	 * A disabled header still gets the panel's width, with zero height.
	 */
	public final void setSize(int width, int height) {
		super.setSize(width, height);

		// Set a default width
		if (false == model.isEnabled())
			model.setSize(width, 0);

		return;
	}

	public final void setEnabled(boolean flag) {
		boolean old = model.isEnabled();

		super.setEnabled(flag);
		// Restores the header bar's own enabled flag after super, so enabling the panel leaves the
		// header bar unchanged.
		model.setEnabled(old);

		return;
	}

	public final void requestFocus() {
		view.requestFocus();

		return;
	}

	/**
	 * Counts the icons added, not the groups.
	 */
	public final int getItemCount() {
		return view.icons.size();
	}

	public final void addIcon(Picture icon) {
		if (icon != null) {
			view.icons.addElement(icon);
			// The widest icon and minimum row height grow to the largest icon added.
			view.maxIconWidth = Math.max(icon.getWidth(), view.maxIconWidth);
			view.minRowHeight = Math.max(icon.getHeight(), view.minRowHeight);
		}

		return;
	}

	public final void addTextWithValue(String text, int color, double value) {
		model.addColumn(text, color, value, -1);

		return;
	}

	//
	// Table
	//
	public final int getGroupCount() {
		return view.records.size();
	}

	/**
	 * Appends a group with type -1, no colour and no items.
	 */
	public final void addGroup(String group) {
		addGroupStyled(group, -1, null, null);

		return;
	}

	public final void addGroupWithItems(String group, int type, String[] items) {
		addGroupStyled(group, type, null, items);

		return;
	}

	public final void addGroupStyled(String group, int type, RgbColor color, String[] items) {
		insertGroupAt(group, type, color, items, -1);

		return;
	}

	public final void insertGroup(String group, int type, String[] items, int position) {
		insertGroupAt(group, type, null, items, position);

		return;
	}

	/**
	 * Child 0 is the title only when group is non-null; items follow in array order. A negative
	 * position or one at or past the count appends: with 3 groups, position 3 appends and position
	 * 1 inserts before the old second group.
	 */
	public final void insertGroupAt(String group, int type, RgbColor color, String[] items, int position) {
		TableRow record = new TableRow(type, color);

		if (group != null)
			record.children.addElement(group);

		if (items != null)
			for (int i = 0; i < items.length; ++i)
				record.children.addElement(items[i]);
		if (position < 0 || position >= getGroupCount())
			view.records.addElement(record);
		else
			view.records.insertElementAt(record, position);

		relayout();
		invalidate();

		return;
	}

	/**
	 * Returns null for any index outside the groups or the chosen group's children.
	 */
	public final String getItemText(int groupIndex, int childIndex) {
		synchronized (view.records) {
			if (groupIndex < 0 || childIndex < 0 || groupIndex >= getGroupCount())
				return null;

			TableRow record = (TableRow) view.records.elementAt(groupIndex);

			if (record == null || childIndex >= record.children.size())
				return null;

			return (String) record.children.elementAt(childIndex);
		}
	}

	public final void setItemText(int groupIndex, int childIndex, String newText) {
		synchronized (view.records) {
			if (groupIndex < 0 || childIndex < 0 || groupIndex >= getGroupCount())
				return;

			TableRow record = (TableRow) view.records.elementAt(groupIndex);

			if (record == null || childIndex >= record.children.size())
				return;

			record.children.setElementAt(newText, childIndex);
		}

		invalidate();

		return;
	}

	/**
	 * Returns the group's type for any valid child index. An invalid index also gives -1, the type
	 * that addGroup uses.
	 */
	public final int getItemType(int groupIndex, int childIndex) {
		synchronized (view.records) {
			if (groupIndex < 0 || childIndex < 0 || groupIndex >= getGroupCount())
				return -1;

			TableRow record = (TableRow) view.records.elementAt(groupIndex);

			if (record == null || childIndex >= record.children.size())
				return -1;

			return record.id;
		}
	}

	/**
	 * Refuses a type not below the icon count; negative types pass. An unchanged type skips the
	 * repaint.
	 */
	public final void setGroupType(int groupIndex, int type) {
		if (type >= getItemCount())
			return;

		synchronized (view.records) {
			if (groupIndex < 0 || groupIndex >= getGroupCount())
				return;

			TableRow record = (TableRow) view.records.elementAt(groupIndex);

			if (record == null || record.id == type)
				return;

			record.id = type;
		}

		invalidate();

		return;
	}

	public final void removeGroup(int groupIndex) {
		synchronized (view.records) {
			if (groupIndex < 0 || groupIndex >= getGroupCount())
				return;

			// Removing the selected group clears the selection first; removing one before it
			// keeps the same group selected.
			if (groupIndex == view.selectedRow)
				setSelectedRow(-1);
			else if (groupIndex < view.selectedRow)
				setSelectedRow(view.selectedRow - 1);

			view.records.removeElementAt(groupIndex);
		}

		invalidate();

		return;
	}

	/**
	 * Clears the selection and scrolls back to the top before emptying the rows; header columns
	 * and icons are kept.
	 */
	public final void clearGroups() {
		view.selectedRow = -1;

		ScrollBar bar = scroller.verticalScrollBar;

		if (bar != null)
			bar.setPosition(0);

		synchronized (view.records) {
			view.records.removeAllElements();
		}

		invalidate();

		return;
	}

	/**
	 * An unchanged setting skips the repaint.
	 */
	public final void setGridLines(boolean show) {
		if (view.showGridLines == show)
			return;

		view.showGridLines = show;

		invalidate();

		return;
	}

	public final void setSelectedRow(int index) {
		view.setSelectedRow(index);

		return;
	}

	//
	// Inherited
	//
	public final int getPreferredWidth() {
		// The width comes from the header bar alone.
		return model.getPreferredWidth();
	}

	public final int getPreferredHeight() {
		int h = 0;

		// The header bar adds height only while enabled.
		if (model.isEnabled())
			h += model.getPreferredHeight();

		h += scroller.getPreferredHeight();

		return h;
	}
}
