/*
 * Backs a scriptable drawing canvas. A CanvasView widget shows an off-screen Picture, and scripts
 * draw into it through the Graphics kept here, then call repaint. Width and height are only
 * preferred sizes. When the view gets a new positive size, CanvasView.setSize replaces bitmap and
 * graphics through the static accessors at the bottom and raises onsizechanged. Drawing calls in
 * invoke write to whatever graphics currently holds, and names missing from methodIds fall through
 * to BaseComponent.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class CanvasControl extends BaseComponent
{
    private static Hashtable methodIds;
    /**
     * Preferred width in pixels, reported through getPreferredWidth. It is 6 until the "width"
     * attribute or setWidth changes it.
     */
    private int width;
    private int height;
    /**
     * Off-screen image that the view paints. It is null until the view first gets a positive size,
     * and it is replaced each time that size changes.
     */
    private Picture bitmap;
    /**
     * Graphics of the current bitmap. It is null until the first positive resize and is always
     * replaced together with the bitmap.
     */
    private Graphics graphics;

    CanvasControl(SxlLoader docloader, ScriptEnvironment context, XmlElement root)
    {
        super(docloader, context);
        width = 6;
        height = 6;
        bitmap = null;
        graphics = null;
        load(root);
    }

    final void load(XmlElement root)
    {
        CanvasView canvas;
        (canvas = new CanvasView(this)).setHighlighted(true);
        target = new Variant(canvas);
        super.load(root);
    }

    // Values below 1.0 are taken as a fraction of the screen size.
    public final void setAttribute(String key, String value)
    {
        if (key.equals("width"))
        {
            double rate;
            // Example with a 240-pixel-wide screen: "0.5" gives 120, and "200" is at least 1.0 so
            // it gives 200. A value that yields the 0.0 fallback is below 1.0 and so sets the size
            // to 0.
            if ((rate = ScriptUtil.parseDoubleOr(value, 0.0D)) < 1.0D)
            {
                width = (int)(MainCanvas.getInstance().getWidth() * rate);
            }
            else
            {
                // A value of 1.0 or more is parsed again as an int, with 6 as the fallback.
                width = ScriptUtil.parseIntOr(value, 6);
            }
        }
        else if (key.equals("height"))
        {
            double rate;
            if ((rate = ScriptUtil.parseDoubleOr(value, 0.0D)) < 1.0D)
            {
                height = (int)(MainCanvas.getInstance().getHeight() * rate);
            }
            else
            {
                height = ScriptUtil.parseIntOr(value, 6);
            }
        }
        else
        {
            super.setAttribute(key, value);
        }
    }

    public final Variant invoke(Interpreter runtime, String method, Vector params)
    {
        Variant arg5;
        CanvasView host = (CanvasView)target.value;
        int id;
        switch (id = ScriptUtil.lookupIndex(methodIds, method))
        {
            case 129:
                ScriptUtil.checkArgs(params, 28);
                // Only the preferred size changes here. The parent's relayout is what lets the new
                // value take effect; without a parent, only the stored field changes.
                width = ScriptUtil.toInt((Variant)params.elementAt(0));
                if (null != host.getParent())
                {
                    host.getParent().relayout();
                }
                break;
            case 130:
                ScriptUtil.checkArgs(params, 28);
                height = ScriptUtil.toInt((Variant)params.elementAt(0));
                if (null != host.getParent())
                {
                    host.getParent().relayout();
                }
                break;
            case 131:
                // Clears by filling the whole bitmap with the view's fill colour. This needs
                // bitmap and graphics to exist already, which happens only after a positive size
                // has been set.
                graphics.setColor(host.getFillColor().getArgb());
                graphics.fillRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                break;
            case 132:
                // Drawing calls change only the bitmap, which reaches the screen through
                // paintForeground; repaint maps to the widget's invalidate.
                host.invalidate();
                break;
            case 133:
                // Returns the colour currently set on the bitmap's graphics as an integer Variant
                // of type 4.
                int color = graphics.getColor();
                return new Variant((byte)4, new Integer(color));
            case 134:
                ScriptUtil.checkArgs(params, 28);
                // The int argument passes through RgbColor and back to ARGB before it reaches the
                // graphics.
                graphics.setColor(RgbColor.fromArgb(ScriptUtil.toInt((Variant)params.elementAt(0))).getArgb());
                break;
            case 135:
            case 136:
            case 137:
                // The three four-argument shapes share one argument check and pass the four ints
                // in order. The inner switch returns null right after drawing. Example:
                // drawRect(10, 20, 30, 40) calls graphics.drawRect(10, 20, 30, 40).
                ScriptUtil.checkArgsRepeated(params, 28, 4);
                Variant arg0 = (Variant)params.elementAt(0);
                Variant arg1 = (Variant)params.elementAt(1);
                Variant arg2 = (Variant)params.elementAt(2);
                Variant arg3 = (Variant)params.elementAt(3);
                switch (id)
                {
                    case 135:
                        graphics.drawLine(ScriptUtil.toInt(arg0), ScriptUtil.toInt(arg1), ScriptUtil.toInt(arg2), ScriptUtil.toInt(arg3));
                        return null;
                    case 136:
                        graphics.drawRect(ScriptUtil.toInt(arg0), ScriptUtil.toInt(arg1), ScriptUtil.toInt(arg2), ScriptUtil.toInt(arg3));
                        return null;
                    default:
                        // Only id 137, fillRect, reaches this branch.
                        graphics.fillRect(ScriptUtil.toInt(arg0), ScriptUtil.toInt(arg1), ScriptUtil.toInt(arg2), ScriptUtil.toInt(arg3));
                        return null;
                }
            case 138:
            case 139:
                // Rounded rectangles take six ints, passed in order to the Graphics call. Id 138
                // draws the outline and 139 fills it.
                ScriptUtil.checkArgsRepeated(params, 28, 6);
                arg0 = (Variant)params.elementAt(0);
                arg1 = (Variant)params.elementAt(1);
                arg2 = (Variant)params.elementAt(2);
                arg3 = (Variant)params.elementAt(3);
                Variant arg4 = (Variant)params.elementAt(4);
                arg5 = (Variant)params.elementAt(5);
                if (138 == id)
                {
                    graphics.drawRoundRect(ScriptUtil.toInt(arg0),
                                           ScriptUtil.toInt(arg1),
                                           ScriptUtil.toInt(arg2),
                                           ScriptUtil.toInt(arg3),
                                           ScriptUtil.toInt(arg4),
                                           ScriptUtil.toInt(arg5));
                }
                else
                {
                    graphics.fillRoundRect(ScriptUtil.toInt(arg0),
                                           ScriptUtil.toInt(arg1),
                                           ScriptUtil.toInt(arg2),
                                           ScriptUtil.toInt(arg3),
                                           ScriptUtil.toInt(arg4),
                                           ScriptUtil.toInt(arg5));
                }
                break;
            case 140:
                ScriptUtil.checkArgs(params, 33, 28, 28);
                Picture picture;
                // The first argument may be a Picture the script already holds, or a string that
                // is handed to loadImage.
                if ((arg0 = (Variant)params.elementAt(0)).value instanceof Picture)
                {
                    picture = (Picture)arg0.value;
                }
                else
                {
                    picture = loadImage((String)arg0.value);
                }
                arg1 = (Variant)params.elementAt(1);
                arg2 = (Variant)params.elementAt(2);
                Picture.draw(picture, graphics, ScriptUtil.toInt(arg1), ScriptUtil.toInt(arg2));
                break;
            case 141:
                ScriptUtil.checkArgs(params, 32, 28, 28);
                // Text drawn before any resize would find graphics null. So the view is first
                // sized to its getWidth2 and getHeight2 values, and CanvasView.setSize creates
                // bitmap and graphics when both are positive.
                if (graphics == null)
                {
                    host.setSize(host.getWidth2(), host.getHeight2());
                }
                arg0 = (Variant)params.elementAt(0);
                arg1 = (Variant)params.elementAt(1);
                arg2 = (Variant)params.elementAt(2);
                TextFont.draw(host.getFont(), graphics, (String)arg0.value, ScriptUtil.toInt(arg1), ScriptUtil.toInt(arg2));
                break;
            case 142:
                ScriptUtil.checkArgs(params, 32);
                arg0 = (Variant)params.elementAt(0);
                // Width of the given string in the view's current font, returned as an integer
                // Variant.
                return new Variant((byte)4, new Integer(host.getFont().stringWidth((String)arg0.value)));
            case 143:
                return new Variant((byte)4, new Integer(host.getFont().font.getHeight()));
            case 144:
                ScriptUtil.checkArgs(params, 28);
                arg0 = (Variant)params.elementAt(0);
                // The key code is first mapped by SyncWaiter.mapKeyToAction and then renumbered: 1
                // stays 1, 2 becomes 3, 5 becomes 4, 6 becomes 2 and 8 becomes 0. Any other value
                // is returned unchanged, so for example an action value of 6 makes getGameKey
                // return 2.
                int gameKey = SyncWaiter.mapKeyToAction(ScriptUtil.toInt(arg0));
                switch (gameKey)
                {
                    case 1:
                        gameKey = 1;
                        break;
                    case 2:
                        gameKey = 3;
                        break;
                    case 5:
                        gameKey = 4;
                        break;
                    case 6:
                        gameKey = 2;
                        break;
                    case 8:
                        gameKey = 0;
                        break;
                    default:
                        break;
                }
                return new Variant((byte)4, new Integer(gameKey));
            default:
                return super.invoke(runtime, method, params);
        }
        return null;
    }

    /**
     * Ids run from 129 to 144, and each must match a case label in invoke. A name missing here
     * falls through to BaseComponent.
     */
    static
    {
        (methodIds = new Hashtable()).put("setWidth", new Integer(129));
        methodIds.put("setHeight", new Integer(130));
        methodIds.put("clear", new Integer(131));
        methodIds.put("repaint", new Integer(132));
        methodIds.put("getColor", new Integer(133));
        methodIds.put("setColor", new Integer(134));
        methodIds.put("drawLine", new Integer(135));
        methodIds.put("drawRect", new Integer(136));
        methodIds.put("fillRect", new Integer(137));
        methodIds.put("drawRoundRect", new Integer(138));
        methodIds.put("fillRoundRect", new Integer(139));
        methodIds.put("drawImage", new Integer(140));
        methodIds.put("drawString", new Integer(141));
        methodIds.put("stringWidth", new Integer(142));
        methodIds.put("fontHeight", new Integer(143));
        methodIds.put("getGameKey", new Integer(144));
    }

    /**
     * These static accessors give CanvasView access to the private size, bitmap and graphics
     * fields. The setters return the value they store.
     */
    static Picture getBitmap(CanvasControl control)
    {
        return control.bitmap;
    }

    static Picture setBitmap(CanvasControl control, Picture bitmap)
    {
        control.bitmap = bitmap;
        return bitmap;
    }

    static Graphics setGraphics(CanvasControl control, Graphics graphics)
    {
        control.graphics = graphics;
        return graphics;
    }

    static int getPreferredWidth(CanvasControl control)
    {
        return control.width;
    }

    static int getPreferredHeight(CanvasControl control)
    {
        return control.height;
    }
}
