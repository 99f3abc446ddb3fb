/*
 * Shared helpers for the script bridge: name-to-number tables that drive switch statements,
 * factories that build components and layouts from XML tags and layout strings,
 * Variant-to-primitive conversions, and argument checks that throw unchecked errors. lookupIndex
 * and the static tables give each handler a stable case number. checkArgs and its overloads
 * validate a call's Vector of Variants against bit-mask type codes before handlers cast the
 * values. createComponent builds a control from its element and adds it to the parent at the
 * region read from laypos, then removes laypos from the element.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

// Variant utilities
public final class ScriptUtil {
    /**
     * Each table maps a lowercase key to the case number of the matching switch below.
     * createComponent, createLayout, getInputType and getRegion lowercase their input first, but
     * applyAttributes looks names up exactly as written, so attribute names match only in
     * lowercase.
     */
    private static Hashtable componentTypes, layoutTypes,
        inputTypes, alignments, attributeTypes;

    /**
     * Returns the number mapped to text, or -1 when either argument is null or the name is
     * unknown. Example: looking up "count" in the vector handler's table gives 7 directly.
     */
    public static int lookupIndex(Hashtable table, String text) {
        if ((table != null) && (text != null)) {
            Integer indexNumeric = (Integer) table.get(text);
            if (indexNumeric != null) return indexNumeric.intValue();
            // A name of the form '_' + hex code stands for the code itself.
            if ((text.length() > 1) && ('_' == text.charAt(0))) {
                try  {
                    text = text.substring(1);
                    Integer code = Integer.valueOf(text, 16);
                    // Hashtable.contains checks values, not keys, so the parsed code must be one
                    // the table maps some name to. "_7" gives 7 for a table holding 7, while "_zz"
                    // fails to parse and falls through to -1.
                    return table.contains(code) ? code.intValue() : -1;
                } catch (Throwable ignore) {}
            }
        }
        return -1;
    }
    
    static {
        componentTypes = new Hashtable();
        componentTypes.put("button",      new Integer(1));
        componentTypes.put("canvas",      new Integer(2));
        componentTypes.put("combobox",    new Integer(3));
        componentTypes.put("cdpicker",    new Integer(4));
        componentTypes.put("checkbox",    new Integer(5));
        componentTypes.put("ctpicker",    new Integer(6));
        componentTypes.put("dpicker",     new Integer(7));
        componentTypes.put("groupview",   new Integer(8));
        componentTypes.put("iconlist",    new Integer(9));
        componentTypes.put("input",       new Integer(10));
        componentTypes.put("label",       new Integer(11));
        componentTypes.put("link",        new Integer(12));
        componentTypes.put("listview",    new Integer(13));
        componentTypes.put("panel",       new Integer(14));
        componentTypes.put("progress",    new Integer(15));
        componentTypes.put("radio",       new Integer(16));
        componentTypes.put("radiogroup",  new Integer(17));
        componentTypes.put("richview",    new Integer(18));
        componentTypes.put("spanel",      new Integer(19));
        componentTypes.put("tab",         new Integer(20));
        
        layoutTypes = new Hashtable();
        layoutTypes.put("border",      new Integer(1));
        layoutTypes.put("flow",        new Integer(2));
        layoutTypes.put("grid",        new Integer(3));
        layoutTypes.put("leftalign",   new Integer(4));
        layoutTypes.put("vertflow",    new Integer(5));
        
        inputTypes = new Hashtable();
        inputTypes.put("url",          new Integer(1));
        inputTypes.put("decimal",      new Integer(2));
        inputTypes.put("numeric",      new Integer(3));
        inputTypes.put("password",     new Integer(4));
        inputTypes.put("emailaddr",    new Integer(5));
        inputTypes.put("phonenumber",  new Integer(6));
    
        alignments = new Hashtable();
        alignments.put("east",         new Integer(1));
        alignments.put("west",         new Integer(2));
        alignments.put("north",        new Integer(3));
        alignments.put("south",        new Integer(4));
        alignments.put("center",       new Integer(5));
    
        attributeTypes = new Hashtable();
        attributeTypes.put("bgcolor",      new Integer(1));
        attributeTypes.put("enabled",      new Integer(2));
        attributeTypes.put("fgcolor",      new Integer(3));
        attributeTypes.put("focus",        new Integer(4));
        attributeTypes.put("laypos",       new Integer(5));
        attributeTypes.put("name",         new Integer(6));
        attributeTypes.put("transparent",  new Integer(7));
        attributeTypes.put("visible",      new Integer(8));
    }

    public static void createComponent(SxlLoader context, ScriptEnvironment engine, XmlElement xml, Container parent) {
        BaseComponent result = null;
        // The tag is lowercased before lookup, so "Button" and "BUTTON" both select case 1. A tag
        // missing from the table leaves result null and ends in the error below.
        Integer typeInt = (Integer)componentTypes.get(xml.tagName.toLowerCase());
        if (null != typeInt) {
            switch (typeInt.intValue()) {
                case 1:               // button
                    result = new ButtonControl(context, engine, xml);
                    break;
                case 2:               // canvas
                    result = new CanvasControl(context, engine, xml);
                    break;
                case 3:               // combobox
                    result = new SelectList(context, engine, xml);
                    break;
                case 4:               // cdpicker
                    result = new DateField(context, engine, xml);
                    break;
                case 5:               // checkbox
                    result = new CheckBoxControl(context, engine, xml);
                    break;
                case 6:               // ctpicker
                    result = new TimeField(context, engine, xml);
                    break;
                case 7:               // dpicker
                    result = new DatePicker(context, engine, xml);
                    break;
                case 8:               // groupview
                    result = new GroupList(context, engine, xml);
                    break;
                case 9:               // iconlist
                    result = new ColumnList(context, engine, xml);
                    break;
                case 10:              // input
                    result = new TextInputElement(context, engine, xml);
                    break;
                case 11:              // label
                // label and link share one class, and so do panel and spanel further down.
                case 12:              // link
                    result = new TextLabel2(context, engine, xml);
                    break;
                case 13:              // listview
                    result = new GridControl(context, engine, xml);
                    break;
                case 14:              // panel
                    result = new LayoutPanel(context, engine, xml);
                    break;
                case 15:              // progress
                    result = new RangeControl(context, engine, xml);
                    break;
                case 16:              // radio
                    result = new RadioItem(context, engine, xml);
                    break;
                case 17:              // radiogroup
                    result = new RadioGroup2(context, engine, xml);
                    break;
                case 18:              // richview
                    result = new CanvasObject(context, engine, xml);
                    break;
                case 19:              // spanel
                    result = new LayoutPanel(context, engine, xml);
                    break;
                case 20:              // tab
                    result = new TabsElement(context, engine, xml);
                    break;
            }
        }
        if (null == result) {
            // throwUnchecked never returns; the throw keyword only tells the compiler that this
            // path ends.
            throw throwUnchecked(new Throwable("Unknown component: " + xml.tagName));
        }
        // laypos is read only after construction and is then removed from the element. A missing
        // or unknown value gives region -1 from getRegion.
        String value = xml.getAttribute("laypos");
        xml.removeAttribute("laypos");
        parent.addChild(((Widget)result.target.value), getRegion(value));
    }

    /**
     * Parses "name:key=value,key=value" into a layout. Keys and values are lowercased, a repeated
     * key keeps its last value, and entries that do not split into at least two parts on '=' are
     * skipped. Example: "grid:nrow=2,ncol=3" gives GridLayout(2, 3, 5, 5), because hgap and vgap
     * fall back to 5. An unknown name returns null.
     */
    public static Layout createLayout(String definition) {
        Layout result = null;
        int start = definition.indexOf(':');
        String name = start < 0 ? definition : definition.substring(0, start);
        // Without a colon there are no parameters, so every attribute takes its default.
        String params = 0 <= start ? definition.substring(start + 1) : "";
        Hashtable values = new Hashtable();
        String[] attribs = TextUtil.splitByChar(params, ',');
        for (int i = 0; (null != attribs) && (i < attribs.length); ++i) {
            String pair[] = TextUtil.splitByChar(attribs[i], '=');
            if ((null != pair) && (pair.length >= 2) && (null != pair[0]) && (null != pair[1])) {
                values.put(pair[0].toLowerCase(), pair[1].toLowerCase());
            }
        }
        Integer typeInt = (Integer) layoutTypes.get(name.toLowerCase());
        if (null != typeInt) {
            switch (typeInt.intValue()) {
                case 1: {
                    // border    hgap, vgap
                    int hgap = getIntAttr(values, "hgap", 0);
                    int vgap = getIntAttr(values, "vgap", 0);
                    result = new BorderLayout(hgap, vgap);
                    break;
                }
                case 2: {
                    // flow      align, hgap, vgap
                    int align = 3;
                    String alignName = (String)values.get("align");
                    if ("left".equals(alignName)) align = 1;
                    else if ("right".equals(alignName)) align = 2;
                    int hgap = getIntAttr(values, "hgap", 5);
                    int vgap = getIntAttr(values, "vgap", 5);
                    result = new BoxLayout(align, hgap, vgap);
                    break;
                }
                case 3: {
                    // grid      nrow, ncol, hgap, vgap
                    int hgap = getIntAttr(values, "hgap", 5);
                    int vgap = getIntAttr(values, "vgap", 5);
                    int nrow = getIntAttr(values, "nrow", 0);
                    int ncol = getIntAttr(values, "ncol", 0);
                    result = new GridLayout(nrow, ncol, hgap, vgap);
                    break;
                }
                case 4: {
                    // leftalign hgap, vgap
                    int hgap = getIntAttr(values, "hgap", 3);
                    int vgap = getIntAttr(values, "vgap", 2);
                    result = new TwoColumnLayout(hgap, vgap);
                    break;
                }
                case 5: {
                    // vertflow  align, hgap, vgap
                    int align = 3;
                    String alignName = (String)values.get("align");
                    if ("top".equals(alignName)) align = 1;
                    else if ("bottom".equals(alignName)) align = 2;
                    int hgap = getIntAttr(values, "hgap", 1);
                    int vgap = getIntAttr(values, "vgap", 1);
                    result = new ColumnLayout(align, hgap, vgap);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps an input type name to the MIDP TextField constraint constant. An unknown name gives 0,
     * which is TextField.ANY. text must not be null, because it is lowercased before the lookup.
     */
    public static int getInputType(String text) {
        int result = 0;
        Integer typeInt = (Integer)inputTypes.get(text.toLowerCase());
        if (null != typeInt) {
            switch (typeInt.intValue()) {
                case 1: // url
                    result = TextField.URL;
                    break;
                case 2: // decimal
                    result = TextField.DECIMAL;
                    break;
                case 3: // numeric
                    result = TextField.NUMERIC;
                    break;
                case 4: // password
                    result = TextField.PASSWORD;
                    break;
                case 5: // emailaddr
                    result = TextField.EMAILADDR;
                    break;
                case 6: // phonenumber
                    result = TextField.PHONENUMBER;
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the same number the alignments table holds, 1 for east through 5 for center, or -1
     * for null or unknown text. The lookup ignores case.
     */
    public static int getRegion(String text) {
        int result = -1;
        if (null != text) {
            Integer typeInt = (Integer)alignments.get(text.toLowerCase());
            if (null != typeInt) {
                switch (typeInt.intValue()) {
                    case 1: // east
                        result = 1;// EAST
                        break;
                    case 2: // west
                        result = 2;// WEST
                        break;
                    case 3: // north
                        result = 3;// NORTH
                        break;
                    case 4: // south
                        result = 4;// SOUTH
                        break;
                    case 5: // center
                        result = 5;// CENTER
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Applies each attribute of the element to the component. Names from attributeTypes set widget
     * state directly and skip the generic step. The rest go to setProperty when they start with
     * "on" and to setAttribute otherwise. Example: bgcolor="#ff0000" goes through parseColor into
     * setFillColor, while onclick goes to setProperty.
     */
    public static void applyAttributes(BaseComponent owner, XmlElement xml) {
        Widget widget = ((Widget)owner.target.value);
        String[] names = xml.getAttributeNames();
        for (int i = 0; i < names.length; ++i) {
            // Values starting with '$' are references.
            String value = xml.getAttribute(names[i]);
            // The '$' test runs before the name switch, so every attribute, handled or not,
            // receives the resolved value.
            if ((null != value) && (value.length() > 0) && ('$' == value.charAt(0))) {
                // Try to resolve text reference.
                value = owner.context.resolveRef(value, 0);
            }
            Integer typeInt = (Integer)attributeTypes.get(names[i]);
            if (null != typeInt) {
                switch (typeInt.intValue()) {
                    case 1: // bgcolor
                        widget.setFillColor(parseColor(value));
                        continue;
                    case 2: // enabled
                        widget.setInteractive("true".equalsIgnoreCase(value));
                        continue;
                    case 3:  // fgcolor
                        widget.setBorderColor(parseColor(value));
                        continue;
                    case 4:  // focus
                        widget.setHighlighted("true".equalsIgnoreCase(value));
                        continue;
                    case 5:  // laypos (already read)
                        continue;
                    case 6:  // name
                        // Registers the component in the script engine under the attribute's
                        // value, so scripts can reach it by that name.
                        owner.engine.setVariable(value, new Variant(owner));
                        continue;
                    case 7:  // transparent
                        widget.setVisible(!"true".equalsIgnoreCase(value));
                        continue;
                    case 8:  // visible
                        widget.setEnabled("true".equalsIgnoreCase(value));
                        continue;
                }
            }
            if (names[i].startsWith("on")) {
                owner.setProperty(names[i], value);
            }
            else {
                owner.setAttribute(names[i], value);
            }
        }
    }

    /**
     * Only a Boolean value counts; null, a missing value or any other type gives false.
     */
    public static boolean toBoolean(Variant var) {
        return ((null != var) && (null != var.value) && (var.value instanceof Boolean))
            ? ((Boolean)var.value).booleanValue()
            : false;
    }

    /**
     * Type 8 holds a Long and 16 a Double; any other type must hold an Integer, or the cast throws
     * ClassCastException. A Long keeps its low 32 bits (4294967297L gives 1), and a Double
     * truncates toward zero (2.9 gives 2, -2.9 gives -2). A null Variant or value gives 0.
     */
    public static int toInt(Variant var) {
        if ((null != var) && (null != var.value)) {
            switch (var.type) {
                case 8:
                    return (int)((Long)var.value).longValue();
                case 16:
                    return (int)((Double)var.value).doubleValue();
                default:
                    return ((Integer)var.value).intValue();
            }
        }
        return 0;
    }

    /**
     * Same type rules as toInt; a Double outside long range clamps to Long.MIN_VALUE or
     * Long.MAX_VALUE under Java's narrowing rules.
     */
    public static long toLong(Variant var) {
        if ((null != var) && (null != var.value)) {
            switch (var.type) {
                case 8:
                    return ((Long)var.value).longValue();
                case 16:
                    return (long)((Double)var.value).doubleValue();
                default:
                    return ((Integer)var.value).intValue();
            }
        }
        return 0L;
    }

    /**
     * Same type rules as toInt; Long and Integer widen to double, and a Long beyond 2^53 may lose
     * precision.
     */
    public static double toDouble(Variant var) {
        if ((null != var) && (null != var.value)) {
            switch (var.type) {
                case 8:
                    return ((Long)var.value).longValue();
                case 16:
                    return ((Double)var.value).doubleValue();
                default:
                    return ((Integer)var.value).intValue();
            }
        }
        return 0.0;
    }

    /**
     * Returns null, not the text "null", when the Variant or its value is missing.
     */
    public static String toStr(Variant var) {
        return (null != var) && (null != var.value) ?
            var.value.toString()
            : null;
    }

    /**
     * Declared to return Variant so handlers can write return unknownFunction(name) in a switch
     * default, though it always throws.
     */
    public static Variant unknownFunction(String name) {
        throw throwUnchecked(new Throwable("Invalid function name: " + name));
    }

    public static void throwParamError() {
        throwError(null);
    }

    /**
     * Builds the fixed message and appends details on a new line when they are non-empty.
     */
    private static void throwError(String details) {
        String msg = "Invalid param count or type.";
        if ((null != details) && (details.length() > 0)) msg += "\n" + details;
        throw throwUnchecked(new Throwable(msg));
    }

    /**
     * Fails unless both Vectors are non-null and the count rule holds: with exact the sizes must
     * match, otherwise vars may be longer than types. Each position that is checked then needs a
     * non-null Variant whose type shares a bit with the required mask, and a mask of 0 accepts any
     * type. Example: a required 28 accepts type 4, since 4 & 28 is 4, and rejects type 32.
     */
    private static void checkArgs(Vector vars, boolean exact, int minLen, Vector types) {
        // Check parameter counts.
        boolean ok = (null != vars) && (null != types);
        if (ok) {
            int argSize = vars.size();
            int typeSize = types.size();
            if (( exact && (0 == (argSize - typeSize))) || (!exact && (argSize >= typeSize))) {
                // Check parameter types.
                for (int j = 0; ok && (j < argSize) && (j < typeSize); ++j) {
                    Variant var = (Variant)vars.elementAt(j);
                    Integer typeReq = (Integer)types.elementAt(j);
                    if ((null == var) || (null == typeReq)) ok = false;
                    else if ((0 != typeReq.intValue()) && (0 == (var.type & typeReq.intValue()))) {
                        ok = false;
                    }
                }
            }
            else ok = false;
        }
        if (!ok) {
            StringBuffer errMsg = null;
            // First, test null values.
            if ((null == vars) || (null == types) || (vars.size() != types.size())) {
                throwError(null);
            }
            else {
                int size = vars.size();
                errMsg = new StringBuffer();
                for (int j = 0; j < size; ++j) {
                    Variant var = (Variant)vars.elementAt(j);
                    Integer type = (Integer)types.elementAt(j);
                    if (j > 0) errMsg.append("\n");
                    // Each line reads (actual/required):value with both type codes as two hex
                    // digits, for example (04/20):5 for an argument of type 4 and value 5 checked
                    // against mask 32.
                    errMsg.append("(").append(TextUtil.intToHex(var.type, 2))
                        .append("/").append(TextUtil.intToHex(type.intValue(), 2))
                        .append("):").append(var.value);
                }
                
                throwError(errMsg.toString());
            }
        }
    }
    /**
     * Each overload wraps its type masks, in argument order, in a Vector filled by an anonymous
     * subclass's initializer, and asks for an exact count.
     */
    public static void checkArgs(Vector vars, int types) {checkArgs(vars, true, 0, new Vector(){{addElement(new Integer(types));}});}
    public static void checkArgs(Vector vars, int types, int types1) {checkArgs(vars, true, 0, new Vector(){{addElement(new Integer(types)); addElement(new Integer(types1));}});}
    public static void checkArgs(Vector vars, int types, int types1, int types2) {checkArgs(vars, true, 0, new Vector(){{addElement(new Integer(types)); addElement(new Integer(types1)); addElement(new Integer(types2));}});}
    public static void checkArgs(Vector vars, int types, int types1, int types2, int types3) {checkArgs(vars, true, 0, new Vector(){{addElement(new Integer(types)); addElement(new Integer(types1)); addElement(new Integer(types2)); addElement(new Integer(types3));}});}
    public static void checkArgs(Vector vars, int types, int types1, int types2, int types3, int types4) {checkArgs(vars, true, 0, new Vector(){{addElement(new Integer(types)); addElement(new Integer(types1)); addElement(new Integer(types2)); addElement(new Integer(types3)); addElement(new Integer(types4));}});}
    /**
     * Requires exactly count arguments, each matching the same mask.
     */
    public static void checkArgsRepeated(Vector vars, int type, final int count) {checkArgs(vars, true, 0, new Vector(){{for (int i = 0; i < count; ++i) addElement(new Integer(type));}});}
    /**
     * The AtLeast forms allow more arguments than masks, and only the leading arguments are
     * type-checked.
     */
    public static void checkArgsAtLeast(Vector vars, int types) {checkArgs(vars, false, 0, new Vector(){{addElement(new Integer(types));}});}
    public static void checkArgsAtLeast(Vector vars, int types, int types1) {checkArgs(vars, false, 0, new Vector(){{addElement(new Integer(types)); addElement(new Integer(types1));}});}
    public static void checkArgsAtLeast(Vector vars, int types, int types1, int types2) {checkArgs(vars, false, 0, new Vector(){{addElement(new Integer(types)); addElement(new Integer(types1)); addElement(new Integer(types2));}});}
    public static void checkArgsAtLeast(Vector vars, int types, int types1, int types2, int types3) {checkArgs(vars, false, 0, new Vector(){{addElement(new Integer(types)); addElement(new Integer(types1)); addElement(new Integer(types2)); addElement(new Integer(types3));}});}

    /**
     * Accepts "#" or "0x" hex, otherwise decimal, in any case; any failure, including null, yields
     * 0. Example: "#ff8000" parses to 16744448. Eight hex digits whose first digit is 8 or higher
     * exceed int range in Integer.parseInt and also give 0.
     */
    private static RgbColor parseColor(String value) {
        int intValue = 0;
        try {
            String key = value.toLowerCase();
            int radix = 10;
            if (key.startsWith("#")) {
                radix = 16;
                key = key.substring(1);
            }
            else if (key.startsWith("0x")) {
                radix = 16;
                key = key.substring(2);
            }
            intValue = Integer.parseInt(key, radix);
        }
        catch (Throwable ignore) {}
        return RgbColor.fromArgb(intValue);
    }

    /**
     * Null, or anything other than "true" in any case, gives false.
     */
    public static boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Null or unparsable text returns the default instead of throwing.
     */
    public static double parseDoubleOr(String text, double defaultValue) {
        try {
            return Double.parseDouble(text);
        }
        catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Same contract as parseDoubleOr; values beyond int range also give the default.
     */
    public static int parseIntOr(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        }
        catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * A missing key yields a null string, which Integer.parseInt rejects, so absent and
     * non-numeric values both return the default.
     */
    private static int getIntAttr(Hashtable table, String name, int defaultValue) {
        try {
            String key = (String)table.get(name);
            return Integer.parseInt(key);
        }
        catch (Throwable ignored) {
            return defaultValue;
        }
    }

    // Throws a checked Throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast targets a type variable and is erased, so it does no runtime check, and the
        // original Throwable propagates unchanged whatever its class.
        throw (T) thrown;
    }
}
