/*
 * Immutable color that keeps its components and a precomputed packed ARGB int. The public
 * constructor always uses full alpha, and applyTo sets a Graphics color from the value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RgbColor
{
	private int alpha = 0;
	private int red   = 0;
	private int green = 0;
	private int blue  = 0;
	private int argb  = 0;

	public static final RgbColor BLACK = new RgbColor(0, 0, 0);
	public static final RgbColor GRAY  = new RgbColor(128, 128, 128);
	public static final RgbColor WHITE = new RgbColor(255, 255, 255);
	public static final RgbColor RED   = new RgbColor(255, 0, 0);
	public static final RgbColor BLUE  = new RgbColor(0, 0, 255);
	private static final RgbColor GREEN = new RgbColor(0, 255, 0);

    public RgbColor(int r, int g, int b)
	{
		this(r, g, b, 255);
    }

    private RgbColor(int r, int g, int b, int a)
	{
    	// Alpha outside 1..255 becomes 255, so an alpha of 0 is stored as opaque.
    	if ((a <= 0) || (a > 255)) {
    		a = 255;
    	}
    	alpha     = a;
    	red       = r;
    	green     = g;
    	blue      = b;
    	// Each component is masked to 8 bits, so (255, 0, 0) gives 0xffff0000 and a value such as
    	// 256 wraps to 0.
    	argb      = ((alpha & 255) << 24) + ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
	}

	public final int getArgb()
	{
		return argb;
	}

    //------------------------------------------------------------------
	public final int toArgb()
	{
		// Rebuilds the same packed value that the constructor stored in argb.
		return ((alpha & 255) << 24) + ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255);
	}
	
	//------------------------------------------------------------------
	public final String toString()
	{
		return Integer.toString(this.toArgb());
	}

	//------------------------------------------------------------------
	public static RgbColor fromArgb(int argb)
	{
		return new RgbColor((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >> 24);
	}

	//------------------------------------------------------------------
	public static void applyTo(Graphics g, RgbColor color)
	{
		if ((g != null) && (color != null)) {
			// Graphics.setColor(int) uses only the low 24 bits as RGB, so the alpha byte has no
			// effect here.
			g.setColor(color.getArgb());
		}
	}
}
