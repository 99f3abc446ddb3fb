/*
 * A script-visible list: invoke resolves the operation through the shared listOps table and reads
 * or changes this instance's own items Vector, so each handler object holds separate contents.
 * get, count and indexOf return a Variant, the last two as type 4 Integers, while set, add, del
 * and clear return null.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Vector operations
final class VectorFunctions implements CallHandler {
    private static Hashtable listOps;
    Vector items = new Vector();

    static {
        listOps = new Hashtable();
        listOps.put("get", new Integer(1));
        listOps.put("set", new Integer(2));
        listOps.put("add", new Integer(3));
        listOps.put("del", new Integer(4));
        listOps.put("indexOf", new Integer(5));
        listOps.put("clear", new Integer(6));
        listOps.put("count", new Integer(7));
    }
        

    public Variant invoke(Interpreter context, String name, Vector arg) {
        switch (ScriptUtil.lookupIndex(listOps, name)) {
            case 1: { // get(index)
                ScriptUtil.checkArgs(arg, 28);
                Variant var = (Variant)arg.elementAt(0);
                // Returns the stored Variant itself; an index outside 0..size-1 throws from
                // Vector.
                return (Variant)items.elementAt(ScriptUtil.toInt(var));
            }
            case 2: { // set(value, index)
                // The value comes first and the index second; a mask of 0 for the first argument
                // lets any type be stored.
                ScriptUtil.checkArgs(arg, 0, 28);
                Variant val = (Variant)arg.elementAt(0);
                Variant var = (Variant)arg.elementAt(1);
                items.setElementAt(val, ScriptUtil.toInt(var));
                break;
            }
            case 3: { // add(value[, index])
                // At least one argument of any type is needed. With more than one, the exact
                // two-argument check below applies, so a third argument fails.
                ScriptUtil.checkArgsAtLeast(arg, 0);
                Variant val = (Variant)arg.elementAt(0);
                if (arg.size() <= 1) items.addElement(val);
                else {
                    ScriptUtil.checkArgs(arg, 0, 28);
                    Variant var = (Variant)arg.elementAt(1);
                    // Insertion allows indexes 0 through size, and size appends.
                    items.insertElementAt(val, ScriptUtil.toInt(var));
                }
                break;
            }
            case 4: { // del(index)
                ScriptUtil.checkArgs(arg, 28);
                Variant var = (Variant)arg.elementAt(0);
                items.removeElementAt(ScriptUtil.toInt(var));
                break;
            }
            case 5: { // indexOf(object)
                ScriptUtil.checkArgs(arg, 0);
                Variant val = (Variant)arg.elementAt(0);
                // Matching follows Variant.equals through Vector.indexOf, and -1 means not found.
                return new Variant((byte) 4, new Integer(items.indexOf(val)));
            }
            case 6: { // clear()
                items.removeAllElements();
                break;
            }
            case 7: { // count()
                return new Variant((byte) 4, new Integer(items.size()));
            }
            default: {
                return ScriptUtil.unknownFunction(name);
            }
        }
        return null;
    }
        
}
