/*
 * Gives scripts access to a label's text, icon, truncation, word wrap and alignment, acting on
 * whichever label object load placed in target. The tag name chooses the label class, and the
 * label must exist before the base loader applies attributes. setAttribute handles the attributes
 * known to labels and passes others to BaseComponent. invoke answers script calls by the codes in
 * methodIds4. For a link, text reads and writes go to the link's value field instead of the
 * displayed text.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps either a plain TextLabel or, for a link element, a LinkLabel whose clicks come back
 * through fireClick.
 */
final class TextLabel2 extends BaseComponent implements ActionHandler {
    /**
     * Maps script method names to the codes that invoke switches on; it is shared by every
     * instance and filled once in the static block.
     */
    private static Hashtable methodIds4;

    static {
        methodIds4 = new Hashtable();

        methodIds4.put("getText", new Integer(129));
        methodIds4.put("setText", new Integer(130));
        methodIds4.put("getImage", new Integer(131));
        methodIds4.put("setImage", new Integer(132));
        methodIds4.put("isAutoOmit", new Integer(133));
        methodIds4.put("setAutoOmit", new Integer(134));
        methodIds4.put("isMultiLine", new Integer(135));
        methodIds4.put("setMultiLine", new Integer(136));
        methodIds4.put("getAlignment", new Integer(137));
        methodIds4.put("setAlignment", new Integer(138));
    }

    TextLabel2(SxlLoader paramSxlLoader, ScriptEnvironment paramScriptEnvironment, XmlElement paramXmlElement) {
        super(paramSxlLoader, paramScriptEnvironment);
        load(paramXmlElement);
    }

    final void load(XmlElement paramXmlElement) {
        TextLabel localObject;
        String str;
        // The tag is lower-cased before the comparison, so Link or LINK also produce a link label.
        str = paramXmlElement.tagName.toLowerCase();
        if (str.equals("link")) {
            SxlLoader localContext = this.context;
            String str1 = paramXmlElement.getAttribute("text");
            // The text attribute is resolved through the loader's resolveRef with 0 and passed to
            // the LinkLabel constructor. It is then removed, so super.load is not handed it again.
            localObject = new LinkLabel(localContext.resolveRef(str1, 0));
            paramXmlElement.removeAttribute("text");
            ((LinkLabel) localObject).listener = this;
        } else
            localObject = new TextLabel();
        // target must hold the label before super.load, because setAttribute casts target.value to
        // TextLabel.
        this.target = new Variant(localObject);
        super.load(paramXmlElement);
    }

    public final void setAttribute(String paramString1, String paramString2) {
        TextLabel localTextLabel = (TextLabel) this.target.value;
        // For a link, the value attribute sets the link's value, the string that a click reports,
        // rather than the displayed text.
        if (paramString1.equals("value")) {
            if ((localTextLabel instanceof LinkLabel)) {
                ((LinkLabel) localTextLabel).value = paramString2;
            } else {
                localTextLabel.setText(paramString2);
            }

            return;
        }

        // align is lower-cased first. left maps to code 1 and right to 2; any other value, an
        // unknown word included, maps to 3.
        if (paramString1.equals("align")) {
            paramString2 = paramString2.toLowerCase();
            if ("left".equals(paramString2))
                localTextLabel.setAlignment(1);
            else if ("right".equals(paramString2))
                localTextLabel.setAlignment(2);
            else {
                localTextLabel.setAlignment(3);
            }
            return;
        }

        // auto-omit controls truncation, and multi-line below controls word wrap; both are parsed
        // with ScriptUtil.parseBoolean.
        if (paramString1.equals("auto-omit")) {
            localTextLabel.setTruncate(ScriptUtil.parseBoolean(paramString2));
            return;
        }

        if (paramString1.equals("multi-line")) {
            localTextLabel.setWordWrap(ScriptUtil.parseBoolean(paramString2));
            return;
        }

        super.setAttribute(paramString1, paramString2);
    }

    /**
     * With no onclick handler, the link's value is shown as an alert. Otherwise value becomes the
     * single string argument of the onclick event.
     */
    public final void onAction(Object paramObject) {
        // The cast holds because load registers this object as a listener only on a LinkLabel.
        LinkLabel localLinkLabel = (LinkLabel) this.target.value;
        String str = getProperty("onclick");

        // A null or empty onclick property counts as no handler, and the link's value is passed to
        // MainCanvas.openLink.
        if ((str == null) || (str.length() <= 0)) {
            MainCanvas.getInstance().openLink(localLinkLabel.value);
        } else {
            Vector localVector = new Vector();
            localVector.addElement(new Variant((byte) 32, localLinkLabel.value));
            invoke("onclick", localVector);
        }
    }

    public final Variant invoke(Interpreter paramCaller, String paramString, Vector paramVector) {
        TextLabel localTextLabel = (TextLabel) this.target.value;

        switch (ScriptUtil.lookupIndex(methodIds4, paramString)) {
            case 129:
                // getText returns the link's value for a link and the displayed text for a plain
                // label, both as type-32 string Variants.
                if ((localTextLabel instanceof LinkLabel)) {
                    return new Variant((byte) 32, ((LinkLabel) localTextLabel).value);
                }

                return new Variant((byte) 32, localTextLabel.text);
            case 130: {
                ScriptUtil.checkArgs(paramVector, 0);
                Variant localVariant0 = (Variant) paramVector.elementAt(0);
                // setText mirrors getText: for a link it changes only the value field, not what is
                // drawn.
                if ((localTextLabel instanceof LinkLabel)) {
                    ((LinkLabel) localTextLabel).value = ScriptUtil.toStr(localVariant0);
                } else {
                    localTextLabel.setText(ScriptUtil.toStr(localVariant0));
                }

                break;
            }
            case 131:
                // getImage returns the current icon as a type-1 Variant.
                return new Variant((byte) 1, localTextLabel.icon);
            case 132: {
                ScriptUtil.checkArgs(paramVector, 33);
                Variant localVariant0 = (Variant) paramVector.elementAt(0);
                // A type-32 argument is treated as a path and loaded with loadImage; any other
                // argument type is cast to Picture.
                Picture localPicture = (32 == localVariant0.type ? loadImage((String) localVariant0.value) : (Picture) localVariant0.value);
                localTextLabel.setIcon(localPicture);
                break;
            }
            case 133:
                return new Variant((byte) 2, new Boolean(localTextLabel.truncate));
            case 134: {
                ScriptUtil.checkArgs(paramVector, 2);
                Variant localVariant = (Variant) paramVector.elementAt(0);
                // The value is cast straight to Boolean rather than passed through
                // ScriptUtil.toBoolean.
                localTextLabel.setTruncate(((Boolean) localVariant.value).booleanValue());
                break;
            }
            case 135:
                return new Variant((byte) 2, new Boolean(localTextLabel.wordWrap));
            case 136: {
                ScriptUtil.checkArgs(paramVector, 2);
                Variant localVariant1 = (Variant) paramVector.elementAt(0);
                localTextLabel.setWordWrap(((Boolean) localVariant1.value).booleanValue());
                break;
            }
            case 137:
                // Internal codes map back to script values: 1 (left) gives -1, 2 (right) gives 1,
                // and any other code gives 0.
                switch (localTextLabel.alignment) {
                    case 1:
                        return new Variant((byte) 4, new Integer(-1));
                    case 2:
                        return new Variant((byte) 4, new Integer(1));
                    default:
                        return new Variant((byte) 4, new Integer(0));
                }
            case 138: {
                ScriptUtil.checkArgs(paramVector, 28);
                Variant localVariant2 = (Variant) paramVector.elementAt(0);
                // Only the sign of the argument matters. For example, -5 selects code 1 (left), 3
                // selects 2 (right), and 0 selects 3, so the values round-trip with getAlignment.
                int i = ScriptUtil.toInt(localVariant2);
                if (i < 0)
                    localTextLabel.setAlignment(1);
                else if (i > 0)
                    localTextLabel.setAlignment(2);
                else
                    localTextLabel.setAlignment(3);
                break;
            }
            default:
                return super.invoke(paramCaller, paramString, paramVector);
        }

        // Setter cases give null back to the calling script.
        return null;
    }
}
