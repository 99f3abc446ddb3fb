/*
 * Wraps a TextInput widget as a scriptable element. load creates the widget and lets the base
 * class apply the common XML attributes, while setAttribute handles the input-specific ones.
 * invoke offers getText and setText and passes other names to BaseComponent.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Text input element.
final class TextInputElement extends BaseComponent {

   // Metadata.
   //
   private static Hashtable textCodes;

   // Static initializer.
   //
   static {
      textCodes = new Hashtable();
      textCodes.put("getText", new Integer(129));
      textCodes.put("setText", new Integer(130));
   }

   // Construct a new instance.
   //
   TextInputElement(SxlLoader loader, ScriptEnvironment env,
         XmlElement xTextInput) {
      super(loader, env);
      this.load(xTextInput);
   }

   // Load the element from XML.
   //
   final void load(XmlElement xTextInput) {
      TextInput input = new TextInput("Input:", 0, 10);
      // target is set before super.load because setAttribute casts target.value to TextInput.
      this.target = new Variant(input);
      // Load common attirbutes.
      super.load(xTextInput);
   }

   // Apply an XML attribute.
   //
   public final void setAttribute(String attrName, String attrValue) {
      TextInput input = (TextInput) this.target.value;
      // Each recognised attribute returns early; only unmatched names reach the base
      // implementation at the end.
      if (attrName.equals("edit")) {
         // Mark the control as editable or read-only.
         input.setActionable(
               ScriptUtil.parseBoolean(attrValue)
            );
         return;
      } else if (attrName.equals("hint")) {
         // The hint is applied as the widget's name.
         input.setName(attrValue);
         return;
      } else if (attrName.equals("type")) {
         input.setInputMode(
               ScriptUtil.getInputType(attrValue)
            );
         return;
      } else if (attrName.equals("maxlen")) {
         // maxlen is parsed with parseIntOr, passing 10, the same number given to the TextInput
         // constructor.
         input.setMaxLength(
               ScriptUtil.parseIntOr(attrValue, 10)
            );
         return;
      } else if (attrName.equals("multi-line")) {
         input.setMultiline(
               ScriptUtil.parseBoolean(attrValue)
            );
         return;
      }
      super.setAttribute(attrName, attrValue);
   }

   // Invoke a scripted method.
   //
   public final Variant invoke(Interpreter interpreter, String methodName,
         Vector parameters) {
      TextInput input = (TextInput) this.target.value;
      // Invoke method.
      switch (ScriptUtil.lookupIndex(TextInputElement.textCodes, methodName)) {
         case 129: {
            // getText(): String
            String text = input.getText();
            // A null text is reported as an empty string, so scripts always get a string back.
            return new Variant((byte) 32,
                  (text == null)
                     ? ""
                     : text
               );
         }
         case 130: {
            // setText(String)
            ScriptUtil.checkArgs(parameters, 0); // check
            Variant text = (Variant) parameters.elementAt(0);
            // Any argument kind is accepted and converted with toStr.
            input.setText(
                  ScriptUtil.toStr(text)
               );
         } break;
         default: {
            return super.invoke(interpreter, methodName, parameters);
         }
      } // endswitch
      return null; // procedure - no result
   }

}
