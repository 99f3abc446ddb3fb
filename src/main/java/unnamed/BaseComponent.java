/*
 * Shared base for script-backed UI components: a subclass wraps its on-screen object in target,
 * then the base applies the XML element's attributes to it. Script text stored as properties is
 * either run whole by fireEvent or cut down to a function name and called through the script
 * environment by invoke(name, params). Script calls on the component itself arrive at invoke(serv,
 * name, params), which turns the name into an id through the static table and acts on the Widget
 * held in target. The subclasses shown keep their own tables starting at 129 and pass names they
 * do not match to this dispatcher from their default branch.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for components.
 *
 */
public abstract class BaseComponent implements CallHandler {
    /**
     * Method name to id table shared by all instances and filled once in the static block below;
     * ids 1 to 21 are the case labels of invoke(serv, name, params), so a new entry needs a
     * matching case or it falls to the unknown-function branch.
     */
    private static Hashtable methodIds = new Hashtable();

    static {
        methodIds.put("repaint", new Integer(1));
        methodIds.put("isEnabled", new Integer(2));
        methodIds.put("setEnabled", new Integer(3));
        methodIds.put("isFocused", new Integer(4));
        methodIds.put("isFocusable", new Integer(5));
        methodIds.put("setFocusable", new Integer(6));
        methodIds.put("requestFocus", new Integer(7));
        methodIds.put("isOpaque", new Integer(8));
        methodIds.put("setOpaque", new Integer(9));
        methodIds.put("isVisible", new Integer(10));
        methodIds.put("setVisible", new Integer(11));
        methodIds.put("getX", new Integer(12));
        methodIds.put("getY", new Integer(13));
        methodIds.put("getWidth", new Integer(14));
        methodIds.put("getHeight", new Integer(15));
        methodIds.put("setSize", new Integer(16));
        methodIds.put("setLocation", new Integer(17));
        methodIds.put("getBackground", new Integer(18));
        methodIds.put("setBackground", new Integer(19));
        methodIds.put("getForeground", new Integer(20));
        methodIds.put("setForeground", new Integer(21));
    }

    // Fields
    SxlLoader context = null;
    /**
     * Script environment used to open image streams in loadImage, to run event script in fireEvent
     * and to call named script functions in invoke.
     */
    ScriptEnvironment engine = null;
    /**
     * Wraps the object the component drives; each subclass's load assigns it before calling the
     * base load, and the base dispatcher reads its value as a Widget.
     */
    public Variant target = null;
    /**
     * Script text keyed by name; setProperty stores keys lower-cased and never stores an empty
     * value.
     */
    private Hashtable props = new Hashtable();

    // Construo - subclass only
    BaseComponent(SxlLoader context, ScriptEnvironment engine) {
        // Neither argument is checked for null here; engine is dereferenced later by loadImage,
        // fireEvent and invoke.
        this.context = context;
        this.engine = engine;
    }

    // - Xml loading
    // -------------------
    void load(XmlElement source) {
        // Check target
        if (this.target == null) throw BaseComponent.<RuntimeException>sneakyThrow(new Throwable());

        // Apply attributes
        ScriptUtil.applyAttributes(this, source);
    }

    // Throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast to T is not checked at run time, so any Throwable,
        // checked or not, leaves here undeclared; the RuntimeException return type only lets call
        // sites write "throw sneakyThrow(...)" so the compiler sees the branch end.
        throw (T) thrown;
    }

    // - Image loading
    // -------------------
    public final Picture loadImage(String loc) {
        // A null or empty location gives null without touching the environment.
        if (loc == null || loc.length() <= 0) return null;
        try {
            return Picture.loadStream(engine.openStream(loc, false), loc);
        } catch (Throwable t) {
            return null;
        }
    }

    // - Properties
    // -------------------
    public final String getProperty(String key) {
        if (key == null || key.length() <= 0) return null;
        // The key is used exactly as given, without the lower-casing setProperty applies, so only
        // lower-case lookups find stored entries.
        return (String)this.props.get(key);
    }

    public final void setProperty(String key, String value) {
        if (key == null || key.length() <= 0) return;
        // An empty or null value is ignored rather than stored, so it cannot clear an earlier
        // value for the same key.
        if (value == null || value.length() <= 0) return;
        this.props.put(key.toLowerCase(), value);
    }

    // - Event callback
    // ------------------------
    public final void fireEvent(String name) {
        String js = this.getProperty(name);
        // No stored script for the event means the event is silently dropped.
        if (js == null || js.length() <= 0) return;

        byte[] buf = null;
        try {
            // The parser reads a byte stream, so the script text is encoded as UTF-8 first;
            // getBytes with a charset name can throw UnsupportedEncodingException, hence the
            // fallback to the platform default encoding.
            buf = js.getBytes("utf-8");
        } catch (Throwable e) {
            // Try default coding
            buf = js.getBytes();
        }

        try {
            // Script errors are logged and not rethrown, so a failing handler does not break the
            // caller that raised the event.
            engine.parse(new ByteArrayInputStream(buf));
        } catch (Throwable t) {
            Log.log(t);
        }
    }

    // - Method call
    // ---------------------------
    public final Variant invoke(String name, Vector params) {
        String js = this.getProperty(name);
        if (js == null || js.length() <= 0) return null;

        // Remove function parameters
        int fcb = js.indexOf('(');
        // Only the function name is kept: stored text "onPick(item)" gives index 6 and becomes
        // "onPick". The test is fcb > 0, so text with no '(' or starting with '(' is passed on
        // whole.
        if (fcb > 0) js = js.substring(0, fcb);

        try {
            // Failures inside the called function are logged and turned into a null result instead
            // of propagating.
            return engine.invoke(js, params);
        } catch (Throwable t) {
            Log.log(t);
            return null;
        }
    }

    // - Property access
    // ---------------------------
    public void setAttribute(String key, String value) { /* Dummy */ }

    // - Function call
    // ---------------------------
    public Variant invoke(Interpreter serv, String name, Vector params) {
        // The cast assumes target was set by the subclass's load; subclasses route names they do
        // not know here, so their target must also be a Widget.
        Widget widget = (Widget)this.target.value;

        // Names missing from the table fall to the default branch; setters break out of the switch
        // and return null at the end, getters return a new Variant.
        switch (ScriptUtil.lookupIndex(methodIds, name)) {
            case 1: // ()
                widget.invalidate();
                break;
            case 2: // ()
                // Boolean results are wrapped with type tag 2 and int results with tag 4, the same
                // pairing used by every getter here.
                return new Variant((byte) 2, new Boolean(widget.isInteractive()));
            case 3: // (boolean)
                // The argument list is checked before element 0 is read, and its value is then
                // cast directly to Boolean.
                ScriptUtil.checkArgs(params, 2);
                widget.setInteractive(((Boolean)((Variant)params.elementAt(0)).value).booleanValue());
                break;
            case 4: // ()
                return new Variant((byte) 2, new Boolean(widget.hasFocus()));
            case 5: // ()
                return new Variant((byte) 2, new Boolean(widget.isHighlighted()));
            case 6: // (boolean)
                ScriptUtil.checkArgs(params, 2);
                widget.setHighlighted(((Boolean)((Variant)params.elementAt(0)).value).booleanValue());
                break;
            case 7: // ()
                widget.requestFocus();
                break;
            case 8: // ()
                return new Variant((byte) 2, new Boolean(widget.isVisible()));
            case 9: // (boolean)
                ScriptUtil.checkArgs(params, 2);
                widget.setVisible(((Boolean)((Variant)params.elementAt(0)).value).booleanValue());
                break;
            case 10: // ()
                return new Variant((byte) 2, new Boolean(widget.isEnabled()));
            case 11: // (boolean)
                ScriptUtil.checkArgs(params, 2);
                widget.setEnabled(((Boolean)((Variant)params.elementAt(0)).value).booleanValue());
                break;
            case 12: // ()
                return new Variant((byte) 4, new Integer(widget.getX()));
            case 13: // ()
                return new Variant((byte) 4, new Integer(widget.getY()));
            case 14: // ()
                return new Variant((byte) 4, new Integer(widget.getWidth2()));
            case 15: // ()
                return new Variant((byte) 4, new Integer(widget.getHeight2()));
            case 16: { // (width:int,height:int)
                // Both arguments are converted by ScriptUtil.toInt, so width and height arrive as
                // plain ints even if the script passed another numeric type.
                ScriptUtil.checkArgs(params, 28, 28);
                Variant w = (Variant)params.elementAt(0);
                Variant h = (Variant)params.elementAt(1);
                widget.setSize(ScriptUtil.toInt(w), ScriptUtil.toInt(h));
                break;
            }
            case 17: { // (x:int,y:int)
                ScriptUtil.checkArgs(params, 28, 28);
                Variant x = (Variant)params.elementAt(0);
                Variant y = (Variant)params.elementAt(1);
                widget.setPosition(ScriptUtil.toInt(x), ScriptUtil.toInt(y));
                break;
            }
            case 18: // ()
                RgbColor bgc = widget.getFillColor();
                // A widget with no fill colour reports 0 rather than null, so scripts cannot tell
                // "unset" from a colour whose ARGB value is 0.
                return new Variant((byte) 4, new Integer(null == bgc ? 0x00000000 : bgc.toArgb()));
            case 19: // (color:int)
                ScriptUtil.checkArgs(params, 28);
                // The int from the script is read as a packed ARGB value and turned into an
                // RgbColor.
                widget.setFillColor(RgbColor.fromArgb(ScriptUtil.toInt(((Variant)params.elementAt(0)))));
                break;
            case 20: // ()
                RgbColor fgc = widget.getBorderColor();
                // Same null-to-0 rule as the fill colour above.
                return new Variant((byte) 4, new Integer(null == fgc ? 0x00000000 : fgc.toArgb()));
            case 21: // (color:int)
                ScriptUtil.checkArgs(params, 28);
                widget.setBorderColor(RgbColor.fromArgb(ScriptUtil.toInt(((Variant)params.elementAt(0)))));
                break;
            default:
                return ScriptUtil.unknownFunction(name);
        }
        // Reached only by the setter cases and the repaint and requestFocus cases, so these return
        // null to the script.
        return null;
    }

}
