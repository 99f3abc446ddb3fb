/*
 * Date input component: it builds a SettingsScreen as its target, sets its date from the "value"
 * XML attribute, and gives scripts getDate and setDate (ids 129 and 130), which read and write
 * that date as a string; other names go to the base component's methods.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Date field component.
 *
 */
public final class DateField extends BaseComponent {
    /**
     * Separate from the base table; ids start at 129 so they never clash with the base ids 1 to
     * 21.
     */
    private static Hashtable methodIds = new Hashtable();

    static {
        methodIds.put("getDate", new Integer(129));
        methodIds.put("setDate", new Integer(130));
    }

    // Construo
    public DateField(SxlLoader context, ScriptEnvironment engine, XmlElement source) {
        super(context, engine);
        // Calls the override below, which must create target before the base load runs.
        this.load(source);
    }

    final void load(XmlElement source) {
        // Create target
        SettingsScreen target = new SettingsScreen();
        // Target is assigned before super.load, which requires it to be set.
        this.target = new Variant(target);

        // Attributes
        super.load(source);
    }

    // - Property access
    // -----------------------
    public final void setAttribute(String key, String value) {
        SettingsScreen target = (SettingsScreen)this.target.value;
        // Only the "value" attribute is handled here; the string goes through CalendarDate.parse,
        // the same parser setDate uses.
        if (key.equals("value")) target.setDate(CalendarDate.parse(value));
        else super.setAttribute(key, value);
    }

    // - Function call
    // -----------------------
    public final Variant invoke(Interpreter serv, String name, Vector params) {
        SettingsScreen target = (SettingsScreen)this.target.value;

        switch (ScriptUtil.lookupIndex(methodIds, name)) {
            case 129: // ()
                // Returns the field's date via formatDate, so getDate and setDate share one
                // string format.
                return new Variant((byte) 32, target.getDate().formatDate());
            case 130: { // (value)
                // Checks the argument list before element 0 is read and converted to a string.
                ScriptUtil.checkArgs(params, 32);
                String value = ScriptUtil.toStr((Variant)params.elementAt(0));
                target.setDate(CalendarDate.parse(value));
                break;
            }
            default:
                // Unmatched names fall back to the shared widget methods such as setVisible or
                // getX.
                return super.invoke(serv, name, params);
        }
        return null;
    }

}
