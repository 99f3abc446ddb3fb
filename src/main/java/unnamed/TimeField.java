/*
 * Time picker made of two ListBoxes, hours and minutes, placed side by side in a Container that
 * becomes the target. Item i in each list is the number i, so a list's selected index is also the
 * hour or minute it shows, and every getter and setter here uses the index that way. Loading fills
 * the lists and selects the current time. getTime joins the two indexes into "hours:minutes" text,
 * and setTime accepts either that form or a full date string.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hour and minute picker.
 *
 */
public final class TimeField extends BaseComponent {
    /**
     * Ids start at 129 so they never clash with the base table's ids 1 to 21.
     */
    private static Hashtable methodIds = new Hashtable();

    static {
        methodIds.put("getHour", new Integer(129));
        methodIds.put("setHour", new Integer(130));
        methodIds.put("getMinute", new Integer(131));
        methodIds.put("setMinute", new Integer(132));
        methodIds.put("getTime", new Integer(133));
        methodIds.put("setTime", new Integer(134));
    }

    // Controls
    private ListBox hours = new ListBox();
    private ListBox minutes = new ListBox();

    // Construo
    public TimeField(SxlLoader context, ScriptEnvironment engine, XmlElement source) {
        super(context, engine);
        this.load(source);
    }

    final void load(XmlElement source) {
        // Create interface
        for (int i = 0; i <= 23; i++) {
            String item = TextUtil.padNumber(i, 2);
            hours.addItem(item);
            minutes.addItem(item);
        }
        for (int i = 24; i < 60; i++)
            minutes.addItem(TextUtil.padNumber(i, 2));

        // Set current time
        CalendarDate cd = new CalendarDate();
        // Selects the current hour and minute from a fresh CalendarDate; this relies on index
        // equalling value.
        hours.selectIndex(cd.getHour(), false);
        minutes.selectIndex(cd.getMinute(), false);

        // Create container
        Container target = new Container();
        target.setLayout(new BoxLayout(3, 0, 0));
        target.addChild(hours, -1);
        target.addChild(minutes, -1);
        // The Container, not either list, is the target, so the base widget methods act on the
        // pair as a whole.
        this.target = new Variant(target);

        // Attributes
        super.load(source);
    }

    // - Property access
    // -----------------------
    public final void setAttribute(String key, String value) {
        super.setAttribute(key, value);
    }

    // - Function call
    // -----------------------
    public final Variant invoke(Interpreter serv, String name, Vector params) {
        switch (ScriptUtil.lookupIndex(methodIds, name)) {
            case 129: // ()
                // The selected index is returned as the hour, since index i holds hour i.
                return new Variant((byte) 4, new Integer(hours.selectedIndex));
            case 130: { // (hour:int)
                ScriptUtil.checkArgs(params, 28);
                Variant var = (Variant)params.elementAt(0);
                hours.selectItem(ScriptUtil.toInt(var));
                break;
            }
            case 131: // ()
                return new Variant((byte) 4, new Integer(minutes.selectedIndex));
            case 132: { // (minutes:int)
                ScriptUtil.checkArgs(params, 28);
                Variant var = (Variant)params.elementAt(0);
                minutes.selectItem(ScriptUtil.toInt(var));
                break;
            }
            case 133: { // ()
                StringBuffer ret = new StringBuffer();
                // The string is built from the two indexes: hour index 9 and minute index 5 give
                // padNumber(9, 2), then ":", then padNumber(5, 2).
                ret.append(TextUtil.padNumber(hours.selectedIndex, 2));
                ret.append(":");
                ret.append(TextUtil.padNumber(minutes.selectedIndex, 2));
                return new Variant((byte) 32, ret.toString());
            }
            case 134: { // (value)
                ScriptUtil.checkArgs(params, 0);
                String value = ScriptUtil.toStr((Variant)params.elementAt(0));
                // A space after the first character selects full-date parsing through
                // CalendarDate.parse; otherwise the text is split on ':' as in "14:30", which
                // selects hour 14 and minute 30.
                if (value.indexOf(' ') > 0) {
                    CalendarDate cd = CalendarDate.parse(value);
                    hours.selectItem(cd.getHour());
                    minutes.selectItem(cd.getMinute());
                } else {
                    String[] tokens = TextUtil.splitString(value, ":");
                    // Text with no ':' gives fewer than two tokens and goes to
                    // ScriptUtil.throwParamError.
                    if (tokens.length < 2) ScriptUtil.throwParamError();
                    // Integer.parseInt throws NumberFormatException for non-numeric tokens, and
                    // nothing here catches it.
                    hours.selectItem(Integer.parseInt(tokens[0]));
                    minutes.selectItem(Integer.parseInt(tokens[1]));
                }
                break;
            }
            default:
                // Unmatched names fall back to the shared widget methods of the base class.
                return super.invoke(serv, name, params);
        }
        return null;
    }

}
