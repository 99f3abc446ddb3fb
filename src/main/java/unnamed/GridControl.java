/*
 * Builds a scriptable grid list on top of a MenuPanel. load creates the panel, registers this
 * object as its index listener and stores the panel in target. It then applies the element through
 * the base load and adds one column for each child that has a positive width and a non-empty name.
 * Selection changes reach onIndex, which hands the index to the script's "onselected" handler.
 * Scripts drive the panel through invoke, which looks up a method code in methodIds to add,
 * insert, read, restyle or remove rows, row images and the selection; setAttribute and invoke both
 * cast target.value to MenuPanel, so target must hold the panel before either runs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Grid list XML component.
 * @see IndexListener
 * @see BaseComponent
 */
final class GridControl extends BaseComponent implements IndexListener {
	/**
	 * Creates grid list instance.
	 * @param loader context
	 * @param env script View
	 * @param element XML element description
	 */
    GridControl(SxlLoader loader, ScriptEnvironment env, XmlElement element) {
    	super(loader, env);
        load(element);
    }
	/**
	 * Reads grid columns from XML.
	 * @param element parent node
	 */
    final void load(XmlElement element) {
        MenuPanel mp = new MenuPanel();
        mp.addListener(this);
        // Set before super.load, because setAttribute casts target.value to MenuPanel and any
        // other value there would fail that cast.
        target = new Variant(mp);
        XmlElement el;
        super.load(element);
        // Takes children one at a time through nextChild until it returns null, and treats each
        // child as a column definition.
        while (true) {
            el = element.nextChild();
            if (el == null)
                break;
            if (!"column".equalsIgnoreCase(el.tagName))
                new Throwable("Invalid column");
            String[] attrnames = el.getAttributeNames();
            // A child with no attributes yields no column and is skipped.
            if (attrnames == null)
                continue;
            // Defaults are align code 1 and width 0, so a column that never sets width is dropped
            // by the check below.
            int align = 1;
            double width = 0.0;
            String label = null;
            for (int i = 0; i < attrnames.length; i++) {
                String val = el.getAttribute(attrnames[i]);
                // The name is resolved through the loader context. The width uses
                // Double.parseDouble, which throws NumberFormatException on text such as "abc".
                if (attrnames[i].equals("name"))
                    label = context.resolveRef(val, 0);
                else if (attrnames[i].equals("width"))
                    width = Double.parseDouble(val);
                else if (attrnames[i].equals("align")) {
                    // The match is case-sensitive: "center" gives 3, "right" gives 2, and anything
                    // else, including "Center", gives 1.
                    if ("center".equals(val))
                        align = 3;
                    else if ("right".equals(val))
                        align = 2;
                    else
                        align = 1;
                } else
                    new Throwable("Unknown column attribute: " + attrnames[i]);
            }
            // Example: width="0.3" with name="Title" adds a column; width="0", or a name that
            // resolves to empty, drops that column without any error.
            if (width <= 0 || label == null || label.length() <= 0)
                continue;
            mp.addTextWithValue(label, align, width);
        }
    }
	/**
	 * Index listener callback. Invokes "onselected" scripting API.
	 * @param src source object
	 * @param idx index value
	 */
    public final void onIndex(Object src, int idx) {
        // The index is wrapped as an Integer Variant and becomes the only argument passed to
        // "onselected".
        Vector argv = new Vector(1);
        argv.addElement(new Variant((byte)4, new Integer(idx)));
        invoke("onselected", argv);
    }
	/**
	 * Handles XML attribute.
	 * @param attr attribute name
	 * @param val attribute value
	 */
	public final void setAttribute(String attr, String val) {
        // "grid" sets whether grid lines are drawn and "hvisible" enables the model; any other
        // attribute goes to the base class.
        MenuPanel mp = ((MenuPanel)(target.value));
		if (attr.equals("grid"))
			mp.setGridLines(ScriptUtil.parseBoolean(val));
		else if (attr.equals("hvisible"))
			mp.model.setEnabled(ScriptUtil.parseBoolean(val));
		else
			super.setAttribute(attr, val);
	}

    /**
     * Maps script method names to the codes that invoke switches on; any code not handled there
     * goes to super.invoke.
     */
    private static Hashtable methodIds = new Hashtable();
    static {
        methodIds.put("getImageCount", new Integer(129));
        methodIds.put("getImage", new Integer(130));
        methodIds.put("addImage", new Integer(131));
        methodIds.put("removeImage", new Integer(132));
        methodIds.put("getRowCount", new Integer(133));
        methodIds.put("addRow", new Integer(134));
        methodIds.put("addRow2", new Integer(135));
        methodIds.put("insertRow", new Integer(136));
        methodIds.put("insertRow2", new Integer(137));
        methodIds.put("getRowData", new Integer(138));
        methodIds.put("setRowData", new Integer(139));
        methodIds.put("getRowImage", new Integer(140));
        methodIds.put("setRowImage", new Integer(141));
        methodIds.put("removeRow", new Integer(142));
        methodIds.put("removeAllRows", new Integer(143));
        methodIds.put("getSelectedIndex", new Integer(144));
        methodIds.put("setSelectedIndex", new Integer(145));
        methodIds.put("setHeaderVisible", new Integer(146));
    }

	/**
	 * Method handler for the grid list scripting API.
	 *
	 * @param interp the interpreter instance
	 * @param name method name
	 * @param argv arguments
	 *
	 * @return method result
	 */
    public final Variant invoke(Interpreter interp, String name, Vector argv) {
        Variant val;
        int i, j;
        MenuPanel mp = ((MenuPanel)(target.value));
        switch (ScriptUtil.lookupIndex(methodIds, name)) {
        // Returns the panel's item count, which is the same count that removeImage checks its
        // index against.
        case 129:
            return new Variant((byte)4, new Integer(mp.getItemCount()));

        case 130:
            ScriptUtil.checkArgs(argv, 28);
            val = (Variant)(argv.elementAt(0));
            i = ScriptUtil.toInt(val);
            return new Variant((byte)1, mp.view.getRowIcon(i));

        case 131:
            ScriptUtil.checkArgs(argv, 33);
            val = (Variant)(argv.elementAt(0));
            Picture pic;
            // A string argument is loaded through loadImage; any other value is cast directly to
            // Picture.
            if (32 == val.type)
                pic = loadImage((String)(val.value));
            else
                pic = (Picture)val.value;
            mp.addIcon(pic);
            break;

        case 132:
            ScriptUtil.checkArgs(argv, 28);
            i = ScriptUtil.toInt((Variant)(argv.elementAt(0)));
            // An out-of-range index is ignored instead of raising an error; for example, index 5
            // with 5 items does nothing.
            if (i < 0 || i >= mp.getItemCount())
            	break;
            // Removal locks the icon vector, so it cannot interleave with other code that
            // synchronizes on the same vector.
            synchronized(mp.view.icons) {
            	mp.view.icons.removeElementAt(i);
			}
            break;

        case 133:
            i = mp.getGroupCount();
            return new Variant((byte)4, new Integer(i));

        case 134:
            ScriptUtil.checkArgsAtLeast(argv, 0);
            val = (Variant)(argv.elementAt(0));
            // With only a label, a plain row is added. Otherwise the second argument is a count
            // and each argument from the third on becomes an item string, so ("a", 3, "x", "y")
            // gives items {"x", "y"}.
            if (argv.size() < 2) {
            	mp.addGroup(ScriptUtil.toStr(val));
            	break;
			}
            ScriptUtil.checkArgsAtLeast(argv, 0, 28);
            Variant nelem = (Variant)(argv.elementAt(1));
            String[] items = new String[argv.size() - 2];
            for (i = 0; i < items.length; i++) {
            	items[i] = ScriptUtil.toStr((Variant)(argv.elementAt(i + 2)));
            }
            mp.addGroupWithItems(ScriptUtil.toStr(val),
            		ScriptUtil.toInt(nelem), items);
            break;

        case 135:
            ScriptUtil.checkArgsAtLeast(argv, 0, 28, 28);
            val = (Variant)(argv.elementAt(0));
            nelem = (Variant)(argv.elementAt(1));
            Variant color = (Variant)(argv.elementAt(2));
            // Works like addRow, but the third argument is a colour converted with
            // RgbColor.fromArgb, so items start at index 3.
            items = new String[argv.size() - 3];
            for (i = 0; i < items.length; i++) {
            	items[i] = ScriptUtil.toStr((Variant)(argv.elementAt(i + 3)));
            }
            mp.addGroupStyled(ScriptUtil.toStr(val),
            		ScriptUtil.toInt(nelem),
            		RgbColor.fromArgb(ScriptUtil.toInt(color)),
            		items);
            break;

        case 136:
            ScriptUtil.checkArgsAtLeast(argv, 28, 0);
            Variant offset = (Variant)(argv.elementAt(0));
            val = (Variant)(argv.elementAt(1));
            // The position comes first here. With only a position and a label, the row is inserted
            // with count -1 and no items.
            if (argv.size() < 3) {
            	mp.insertGroup(ScriptUtil.toStr(val), -1, null,
                		ScriptUtil.toInt(offset));
            	break;
			}
            ScriptUtil.checkArgsAtLeast(argv, 28, 0, 28);
            nelem = (Variant)(argv.elementAt(2));
            items = new String[argv.size() - 3];
            for (i = 0; i < items.length; i++) {
            	items[i] = ScriptUtil.toStr((Variant)(argv.elementAt(i + 3)));
            }
            mp.insertGroup(ScriptUtil.toStr(val),
            		ScriptUtil.toInt(nelem), items,
            		ScriptUtil.toInt(offset));
            break;

        case 137:
            ScriptUtil.checkArgsAtLeast(argv, 28, 0, 28, 28);
            offset = (Variant)(argv.elementAt(0));
            val = (Variant)(argv.elementAt(1));
            nelem = (Variant)(argv.elementAt(2));
            color = (Variant)(argv.elementAt(3));
            // Items follow position, label, count and colour, so a call with exactly four
            // arguments passes an empty item array.
            items = new String[argv.size() - 4];
            for (i = 0; i < items.length; i++) {
            	items[i] = ScriptUtil.toStr((Variant)(argv.elementAt(i + 4)));
            }
            mp.insertGroupAt(ScriptUtil.toStr(val),
            		ScriptUtil.toInt(nelem),
            		RgbColor.fromArgb(ScriptUtil.toInt(color)),
            		items,
            		ScriptUtil.toInt(offset));
            break;

        case 138:
            ScriptUtil.checkArgs(argv, 28, 28);
            val = (Variant)(argv.elementAt(0));
            // The first argument is passed as getItemText's first index and the second as its
            // second; the text returns wrapped in a Variant.
            j = ScriptUtil.toInt(val);
            val = (Variant)(argv.elementAt(1));
            i = ScriptUtil.toInt(val);
            return new Variant((byte)32, mp.getItemText(j, i));

        case 139:
            ScriptUtil.checkArgs(argv, 28, 28, 0);
            val = (Variant)(argv.elementAt(0));
            j = ScriptUtil.toInt(val);
            val = (Variant)(argv.elementAt(1));
            i = ScriptUtil.toInt(val);
            val = (Variant)(argv.elementAt(2));
            // A null value is stored as an empty string; any other value is stored as its
            // toString().
            mp.setItemText(j, i, val.value == null ? "" : val.value.toString());
            break;

        case 140:
            ScriptUtil.checkArgs(argv, 28, 28);
            val = (Variant)(argv.elementAt(0));
            j = ScriptUtil.toInt(val);
            val = (Variant)(argv.elementAt(1));
            i = ScriptUtil.toInt(val);
            return new Variant((byte)4, new Integer(mp.getItemType(j, i)));

        // Writes the item type that getRowImage reads, through setGroupType, using the same
        // argument order as getRowData.
        case 141:
            ScriptUtil.checkArgs(argv, 28, 28);
            val = (Variant)(argv.elementAt(0));
            j = ScriptUtil.toInt(val);
            val = (Variant)(argv.elementAt(1));
            i = ScriptUtil.toInt(val);
            mp.setGroupType(j, i);
            break;

        case 142:
            ScriptUtil.checkArgs(argv, 28);
            i = ScriptUtil.toInt((Variant)(argv.elementAt(0)));
            mp.removeGroup(i);
            break;

        case 143:
            mp.clearGroups();
            break;

        case 144:
            // Reads the view's selectedRow field directly, whereas setSelectedIndex goes through
            // setSelectedRow.
            return new Variant((byte)4, new Integer(mp.view.selectedRow));

        case 145:
            ScriptUtil.checkArgs(argv, 28);
			i = ScriptUtil.toInt((Variant)(argv.elementAt(0)));
			mp.setSelectedRow(i);
			break;

        case 146:
            ScriptUtil.checkArgs(argv, 2);
            val = (Variant)(argv.elementAt(0));
            // Has the same effect as the "hvisible" XML attribute, but converts the value with
            // toBoolean instead of parseBoolean.
            mp.model.setEnabled(ScriptUtil.toBoolean(val));
			break;
		default:
                return super.invoke(interp, name, argv);
        }
        // Every case that changes the panel ends here, so scripts receive null from those calls.
        return null;
    }
}
