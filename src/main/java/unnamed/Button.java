/*
 * Draws a clickable push button showing text, an icon or both, sized from the theme font and
 * cached measurements, and reports activation to a single ActionHandler. Setting the text or icon
 * marks both cached sizes dirty. It then asks the parent container to relayout, or only repaints
 * when the button has no parent. Activation comes from a pointer released inside the bounds
 * without movement, or from the FIRE key. It reaches the listener only while the button is
 * interactive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//
// Button is a touch/mouse aware widget, can accept action handler.
//

public class Button extends TouchComponent {
	/**
	 * When true, the size methods use the smaller padding and minimum width: 6 and 16 instead of
	 * 12 and 32, and 2 instead of 4 vertically.
	 */
	public boolean compact = false;

	//
	//
	//	Content parameters:
	//
	//
	public String text = null;
	private Picture icon = null;

	public Button() {
		this(null);
	}
	
	public Button(String text) {
		super();

		// Theme font and colours are applied before any text is set, so later measurement uses the
		// button font.
		layout();
		
		this.setText(text);
		this.setHighlighted(true);
	}

	//
	//
	//	Public parameters:
	//
	//
	public final void setText(String text) {
		this.text = text;
		this.layoutDirty = true;
		this.paintDirty = true;

		// With a parent, relayout reflows the siblings around the new size; a lone button only
		// needs a repaint.
		Container parent = this.getParent();
		if(null == parent) {
			this.invalidate();
		}
		else {
			parent.relayout();
		}
	}

	public final void setIcon(Picture image) {
		this.icon = image;
		this.layoutDirty = true;
		this.paintDirty = true;

		Container pane = this.getParent();
		if(null == pane) {
			this.invalidate();
		}
		else {
			pane.relayout();
		}
	}

	//
	//
	//	Layout:
	//
	//
	public final void layout() {
		setFont(Theme.buttonFont);
		setFillColor(Theme.buttonBackground);
		setBorderColor(Theme.buttonForeground);
	}

	/**
	 * Cached. Icon-only buttons use the exact icon width. Otherwise width is text width plus 12
	 * (6 compact) plus icon width, at least 32 (16 compact); a 40 px text gives 52.
	 */
	public int getPreferredWidth() {
		if(layoutDirty) {
			layoutDirty = false;
			
			if(null == text && null != icon) {
				cachedWidth = icon.getWidth();
			}
			else {
				int minimumWidth = (compact) ? 16 : 32;
				int preferredWidth = 0;
				if(null != text) {
					preferredWidth += getFont().stringWidth(text) + ((compact) ? 6 : 12);
				}
				if(null != icon) {
					preferredWidth += icon.getWidth();
				}
				cachedWidth = Math.max(preferredWidth, minimumWidth);
			}
		}
		return cachedWidth;
	}

	/**
	 * Cached. Padding of 4 (2 compact) is added in every case, for example a 16 px icon with a
	 * 12 px font gives 20.
	 */
	public int getPreferredHeight() {
		// The height cache is keyed on paintDirty, which setText and setIcon set together with
		// layoutDirty.
		if(paintDirty) {
			paintDirty = false;
			
			if(null == text && null != icon) {
				cachedHeight = icon.getHeight();
			}
			else {
				cachedHeight = (null == icon) ? getFont().font.getHeight() : Math.max(icon.getHeight(), getFont().font.getHeight());
			}
			
			cachedHeight += (compact) ? 2 : 4;
		}
		return cachedHeight;
	}

	public void paintForeground(Graphics g) {
		int top = getY();
		// While held, the content shifts down one pixel over a pressed background fill, giving a
		// sunken look.
		if(pressed && isInteractive()) {
			top += 1;

			RgbColor.applyTo(g, Theme.buttonDownBackground);
			g.fillRect(getX(), getY(), getWidth2() - 1, getHeight2() - 1);
		}

		if(null == text && null != icon) {
			// Icon-only buttons centre the icon and draw no border.
			int drawX = getX() + (getWidth2() - icon.getWidth()) / 2;
			int drawY = top + (getHeight2() - icon.getHeight()) / 2;

			Picture.draw(icon, g, drawX, drawY);
		}
		else {
			RgbColor.applyTo(g, Theme.buttonBorder);
			g.drawRect(getX(), getY(), getWidth2() - 1, getHeight2() - 1);

			//
			//
			//	Measure size of the widget's content
			//
			//
			int contentWidth = getFont().stringWidth(text);

			if(null != icon) {
				contentWidth += icon.getWidth() + 1;
			}

			//
			//
			//	Draw string centered inside the button
			//
			//
			int drawX = getX() + (getWidth2() - contentWidth) / 2;

			if(null != icon) {
				int drawY = top + (getHeight2() - icon.getHeight()) / 2;
				Picture.draw(icon, g, drawX, drawY);

				drawX += icon.getWidth() + 1;
			}

			if(null != text) {
				int drawY = top + (getHeight2() - getFont().font.getHeight()) / 2;

				// Text uses the border colour, which layout sets to the theme button foreground.
				RgbColor.applyTo(g, getBorderColor());
				TextFont.draw(getFont(), g, text, drawX, drawY);
			}
		}
	}
	
	public final void fireAction() {
		// Nothing fires without a listener or while the button is not interactive.
		if(null == listener || !this.isInteractive()) {
			return;
		}
		this.listener.onAction(this);
	}
	
	//
	//
	//	Events:
	//
	//
	// Action handler - could be notified about button activation.
	public ActionHandler listener = null;

	// FIRE activates the button.
	public final void keyStateChanged(int key, boolean pressed) {
		// Non-FIRE keys go to the superclass. A FIRE state change reported as not pressed arms the
		// button, and the following FIRE keyPressed clears it and fires.
		if(Canvas.FIRE != SyncWaiter.mapKeyToAction(key)) {
			super.keyStateChanged(key, pressed);
			return;
		}
		if(!pressed) {
			this.pressed = true;
			this.invalidate();
		}
	}

	public final void keyPressed(int key) {
		if(Canvas.FIRE != SyncWaiter.mapKeyToAction(key)) {
			super.keyPressed(key);
			return;
		}
		if(pressed) {
			pressed = false;
			this.fireAction();
			this.invalidate();
		}
	}

	public final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		this.invalidate();
	}

	public final void pointerReleased(int x, int y) {
		// Fires only when the press started on this button, the pointer did not move, and it is
		// released inside; the superclass still handles the release.
		if(pressed) {
			if(!moved && this.contains(x, y)) {
				this.fireAction();
			}
		}
		super.pointerReleased(x, y);
		this.invalidate();
	}
}
