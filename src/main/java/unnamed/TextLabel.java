/*
 * Shows text, on one line or several, with an optional icon at its left edge. rebuildLines
 * recomputes the lines array whenever the text, size, icon, truncate or wordWrap setting changes.
 * The text is wrapped to the width left beside the icon, or cut to one line, or kept whole.
 * Preferred width comes from wrapping at 1000 px, and preferred height from the line count.
 * paintForeground picks among icon with text, icon alone and text alone, then applies the
 * alignment.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends TouchComponent {
	// 1 = left, 2 = right, anything else = centred
	public int alignment = 1;
	public Picture icon = null;
	public String text = null;
	public boolean truncate = true, wordWrap = false;
	/**
	 * The lines actually painted; null when there is no text and neither wrapping nor truncation
	 * applies.
	 */
	private String[] lines = null;

	public TextLabel() {
		this(null, 1);
	}

	public TextLabel(String caption) {
		this(caption, 1);
	}

	/**
	 * layout runs before setText, so the font is set before rebuildLines measures with it. The
	 * label starts invisible.
	 */
	private TextLabel(String caption, int align) {
		layout();
		setVisible(false);
		
		setText(caption);
		setAlignment(1);
	}

	/**
	 * Holds the same object lock as paintForeground while replacing lines. Marks both size caches
	 * for recomputation.
	 */
	private synchronized void rebuildLines() {
		if (truncate || wordWrap) {
			int w = getWidth2();

			// Subtract icon width
			if (icon != null)
				w -= icon.getWidth();

			if (wordWrap)
				lines = UiUtils.wrapText(text, getFont(), w);
			else if (text == null)
				lines = null;
			else {
				lines = new String[1];
				lines[0] = UiUtils.truncateText(text, getFont(), w);
			}
		} else {
			if (text == null)
				lines = null;
			else {
				lines = new String[1];
				lines[0] = text;
			}
		}

		layoutDirty = true;
		paintDirty = true;

		invalidate();
		return;
	}

	public final void setText(String textIn) {
		text = textIn;

		rebuildLines();

		return;
	}

	/**
	 * Rebuilds the lines, because truncation and wrapping depend on the width.
	 */
	public final void setSize(int wIn, int hIn) {
		super.setSize(wIn, hIn);

		rebuildLines();

		return;
	}

	public final void setIcon(Picture iconIn) {
		icon = iconIn;

		rebuildLines();

		return;
	}

	public final void setTruncate(boolean flagIn) {
		truncate = flagIn;

		rebuildLines();

		return;
	}

	public final void setWordWrap(boolean flagIn) {
		wordWrap = flagIn;

		rebuildLines();

		return;
	}

	public final void setAlignment(int alignIn) {
		if (alignIn == alignment)
			return;

		alignment = alignIn;

		layoutDirty = true;
		paintDirty = true;

		invalidate();

		return;
	}

	public final void layout() {
		setFont(Theme.labelFont);
		setFillColor(Theme.labelBackground);
		setBorderColor(Theme.labelForeground);
	}

	/**
	 * Wrapping at 1000 px gives the natural line widths; the widest plus 6 is kept, at least the
	 * icon width and at least 20. A 10 px word gives 20.
	 */
	public final int getPreferredWidth() {
		if (layoutDirty) {
			layoutDirty = false;
			cachedWidth = 0;

			if (text != null) {
				String[] lines = null;

				// Check the minimum width that is needed
				if ((lines = UiUtils.wrapText(text, getFont(), 1000)) != null)
					for (int i = 0; i < lines.length; ++i)
						cachedWidth = Math.max(cachedWidth, getFont().stringWidth(lines[i]) + 6);
			}

			if (icon != null)
				cachedWidth = Math.max(cachedWidth, icon.getWidth());

			cachedWidth = Math.max(20, cachedWidth);
		}

		return cachedWidth;
	}

	/**
	 * Uses paintDirty as its cache flag. Font height times line count, raised to the icon height:
	 * font 12 with 3 lines gives 36, and a 40 px icon gives 40.
	 */
	public final int getPreferredHeight() {
		if (paintDirty) {
			TextFont font = getFont();

			paintDirty = false;
			cachedHeight = font.font.getHeight();

			if (lines != null && lines.length > 0)
				cachedHeight *= lines.length;

			if (icon != null)
				cachedHeight = Math.max(cachedHeight, icon.getHeight());
		}

		return cachedHeight;
	}

	public final synchronized void paintForeground(Graphics g) {
		// The text starts right of the icon. Right alignment measures from the label's own right
		// edge, and only centred text is moved down by ybase.
		if (icon != null && lines != null) {
			Picture.draw(icon, g, getX(), getY() + (getHeight2() - icon.getHeight()) / 2);

			int xIn = getX() + icon.getWidth();

			RgbColor.applyTo(g, getBorderColor());

			int yIn = getY();
			int nL = lines.length;
			int lH = getFont().font.getHeight();
			// Vertical offset that centres the block of lines: height 50 with 2 lines of 12 gives
			// (50 - 24) / 2 = 13.
			int ybase = (getHeight2()-(nL*lH)) / 2;

			for (int i = 0; i < nL; yIn += lH, ++i) {
				switch (alignment) {
					case 1: // left
						TextFont.draw(getFont(), g, lines[i], xIn, yIn);

						break;

					case 2: // right
						TextFont.draw(getFont(), g, lines[i],
							getX() + getWidth2() - getFont().stringWidth(lines[i]), yIn);

						break;

					default:
						TextFont.draw(getFont(), g, lines[i],
							xIn + (getWidth2()-icon.getWidth()-getFont().stringWidth(lines[i])) / 2, yIn + ybase);

						break;
				}
			}
			
			return;
		}

		// With no lines, a left- or right-aligned icon sits at the top, while the default
		// alignment centres it on both axes.
		if (icon != null) {
			switch (alignment) {
				case 1: // left
					Picture.draw(icon, g, getX(), getY());

					break;

				case 2: // right
					Picture.draw(icon, g, getX() + getWidth2() - icon.getWidth(), getY());

					break;

				default:
					Picture.draw(icon, g, getX() + (getWidth2() - icon.getWidth()) / 2,
						getY() + (getHeight2() - icon.getHeight()) / 2);

					break;
			}

			return;
		}

		// Text without an icon follows the same alignment rules, measured from the label's left
		// edge.
		if (lines != null) {
			RgbColor.applyTo(g, getBorderColor());

			int yIn = getY();
			int nL = lines.length;
			int lH = getFont().font.getHeight();
			int ybase = (getHeight2()-(nL*lH)) / 2;

			for (int i = 0; i < nL; yIn += lH, ++i) {
				switch (alignment) {
					case 1: // left
						TextFont.draw(getFont(), g, lines[i], getX(), yIn);

						break;

					case 2: // right
						TextFont.draw(getFont(), g, lines[i],
							getX() + getWidth2() - getFont().stringWidth(lines[i]), yIn);

						break;

					default:
						TextFont.draw(getFont(), g, lines[i],
							getX() + (getWidth2()-getFont().stringWidth(lines[i])) / 2, yIn + ybase);

						break;
				}
			}
		}
	}
}
