/*
 * Script-side date value: each instance holds one CalendarDate, and invoke maps a method name to
 * an id and reads, changes, compares or formats that date. Setters change this object in place and
 * return null, while getters and the clone and parse methods return new Variants. Methods taking
 * another date accept only DateObject arguments. Month arguments of getMonthDays and getMonthWeeks
 * are taken from the script one-based and lowered by one before reaching CalendarDate.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Date objects.
 *
 */
final class DateObject implements CallHandler {
    /**
     * Ids 1 to 34 must match the case labels below; names not listed reach the unknown-function
     * branch.
     */
    private static Hashtable methodIds = new Hashtable();

    static {
        methodIds.put("clone", new Integer(1));
        methodIds.put("getTimeMillis", new Integer(2));
        methodIds.put("setTimeMillis", new Integer(3));
        methodIds.put("dfDays", new Integer(4));
        methodIds.put("isDateInRange", new Integer(5));
        methodIds.put("isLeapYear", new Integer(6));
        methodIds.put("getMonthDays", new Integer(7));
        methodIds.put("getMonthWeeks", new Integer(8));
        methodIds.put("covtString2Date", new Integer(9));
        methodIds.put("getTimeOffset", new Integer(10));
        methodIds.put("compare", new Integer(11));
        methodIds.put("compareDate", new Integer(12));
        methodIds.put("compareTime", new Integer(13));
        methodIds.put("getDateString", new Integer(14));
        methodIds.put("getTimeString", new Integer(15));
        methodIds.put("toString", new Integer(16));
        methodIds.put("isToday", new Integer(17));
        methodIds.put("getYear", new Integer(18));
        methodIds.put("setYear", new Integer(19));
        methodIds.put("getMonth", new Integer(20));
        methodIds.put("setMonth", new Integer(21));
        methodIds.put("getDay", new Integer(22));
        methodIds.put("setDay", new Integer(23));
        methodIds.put("getWeek", new Integer(24));
        methodIds.put("getHour", new Integer(25));
        methodIds.put("setHour", new Integer(26));
        methodIds.put("getMinute", new Integer(27));
        methodIds.put("setMinute", new Integer(28));
        methodIds.put("getSecond", new Integer(29));
        methodIds.put("setSecond", new Integer(30));
        methodIds.put("addDays", new Integer(31));
        methodIds.put("gtoWeekBegin", new Integer(32));
        methodIds.put("gtoWeekEnd", new Integer(33));
        methodIds.put("gtoMonthBegin", new Integer(34));
    }

    // Time holder
    private CalendarDate date = new CalendarDate();

    // - Function call
    // ---------------------------
    public final Variant invoke(Interpreter serv, String name, Vector params) {
        // Unlike the components, this class has no parent dispatcher, so unknown names end at
        // ScriptUtil.unknownFunction.
        switch (ScriptUtil.lookupIndex(methodIds, name)) {
            case 1: { // ()
                DateObject clone = new DateObject();
                // The clone is a new DateObject whose date is the result of copy() rather than
                // this object's own CalendarDate reference; it is returned with tag 1, the tag
                // used for object values here.
                clone.date = (CalendarDate)this.date.copy();
                return new Variant((byte) 1, clone);
            }
            case 2: // ()
                // Milliseconds are returned as a Long with type tag 8, since they do not fit an
                // int.
                return new Variant((byte) 8, new Long(date.getMillis()));
            case 3: { // (millis)
                ScriptUtil.checkArgs(params, 28);
                Variant millis = (Variant)params.elementAt(0);
                // Replaces the held time with the millisecond value converted by
                // ScriptUtil.toLong.
                this.date.setMillis(ScriptUtil.toLong(millis));
                break;
            }
            case 4: { // (cal)
                ScriptUtil.checkArgs(params, 1);
                Variant cd = (Variant)params.elementAt(0);
                // A plain value or a non-date object is sent to ScriptUtil.throwParamError before
                // the cast on the next line.
                if (! (cd.value instanceof DateObject)) ScriptUtil.throwParamError();
                DateObject other = (DateObject)cd.value;
                // This object's date is passed first and the argument's second, so swapping the
                // two call sides swaps the operands of daysBetween.
                return new Variant((byte) 4, new Integer(CalendarDate.daysBetween(date, other.date)));
            }
            case 5: { // (min,max)
                ScriptUtil.checkArgs(params, 1, 1);
                Variant min = (Variant)params.elementAt(0);
                Variant max = (Variant)params.elementAt(1);
                if (! (min.value instanceof DateObject) || ! (max.value instanceof DateObject)) ScriptUtil.throwParamError();
                DateObject minc = (DateObject)min.value;
                DateObject maxc = (DateObject)max.value;
                // The argument order is min, max, then this date, which is the one tested.
                return new Variant((byte) 2, new Boolean(CalendarDate.isBetween(minc.date, maxc.date, date)));
            }
            case 6: { // (year:int)
                ScriptUtil.checkArgs(params, 28);
                Variant yvar = (Variant)params.elementAt(0);
            	return new Variant((byte) 2, new Boolean(CalendarDate.isLeapYear(ScriptUtil.toInt(yvar))));
            }
            case 7: { // (year:int,month:int)
                ScriptUtil.checkArgs(params, 28, 28);
                Variant yvar = (Variant)params.elementAt(0);
                Variant mvar = (Variant)params.elementAt(1);
            	// The script gives a one-based month and CalendarDate receives it minus one:
            	// getMonthDays(2024, 2) calls daysInMonth(2024, 1).
            	return new Variant((byte) 4, new Integer(CalendarDate.daysInMonth(ScriptUtil.toInt(yvar), ScriptUtil.toInt(mvar) - 1)));
            }
            case 8: { // (year:int,month:int)
                ScriptUtil.checkArgs(params, 28, 28);
                Variant yvar = (Variant)params.elementAt(0);
                Variant mvar = (Variant)params.elementAt(1);
            	// Same one-based to minus-one month shift as getMonthDays.
            	return new Variant((byte) 4, new Integer(CalendarDate.weeksInMonth(ScriptUtil.toInt(yvar), ScriptUtil.toInt(mvar) - 1)));
            }
            case 9: { // (string)
                ScriptUtil.checkArgs(params, 32);
                Variant dstr = (Variant)params.elementAt(0);
            	DateObject create = new DateObject();
            	// Builds a new DateObject from the parsed string and leaves this object unchanged.
            	create.date = CalendarDate.parse(ScriptUtil.toStr(dstr));
            	return new Variant((byte) 1, create);
            }
            case 10: // ()
            	// Reads the zone offset from CalendarDate and ignores this object's date.
            	return new Variant((byte) 4, new Integer(CalendarDate.getZoneRawOffset()));
            case 11: { // (cal)
                ScriptUtil.checkArgs(params, 1);
                Variant cd = (Variant)params.elementAt(0);
                if (! (cd.value instanceof DateObject)) ScriptUtil.throwParamError();
                DateObject other = (DateObject)cd.value;
                // compareTo's int result is passed through as is; compareDate and compareTime
                // below follow the same pattern.
                return new Variant((byte) 4, new Integer(date.compareTo(other.date)));
            }
            case 12: { // (cal)
                ScriptUtil.checkArgs(params, 1);
                Variant cd = (Variant)params.elementAt(0);
                if (! (cd.value instanceof DateObject)) ScriptUtil.throwParamError();
                DateObject other = (DateObject)cd.value;
                return new Variant((byte) 4, new Integer(date.compareDate(other.date)));
            }
            case 13: { // (cal)
                ScriptUtil.checkArgs(params, 1);
                Variant cd = (Variant)params.elementAt(0);
                if (! (cd.value instanceof DateObject)) ScriptUtil.throwParamError();
                DateObject other = (DateObject)cd.value;
                return new Variant((byte) 4, new Integer(date.compareTime(other.date)));
            }
            case 14: // ()
            	return new Variant((byte) 32, date.formatDate());
            case 15: { // (boolean)
                ScriptUtil.checkArgs(params, 2);
                Variant abool = (Variant)params.elementAt(0);
            	// The boolean argument is converted with ScriptUtil.toBoolean and handed to
            	// formatTime unchanged.
            	return new Variant((byte) 32, date.formatTime(ScriptUtil.toBoolean(abool)));
            }
            case 16: // ()
            	return new Variant((byte) 32, date.toString());
            case 17: // ()
            	return new Variant((byte) 2, new Boolean(date.isToday()));
            case 18: // ()
            	return new Variant((byte) 4, new Integer(date.getYear()));
            case 19: { // (value:int)
                ScriptUtil.checkArgs(params, 28);
                Variant ivar = (Variant)params.elementAt(0);
            	date.setYear(ScriptUtil.toInt(ivar));
                break;
            }
            case 20: // ()
            	return new Variant((byte) 4, new Integer(date.getMonth()));
            case 21: { // (value:int)
                ScriptUtil.checkArgs(params, 28);
                Variant ivar = (Variant)params.elementAt(0);
            	date.setMonth(ScriptUtil.toInt(ivar));
                break;
            }
            case 22: // ()
            	return new Variant((byte) 4, new Integer(date.getDay()));
            case 23: { // (value:int)
                ScriptUtil.checkArgs(params, 28);
                Variant ivar = (Variant)params.elementAt(0);
            	date.setDay(ScriptUtil.toInt(ivar));
                break;
            }
            case 24: // ()
                // The script name getWeek maps to CalendarDate.getWeekday.
                return new Variant((byte) 4, new Integer(date.getWeekday()));
            case 25: // ()
            	return new Variant((byte) 4, new Integer(date.getHour()));
            case 26: { // (value:int)
                ScriptUtil.checkArgs(params, 28);
                Variant ivar = (Variant)params.elementAt(0);
            	date.setHour(ScriptUtil.toInt(ivar));
                break;
            }
            case 27: // ()
            	return new Variant((byte) 4, new Integer(date.getMinute()));
            case 28: { // (value:int)
                ScriptUtil.checkArgs(params, 28);
                Variant ivar = (Variant)params.elementAt(0);
            	date.setMinute(ScriptUtil.toInt(ivar));
                break;
            }
            case 29: // ()
            	return new Variant((byte) 4, new Integer(date.getSecond()));
            case 30: { // (value:int)
                ScriptUtil.checkArgs(params, 28);
                Variant ivar = (Variant)params.elementAt(0);
            	date.setSecond(ScriptUtil.toInt(ivar));
                break;
            }
            case 31: { // (days:int)
                ScriptUtil.checkArgs(params, 28);
                Variant ivar = (Variant)params.elementAt(0);
            	// Shifts this date in place by the given number of days, using
            	// CalendarDate.addDays.
            	date.addDays(ScriptUtil.toInt(ivar));
                break;
            }
            case 32: // ()
                // The three moves below change this date in place and take no arguments, so they
                // return null like the setters.
                date.startOfWeek();
                break;
            case 33: // ()
                date.endOfWeek();
                break;
            case 34: // ()
                date.startOfMonth();
                break;
            default:
                return ScriptUtil.unknownFunction(name);
        }
        // Reached by the setters and the in-place moves, which return null to the script.
        return null;
    }

}
