/*
 * Builds a script-controlled window from a frm or dlg element. load creates the panel, consumes
 * the window-only attributes, sets up an optional scroll area and layout, lets the base class
 * handle the remaining attributes, and then creates each child in the chosen container.
 * setAttribute and invoke then act on the same panel held in target and pass unrecognised names to
 * the base class.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

//
// XML window (frm/dlg) object
//
public final class WindowComponent extends BaseComponent {
    private static Hashtable windowFunctions;
    
    /**
     * mutexId is set from the "mutex-id" attribute in setAttribute, and detach from the "detach"
     * attribute in load.
     */
    String mutexId = null;
    boolean detach = false;

    static {
        windowFunctions = new Hashtable();
        windowFunctions.put("getTitle",      new Integer(0x81));
        windowFunctions.put("setTitle",      new Integer(0x82));
        windowFunctions.put("toFront",       new Integer(0x83));
        windowFunctions.put("close",         new Integer(0x84));
        windowFunctions.put("reLayout",      new Integer(0x85));
        windowFunctions.put("centerWindow",  new Integer(0x86));
    }

    WindowComponent(SxlLoader context, ScriptEnvironment engine, XmlElement first) {
        super(context, engine);
        this.load(first);
    }

    final void load(XmlElement xml) {
        // Create the components.
        boolean closeable = true;
        // parseBoolean gives false for a missing attribute, so closeable ends true only when the
        // attribute reads "true".
        try {
            closeable = ScriptUtil.parseBoolean(xml.getAttribute("closeable"));
        }
        catch (Throwable ignored) {
        }
        xml.removeAttribute("closeable");

        if ("frm".equalsIgnoreCase(xml.tagName)) {
            target = new Variant(new FormPanel(closeable));
        }
        else if ("dlg".equalsIgnoreCase(xml.tagName)) {
            target = new Variant(new FramedPanel(closeable, ""));
        }
        else super.load(xml);

        String value = xml.getAttribute("detach");
        if ((null != value) && (value.length() > 0)) {
            xml.removeAttribute("detach");
            detach = ScriptUtil.parseBoolean(value);
        }

        // The cast assumes target holds a FormPanel; for "dlg" this holds through FramedPanel,
        // which centerWindow also tests for.
        FormPanel form = (FormPanel)target.value;
        Container parent = form.layout2;

        value = xml.getAttribute("scrollable");
        if ((null != value) && (value.length() > 0)) {
            xml.removeAttribute("scrollable");
            if (ScriptUtil.parseBoolean(value)) {
                // Put a new container into a scroll pane at the center;
                //     the children go into that container.
                Container vp = new Container();
                // Region 5 is the value getRegion gives for "center".
                parent.addChild(new ScrollPane(vp, false, true), 5);
                parent = vp;
            }
        }

        // The layout goes to the container that gets the children, the inner one when scrollable.
        value = xml.getAttribute("layout");
        if ((null != value) && (value.length() > 0)) {
            xml.removeAttribute("layout");
            parent.setLayout(ScriptUtil.createLayout(value));
        }

        // This runs after closeable, detach, scrollable and layout have been removed from the
        // element.
        super.load(xml);
        // Find all children and create them.
        for (XmlElement child = xml.nextChild(); null != child; child = xml.nextChild()) {
            // Children go into the inner scroll container when scrollable is set, and directly
            // into layout2 otherwise.
            ScriptUtil.createComponent(context, engine, child, parent);
        }
    }

    public void setAttribute(String name, String value) {
        FormPanel panel = ((FormPanel)target.value);
        if (name.equals("title")) {
            panel.setTitle2(value);
        }
        else if (name.equals("mutex-id")) {
            mutexId = value;
        }
        else {
            super.setAttribute(name, value);
        }
    }

    public Variant invoke(Interpreter context, String name, Vector arg) {
        FormPanel panel = ((FormPanel)target.value);
        // The codes start at 0x81, so a name such as "_84" resolves to close through lookupIndex,
        // while the -1 for unknown names reaches super.invoke.
        switch (ScriptUtil.lookupIndex(windowFunctions, name)) {
            case 0x81: { // string getTitle()
                return new Variant((byte) 32, panel.getTitle());
            }
            case 0x82: { // void setTitle(string)
                // Needs exactly one argument whose type has bit 32; its value is then cast to
                // String.
                ScriptUtil.checkArgs(arg, 32);
                Variant val = (Variant)arg.elementAt(0);
                panel.setTitle2((String)val.value);
                break;
            }
            case 0x83: { // toFront(void)
                MainCanvas canvas = MainCanvas.getInstance();
                canvas.showWidget(panel);
                break;
            }
            case 0x84: { // void close()
                MainCanvas canvas = MainCanvas.getInstance();
                // Removes the panel from the MainCanvas singleton.
                canvas.removeWidget(panel);
                break;
            }
            case 0x85: { // reLayout()
                panel.layout2.relayout();
                break;
            }
            case 0x86: { // centerWindow()
                // Only dlg windows, built as FramedPanel, are centered; for others the call does
                // nothing and returns null.
                if (panel instanceof FramedPanel) panel.centerOnScreen();
                break;
            }
            default: {
                return super.invoke(context, name, arg);
            }
        }
        return null;
    }
}
