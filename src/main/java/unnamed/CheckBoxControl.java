/*
 * Wraps a CheckBox widget for scripts. load creates it with this control as its toggle listener,
 * and each toggle raises "onchanged". Attributes and methods read or set the label and the checked
 * state, and anything else falls back to BaseComponent. The constructor without an element does
 * not call load, so target holds no CheckBox until load runs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

class CheckBoxControl extends BaseComponent implements BooleanListener
{
    private static Hashtable methodIds;

    CheckBoxControl(SxlLoader docloader, ScriptEnvironment context)
    {
        super(docloader, context);
    }

    CheckBoxControl(SxlLoader docloader, ScriptEnvironment context, XmlElement root)
    {
        super(docloader, context);
        load(root);
    }

    void load(XmlElement root)
    {
        CheckBox checkBox;
        (checkBox = new CheckBox()).addListener(this);
        target = new Variant(checkBox);
        super.load(root);
    }

    /**
     * Every toggle fires the same event without arguments, so a handler reads the new state back
     * with isSelected.
     */
    public final void onToggle(Object checkbox, boolean checked)
    {
        fireEvent("onchanged");
    }

    public final void setAttribute(String key, String value)
    {
        CheckBox checkbox = (CheckBox)target.value;
        if (key.equals("value"))
        {
            checkbox.setLabel(value);
        }
        else if (key.equals("selected"))
        {
            // The "selected" attribute is boolean text, unlike setSelected below, which takes a
            // Variant.
            checkbox.setChecked(ScriptUtil.parseBoolean(value));
        }
        else
        {
            super.setAttribute(key, value);
        }
    }

    /**
     * Names map through methodIds; unmatched ones go to BaseComponent.
     */
    public final Variant invoke(Interpreter runtime, String method, Vector params)
    {
        CheckBox checkbox = (CheckBox)target.value;
        switch (ScriptUtil.lookupIndex(methodIds, method))
        {
            case 129:
                // Returns the checked state as a Boolean Variant of type 2.
                return new Variant((byte)2, new Boolean(checkbox.checked));
            case 130:
                ScriptUtil.checkArgs(params, 30);
                Variant node = (Variant)params.elementAt(0);
                // A Boolean Variant (type 2) is used directly. Any other type is converted to int,
                // so 0 clears the box and every other number checks it; for example,
                // setSelected(5) checks it.
                if (node.type == 2)
                {
                    checkbox.setChecked(ScriptUtil.toBoolean(node));
                }
                else
                {
                    checkbox.setChecked(0 != ScriptUtil.toInt(node));
                }
                break;
            case 131:
                return new Variant((byte)32, checkbox.label);
            case 132:
                ScriptUtil.checkArgs(params, 32);
                checkbox.setLabel((String)((Variant)params.elementAt(0)).value);
                break;
            default:
                return super.invoke(runtime, method, params);
        }
        return null;
    }

    static
    {
        (methodIds = new Hashtable()).put("isSelected", new Integer(129));
        methodIds.put("setSelected", new Integer(130));
        methodIds.put("getText", new Integer(131));
        methodIds.put("setText", new Integer(132));
    }
}
