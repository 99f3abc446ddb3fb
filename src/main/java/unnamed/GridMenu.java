/*
 * A grid of icon and text cells laid out left to right and wrapped into rows of equal cells. Cell
 * width and height are derived from the widest and tallest item and cached under the layoutDirty
 * and paintDirty flags. With autoHeight, each size takes the larger of the two, so cells come out
 * square. Keys move the selection one cell or one row at a time. A short FIRE press or a tap on
 * the selected cell selects it again, which notifies actionListener, and a press held 500 ms or
 * longer opens contextMenu. A change of selection scrolls an enclosing ScrollPane and notifies
 * selectionListener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GridMenu extends TouchComponent {
	/**
	 * Half the gap around a cell; cellSpacing, twice this, is added to both cell sizes. setPadding
	 * refuses non-positive values, so cellSpacing is at least 2 and a cell width used as a divisor
	 * is never zero.
	 */
	private int padding = 0x2;
	private int cellSpacing = padding << 1;

	public boolean autoHeight = true, hasBackground = false;
	/**
	 * When false, addItem discards the text and refuses items that have no picture.
	 */
	private boolean allowNullText = false;
	/**
	 * -1 means nothing is selected; any negative value is stored as given.
	 */
	public int selectedIndex = -1;
	public Vector items = new Vector();
	public ActionHandler selectionListener = null;

	/**
	 * Called by setSelectedIndex only when the index already selected is selected again, that is,
	 * on activation.
	 */
	private IndexListener actionListener = null;
	/**
	 * pressTime is stamped on a FIRE state change and cleared on the FIRE release; lastClickTime
	 * is stamped when a pointer presses the cell that is already selected.
	 */
	private long pressTime = -1, lastClickTime = -1;
	public ListItem2 contextMenu = null;
	public ActionHandler contextHandler = null;
	/**
	 * Set when a pointer press changed the selection, so the matching release does not also
	 * activate the cell.
	 */
	private boolean ignoreNextRelease = false;

	public GridMenu() {
		this(true);
	}

	/**
	 * Applies the theme font and colours before any item is measured.
	 */
	public GridMenu(boolean nullText) {
		allowNullText = nullText;

		layout();
		setHighlighted(true);
	}

	/**
	 * Returns null for any index outside the vector, under the same lock that addItem and
	 * removeItem hold.
	 */
	private GridItem getItem(int index) {
		synchronized (items) {
			if (index < 0 || index >= items.size())
				return null;
			GridItem item = (GridItem) items.elementAt(index);

			return item;
		}
	}

	/**
	 * Paints only the background; cells and the theme image are drawn in paintForeground.
	 */
	public final void paintRect(Graphics g, int x, int y, int w, int h) {
		paintBackground(g);

		return;
	}

	/**
	 * Draws the theme image if hasBackground is set, then each cell in row order. The selected
	 * cell is filled first, so its icon and text sit on top of the fill.
	 */
	public final void paintForeground(Graphics g) {
		Picture icon;

		if (hasBackground && Theme.iconListImage != null) {
			int w = getWidth2();
			int h = getHeight2();

			// Layout values outside 1 to 5 fall to the centred case.
			switch (Theme.iconListLayout) {
				default:
					// Centred
					icon = Theme.iconListImage;
					Picture.draw(icon, g, (w - icon.getWidth()) / 2, (h - icon.getHeight()) / 2);

					break;

				case 1: // top left
					icon = Theme.iconListImage;
					Picture.draw(icon, g, 0, 0);

					break;

				case 2: // bottom left
					icon = Theme.iconListImage;
					Picture.draw(icon, g, 0, h - icon.getHeight());

					break;

				case 3: // top right
					icon = Theme.iconListImage;
					Picture.draw(icon, g, w - icon.getWidth(), 0);

					break;

				case 4: // bottom right
					icon = Theme.iconListImage;
					Picture.draw(icon, g, w - icon.getWidth(), h - icon.getHeight());

					break;

				case 5: { // tiled
					icon = Theme.iconListImage;
					int tw = icon.getWidth();
					int th = icon.getHeight();

					for (int i = 0; i < w; i += tw)
						for (int j = 0; j < h; j += th)
							Picture.draw(icon, g, i, j);
				}

					break;
			}
		}

		// Cells start at the component's top-left corner.
		int finalX = getX();
		int finalY = getY();
		int s = items.size();
		int cw = getCellWidth();
		int ch = getCellHeight();

		RgbColor.applyTo(g, getBorderColor());

		for (int i = 0; i < s; ++i) {
			if (i == selectedIndex) {
				RgbColor.applyTo(g, Theme.iconListSelBackground);
				g.fillRect(finalX, finalY, cw, ch);
				RgbColor.applyTo(g, getBorderColor());
			}

			GridItem item = getItem(i);

			if (item != null) {
				if (item.text != null && item.icon != null) {
					// An icon above text is centred as one block: with cell height 48, font height
					// 12 and icon height 32, topOffset is 44, the icon sits 2 px down and the text
					// 34 px down.
					int topOffset = getFont().font.getHeight() + item.icon.getHeight();


					Picture.draw(item.icon, g, finalX + (cw - item.icon.getWidth()) / 2, finalY + (ch - topOffset) / 2);
					TextFont.draw(getFont(), g, item.text, finalX + (cw - getFont().stringWidth(item.text)) / 2,
							finalY + (ch - topOffset) / 2 + item.icon.getHeight());
				} else if (item.text != null)
					TextFont.draw(getFont(), g, item.text, finalX + (cw - getFont().stringWidth(item.text)) / 2,
							finalY + (ch - getFont().font.getHeight()) / 2);
				else if (item.icon != null)
					Picture.draw(item.icon, g, finalX + (cw - item.icon.getWidth()) / 2, finalY + (ch - item.icon.getHeight()) / 2);

				finalX += cw;

				// Wraps when the space left is narrower than a cell: with width 100 and a 48 px
				// cell, finalX reaches 48 (52 left, same row) and then 96 (4 left, next row),
				// giving 2 per row.
				if (getX() + getWidth2() - finalX < cw) {
					finalX = getX();
					finalY += ch;
				}
			}
		}

		return;
	}

	/**
	 * Recomputes only while layoutDirty is set, clearing the flag before the loop. With
	 * autoHeight, getCellHeight calls back here and gets the partial width instead of recursing.
	 * Example: widest item 44, spacing 4, so width 48; a height of 48 keeps both at 48.
	 */
	private int getCellWidth() {
		if (layoutDirty) {
			layoutDirty = false;
			cachedWidth = 0;

			int s = items.size();

			for (int i = 0; i < s; ++i) {
				GridItem item = getItem(i);

				if (item.text != null)
					cachedWidth = Math.max(cachedWidth, getFont().stringWidth(item.text));

				if (item.icon != null)
					cachedWidth = Math.max(cachedWidth, item.icon.getWidth());
			}

			cachedWidth += cellSpacing;

			if (autoHeight)
				cachedWidth = Math.max(cachedWidth, getCellHeight());
		}

		return cachedWidth;
	}

	/**
	 * Fits as many whole cells as the canvas width holds, at least one: canvas 240 and cell 48
	 * give 240, and canvas 100 gives 96.
	 */
	public final int getPreferredWidth() {
		int cW = getCellWidth();
		int rW = Math.max(1, MainCanvas.getInstance().getWidth() / cW);

		return cW * rW;
	}

	/**
	 * A cell's height stacks the font height and the icon height; the tallest item plus
	 * cellSpacing wins. With autoHeight it is raised to at least the cell width.
	 */
	private int getCellHeight() {
		if (paintDirty) {
			paintDirty = false;
			cachedHeight = 0;

			int s = items.size();

			for (int i = 0; i < s; ++i) {
				int height = 0;
				GridItem item = getItem(i);

				if (item.text != null)
					height = getFont().font.getHeight();

				if (item.icon != null)
					height += item.icon.getHeight();

				cachedHeight = Math.max(cachedHeight, height);
			}

			cachedHeight += cellSpacing;

			if (autoHeight)
				cachedHeight = Math.max(cachedHeight, getCellWidth());
		}

		return cachedHeight;
	}

	/**
	 * Before the component has a width, the canvas width is used. Rows are rounded up: 7 items at
	 * 3 per row give 3 rows, so 3 × 48 = 144. No items give 0.
	 */
	public final int getPreferredHeight() {
		int w = getWidth2();
		int cW = 0, cH = 0;
		int rW = 0, rH = 0;
		int totalH = 0;

		if (w <= 0)
			w = MainCanvas.getInstance().getWidth();

		rW = Math.max(1, w / (cW = getCellWidth()));
		cH = getCellHeight();

		int s = items.size();

		rH = 0 == (s % rW) ? s / rW : (s / rW) + 1;

		totalH = rH * cH;

		return totalH;
	}

	public final void layout() {
		setFont(Theme.iconListFont);
		setBorderColor(Theme.iconListForeground);
		setFillColor(Theme.iconListBackground);
	}

	/**
	 * Places the popup from the cell's column and row: index 4, 3 per row and width 48 give x =
	 * p.x + 48 and y = p.y + 96. The vertical step also uses the cell width.
	 */
	private void showContextMenu() {
		int index = selectedIndex;

		if (index < 0)
			return;

		Point p = getPosition();
		int w, h, wN;
		int x, y;

		w = getCellWidth();
		wN = Math.max(1, getWidth2() / w);
		x = p.x + (index % wN) * w;
		y = p.y + (index / wN + 1) * w;

		// Uses the same lock as the listener setters, so the menu and its handler are read together.
		synchronized (this) {
			if (contextMenu == null || contextHandler == null)
				return;

			showPopup(contextMenu, x, y, contextHandler);
		}

		return;
	}

	/**
	 * Moves the selection through the linear index, so LEFT and RIGHT cross row ends. UP and DOWN
	 * move by a whole row only if the target exists. A blocked move falls through to super. With
	 * nothing selected, RIGHT selects index 0 if any item exists.
	 */
	public final void keyStateChanged(int key, boolean pressed) {
		int w = getWidth2();
		int cW = getCellWidth();
		int wN = Math.max(1, w / cW);
		int s = items.size();
		int selected = selectedIndex;
		int action = SyncWaiter.mapKeyToAction(key);

		switch (action) {
			case Canvas.UP:
				if (selected - wN >= 0) {
					setSelectedIndex(selected - wN);
					return;
				}

				break;

			case Canvas.LEFT:
				if (selected > 0) {
					setSelectedIndex(selected - 1);
					return;
				}

				break;

			case Canvas.RIGHT:
				if (selected < s-1) {
					setSelectedIndex(selected + 1);
					return;
				}

				break;

			case Canvas.DOWN:
				if (selected + wN < s) {
					setSelectedIndex(selected + wN);
					return;
				}

				break;

			case Canvas.FIRE:
				// A FIRE press (pressed is false; a repeat has it true) stamps pressTime; the
				// release, in keyPressed, reads it. FIRE is never passed to super.
				if (!pressed) {
					pressTime = System.currentTimeMillis();

					return;
				}

				return;
		}

		super.keyStateChanged(key, pressed);
	}

	/**
	 * Handles only the FIRE release and needs pressTime from keyStateChanged. Under 500 ms, the
	 * current index is selected again, which fires actionListener; otherwise the context menu
	 * opens. pressTime is reset so one press is handled once.
	 */
	public final void keyPressed(int key) {
		int action = SyncWaiter.mapKeyToAction(key);

		if (Canvas.FIRE != action) {
			super.keyPressed(key);
			return;
		}

		// Detect long press
		if (pressTime > 0) {
			long pt = pressTime;

			pressTime = -1;

			long curr = System.currentTimeMillis();

			if ((curr - pt) < 0x1f4) {
				setSelectedIndex(selectedIndex);

				return;
			}

			showContextMenu();
		}

		return;
	}

	/**
	 * Converts to local coordinates. A column at or past the last one is clamped to the last, and
	 * x beyond the full row width gives -1: with width 100 and cell 48, x = 96 maps to column 1
	 * and x = 97 gives -1. Indices past the item count also give -1.
	 */
	private int getIndexAt(int x, int y) {
		int w = getCellWidth();
		int h = getCellHeight();

		x -= getX();
		y -= getY();

		int idx0 = x / w;
		int idy0 = y / h;
		int w0 = Math.max(1, getWidth2() / w);

		if (idx0 >= w0)
			idx0 = w0-1;

		if (x > w0*w)
			return -1;

		int index = idy0 * w0 + idx0;

		if (index >= items.size())
			index = -1;

		return index;
	}

	/**
	 * A press on a different cell, including outside the cells (-1), only changes the selection
	 * and marks the release to be ignored. A press on the selected cell starts the long-press
	 * timer.
	 */
	public final void pointerPressed(int x, int y) {
		ignoreNextRelease = false;

		super.pointerPressed(x, y);

		int cur = getIndexAt(x, y);

		if (cur != selectedIndex) {
			ignoreNextRelease = true;

			setSelectedIndex(cur);

			return;
		}

		if (cur >= 0)
			lastClickTime = System.currentTimeMillis();

		return;
	}

	/**
	 * Acts only on a release that follows a press without movement, over the selected cell. Held
	 * 500 ms or longer, it opens the context menu; otherwise it selects the cell again to fire
	 * actionListener.
	 */
	public final void pointerReleased(int x, int y) {
		if (pressed && !moved && !ignoreNextRelease) {
			int rel = getIndexAt(x, y);

			if (rel == selectedIndex) {
				if (lastClickTime > 0 && (System.currentTimeMillis() - lastClickTime) >= 0x1f4) {
					lastClickTime = -1;

					showContextMenu();
				} else if (!ignoreNextRelease && getIndexAt(x, y) == selectedIndex) {
					setSelectedIndex(selectedIndex);
				}
			}
		}

		// Reset after every release, so a later release with no new press does nothing.
		ignoreNextRelease = true;

		super.pointerReleased(x, y);

		return;
	}

	/**
	 * Both size caches are invalidated, because spacing adds to width and height.
	 */
	public final void setPadding(int px) {
		if (px <= 0)
			return;

		padding = px;
		cellSpacing = padding << 1;
		layoutDirty = true;
		paintDirty = true;

		Container parent = getParent();

		if (parent != null)
			parent.relayout();

		return;
	}

	/**
	 * Ignores an item with neither text nor picture. Selects the first item added, and marks both
	 * size caches for recomputation.
	 */
	public final void addItem(String value, Picture picture) {
		if (value == null && picture == null)
			return;

		if (!allowNullText) {
			if (picture == null)
				return;

			value = null;
		}

		GridItem item = new GridItem(this);
		item.text = value;
		item.icon = picture;

		synchronized (items) {
			items.addElement(item);
		}

		layoutDirty = true;
		paintDirty = true;

		if (selectedIndex < 0)
			setSelectedIndex(0);

		Container parent = getParent();

		if (parent != null)
			parent.relayout();

		return;
	}

	public final void removeItem(int index) {
		synchronized (items) {
			if (index < 0 || index >= items.size())
				return;

			items.removeElementAt(index);

			// Removing the selected item clears the selection; removing one before it keeps the
			// same item selected.
			if (index == selectedIndex)
				setSelectedIndex(-1);
			else if (index < selectedIndex)
				selectedIndex--;
		}

		layoutDirty = true;
		paintDirty = true;

		Container parent = getParent();

		if (parent != null)
			parent.relayout();

		return;
	}

	public final void setActionListener(IndexListener listener) {
		synchronized (this) {
			actionListener = listener;
		}

		return;
	}

	/**
	 * Selecting the current index again notifies only actionListener. A new index is taken if it
	 * is negative or within the item count; larger values are ignored.
	 */
	public final void setSelectedIndex(int index) {
		if (selectedIndex == index) {
			synchronized (this) {
				if (actionListener != null)
					actionListener.onIndex(this, index);
			}

			return;
		}

		if (index < 0 || index < items.size()) {
			selectedIndex = index;

			Container parent = getParent();

			if (index >= 0 && parent != null && parent instanceof ScrollPane) {
				ScrollPane scroller = (ScrollPane) parent;
				scroller.directScroll = true;
				ScrollBar bar = scroller.verticalScrollBar;

				if (bar != null && bar.isEnabled()) {
					int y = 0;

					// Can we see the bottom portion of the cursor?
					int idx = index + 1;
					// Finds the row holding the bottom of the cell, rounded up: index 5 with 3 per
					// row gives idx 6, rH 2 and a bottom at getY() + 96 for 48 px cells.
					int wN = Math.max(1, getWidth2() / getCellWidth());
					int rH = idx / wN;

					if (0 != (idx % wN))
						++rH;

					y = getY() + rH * getCellHeight();

					// Scrolls when the cell's top lies above 0 or its bottom lies past the
					// viewport height, moving to that row's top: (2 - 1) × 48 = 48.
					if ((y - getCellHeight() < 0 || y > scroller.getHeight2()) && (y = (rH - 1) * getCellHeight()) >= 0)
						bar.setPosition(y);
				}
			}

			invalidate();

			synchronized (this) {
				if (selectionListener != null)
					selectionListener.onAction(this);
			}
		}

		return;
	}
}
