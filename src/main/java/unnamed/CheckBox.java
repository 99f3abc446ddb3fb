/*
 * Shows a theme check image followed by an optional label, and flips its state on FIRE or on a tap
 * released inside it. setChecked ignores unchanged values, notifies registered BooleanListeners
 * only while interactive, and then repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//
// CheckBox is a checkbox with text.
//

public class CheckBox extends TouchComponent {
	//
	//
	//	Content:
	//
	//
	public String label = null;

	//
	//
	//	State:
	//
	//
	public boolean checked = false;
	/**
	 * Listeners in registration order; addListener ignores null and duplicates.
	 */
	private Vector listeners = new Vector(2);

	public CheckBox() {
		this(null);
	}
	
	public CheckBox(String label) {
		super();
		layout();
		this.setLabel(label);
		this.setHighlighted(true);
	}

	public final void addListener(BooleanListener listener) {
		if(null == listener || this.listeners.contains(listener)) {
			return;
		}
		this.listeners.addElement(listener);
	}

	public final void setChecked(boolean checked) {
		if(checked == this.checked) {
			return;
		}
		this.checked = checked;

		if(this.isInteractive()) {
			for(int i = 0, count = listeners.size(); i < count; ++i) {
				BooleanListener l = (BooleanListener)listeners.elementAt(i);
				if(null != l) {
					l.onToggle(this, this.checked);
				}
			}
		}

		this.invalidate();
	}

	public final void setLabel(String label) {
		this.label = label;
		this.layoutDirty = true;
		this.paintDirty = true;
		this.invalidate();
	}

	//
	//
	//	Layout:
	//
	//
	public void layout() {
		setFont(Theme.checkBoxFont);
		setFillColor(Theme.checkBoxBackground);
		setBorderColor(Theme.checkBoxForeground);
	}

	public final int getPreferredWidth() {
		if(layoutDirty) {
			layoutDirty = false;
			
			// Width is the check image plus 2 px plus the label width, cached until setLabel marks
			// it dirty; a 12 px image with a 50 px label gives 64.
			cachedWidth = Theme.checkOnImage.getWidth() + 1 + 1;
			if(null != label) {
				cachedWidth += getFont().stringWidth(label);
			}
		}
		return cachedWidth;
	}

	/**
	 * Height is one font line and is not cached.
	 */
	public final int getPreferredHeight() {
		return getFont().font.getHeight();
	}
	
	public final void paintBackground(Graphics g) {
		// Override.
	}
	
	public void paintForeground(Graphics g) {
		Picture state = (checked) ? Theme.checkOnImage : Theme.checkOffImage;
		// The check image is vertically centred 1 px from the left; the label starts right after
		// the image, at the widget's top.
		Picture.draw(state, g, getX() + 1, getY() + (getHeight2() - state.getHeight()) / 2);

		if(null != label) {
            RgbColor.applyTo(g, getBorderColor());
            int textX = getX() + state.getWidth() + 1;
            TextFont.draw(getFont(), g, label, textX, getY());
		}
	}

	public final void paintContent(Graphics g) {
		int width = Theme.checkOffImage.getWidth();
		// The outlined area starts after the check image width and spans the rest of the widget.
		paintRect(g, getX() + width, getY(), getWidth2() - width - 1, getHeight2() - 1);
	}

	//
	//
	//	Events:
	//
	//
	// FIRE toggles the checkbox.
	public void keyStateChanged(int key, boolean pressed) {
		if(Canvas.FIRE != SyncWaiter.mapKeyToAction(key)) {
			super.keyStateChanged(key, pressed);
			return;
		}
		// Toggles on each FIRE state change passed here.
		this.setChecked(!checked);
	}

	public void pointerReleased(int x, int y) {
		// Only an exact CheckBox toggles here, so subclasses toggle on tap themselves; the release
		// still reaches the superclass.
		if(CheckBox.class == this.getClass()) {
			if(pressed) {
				if(!moved && this.contains(x, y)) {
					this.setChecked(!checked);
				}
			}
		}
		super.pointerReleased(x, y);
	}
}
