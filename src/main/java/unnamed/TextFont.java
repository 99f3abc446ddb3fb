/*
 * Wraps an LCDUI Font chosen by face, style and size, with text-width helpers and a static draw
 * that returns silently on any null argument.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont
{
	public Font font = null;

	public TextFont(int face, int style, int size)
	{
		setFont(face, style, size);
	}

	public final void setFont(int face, int style, int size)
	{
		// Font.getFont returns the platform font that best matches the requested face, style and
		// size.
		font = Font.getFont(face, style, size);
	}

	public final int stringWidth(String s)
	{
		if (s == null) return 0;
		
		return font.stringWidth(s);
	}

	public final int substringWidth(String s, int offset, int len)
	{
		// A null string or a length of zero or less gives 0 without asking the font.
		if (s == null || len <= 0) return 0;
			
		return font.substringWidth(s, offset, len);
	}

	public static void draw(TextFont font, Graphics g, String s, int x, int y)
	{
		if (font == null || g == null || s == null) return;
		
		g.setFont(font.font);
		// The text's top-left corner is placed at (x, y).
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
