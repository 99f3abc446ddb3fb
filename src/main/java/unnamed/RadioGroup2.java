package unnamed;

/**
 * Checkbox stack panel XML component.

 * @see LayoutPanel
 */
final class RadioGroup2 extends LayoutPanel {
	/**
	 * Linked checkbox controls.
	 */
	private RadioGroup radioModels = null;
	/**
	 * Creates radio group panel.
	 * @param loader context
	 * @param env script View
	 * @param el XML element description
	 */
    RadioGroup2(SxlLoader loader, ScriptEnvironment env, XmlElement el) {
        // The LayoutPanel constructor calls load, so this override runs in place of
        // LayoutPanel.load.
        super(loader, env, el);
    }
	/**
	 * Reads panel from XML.
	 * @param element parent node
	 */
    final void load(XmlElement element) {
		XmlElement el;
        RadioItem ri;
        try {
            target = new Variant(layout = new Container());
            String lname = element.getAttribute("layout");
            if (lname != null && lname.length() > 0) {
                element.removeAttribute("layout");
                ((Container)(target.value)).setLayout(ScriptUtil.createLayout(lname));
            }
            ScriptUtil.applyAttributes(this, element);
            radioModels = new RadioGroup();
            String name = null;
            while (true) {
                el = element.nextChild();
                if (el == null)
                    break;
                // Any child other than "radio" (any letter case) aborts loading with a Throwable.
                if (!(name = el.tagName.toLowerCase()).equals("radio"))
                    throw new Throwable("Unknown component in RadioGroup: " + name);
                ri = new RadioItem(context, engine, el);
                // The "laypos" value becomes the child's region through getRegion.
                String reg = el.getAttribute("laypos");
                el.removeAttribute("laypos");
                // All radio checkboxes join the same RadioGroup.
                radioModels.add((RadioButton)(ri.target.value));
                ((Container)(target.value)).addChild((Widget)(ri.target.value), ScriptUtil.getRegion(reg));
            }
            return;
        } catch (Throwable t) {
            // Rethrows the caught Throwable unchanged, including checked ones, even though load
            // declares no throws clause.
            throw rethrow(t);
        }
    }
	/**
	 * Rethrows any throwable unchanged without declaring it.
	 * @param t throwable to rethrow
	 * @return never returns
	 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is not checked at run time, so t is thrown as it is and the method never
        // returns normally.
        throw (T) t;
    }
}
