/*
 * Script-callable image functions: invoke turns the function name into a case number through the
 * static table and lookupIndex, checks the arguments with ScriptUtil, and returns a new Variant
 * holding either a derived Picture (type 1) or an Integer dimension (type 4).
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Graphics operations
final class GraphicsFunctions implements CallHandler {
    private static Hashtable graphicsFunctions;

    static {
        graphicsFunctions = new Hashtable();
        graphicsFunctions.put("resize", new Integer(1));
        graphicsFunctions.put("clipRect", new Integer(2));
        graphicsFunctions.put("getWidth", new Integer(3));
        graphicsFunctions.put("getHeight", new Integer(4));
    }

    public Variant invoke(Interpreter context, String name, Vector arg) {
        // This runs before the name is resolved, so every call needs a first argument whose type
        // has bit 1 set, even one with an unknown name; otherwise the parameter error is thrown
        // instead of the unknown-function error.
        ScriptUtil.checkArgsAtLeast(arg, 1);
        Variant tmp = (Variant) arg.elementAt(0);
        Picture image = (Picture) tmp.value;

        switch (ScriptUtil.lookupIndex(graphicsFunctions, name)) {
            case 1: { // resize(Graphics img, int width, int height)
                // 28 is 4|8|16, the Integer, Long and Double types that toInt reads, and exactly
                // three arguments are accepted.
                ScriptUtil.checkArgs(arg, 1, 28, 28);
                Variant var = (Variant) arg.elementAt(1);
                int intWidth = ScriptUtil.toInt(var);
                var = (Variant) arg.elementAt(2);
                int intHeight = ScriptUtil.toInt(var);
                Picture outImage = UiUtils.resizeImage(image, intWidth, intHeight);
                return new Variant((byte) 1, outImage);
            }
            case 2: { // clipRect(Graphics img, int x, int y, int width, int height)
                ScriptUtil.checkArgs(arg, 1, 28, 28, 28, 28);
                Variant var = (Variant) arg.elementAt(1);
                int intX = ScriptUtil.toInt(var);
                var = (Variant) arg.elementAt(2);
                int intY = ScriptUtil.toInt(var);
                var = (Variant) arg.elementAt(3);
                int intWidth = ScriptUtil.toInt(var);
                var = (Variant) arg.elementAt(4);
                int intHeight = ScriptUtil.toInt(var);
                image = image.getSubImage(intX, intY, intWidth, intHeight);
                return new Variant((byte) 1, image);
            }
            // getWidth and getHeight have only the at-least-one check above, so any extra
            // arguments are ignored.
            case 3: {
                return new Variant((byte) 4, new Integer(image.getWidth()));
            }
            case 4: {
                return new Variant((byte) 4, new Integer(image.getHeight()));
            }
            default: {
                return ScriptUtil.unknownFunction(name);
            }
        }
    }
}
