package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Container layout panel XML component.
 */
class LayoutPanel extends BaseComponent {
	/**
	 * Actual instance.
	 */
    Container layout = null;
	/**
	 * Panel as script system object.
	 */
    private ScrollPane panelModel = null;
	/**
	 * Creates LayoutPanel instance
	 * @param loader context
	 * @param env script View
	 * @param element XML element description
	 */
    LayoutPanel(SxlLoader loader, ScriptEnvironment env, XmlElement element) {
    	super(loader, env);
        load(element);
    }
	/**
	 * Reads content from XML.
	 * @param element XML node
	 */
    void load(XmlElement element) {
    	XmlElement xe = element, ce;
        String tag = null;
        // The inner container is always created; for "spanel" (any letter case) the target is a
        // ScrollPane wrapping it, otherwise the container itself.
        layout = new Container();
        if ((tag = element.tagName.toLowerCase()).equals("spanel")) {
            String attr = null;
            boolean horzVisible = false, vertVisible = false;
            attr = element.getAttribute("horz");
            horzVisible = ScriptUtil.parseBoolean(attr);
            attr = element.getAttribute("vert");
            vertVisible = ScriptUtil.parseBoolean(attr);
            element.removeAttribute("horz");
            element.removeAttribute("vert");
            panelModel = new ScrollPane(layout, horzVisible, vertVisible);
            target = new Variant(panelModel);
        } else
            target = new Variant(layout);
        String name = element.getAttribute("layout");
        // The layout manager is set before the children are created, so every child is added under
        // it.
        if (name != null && name.length() > 0) {
            element.removeAttribute("layout");
            layout.setLayout(ScriptUtil.createLayout(name));
        }
        super.load(element);
        while (true) {
            ce = element.nextChild();
            if (ce == null)
                break;
            // Children always go into the inner container, never directly into the scroll pane.
            ScriptUtil.createComponent(context, engine, ce, layout);
        }
    }
	/**
	 * Handles XML attribute.
	 * @param attr attribute name
	 * @param val attribute value
	 */
	public final void setAttribute(String attr, String val) {
		super.setAttribute(attr, val);
	}

    /**
     * Ids start at 129 like those of other components; each class looks names up only in its own
     * table and passes the rest to super.invoke.
     */
    private static Hashtable methodIds6 = new Hashtable();
    static {
        methodIds6.put("setWidth", new Integer(129));
        methodIds6.put("setHeight", new Integer(130));
        methodIds6.put("add", new Integer(131));
        methodIds6.put("reLayout", new Integer(132));
        methodIds6.put("setHorz", new Integer(133));
        methodIds6.put("setVert", new Integer(134));
    }
	/**
	 * Method handler. The LayoutPanel supports "setWidth", "setHeight", "add", "reLayout",
	 * "setHorz", "setVert" scripting API.
	 *
	 * @param interp the interpreter instance
	 * @param name method name
	 * @param argv arguments
	 *
	 * @return method result
	 */
    public final Variant invoke(Interpreter interp, String name, Vector argv) {
        int index;
        Variant val;
        Widget comp;
        Container mycont2;
        Container mycont = layout;
        switch (ScriptUtil.lookupIndex(methodIds6, name)) {
        case 129:
            ScriptUtil.checkArgs(argv, 28);
            val = (Variant)(argv.elementAt(0));
            index = ScriptUtil.toInt(val);
            // The preferred size is set on the inner container, not on the scroll pane.
            mycont.prefWidth = index;
            break;

        case 130:
            ScriptUtil.checkArgs(argv, 28);
            val = (Variant)(argv.elementAt(0));
            index = ScriptUtil.toInt(val);
            mycont.prefHeight = index;
            break;

        case 131:
            // With two or more arguments the second is a region name converted by getRegion; with
            // one argument the child is added with region -1.
            if (argv == null || argv.size() >= 2) {
                ScriptUtil.checkArgs(argv, 1, 32);
                val = (Variant)(argv.elementAt(0));
                Variant rval = (Variant)(argv.elementAt(1));
                comp = (Widget)(val.value instanceof BaseComponent ? ((BaseComponent)val.value).target.value : val.value);
                index = ScriptUtil.getRegion((String)(rval.value));
                mycont.addChild(comp, index);
                break;
            }
            ScriptUtil.checkArgs(argv, 1);
            val = (Variant)(argv.elementAt(0));
            comp = (Widget)(val.value instanceof BaseComponent ? ((BaseComponent)val.value).target.value : val.value);
            mycont.addChild(comp, -1);
            break;

        case 132:
            // relayout from the topmost parent, at most 100 levels up
            mycont2 = null;
            // The walk stops at the first null parent, so a container with no parent is relayouted
            // itself.
            for (index = 0; index < 100 && ((mycont2 = mycont.getParent()) != null); index++)
                    mycont = mycont2;

            mycont.relayout();
            break;

        case 133:
            if (panelModel == null)
                ScriptUtil.unknownFunction(name);
            ScriptUtil.checkArgs(argv, 2);
            val = (Variant)(argv.elementAt(0));
            // The vertical argument is taken from whether the horizontal bar exists, not the
            // vertical one.
            int va = panelModel.horizontalScrollBar != null ? 1 : 0;
            panelModel.setContent(layout, ScriptUtil.toBoolean(val), va != 0);
            break;

        case 134:
            if (panelModel == null)
                ScriptUtil.unknownFunction(name);
            ScriptUtil.checkArgs(argv, 2);
            val = (Variant)(argv.elementAt(0));
            // Likewise the horizontal argument is taken from whether the vertical bar exists.
            boolean ho = panelModel.verticalScrollBar != null;
            panelModel.setContent(layout, ho, ScriptUtil.toBoolean(val));
            break;
            default:
                return super.invoke(interp, name, argv);
        }
        return null;
    }
}
