/*
 * Holds one tab header of a ChoiceBar: a caption, an optional icon and the content widget the
 * header selects, and measures that header from the owner's font and the icon size.
 */
package unnamed;

/* definition of container tab (header/caption) item */
public final class BarItem
{
    public BarItem (final ChoiceBar owner,final String text,
                    final Picture icon,final Widget content)
    {
        this.owner = owner;
        this.text = text;
        this.icon = icon;
        this.content = content;
        // A non-null caption is padded with two spaces on each side, so widths measured later
        // include that padding.
        if (null != this.text)
         this.text = "  " + this.text + "  ";
    }

    public final int getPreferredWidth ()
    {
        int result = 0;
        if (null != text) result += owner.getFont().stringWidth (text);
        if (null != icon)
        {
            result += icon.getWidth (); if (null == text) result += 4;
        }
        return result;
    }

    public final int getPreferredHeight ()
    {
        int result = 0;
        if (null != text) result = Math.max (result,owner.getFont().font.getHeight ());
        if (null != icon) result = Math.max (result,icon.getHeight ());
        return result;
    }
   
    public String text;
    public Picture icon;
    public Widget content;
    private final ChoiceBar owner;
}
