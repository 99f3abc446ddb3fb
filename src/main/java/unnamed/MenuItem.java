package unnamed;

/**
 * Button XML component.
 * @see BaseComponent
 */
final class MenuItem extends BaseComponent {
	/**
	 * Creates button instance.
	 * @param loader context
	 * @param env script View
	 * @param element XML element description
	 */
    MenuItem(SxlLoader loader, ScriptEnvironment env, XmlElement element) {
    	super(loader, env);
        load(element);
    }
	/**
	 * Reads button from XML.
	 * @param element parent node
	 */
    final void load(XmlElement element) {
        // The label is removed before super.load so that "value" is used only as the button text.
        String label = context.resolveRef(element.getAttribute("value"), 0);
        element.removeAttribute("value");
        ClipboardButton btn = new ClipboardButton(label);
        target = new Variant(btn);
        super.load(element);
    }
}
