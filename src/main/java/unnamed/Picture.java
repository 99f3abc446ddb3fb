/*
 * Holds one LCDUI image built from a resource name, a stream or a byte array. Names ending in GIF
 * are first tried as AnimatedGif, and the platform decoder is used when that returns null. The
 * accessors and draw treat a null image as empty: width and height are 0 and nothing is drawn.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Picture
{
	/**
	 * AnimatedGif's playback thread replaces this with each new frame.
	 */
	protected Image image = null;

	public Picture()
	{
	}

	//------------------------------------------------------------------
	public Picture(int width, int height)
	{
		// create empty image
		image = Image.createImage(width, height);
	}

	//------------------------------------------------------------------
	public final Picture getSubImage(int x, int y, int width, int height)
	{
		Picture im = new Picture();
		// Transform 0 copies the region unchanged. The region must lie inside image, or
		// Image.createImage throws.
		im.image = Image.createImage(image, x, y, width, height, 0);
		return im;
	}

	//------------------------------------------------------------------
	public final Image getImage()
	{
		return image;
	}

	//------------------------------------------------------------------
	public final Graphics getGraphics()
	{
		if (image == null) {
			return null;
		}
		return image.getGraphics();
	}

	//------------------------------------------------------------------
	public final int getWidth()
	{
		if (image == null) {
			return 0;
		}
		return image.getWidth();
	}

	//------------------------------------------------------------------
	public final int getHeight()
	{
		if (image == null) {
			return 0;
		}
		return image.getHeight();
	}

	//------------------------------------------------------------------
	private static boolean isGif(String name)
	{
		if (name == null) {
			return false;
		}
		// The suffix test ignores case, so "logo.gif" and "LOGO.GIF" both match, as does any name
		// ending in those three letters without a dot.
		return name.toUpperCase().endsWith("GIF");
	}

	//------------------------------------------------------------------
	// static Factory methods
	//------------------------------------------------------------------
	public static Picture loadFile(String fileName)
	{
		// may be an animated GIF!
		Picture result;
		if (isGif(fileName)) {
			// If the GIF attempt returns null, the same name is loaded again below through
			// Image.createImage.
			AnimatedGif ag = AnimatedGif.create(TextUtil.openResource(fileName));
			if (ag != null) {
				return ag;
			}
		}
		result = new Picture();
		try {
			result.image = Image.createImage(fileName);
			if (result.image == null) {
				return null;
			}
		}
		catch (Throwable t) {
			return null;
		}
		return result;
	}

	//------------------------------------------------------------------
	public static Picture loadStream(InputStream is, String fileName)
	{
		if (is == null) {
			return null;
		}
		// may be an animated GIF!
		Picture result;
		if (isGif(fileName)) {
			AnimatedGif ag = AnimatedGif.create(is);
			if (ag != null) {
				return ag;
			}
		}
		result = new Picture();
		try {
			result.image = Image.createImage(is);
			if (result.image == null) {
				return null;
			}
		}
		catch (Throwable t) {
			return null;
		}
		return result;
	}

	//------------------------------------------------------------------
	public static Picture loadBytes(byte[] btArray, String fileName)
	{
		// Any exception, including one from the filter, gives null.
		try {
			InputStream is = ResourceLoader.openFiltered(btArray, fileName);
			// filter may return null - just load "as is":
			if (is == null) {
				return loadFile(fileName);
			}
			return loadStream(is, fileName);
		}
		catch (Throwable t) {
			return null;
		}
	}

	//------------------------------------------------------------------
	public static void draw(Picture p, Graphics g, int x, int y)
	{
		if ((p == null) || (g == null)) {
			return;
		}
		if (p.image == null) {
			return;
		}
		// The image's top-left corner is placed at (x, y).
		g.drawImage(p.image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
