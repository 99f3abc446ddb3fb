/*
 * A drop-down chooser: it draws the selected item beside an arrow box and opens a ListPopup with
 * the full item list on FIRE or a tap. Items are ListItem objects in the items vector, and every
 * edit marks both cached sizes dirty. selectIndex updates selectedIndex, optionally notifies
 * IndexListeners, and repaints both the box and its popup. When there are items but no selection,
 * painting selects the first one silently.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//
// ListBox is a combo box with a list of items (text with optional icon)
//

public class ListBox extends Widget {
	//
	//
	//	Selection:
	//
	//
	public int selectedIndex = -1;
	/**
	 * IndexListeners are told only of selections made with notification on, as the popup list does
	 * when the user confirms.
	 */
	private Vector selectionListeners = new Vector();

	public ListBox() {
		super();

		layout();
		setVisible(false);
		this.setHighlighted(true);
	}
	
	public final void addItem(String label) {
		this.insertItem(label, null, -1);
	}
	
	public final void insertItem(String label, Picture icon, int pos) {
		ListItem item = new ListItem(this, label, icon);
		// Out-of-range positions, including the -1 from addItem, append.
		if(pos >= 0 && pos < items.size()) {
			items.insertElementAt(item, pos);
		}
		else {
			items.addElement(item);
		}
		layoutDirty = true;
		paintDirty = true;
	}
	
	public final void clear() {
		items.removeAllElements();
		layoutDirty = true;
		paintDirty = true;
	}
	
	public final void removeItem(String label) {
		int pos = indexOfItem(label);
		if(pos >= 0) items.removeElementAt(pos);
		// Removing an item before the selection shifts selectedIndex down so it keeps pointing at
		// the same item.
		if(pos >= 0 && pos < selectedIndex) --selectedIndex;
		layoutDirty = true;
		paintDirty = true;
	}
	
	public final String getItemText(int pos) {
		if(pos < 0 || pos >= items.size()) {
			return null;
		}
		
		return ((ListItem)items.elementAt(pos)).text;
	}
	
	public final void setItemText(String text, int pos) {
		if(pos < 0 || pos >= items.size()) {
			return;
		}
		
		((ListItem)items.elementAt(pos)).text = text;
		layoutDirty = true;
		paintDirty = true;
	}
	
	public final void setItemIcon(Picture icon, int pos) {
		if(pos < 0 || pos >= items.size()) {
			return;
		}
		
		((ListItem)items.elementAt(pos)).icon = icon;
		layoutDirty = true;
		paintDirty = true;
	}
	
	/**
	 * Returns the first item whose text equals the argument, or -1; items without text never
	 * match.
	 */
	public final int indexOfItem(String text) {
		for(int i = 0, count = items.size(); i < count; ++i) {
			ListItem item = (ListItem)items.elementAt(i);
			if(null != item && null != item.text && item.text.equals(text)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Selects without notifying listeners, for programmatic changes.
	 */
	public final void selectItem(int pos) {
		this.selectIndex(pos, false);
	}

	public void selectIndex(int index, boolean notifyListeners) {
		// Out-of-range indices are ignored and leave the selection unchanged.
		if(index < 0 || index >= items.size()) {
			return;
		}
		selectedIndex = index;

		if(notifyListeners) {
			for(int i = 0, count = selectionListeners.size(); i < count; ++i) {
				IndexListener v = (IndexListener)selectionListeners.elementAt(i);
				if(null != v) {
					v.onIndex(this, selectedIndex);
				}
			}
		}
		
		this.invalidate();
		popup.invalidate();
	}
	
	public final void addSelectionListener(IndexListener listener) {
		if(null == listener || selectionListeners.contains(listener)) {
			return;
		}
		selectionListeners.addElement(listener);
	}
	
	//
	//
	//	Content:
	//
	//
	public Vector items = new Vector();
	/**
	 * The popup is created with the box and reused for every show.
	 */
	ListPopup popup = new ListPopup(this);

	//
	//
	//	Layout:
	//
	//
	public final void layout() {
		setFont(Theme.comboBoxFont);
		setFillColor(Theme.comboBoxBackground);
		setBorderColor(Theme.comboBoxForeground);
	}

	/**
	 * Cached in cachedWidth: widest item (text plus icon) plus 8 px and a square arrow box one font
	 * height wide, at least 25. A 60 px item with a 14 px font gives 82.
	 */
	public int getPreferredWidth() {
		if(layoutDirty) {
			layoutDirty = false;
			
			cachedWidth = 0;
			for(int i = 0, count = items.size(); i < count; ++i) {
				ListItem item = (ListItem)items.elementAt(i);
				if(null != item) {
					int itemWidth = 0;
					if(null != item.text) {
						itemWidth += item.owner.getFont().stringWidth(item.text);
					}
					if(null != item.icon) {
						itemWidth += item.icon.getWidth();
					}
					cachedWidth = Math.max(cachedWidth, itemWidth);
				}
			}
			
			cachedWidth += 3 + 1 + getFont().font.getHeight() + 1 + 3;
			cachedWidth = (cachedWidth < 25) ? 25 : cachedWidth;
		}
		return cachedWidth;
	}
	
	/**
	 * Cached in cachedHeight: tallest item plus 2, but never less than the font height.
	 */
	public final int getPreferredHeight() {
		if(paintDirty) {
			paintDirty = false;
			
			cachedHeight = 0;
			for(int i = 0, count = items.size(); i < count; ++i) {
				ListItem item = (ListItem)items.elementAt(i);
				if(null != item) {
					int itemHeight = 0;
					if(null != item.text) {
						itemHeight = Math.max(0, item.owner.getFont().font.getHeight());
					}
					if(null != item.icon) {
						itemHeight = Math.max(itemHeight, item.icon.getHeight());
					}
					cachedHeight = Math.max(cachedHeight, itemHeight);
				}
			}
			
			cachedHeight += 2;
			if(cachedHeight < getFont().font.getHeight()) {
				cachedHeight = getFont().font.getHeight();
			}
		}
		return cachedHeight;
	}

	public final void paintForeground(Graphics graphics) {
		int left = getX();
		int top = getY();
		int width = getWidth2();
		int height = getHeight2();

		if(!hasFocus()) {
			RgbColor.applyTo(graphics, getFillColor());
			graphics.fillRect(left, top, width - 1, height - 1);
		}

		RgbColor.applyTo(graphics, Theme.comboBoxBorder);
		graphics.drawRect(left, top, width - 1, height - 1);
		// The arrow box is a square as wide as the widget height at the right edge, inset 2 px
		// vertically.
		graphics.fillRect(left + width - height, top + 2, height - 2, height - 4);
		RgbColor.applyTo(graphics, Theme.comboBoxArrowBackground);
		UiUtils.drawArrowDown(graphics, left + width - height + 1, top + 2, height - 4);

		if(selectedIndex < 0 && items.size() > 0) {
			selectIndex(0, false);
		}

		// With no items nothing more than the frame and arrow is drawn.
		if(selectedIndex < 0 || selectedIndex >= items.size()) {
			return;
		}

		RgbColor.applyTo(graphics, getBorderColor());

		// Item content starts 2 px in from the left and 1 px below the top, icon first and then
		// text.
		int dx = left + 1 + 1;
		int dy = top + 1;
		
		ListItem item = ((ListItem)items.elementAt(selectedIndex));
		if(null != item.icon) {
			Picture.draw(item.icon, graphics, dx, dy);
			dx += item.icon.getWidth();
		}
		if(null != item.text) {
			TextFont.draw(getFont(), graphics, item.text, dx, dy);
		}
	}
	
	//
	//
	//	Events:
	//

	// FIRE opens the popup list.
	public void keyStateChanged(int key, boolean pressed) {
		// Other keys go to the superclass; FIRE only opens the popup, and the selection is made
		// there.
		if(Canvas.FIRE == SyncWaiter.mapKeyToAction(key)) {
			popup.show();
		}
		else {
			super.keyStateChanged(key, pressed);
		}
	}

	/**
	 * Any press opens the popup and is not passed to the superclass.
	 */
	public void pointerPressed(int x, int y) {
		popup.show();
	}
}
