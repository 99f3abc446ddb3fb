package unnamed;

import java.util.Vector;

/**
 * Combined button XML component.
 * @see BaseComponent
 */
final class MenuButton extends BaseComponent {
	/**
	 * Inner MenuItem elements.
	 */
    private Vector items = new Vector();
	/**
	 * Creates button instance.
	 * @param loader context
	 * @param env script View
	 * @param element XML element description
	 */
    MenuButton(SxlLoader loader, ScriptEnvironment env, XmlElement element) {
    	super(loader, env);
        load(element);
    }
	/**
	 * Reads button from XML.
	 * @param element parent node
	 */
    final void load(XmlElement element) {
        XmlElement el;
        // These attributes are removed after reading so that super.load does not see them.
        String label = context.resolveRef(element.getAttribute("value"), 0);
        String normi = context.resolveRef(element.getAttribute("image"), 0);
        String overi = context.resolveRef(element.getAttribute("imagePressed"), 0);
        element.removeAttribute("value");
        element.removeAttribute("image");
        element.removeAttribute("imagePressed");
        ListItem2 li = new ListItem2();
        // An image takes precedence over the label; without an image an empty or missing label
        // falls back to the "btn.oper" string.
        if (normi != null && normi.length() > 0) {
            li.icon = loadImage(normi);
            li.altIcon = loadImage(overi);
        } else {
            if (label != null && label.length() > 0)
                li.text = label;
            else
                li.text = MainCanvas.getInstance().getString("btn.oper");
        }
        // Target must exist before super.load and before menu items are attached to it.
        target = new Variant(li);
        super.load(element);
        while (true) {
            el = element.nextChild();
            if (el == null)
                break;
            // Only "menuitem" children are used; any other child is skipped.
            if ("menuitem".equals(el.tagName)) {
                MenuItem mi = new MenuItem(context, engine, el);
                items.addElement(mi);
                li.activate((ClipboardButton)mi.target.value);
            }
        }
    }
	/**
	 * Dispatches click event. May be called internally.
	 * @param btn which button to click (this or any inner)
	 */
    public final void dispatchClick(Object btn) {
        BaseComponent focused = null;
        // The button's own widget dispatches to this component; otherwise the first menu item
        // owning btn handles it. A btn matching neither is ignored.
        if (btn != target.value) {
            for (int i = 0; i < items.size(); i++) {
                MenuItem mi = (MenuItem)items.elementAt(i);
                if (mi != null && btn == mi.target.value) {
                    focused = mi;
                    break;
                }
            }
        } else
            focused = this;
        if (focused != null) {
            Vector argv = new Vector();
            // The handler receives the clicked component's target as its only argument.
            argv.addElement(focused.target);
            focused.invoke("onclick", argv);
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
}
