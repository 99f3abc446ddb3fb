/*
 * Implements the built-in string methods for scripts. The receiver string arrives as the first
 * element of the parameters vector and is converted once with ScriptUtil.toStr. Each case works on
 * that value plus any further arguments and returns a new Variant, with method names mapped to
 * case codes through the static methodCodes table. The numeric parsing cases turn any failure into
 * a zero result, while the other cases let exceptions from the Java String calls propagate to the
 * caller.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Intrinsic function of the String object.
final class StringFunctions implements CallHandler {

   // Metadata.
   //
   private static Hashtable methodCodes;

   // Static initializer.
   //
   static {
      // Built once at class load and shared; each code must match a case label in invoke.
      methodCodes = new Hashtable();
      methodCodes.put("charAt", new Integer(1));
      methodCodes.put("length", new Integer(2));
      methodCodes.put("sub", new Integer(3));
      methodCodes.put("split", new Integer(4));
      methodCodes.put("replace", new Integer(5));
      methodCodes.put("indexOf", new Integer(6));
      methodCodes.put("lastIndexOf", new Integer(7));
      methodCodes.put("toInteger", new Integer(8));
      methodCodes.put("toDouble", new Integer(9));
      methodCodes.put("toLong", new Integer(10));
      methodCodes.put("toLower", new Integer(11));
      methodCodes.put("toUpper", new Integer(12));
      methodCodes.put("trim", new Integer(13));
   }

   // Implementation for the interface CallHandler.
   //
   public final Variant invoke(Interpreter interpreter, String methodName,
         Vector parameters) {
      // Get hidden parameter.
      ScriptUtil.checkArgsAtLeast(parameters, 0);
      // The receiver is element 0 for every method, so explicit arguments begin at index 1.
      Variant self = (Variant) parameters.elementAt(0);
      String selfValue = ScriptUtil.toStr(self);
      // Invoke method.
      switch (ScriptUtil.lookupIndex(StringFunctions.methodCodes, methodName)) {
         case 1: {
            // String.charAt(String, Integer): Integer
            ScriptUtil.checkArgs(parameters, 32, 28); // check
            Variant index = (Variant) parameters.elementAt(1);
            // Returns the character code, not a one-character string: "abc".charAt(1) gives 98.
            return new Variant((byte) 4,
                  new Integer(
                        selfValue.charAt(ScriptUtil.toInt(index))
                  ));
         }
         // Only length guards a null receiver, giving 0; the other cases call methods on it
         // directly.
         case 2: {
            // String.length(String): Integer
            return new Variant((byte) 4,
                  new Integer(selfValue == null
                        ? 0
                        : selfValue.length()));
         }
         case 3: {
            // String.sub(String, Integer, Integer): String
            ScriptUtil.checkArgs(parameters, 32, 28, 28); // check
            Variant begin = (Variant) parameters.elementAt(1);
            Variant end = (Variant) parameters.elementAt(2);
            // Follows Java substring rules: end is exclusive, so "hello".sub(1, 3) gives "el", and
            // out-of-range indexes throw.
            return new Variant((byte) 32,
                  selfValue.substring(
                        ScriptUtil.toInt(begin), ScriptUtil.toInt(end)
                  ));
         }
         case 4: {
            // String.split(String, String): Vector
            ScriptUtil.checkArgs(parameters, 32, 32); // check
            String separator = ScriptUtil.toStr(
                  (Variant) parameters.elementAt(1)
            );
            // A null from splitString ends the call with a null result. Otherwise every piece is
            // wrapped as a Variant and added in order to a new VectorFunctions, which is returned
            // as the script's vector.
            String[] elements = TextUtil.splitString(selfValue, separator);
            if (elements == null) {
               // Split failed.
               return null;
            } else {
               VectorFunctions vecContainer = new VectorFunctions();
               for (int i = 0; i < elements.length; i++) {
                  vecContainer.items.addElement(
                        new Variant((byte) 32, elements[i])
                  );
               } // endfor
               return new Variant((byte) 1, vecContainer);
            } // endif
         }
         case 5: {
            // String.replace(String, String, String): String
            ScriptUtil.checkArgs(parameters, 0, 0, 0); // check, with variant
            // All three arguments are checked with the same code, and the pattern and replacement
            // are converted with toStr rather than read raw.
            String pattern = ScriptUtil.toStr(
                  (Variant) parameters.elementAt(1)
            );
            String replacement = ScriptUtil.toStr(
                  (Variant) parameters.elementAt(2)
            );
            return new Variant((byte) 32,
                  TextUtil.replaceAll(selfValue, pattern, replacement)
            );
         }
         case 6: {
            // String.indexOf(String, String): Integer
            ScriptUtil.checkArgs(parameters, 32, 32); // check
            Variant compare = (Variant) parameters.elementAt(1);
            // The argument value is cast straight to String; the result is -1 when it is not
            // found.
            return new Variant((byte) 4,
                  new Integer(
                        selfValue.indexOf((String) compare.value)
                  ));
         }
         case 7: {
            // String.lastIndexOf(String, Integer): Integer
            ScriptUtil.checkArgs(parameters, 32, 4); // check
            Variant compare = (Variant) parameters.elementAt(1);
            // The second argument is read as an Integer and used as a character code, so "a/b/c"
            // with 47 gives 3.
            int compareValue = ((Integer) compare.value).intValue();
            return new Variant((byte) 4,
                  new Integer(
                        selfValue.lastIndexOf(compareValue)
                  ));
         }
         case 8: {
            // String.toInteger(String, Integer?): Integer
            int radix = 10;
            // The radix defaults to 10, and an optional second argument overrides it: "ff" with 16
            // gives 255.
            if (parameters.size() > 1) {
                ScriptUtil.checkArgsAtLeast(parameters, 0, 28); // check
                radix = ScriptUtil.toInt(
                      (Variant) parameters.elementAt(1)
                );
            }
            // Any Throwable yields 0, whether from non-digits, a bad radix or a null receiver;
            // "12x" returns 0 rather than failing.
            try {
               return new Variant((byte) 4,
                     new Integer(
                           Integer.parseInt(selfValue, radix)
                     ));
            } catch (Throwable error) {
               // Number format error, return 0 (zero).
               return new Variant((byte) 4,
                     new Integer(0)
               );
            }
         }
         case 9: {
            // String.toDouble(String): Double
            try {
               // Same zero-on-failure rule as toInteger, with no radix argument.
               return new Variant((byte) 16,
                     new Double(
                           Double.parseDouble(selfValue)
                     ));
            } catch (Throwable error) {
               // Number format error, return 0 (zero).
               return new Variant((byte) 16,
                     new Double(0)
               );
            }
         }
         case 10: {
            // String.toLong(String, Integer?): Long
            int radix = 10;
            // Mirrors toInteger but parses to long, so values beyond the int range, such as
            // "3000000000", succeed.
            if (parameters.size() > 1) {
               ScriptUtil.checkArgsAtLeast(parameters, 0, 28); // check
               radix = ScriptUtil.toInt(
                     (Variant) parameters.elementAt(1)
               );
            }
            try {
               return new Variant((byte) 8,
                     new Long(
                           Long.parseLong(selfValue, radix)
                     ));
            } catch (Throwable error) {
               // Number format error, return 0 (zero).
               return new Variant((byte) 8,
                     new Long(0)
               );
            }
         }
         // Case conversion and trim use the plain Java String methods and need no arguments beyond
         // the receiver.
         case 11: {
            // String.toLower(String): String
            return new Variant((byte) 32,
                  selfValue.toLowerCase()
            );
         }
         case 12: {
            // String.toUpper(String): String
            return new Variant((byte) 32,
                  selfValue.toUpperCase()
            );
         }
         case 13: {
            // String.trim(): String
            return new Variant((byte) 32,
                  selfValue.trim()
            );
         }
         default: {
            return ScriptUtil.unknownFunction(methodName);
         }
      } // endswitch
   }

}
