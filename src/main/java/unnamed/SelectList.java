/*
 * List selection component: it builds a ListBox target, fills it from the source element's child
 * nodes, and registers itself as the list's selection listener so that each selection runs the
 * script stored under "onselected". Scripts add, remove, read and change items and the selection
 * through ids 129 to 139, and other names go to the base component's widget methods. Item text
 * from the XML goes through the loader's resolveRef, while text passed from scripts goes to the
 * list as given.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * List selection component.
 *
 */
final class SelectList extends BaseComponent implements IndexListener {
    /**
     * Ids start at 129 so they never clash with the base table's ids 1 to 21.
     */
    private static Hashtable methodIds11 = new Hashtable();

    static {
        methodIds11.put("add", new Integer(129));
        methodIds11.put("del", new Integer(130));
        methodIds11.put("delAll", new Integer(131));
        methodIds11.put("count", new Integer(132));
        methodIds11.put("getText", new Integer(133));
        methodIds11.put("setText", new Integer(134));
        methodIds11.put("getImage", new Integer(135));
        methodIds11.put("setImage", new Integer(136));
        methodIds11.put("indexOf", new Integer(137));
        methodIds11.put("getSelectedIndex", new Integer(138));
        methodIds11.put("setSelectedIndex", new Integer(139));
    }

    // Construo
    SelectList(SxlLoader context, ScriptEnvironment engine, XmlElement source) {
        super(context, engine);
        this.load(source);
    }

    final void load(XmlElement source) {
        // Create target
        ListBox target = new ListBox();
        // The listener is registered before any item is added, so selections made during loading
        // also reach onIndex.
        target.addSelectionListener(this);
        this.target = new Variant(target);

        // Attributes
        super.load(source);

        // Load options
        for (XmlElement option = source.nextChild(); option != null; option = source.nextChild()) {
            if (! "option".equalsIgnoreCase(option.tagName)) new Throwable("Invalid option");
            // Each child's text is resolved through the loader before being added, so the stored
            // item text is the resolved value, not the raw XML text.
            target.addItem(context.resolveRef(option.text, 0));
        }
    }

    /**
     * An event listener for ListBox.
     */
    public final void onIndex(Object src, int index) {
        // Source and index are ignored; the handler script is looked up under the lower-case key
        // "onselected", matching how setProperty stores keys.
        this.fireEvent("onselected");
    }

    // - Property access
    // -----------------------
    public final void setAttribute(String key, String value) {
        super.setAttribute(key, value);
    }

    // - Function call
    // -----------------------
    public final Variant invoke(Interpreter serv, String name, Vector params) {
        ListBox target = (ListBox)this.target.value;

        switch (ScriptUtil.lookupIndex(methodIds11, name)) {
            case 129: { // (optionText: string, image: image, position: int)
                // Only the text is required; image and position are each checked only when
                // present. add("Tea") calls insertItem("Tea", null, -1), while add("Tea", pic, 0)
                // also passes the image and position 0.
                ScriptUtil.checkArgsAtLeast(params, 0);
                String optionText = ScriptUtil.toStr(((Variant)params.elementAt(0)));
                Picture image = null;
                int position = -1;
                if (params.size() > 1) {
                    ScriptUtil.checkArgsAtLeast(params, 0, 33);
                    Variant imgvar = (Variant)params.elementAt(1);
                    // The image may be a Picture or a location string; a location that fails to
                    // load gives a null image through loadImage.
                    if (imgvar.value instanceof Picture) image = (Picture)imgvar.value;
                    else image = this.loadImage((String)imgvar.value);

                    if (params.size() > 2) {
                        ScriptUtil.checkArgsAtLeast(params, 0, 33, 28);
                        Variant posinit = (Variant)params.elementAt(2);
                        position = ScriptUtil.toInt(posinit);
                    }
                }
                target.insertItem(optionText, image, position);
                break;
            }
            case 130: { // (optionText: string)
                ScriptUtil.checkArgs(params, 32);
                Variant textvar = (Variant)params.elementAt(0);
                String optionText = (String)textvar.value;
                target.removeItem(optionText);
                break;
            }
            case 131: { // ()
                // The selection is cleared before the items are removed.
                target.selectIndex(-1, false);
                target.clear();
                break;
            }
            case 132: { // ()
                // Reads the size of the list's items vector directly.
                return new Variant((byte) 4, new Integer(target.items.size()));
            }
            case 133: { // (position:int)
                ScriptUtil.checkArgs(params, 28);
                Variant posvar = (Variant)params.elementAt(0);
                return new Variant((byte) 32, target.getItemText(ScriptUtil.toInt(posvar)));
            }
            case 134: { // (text:str, position:int)
                ScriptUtil.checkArgs(params, 32, 28);
                Variant textvar = (Variant)params.elementAt(0);
                Variant posvar = (Variant)params.elementAt(1);
                target.setItemText((String)textvar.value, ScriptUtil.toInt(posvar));
                break;
            }
            case 135: { // (position:int)
                ScriptUtil.checkArgs(params, 28);
                int pos = ScriptUtil.toInt(((Variant)params.elementAt(0)));
                Picture icon = null;
                // A position outside 0 to count-1 returns a null icon instead of failing.
                if (pos >= 0 && pos < target.items.size()) icon = ((ListItem)target.items.elementAt(pos)).icon;
                return new Variant((byte) 1, icon);
            }
            case 136: { // (image, position)
                ScriptUtil.checkArgs(params, 33, 28);
                Variant imgvar = (Variant)params.elementAt(0);
                Variant posvar = (Variant)params.elementAt(1);
                Picture img;
                // A string argument (type 32) is treated as an image location and loaded; any
                // other value is cast to Picture.
                if (32 == imgvar.type) img = this.loadImage((String)imgvar.value);
                else img = (Picture)imgvar.value;
                target.setItemIcon(img, ScriptUtil.toInt(posvar));
                break;
            }
            case 137: { // (optionText)
                ScriptUtil.checkArgs(params, 0);
                Variant textvar = (Variant)params.elementAt(0);
                return new Variant((byte) 4, new Integer(target.indexOfItem(ScriptUtil.toStr(textvar))));
            }
            case 138: // ()
                // Reads the list's selectedIndex field as it stands.
                return new Variant((byte) 4, new Integer(target.selectedIndex));
            case 139: // (index)
                ScriptUtil.checkArgs(params, 28);
                target.selectItem(ScriptUtil.toInt((Variant)params.elementAt(0)));
                break;
            default:
                // Unmatched names fall back to the shared widget methods of the base class.
                return super.invoke(serv, name, params);
        }
        return null;
    }

}
