package unnamed;

/**
 * CheckBox XML component.
 * @see CheckBoxControl
 * @see BooleanListener
 */
final class RadioItem extends CheckBoxControl implements BooleanListener {
	/**
	 * Creates radio widget instance.
	 * @param loader context
	 * @param env script View
	 * @param element XML element description
	 */
    RadioItem(SxlLoader loader, ScriptEnvironment env, XmlElement element) {
    	super(loader, env);
        load(element);
    }
	/**
	 * Reads checkbox from XML.
	 * @param element parent node
	 */
    final void load(XmlElement element) {
        // The listener is registered and target set before attributes are applied through
        // ScriptUtil.applyAttributes; child elements are not read.
        RadioButton chkb = new RadioButton();
        chkb.addListener(this);
        target = new Variant(chkb);
        ScriptUtil.applyAttributes(this, element);
        return;
    }
}
