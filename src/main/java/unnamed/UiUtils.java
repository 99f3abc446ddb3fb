/*
 * Groups static UI helpers: runtime detection by class lookup, dialog display, color parsing,
 * nearest-neighbour image scaling, pixel-width text fitting, truncation and wrapping, and small
 * arrow glyphs. Truncation and wrapping both rely on fitPrefix, which searches for the longest
 * prefix that fits a width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtils {
	public static boolean isRimDevice(int platformId) {
		final String runtime = "net.rim.device.api.ui.UiApplication";

		try {
			// Returns true only when the named class can be loaded in this runtime.
			Class.forName(runtime);
			return true;
		} catch (ClassNotFoundException ignore) {
			return false;
		}
	}

	public static void showDialog(PopupScreen dialog) {
		MainCanvas canvas = MainCanvas.getInstance();
		if (null == canvas)
			return;
		// The dialog is pushed on top of whatever screen is current.
		canvas.addScreen(canvas.getCurrentScreen(), dialog);
	}

	public static RgbColor parseColor(final String keyword, int rgbDefault) {
		try {
			if (null != keyword) {
				int base = 10; // default decimal input
				String numb = keyword.toLowerCase();
				// check for hexadecimal ARGB color specification
				if (numb.startsWith("#")) {
					base = 16;
					numb = numb.substring(1);
				} else if (numb.startsWith("0x")) {
					base = 16;
					numb = numb.substring(2);
				}
				// Any parse failure, including text that is not a number or a value beyond int
				// range, keeps the default. "#FF0000" and "0xff0000" both parse as hexadecimal,
				// and "255" parses as decimal.
				rgbDefault = Integer.parseInt(numb, base);
			}
		} catch (Throwable ignore) {
		}
		return RgbColor.fromArgb(rgbDefault);
	}

	public static Picture resizeImage(final Picture image, final int width,
			final int height) {
		final int srcWidth = image.getWidth();
		final int srcHeight = image.getHeight();
		/* expand width of the image */
		Picture buffer = null;
		Graphics graphics = null;
		buffer = new Picture(width, srcHeight);
		graphics = buffer.getGraphics();
		Image source = image.getImage();
		for (int i = 0; i < width; ++i) {
			graphics.setClip(i, 0, 1, srcHeight);
			// Each pass clips to a one-pixel strip and draws the whole source shifted so that the
			// wanted source column lands in that strip. With source width 20 and target width 10,
			// column 3 draws at offset 3 - 6 = -3, showing source column 6.
			graphics.drawImage(source, i - (i * srcWidth) / width, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		/* now expand height of the image */
		Picture result = null;
		Graphics target = null;
		result = new Picture(width, height);
		target = result.getGraphics();
		source = buffer.getImage();
		for (int i = 0; i < height; ++i) {
			target.setClip(0, i, width, 1);
			// The second pass repeats this on rows, using the width-scaled buffer as its source.
			target.drawImage(source, 0, i - (i * srcHeight) / height,
					Graphics.TOP | Graphics.LEFT);
		}
		return result;
	}

	public static String truncateText(String text, TextFont font, int width) {
		// A prefix fitting 30 pixels beyond the width is taken first, then characters are dropped
		// until the text plus an ellipsis fits. Text that already fits is returned unchanged, with
		// no ellipsis.
		String result = UiUtils.fitPrefix(text, font,
				width + 30);
		if (null == result)
			return "";
		int ellipsisWidth = 0;
		String other = result;
		try {
			int resultLength = result.length();
			while ((font.substringWidth (result,0, resultLength) + ellipsisWidth) > width) {
				if (ellipsisWidth <= 0) {
					String ellipsis = "...";
					ellipsisWidth = font.stringWidth (ellipsis);
				}
				if ((resultLength--) <= 0)
					break;
			}
			if (0 != ellipsisWidth && resultLength > 0) {
				result = result.substring(0, resultLength) + ("...");
			}
		} catch (Throwable t) {
			// On any exception the error is logged and the untruncated prefix is returned.
			Log.log(t);
			result = other;
		}
		return result;
	}

	/**
	 * Searches for the prefix length: it halves on overshoot and moves halfway toward the last
	 * overshooting length when short. It stops on an exact fit, a gap of 1 or less, an unchanged
	 * step or 100 iterations, then trims one character if still too wide. For 10 characters of 6
	 * pixels and width 40, lengths 10, 5, 7, 4, 5 and 6 are tried, giving 6 (36 pixels).
	 */
	public static String fitPrefix(String text, TextFont font, final int width) {
		final int MAX_ITERATIONS = 100;
		int textLength = null == text ? 0 : text.length();
		if (textLength <= 0)
			return null;
		if (null == font)
			return null;
		int prefixLen = textLength;
		int upperBound = textLength;
		int iterations = 0;
		int next;
		do {
			int sample = font.substringWidth(text, 0, prefixLen);
			if (sample < width) {
				if ((upperBound - prefixLen) <= 1)
					break; // not any more room !
				next = prefixLen + ((upperBound - prefixLen) / 2);
			} else if (sample > width) {
				upperBound = prefixLen;
				next = prefixLen - (prefixLen / 2);
			} else break; // found an exact match
			if (next == prefixLen || ++iterations > MAX_ITERATIONS)
				break; // found it !
			prefixLen = next;
		} while (next > 0);
		if (prefixLen > 0 && font.substringWidth(text, 0, prefixLen) > width)
			--prefixLen; // make room !
		// Null or empty text, a null font, or no fitting prefix all return null.
		if (prefixLen <= 0)
			return null;
		return text.substring(0, prefixLen);
	}

	public static String[] wrapText(String text, TextFont font, int width) {
		if (null == text)
			return null;
		/* strip linefeed characters */
		text = TextUtil.removeChar(text,
				(char) 13);
		/* split text into paragraphs */
		String[] paragraphs = TextUtil.splitString(text, "\n");
		if (null == paragraphs || paragraphs.length <= 0)
			return null;
		/* process paragraphs */
		String result[] = null;
		Vector vector = new Vector();
		for (int i = 0; i < paragraphs.length; ++i) {
			String line = paragraphs[i];
			// Empty paragraphs become a single space so that blank lines still produce an output
			// line.
			if (null == line || line.length() <= 0)
				line = " ";
			while (true) {
				/* compute text fragment that can be accommodated */
				String segment = UiUtils.fitPrefix(
						line, font, width);
				int segmentLen = null == segment ? 0 : segment.length();
				// If not even one character fits, the whole result is null rather than a partial
				// list.
				if (segmentLen <= 0)
					return null;
				// Lines break at any character, not at word boundaries.
				vector.addElement(segment);
				/* go to next line */
				line = line.substring(segmentLen);
				if (null == line || line.length() <= 0)
					break;
			}
		}
		result = new String[vector.size()];
		vector.copyInto(result);
		vector.removeAllElements();
		return result;
	}

	/* methods decorating various elements with small icons */
	public static void drawArrowUp (Graphics g, int offsetX, int offsetY, int side) {
		int margin = 2;
		int width = ARROW_ICON_SIZE;
		int height = ARROW_ICON_SIZE;

		// Draws a peak with its apex at (offsetX+5, offsetY+2) and its arms down to the bottom
		// corners inside a 2-pixel margin of a fixed 10-pixel box.
		int apexX = offsetX + 5;

		g.drawLine(apexX, offsetY + margin, offsetX + margin, offsetY + height - margin);
		g.drawLine (apexX, offsetY + margin, offsetX + width - margin, offsetY + height - margin);
	}

	public static void drawArrowDown (Graphics g, int offsetX, int offsetY, int side) {
		int vertMargin = side / 4;
		int horzMargin = side / 4;
		int pieSize = side;
		int arrowHeight = side;

		int apexX = offsetX + side / 2;
		// This glyph scales with side: the margins are a quarter of side. For side 12, the point
		// sits at (6, 9) and the arms rise to (3, 3) and (9, 3), relative to the offsets.
		int apexY = arrowHeight - vertMargin;

		g.drawLine(apexX, offsetY + apexY, offsetX + horzMargin, offsetY + vertMargin);
		g.drawLine(apexX, offsetY + apexY, offsetX + pieSize - horzMargin, offsetY + vertMargin);
	}

	public static void drawArrowRight (Graphics g, int offsetX, int offsetY, int side) {
		int margin = 2;
		int width = ARROW_ICON_SIZE;
		int height = ARROW_ICON_SIZE;

		// Both lines start at the left point (offsetX+2, offsetY+5) and open toward the right edge
		// at 2 and 8 pixels down, inside a fixed 10-pixel box.
		g.drawLine(offsetX + margin, offsetY + 5, offsetX + width - margin, offsetY + margin);
		g.drawLine(offsetX + margin, offsetY + 5, offsetX + width - margin, offsetY + height - margin);
	}

	public static void drawArrowLeft (Graphics g, int offsetX, int offsetY, int side) {
		int margin = 2;
		int width = ARROW_ICON_SIZE;
		int height = ARROW_ICON_SIZE;

		// Both lines start at the right point (offsetX+8, offsetY+5) and open toward the left edge
		// at 2 and 8 pixels down.
		g.drawLine (offsetX + width - margin, offsetY + 5, offsetX + margin, offsetY + margin);
		g.drawLine (offsetX + width - margin, offsetY + 5, offsetX + margin, offsetY + height - margin);
	}

	private final static int ARROW_ICON_SIZE = 10;
}
