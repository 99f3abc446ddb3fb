/*
 * Exposes a GridMenu to scripts. load builds the menu from the element's show-name attribute and
 * its item children, stores it in target, and then hands the rest of the element to BaseComponent.
 * Script calls arrive through invoke, which maps the method name to a code via methodIds3 and acts
 * on the GridMenu held in target. A selection coming back from the menu reaches onIndex and is
 * passed on as an onselected event that carries the index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class ColumnList extends BaseComponent implements IndexListener {
    /**
     * Maps script method names to the codes that invoke switches on; it is shared by every
     * instance and filled once in the static block.
     */
    private static Hashtable methodIds3;

    static {
        methodIds3 = new Hashtable();

        methodIds3.put("addItem", new Integer(129));
        methodIds3.put("delItem", new Integer(130));
        methodIds3.put("getItemCount", new Integer(131));
        methodIds3.put("getSelectedItem", new Integer(132));
        methodIds3.put("setSelectedItem", new Integer(133));
    }

    ColumnList(SxlLoader paramSxlLoader, ScriptEnvironment paramScriptEnvironment, XmlElement paramXmlElement) {
        super(paramSxlLoader, paramScriptEnvironment);
        load(paramXmlElement);
    }

    final void load(XmlElement paramXmlElement) {
        boolean showName = false;
        String str1 = paramXmlElement.getAttribute("show-name");
        if ((str1 != null) && (str1.length() > 0)) {
            // The attribute is removed before super.load runs, so the base loader is not handed it
            // as a generic attribute.
            paramXmlElement.removeAttribute("show-name");
            showName = ScriptUtil.parseBoolean(str1);
        }
        GridMenu localGridMenu = new GridMenu(showName);
        // This component is registered as the menu's listener, and a selection change reaches
        // onIndex below.
        localGridMenu.setActionListener(this);
        // target must hold the GridMenu before super.load, because setAttribute in this class
        // casts target.value to GridMenu when attributes are applied.
        this.target = new Variant(localGridMenu);
        super.load(paramXmlElement);

        // Children are read until nextChild returns null, which ends the method. Each child adds
        // one item from its text attribute and the image loaded from its image attribute.
        while (true) {
            XmlElement localChild = paramXmlElement.nextChild();
            if (localChild == null)
                return;
            String str2 = localChild.tagName;
            if (!"item".equalsIgnoreCase(str2)) {
                new Throwable("Invalid column");
            }
            localGridMenu.addItem(localChild.getAttribute("text"), loadImage(localChild.getAttribute("image")));
        }
    }

    public final void onIndex(Object paramObject, int paramInt) {
        Vector vector = new Vector(1);

        // The index is wrapped as a type-4 Variant around an Integer, the same form the integer
        // getters in invoke return.
        vector.addElement(new Variant((byte) 4, new Integer(paramInt)));
        invoke("onselected", vector);
    }

    public final void setAttribute(String paramString1, String paramString2) {
        GridMenu localGridMenu = (GridMenu) this.target.value;
        // offset sets the menu padding. A value that Integer.parseInt rejects is swallowed and the
        // padding stays as it was. In either case the attribute is not passed on to the base
        // class.
        if (paramString1.equals("offset")) {
            try {
                localGridMenu.setPadding(Integer.parseInt(paramString2));
            } catch (Throwable localThrowable) {
            }
            return;
        }

        super.setAttribute(paramString1, paramString2);
    }

    public final Variant invoke(Interpreter paramCaller, String paramString, Vector paramVector) {
        GridMenu localGridMenu = (GridMenu) this.target.value;

        // Codes not handled here fall to default and go to BaseComponent.invoke; handled setters
        // fall through to return null.
        switch (ScriptUtil.lookupIndex(methodIds3, paramString)) {
            case 129: {
                // addItem(text, image): when the second argument is a type-1 Variant, its value is
                // used directly as a Picture. Otherwise it is turned into a string and loaded as
                // an image path.
                ScriptUtil.checkArgs(paramVector, 0, 33);
                Variant localVariant0 = (Variant) paramVector.elementAt(0);
                Variant localVariant1 = (Variant) paramVector.elementAt(1);
                if (1 == localVariant1.type) {
                    localGridMenu.addItem(ScriptUtil.toStr(localVariant0), (Picture) localVariant1.value);
                } else {
                    localGridMenu.addItem(ScriptUtil.toStr(localVariant0), loadImage(ScriptUtil.toStr(localVariant1)));
                }
                break;
            }
            case 130: {
                ScriptUtil.checkArgs(paramVector, 28);
                // The index is passed straight to removeItem; this code does no range check of its
                // own.
                int i = ScriptUtil.toInt((Variant) paramVector.elementAt(0));
                localGridMenu.removeItem(i);
                break;
            }
            case 131:
                // getItemCount and getSelectedItem both answer with a type-4 integer Variant and
                // take no arguments.
                return new Variant((byte) 4, new Integer(localGridMenu.items.size()));
            case 132:
                return new Variant((byte) 4, new Integer(localGridMenu.selectedIndex));
            case 133:
                ScriptUtil.checkArgs(paramVector, 28);
                // The index is handed to setSelectedIndex as given.
                localGridMenu.setSelectedIndex(ScriptUtil.toInt((Variant) paramVector.elementAt(0)));
                break;
            default:
                return super.invoke(paramCaller, paramString, paramVector);
        }

        return null;
    }
}
