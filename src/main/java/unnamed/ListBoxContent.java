/*
 * The scrollable list inside a ListPopup draws every item of the owning ListBox one font line per
 * row and highlights the selected one. Arrow keys move the selection without notifying listeners
 * and keep the scroll position on it. FIRE, or a tap on a row, closes the popup and commits the
 * selection with notification.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ListBoxContent extends TouchComponent {
	public ListBoxContent(ListBox owner) {
		super();
		this.owner = owner;
		this.setVisible(true);
		this.setHighlighted(true);
	}

	//
	//
	//	Owned content box:
	//
	//
	private final ListBox owner;

	//
	//
	//	Layout:
	//
	//
	public final void layout() {
		// Override
	}
	
	public final int getPreferredWidth() {
		return 0;
	}
	
	public final int getPreferredHeight() {
		// Height is 2 px plus one font line per item, so 6 items with a 14 px font give 86.
		return 2 + owner.items.size() * owner.getFont().font.getHeight();
	}
	
	public final void paintForeground(Graphics g) {
		RgbColor.applyTo(g, Theme.comboBoxWindowBackground);
		// Background and border are drawn at the parent's origin, using this content's width and
		// the parent's height.
		g.fillRect(getParent().getX(), getParent().getY(), getWidth2() - 1, getParent().getHeight2() - 1);

		RgbColor.applyTo(g, Theme.comboBoxBorder);
		g.drawRect(getParent().getX(), getParent().getY(), getWidth2() - 1, getParent().getHeight2() - 1);

		TextFont font = owner.getFont();
		// Rows start 2 px below the top, 1 here and 1 at draw time, and advance by one font
		// height.
		int itemBottom = getY() + 1;
		for(int i = 0, count = owner.items.size(); i < count; ++i) {
			ListItem item = (ListItem)owner.items.elementAt(i);
			if(null == item) {
				continue;
			}

			int itemX = getX() + 1;
			if(i == owner.selectedIndex) {
				RgbColor.applyTo(g, Theme.comboBoxSelBackground);
				g.fillRect(itemX, itemBottom + 1, getWidth2() - 2, font.font.getHeight());
			}

			RgbColor.applyTo(g, owner.getBorderColor());

			if(null != item.icon) {
				Picture.draw(item.icon, g, itemX, itemBottom + 1);
				itemX += item.icon.getWidth();
			}
			if(null != item.text) {
				TextFont.draw(font, g, item.text, itemX, itemBottom + 1);
			}

			itemBottom += font.font.getHeight();
		}
	}

	public final void paintContent(Graphics g) {
		// Override
	}

	//
	//
	//	Events:
	//
	//
	// UP and DOWN move the selection, FIRE confirms it.
	public final void keyStateChanged(int key, boolean pressed) {
		int action = SyncWaiter.mapKeyToAction(key);
		if(Canvas.UP == action || Canvas.DOWN == action) {
			// At either end the key goes to the superclass.
			int newIndex = (Canvas.UP == action) ? (owner.selectedIndex - 1) : (owner.selectedIndex + 1);
			if(newIndex >= 0 && newIndex < owner.items.size()) {
				owner.selectIndex(newIndex, false);
			}
			else {
				super.keyStateChanged(key, pressed);
			}
			// Scrolling follows the selection, one font height per row.
			owner.popup.scroll.verticalScrollBar.setPosition(owner.getFont().font.getHeight() * owner.selectedIndex);
			return;
		}
		if(Canvas.FIRE == action) {
			// FIRE closes the popup first, then notifies listeners with the current selection.
			MainCanvas.getInstance().removeWidget(owner.popup);
			owner.selectIndex(owner.selectedIndex, true);
			return;
		}
		super.keyStateChanged(key, pressed);
	}

	//
	//
	//	Front widget:
	//
	//
	public final void pointerReleased(int x, int y) {
		if(pressed && !moved) {
			// The row comes from subtracting the 2 px top inset and dividing by the font height:
			// with a 14 px font, a tap 30 px below the top gives (30 - 2) / 14 = 2.
			int index = (y - getY() - 1 - 1) / owner.getFont().font.getHeight();
			if(index >= 0 && index < owner.items.size()) {
				owner.selectIndex(index, true);
				MainCanvas.getInstance().removeWidget(owner.popup);
				return;
			}
			// A tap below the last row is consumed without closing the popup.
			return;
		}
		super.pointerReleased(x, y);
	}
}
