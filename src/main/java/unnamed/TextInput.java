/*
 * Displays text as lines built by rewrap whenever the text, size or multiline mode changes, and
 * masks each line with asterisks in password mode. While focused it registers with the shared
 * CursorBlinker, whose timer toggles cursorVisible and repaints; a paint without focus unregisters
 * it. A FIRE release or a tap hands the name, mode, text and maximum length to MainCanvas for
 * editing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Read-only text field. Editing happens in MainCanvas.showTextInput, opened by a release of FIRE or
 * by a tap without a drag.
 */
public final class TextInput extends TouchComponent implements TextProvider {
	public TextInput(String name, int inputMode, int maxLength) {
		this.inputMode = inputMode;
		this.maxLength = maxLength;
		this.name = name;
		// Theme font and colors are set before any measuring, and the field starts out invisible.
		layout();
		setVisible(false);
		setHighlighted(true);
	}

	public final void setActionable(boolean actionable) {
		this.actionable = actionable;
	}

	public final void setSize(int width, int height) {
		super.setSize(width, height);
		rewrap();
	}

	private void rewrap() {
		TextFont font = getFont();
		int width = getWidth2();
		// Room is reserved for the cursor glyph plus 4 pixels. For example, width 100 with a
		// 3-pixel bar leaves 93. Null text gives null lines in multiline mode and a single empty
		// line otherwise.
		int wtxt = width
				- (font.font.charWidth('|') + 4);
		if (multiline)
			lines = UiUtils.wrapText(text, font, wtxt);
		else {
			lines = new String[1];
			lines[0] = UiUtils.truncateText(text, font, wtxt);
		}
		invalidate();
	}

	public final String getText() {
		return text;
	}

	public final void setText(String _text) {
		if (_text == null)
			_text = "";
		// The check compares references, so an equal but distinct string still rewraps; only the
		// same instance returns early.
		if (_text == text)
			return;
		text = _text;
		rewrap();
	}

	public final void setName(String _name) {
		name = _name;
	}

	public final void setMultiline(boolean multiline) {
		this.multiline = multiline;
		rewrap();
	}

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public final void setInputMode(int inputMode) {
		this.inputMode = inputMode;
	}

	public final void layout() {
		setFont(Theme.textComponentFont);
		setFillColor(Theme.textComponentBackground);
		setBorderColor(Theme.textComponentForeground);
	}

	public final int getPreferredWidth() {
		// Preferred width is eight times the width of "w".
		return getFont().stringWidth("w") << 3;
	}

	public final int getPreferredHeight() {
		TextFont font = getFont();
		return font.font.getHeight() + 2;
	}

	public final void paintForeground(Graphics g) {
		RgbColor.applyTo(g, getFillColor());
		g.fillRect(getX(), getY(),
				getWidth2() - 1, getHeight2() - 1);
		RgbColor.applyTo(g, Theme.textComponentBorder);
		g.drawRect(getX(), getY(),
				getWidth2() - 1, getHeight2() - 1);
		RgbColor.applyTo(g, getBorderColor());
		if (null != lines) {
			int y = getY() + 1;
			for (int i = 0; i < lines.length
					&& y <= getY() + getHeight2(); ++i) {
				if (null == lines[i])
					lines[i] = "";
				if (TextField.PASSWORD != inputMode)
					TextFont.draw(getFont(), g, lines[i], getX() + 2, y);
				else {
					if (null == maskBuffer)
						maskBuffer = new StringBuffer();
					// One reused buffer builds a row of asterisks, one per character of the line.
					maskBuffer.setLength(0);
					for (int j = 0; j < lines[i].length(); ++j) {
						maskBuffer.append("*");
					}
					TextFont.draw(getFont(), g, maskBuffer.toString(), getX() + 2,
							y);
				}
				y += getFont().font.getHeight();
			}
		}
		if (hasFocus()) {
			// Calling setTarget on every focused paint is cheap because CursorBlinker returns
			// early for its current target; a new target starts with the cursor shown.
			blinker.setTarget(this);
			if (cursorVisible) {
				int wlast = 0;
				if (null != lines && lines.length > 0) {
					if (TextField.PASSWORD != inputMode)
						wlast = getFont().stringWidth(lines[lines.length - 1]);
					else
						wlast = getFont().stringWidth("*") * lines[lines.length - 1].length();
				}
				// The cursor goes after the last line: x is offset by that line's width (the
				// masked width in password mode) and y by its index times the font height.
				int hlast = null != lines && lines.length > 0 ? (lines.length - 1)
						* getFont().font.getHeight()
						: 0;
				TextFont.draw(getFont(), g, "|", getX() + 2 + wlast, getY() + 1
						+ hlast);
			}
		} else
			blinker.clearTarget(this);
	}

	public final void keyStateChanged(int keyCode, boolean pressed) {
		// Only releases act, and presses are dropped without reaching the superclass; releases
		// other than FIRE go to the superclass.
		if (!pressed) {
			if (!actionable)
				return;
			int mapped = SyncWaiter.mapKeyToAction(keyCode);
			if (Canvas.FIRE == mapped) {
				MainCanvas
						.getInstance().showTextInput (this,name,inputMode,
								text,maxLength);
			} else super.keyStateChanged(keyCode, pressed);
		}
	}

	public final void pointerReleased(final int x_, final int y_) {
		// A tap counts only if a press was recorded and the pointer stayed within TouchComponent's
		// threshold. The superclass call comes after this check because it resets both flags.
		if (pressed && !moved) {
			if (actionable)
				MainCanvas.getInstance().showTextInput(this,name,inputMode,
						text,maxLength);
		}
		super.pointerReleased(x_, y_);
	}

	public final String getSelectedText() {
		// In password mode the text is never exposed this way, and an empty string is returned
		// instead.
		if (TextField.PASSWORD == inputMode)
			return "";
		return text;
	}

	// UI controls
	private static CursorBlinker blinker = new CursorBlinker();
	/**
	 * Package-visible so CursorBlinker can toggle it from its timer thread.
	 */
	boolean cursorVisible = true;
	private int inputMode = 0;
	private int maxLength = -1;
	private String text = null;
	private String name = null;
	private boolean multiline = false;
	private boolean actionable = true;
	private String[] lines = null;
	private StringBuffer maskBuffer = null;
}
