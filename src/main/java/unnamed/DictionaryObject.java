package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scripting interface object implementation.
 * @see CallHandler
 */
final class DictionaryObject implements CallHandler {
	/**
	 * Element store.
	 */
    private Hashtable items = new Hashtable();

    /**
     * Maps script method names to the ids switched on in invoke; a name and its case label must
     * change together.
     */
    private static Hashtable methodIds = new Hashtable();
    static {
        methodIds.put("get", new Integer(1));
        methodIds.put("put", new Integer(2));
        methodIds.put("del", new Integer(3));
        methodIds.put("keys", new Integer(4));
        methodIds.put("values", new Integer(5));
        methodIds.put("clear", new Integer(6));
        methodIds.put("count", new Integer(7));
    }
	/**
	 * Method handler. Supports "get", "put", "del", "keys", "values", "clear", "count" scripting API.
	 *
	 * @param interpreter the interpreter instance
	 * @param name function name
	 * @param argv arguments
	 *
	 * @return the stored object for "get", the collected key set (a list) for "keys", the stored object collection for "values", the number of stored items for "count", null otherwise 
	 */
    public final Variant invoke(Interpreter interpreter, String name, Vector argv) {
        Variant key, val;
        VectorFunctions vv;
        Enumeration it;
        switch (ScriptUtil.lookupIndex(methodIds, name)) {
            case 1:
                ScriptUtil.checkArgs(argv, 0);
                val = (Variant)(argv.elementAt(0));
                // Keys are converted with toStr, so two values with the same string form share one
                // entry.
                val = (Variant)items.get(ScriptUtil.toStr(val));
                // A missing key returns a Variant wrapping null, never a Java null.
                if (val == null)
                    val = new Variant(null);
                return val;
            case 2:
                ScriptUtil.checkArgs(argv, 0, 0);
                key = (Variant)(argv.elementAt(0));
                val = (Variant)(argv.elementAt(1));
                // Putting an existing key replaces its previous value.
                items.put(ScriptUtil.toStr(key), val);
                break;
            case 3:
                ScriptUtil.checkArgs(argv, 0);
                val = (Variant)(argv.elementAt(0));
                items.remove(ScriptUtil.toStr(val));
                break;
            case 4:
                vv = new VectorFunctions();
                // Each call builds a new list; the order of keys and values follows Hashtable
                // enumeration and is not defined.
                it = items.keys();
                while (it.hasMoreElements())
                    vv.items.addElement(new Variant((byte)32, (String)it.nextElement()));
                return new Variant((byte)1, vv);
            case 5:
                vv = new VectorFunctions();
                it = items.elements();
                while (it.hasMoreElements())
                    vv.items.addElement(it.nextElement());
                return new Variant((byte)1, vv);
            case 6:
                items.clear();
                break;
            case 7:
                return new Variant((byte)4, new Integer(items.size()));
                default:
                // Names not in the table are handed to ScriptUtil.unknownFunction.
                return ScriptUtil.unknownFunction(name);
        }
        return null;
    }
}
