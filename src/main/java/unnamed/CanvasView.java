/*
 * Shows a CanvasControl's off-screen bitmap as a widget and forwards input to the control's
 * script. Resizing to a new positive size replaces the bitmap and graphics held by the control and
 * raises "onsizechanged" with the new width and height. Key and pointer events are offered first
 * to script handlers. The base Widget handling runs only when the handler does not return true.
 * Preferred size comes from the control, and layout is empty.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class CanvasView extends Widget
{
    private final CanvasControl owner;

    CanvasView(CanvasControl parent)
    {
        owner = parent;
    }

    // Recreates the backing bitmap whenever the size actually changes.
    public final void setSize(int cx, int cy)
    {
        super.setSize(cx, cy);
        // Example: a resize from 100x80 to 100x80 keeps the bitmap and fires nothing. A resize
        // from 100x80 to 120x80 makes a new blank 120x80 Picture, so anything drawn before is
        // gone.
        if (null == CanvasControl.getBitmap(owner) || cx != CanvasControl.getBitmap(owner).getWidth() || cy != CanvasControl.getBitmap(owner).getHeight())
        {
            // A zero or negative size keeps the old bitmap and graphics and fires no event.
            if (cx > 0 && cy > 0)
            {
                CanvasControl.setBitmap(owner, new Picture(cx, cy));
                CanvasControl.setGraphics(owner, CanvasControl.getBitmap(owner).getGraphics());
                Vector args;
                (args = new Vector()).addElement(new Variant((byte)4, new Integer(cx)));
                args.addElement(new Variant((byte)4, new Integer(cy)));
                fireEvent("onsizechanged", args);
            }
        }
    }

    public final void paintForeground(Graphics g)
    {
        if (null != CanvasControl.getBitmap(owner) && null != CanvasControl.getBitmap(owner).getImage())
        {
            // The bitmap is drawn at the widget's own x and y. Without a bitmap or its image,
            // nothing is painted.
            Picture.draw(CanvasControl.getBitmap(owner), g, getX(), getY());
        }
        else
        {
            return;
        }
    }

    public final void layout()
    {
    }

    public final int getPreferredWidth()
    {
        return CanvasControl.getPreferredWidth(owner);
    }

    public final int getPreferredHeight()
    {
        return CanvasControl.getPreferredHeight(owner);
    }

    // Returns true when the script handler consumed the event.
    private boolean fireEvent(String event, Vector args)
    {
        Variant v;
        // No result, a result of any type other than 2 (Boolean), or false all count as not
        // consumed.
        if ((v = owner.invoke(event, args)) != null && 2 == v.type)
        {
            if ((Boolean)v.value)
            {
                return true;
            }
        }
        return false;
    }

    public final void keyStateChanged(int keyCode, boolean pressed)
    {
        Vector args;
        (args = new Vector()).addElement(new Variant((byte)4, new Integer(keyCode)));
        args.addElement(new Variant((byte)2, new Boolean(pressed)));
        if (!fireEvent("onpressed", args))
        {
            super.keyStateChanged(keyCode, pressed);
        }
    }

    public final void keyPressed(int keyCode)
    {
        Vector args;
        (args = new Vector()).addElement(new Variant((byte)4, new Integer(keyCode)));
        // keyPressed raises "onreleased" and passes only the key code.
        if (!fireEvent("onreleased", args))
        {
            super.keyPressed(keyCode);
        }
    }

    public final void pointerMoved(int x, int y)
    {
        Vector args;
        (args = new Vector()).addElement(new Variant((byte)4, new Integer(x)));
        args.addElement(new Variant((byte)4, new Integer(y)));
        if (!fireEvent("ontouchdragged", args))
        {
            super.pointerMoved(x, y);
        }
    }

    public final void pointerPressed(int x, int y)
    {
        Vector args;
        (args = new Vector()).addElement(new Variant((byte)4, new Integer(x)));
        args.addElement(new Variant((byte)4, new Integer(y)));
        if (!fireEvent("ontouchpressed", args))
        {
            super.pointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y)
    {
        Vector args;
        (args = new Vector()).addElement(new Variant((byte)4, new Integer(x)));
        args.addElement(new Variant((byte)4, new Integer(y)));
        if (!fireEvent("ontouchreleased", args))
        {
            super.pointerReleased(x, y);
        }
    }
}
