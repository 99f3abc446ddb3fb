package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Change range control XML component.
 * @see BaseComponent
 */
final class RangeControl extends BaseComponent {
	/**
	 * Creates widget instance.
	 * @param loader context
	 * @param env script View
	 * @param element XML element description
	 */
    RangeControl(SxlLoader loader, ScriptEnvironment env, XmlElement element) {
    	super(loader, env);
        load(element);
    }
	/**
	 * Reads widget from XML.
	 * @param element parent node
	 */
    final void load(XmlElement element) {
        ProgressBar pb = new ProgressBar();
        // Target must be set before super.load, because setAttribute casts target.value to
        // ProgressBar.
        target = new Variant(pb);
        super.load(element);
    }
	/**
	 * Handles XML attribute.
	 * @param attr attribute name
	 * @param val attribute value
	 */
	public final void setAttribute(String attr, String val) {
        ProgressBar pb = (ProgressBar)(target.value);
		// A value parseIntOr cannot parse falls back to 0 for "min", 100 for "max" and 0 for
		// "value".
		if (attr.equals("min"))
			pb.setMin(ScriptUtil.parseIntOr(val, 0));
		else if (attr.equals("max"))
			pb.setMax(ScriptUtil.parseIntOr(val, 100));
		else if (attr.equals("value"))
			pb.setValue(ScriptUtil.parseIntOr(val, 0));
		else
			super.setAttribute(attr, val);
	}

    /**
     * Maps script method names to the ids switched on in invoke; a name and its case label must
     * change together.
     */
    private static Hashtable methodIds = new Hashtable();
    static {
        methodIds.put("getMin", new Integer(129));
        methodIds.put("setMin", new Integer(130));
        methodIds.put("getMax", new Integer(131));
        methodIds.put("setMax", new Integer(132));
        methodIds.put("getValue", new Integer(133));
        methodIds.put("setValue", new Integer(134));
        methodIds.put("getPercent", new Integer(135));
        methodIds.put("setPercent", new Integer(136));
    }
	/**
	 * Method handler. The RangeControl supported "getMin", "setMin", "getMax", "setMax", "getValue", "setValue", "getPercent", "setPercent" scripting API. 
	 *
	 * @param interp the interpreter instance
	 * @param name method name
	 * @param argv arguments
	 *
	 * @return min, max and value constraints, percent value
	 */
    public final Variant invoke(Interpreter interp, String name, Vector argv) {
        ProgressBar ctrl = (ProgressBar)(target.value);
        switch (ScriptUtil.lookupIndex(methodIds, name)) {
        case 129:
            // Getters read the bar's fields directly and return them as type-4 Integer values.
            return new Variant((byte)4, new Integer(ctrl.min));

        case 130:
            ScriptUtil.checkArgs(argv, 28);
            ctrl.setMin(ScriptUtil.toInt((Variant)(argv.elementAt(0))));
            break;

        case 131:
            return new Variant((byte)4, new Integer(ctrl.max));

        case 132:
            ScriptUtil.checkArgs(argv, 28);
            ctrl.setMax(ScriptUtil.toInt((Variant)(argv.elementAt(0))));
            break;

        case 133:
            return new Variant((byte)4, new Integer(ctrl.value));

        case 134:
            ScriptUtil.checkArgs(argv, 28);
            ctrl.setValue(ScriptUtil.toInt((Variant)(argv.elementAt(0))));
            break;

        case 135:
            // The percent is returned as a Double; setPercent narrows the argument to float.
            return new Variant((byte)16, new Double(ctrl.getPercent()));

        case 136:
            ScriptUtil.checkArgs(argv, 28);
            ctrl.setPercent((float)ScriptUtil.toDouble((Variant)(argv.elementAt(0))));
            break;
            default:
                return super.invoke(interp, name, argv);
        }
        return null;
    }
}
