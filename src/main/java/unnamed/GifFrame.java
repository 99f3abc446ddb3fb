/*
 * Pairs one composited frame image with its display delay in milliseconds.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class GifFrame
{
	public Image image;
	public int   delay;

	//------------------------------------------------------------------
	public GifFrame(Image img, int dly)
	{
		image = img;
		delay = dly;
	}
}
