/*
 * Wraps a Button widget as a scriptable component. load creates the Button, registers this control
 * as its listener and stores it in target before calling the base load. Clicks come back through
 * onAction as the "onclick" event. Scripts read or change the text, icon and compact mode through
 * setAttribute and invoke, and unknown keys and methods go on to BaseComponent.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class ButtonControl extends BaseComponent implements ActionHandler
{
    /**
     * Shared by all instances. It maps script method names to the case numbers in invoke and is
     * filled once by the static block.
     */
    private static Hashtable methodIds;

    ButtonControl(SxlLoader docloader, ScriptEnvironment context, XmlElement root)
    {
        super(docloader, context);
        load(root);
    }

    final void load(XmlElement root)
    {
        Button btn;
        (btn = new Button()).listener = this;
        target = new Variant(btn);
        super.load(root);
    }

    public final void onAction(Object button)
    {
        fireEvent("onclick");
    }

    public final void setAttribute(String key, String value)
    {
        Button button = (Button)target.value;
        if (key.equals("value"))
        {
            button.setText(value);
        }
        else if (key.equals("image"))
        {
            button.setIcon(loadImage(value));
        }
        else if (key.equals("compact"))
        {
            // The "compact" attribute is boolean text, while the script method setCompactMode
            // converts a Variant argument instead.
            button.compact = ScriptUtil.parseBoolean(value);
        }
        else
        {
            super.setAttribute(key, value);
        }
    }

    /**
     * Method ids come from methodIds, and names not found there go to BaseComponent. Only getText
     * returns a value; the setters return null.
     */
    public final Variant invoke(Interpreter runtime, String method, Vector params)
    {
        Button button = (Button)target.value;
        switch (ScriptUtil.lookupIndex(methodIds, method))
        {
            case 129:
                // The button's current text is returned as a Variant of type 32, the same type the
                // string setters below read their argument from.
                return new Variant((byte)32, button.text);
            case 130:
                ScriptUtil.checkArgs(params, 32);
                button.setText((String)((Variant)params.elementAt(0)).value);
                break;
            case 131:
                ScriptUtil.checkArgs(params, 32);
                button.setIcon(loadImage((String)((Variant)params.elementAt(0)).value));
                break;
            case 132:
                ScriptUtil.checkArgs(params, 2);
                button.compact = ScriptUtil.toBoolean((Variant)params.elementAt(0));
                break;
            default:
                return super.invoke(runtime, method, params);
        }
        return null;
    }

    static
    {
        (methodIds = new Hashtable()).put("getText", new Integer(129));
        methodIds.put("setText", new Integer(130));
        methodIds.put("setImage", new Integer(131));
        methodIds.put("setCompactMode", new Integer(132));
    }
}
