/*
 * Dispatches script calls to device and system services by name. invoke maps the method name to an
 * integer code through the static methodCodes table and switches on it. Arguments are read from
 * the parameters vector after ScriptUtil checks. Each case either performs a side effect and
 * returns null, or wraps its result in a new Variant. The host environment is used only by exec,
 * which copies it to load a page, and by playSound, which opens a resource stream through it.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

// Intrinsic device and system functions.
final class DeviceFunctions implements CallHandler {

   // Metadata.
   //
   private static Hashtable methodCodes;
   // Instance fields.
   //
   private ScriptEnvironment host = null;

   // Static initializer.
   //
   static {
      // Filled once at class load and shared by all instances. Each code must match a case label
      // in invoke, and the clipboard functions use a separate range starting at 128.
      methodCodes = new Hashtable();
      methodCodes.put("exec", new Integer(1));
      methodCodes.put("random", new Integer(2));
      methodCodes.put("vibrate", new Integer(3));
      methodCodes.put("sendSMS", new Integer(4));
      methodCodes.put("perform", new Integer(5));
      methodCodes.put("getLocale", new Integer(6));
      methodCodes.put("playSound", new Integer(7));
      methodCodes.put("freeMemory", new Integer(8));
      methodCodes.put("totalMemory", new Integer(9));
      methodCodes.put("currentTimeMillis", new Integer(10));
      methodCodes.put("notifyUser", new Integer(11));
      methodCodes.put("encURL", new Integer(12));
      methodCodes.put("decURL", new Integer(13));
      methodCodes.put("isClipboardSetted", new Integer(128));
      methodCodes.put("getClipboard", new Integer(129));
      methodCodes.put("setClipboard", new Integer(130));
   }

   // Construct a new instance.
   //
   DeviceFunctions(ScriptEnvironment host) {
      this.host = host;
   }

   // Implementation for the interface CallHandler.
   //
   public final Variant invoke(Interpreter interpreter, String methodName,
         Vector parameters) {
      // Invoke method.
      switch (ScriptUtil.lookupIndex(DeviceFunctions.methodCodes, methodName)) {
         case 1: {
            // exec(String, ...) : Container
            ScriptUtil.checkArgsAtLeast(parameters, 32);
            Variant url = (Variant) parameters.elementAt(0);
            int requestCount = parameters.size();
            Vector requestParams = null;
            // Arguments after the first are copied into a new vector for the loaded page. With
            // only the URL given, requestParams stays null rather than empty.
            if (requestCount > 1) {
                requestParams = new Vector();
                for (int i = 1; i < requestCount; i++) {
                   requestParams.addElement(parameters.elementAt(i));
                }
            }
            try {
               SxlLoader loader = this.host.host;
               // The page is loaded into a copy of the environment, not into the current one. Any
               // failure while opening or loading is only logged, and exec still returns null.
               ScriptEnvironment newEnv = this.host.copy();
               String pageUrl = ScriptUtil.toStr(url);
               SxlPage loadedPage = loader.loadPage(newEnv,
                     newEnv.openStream(pageUrl, false),
                     requestParams
                  );
               // Try to set current page id for autoloaded from another page elements
               if (loadedPage != null) {
                  // loadPage can return null, so the URL is stamped as the id only when a page
                  // came back.
                  loadedPage.id = pageUrl;
               }
            } catch (Throwable error) {
               Log.log(error);
            }
         } break;
         case 2: {
            // random(Integer): Integer
            ScriptUtil.checkArgs(parameters, 28); // check
            Variant seed = (Variant) parameters.elementAt(0);
            // A fresh generator is seeded from the argument on each call, so the result depends
            // only on the seed: random(7) returns the same integer every time.
            Random rnd = new Random(
                  ScriptUtil.toInt(seed)
            );
            return new Variant((byte) 4,
                  new Integer(rnd.nextInt())
            );
         }
         case 3: {
            // vibrate(Integer)
            ScriptUtil.checkArgs(parameters, 28); // check
            Variant milliseconds = (Variant) parameters.elementAt(0);
            MainCanvas.getInstance().vibrate(
                  ScriptUtil.toInt(milliseconds)
            );
         } break;
         case 4: {
            // sendSMS: does nothing.
         } break;
         case 5: {
            // perform(String)
            ScriptUtil.checkArgs(parameters, 32); // check
            Variant message = (Variant) parameters.elementAt(0);
            // The argument value is cast straight to String, so it must already hold a string; it
            // is handed to the canvas unconverted.
            MainCanvas.getInstance().openLink((String)
                  message.value
            );
         } break;
         case 6: {
            // getLocale(Boolean?): String
            boolean full = true;
            // The optional argument picks the source. With no argument or a false value the result
            // comes from TextUtil.getLocale(); a true value gives the Language/locale entry from
            // ConfigReader.
            if (parameters.size() > 0) {
                ScriptUtil.checkArgs(parameters, 0); // check
                Variant vFull = (Variant) parameters.elementAt(0);
                full = !ScriptUtil.toBoolean(vFull);
            }
            if (full) {
               return new Variant((byte) 32,
                     TextUtil.getLocale()
               );
            } else {
               return new Variant((byte) 32,
                     ConfigReader.getString("Language", "locale")
               );
            }
         }
         case 7: {
            // playSound(String, String?)
            ScriptUtil.checkArgsAtLeast(parameters, 0);
            String resource = ScriptUtil.toStr(
                  (Variant) parameters.elementAt(0)
            );
            String soundType = null;
            // The optional second argument is a sound type. The argument check runs only when it
            // is present; otherwise soundType stays null.
            if (parameters.size() > 1) {
                ScriptUtil.checkArgs(parameters, 0, 0); // check
                soundType = ScriptUtil.toStr(
                        (Variant) parameters.elementAt(1)
                );
            }
            InputStream soundStream = null;
            try {
               soundStream = this.host.openStream(resource, false);
            } catch (Throwable error) {
               // Just ignore, variable will be null.
            }
            // A resource the environment cannot open is not an error; the same name is then passed
            // to TextUtil.playResource instead.
            if (soundStream != null) {
                 // Play from the opened stream.
                TextUtil.playStream(soundStream, soundType);
            } else {
               // Just let's try loading from a known source.
               TextUtil.playResource(resource, soundType);
            }
        } break;
        case 8: {
             // The memory and time queries take no arguments and never check the parameters
             // vector.
             return new Variant((byte) 8,
                   new Long(Runtime.getRuntime().freeMemory())
             );
        }
        case 9: {
             return new Variant((byte) 8,
                   new Long(Runtime.getRuntime().totalMemory())
             );
        }
        case 10: {
             return new Variant((byte) 8,
                   new Long(System.currentTimeMillis())
             );
        }
        case 11: {
          // Expects text, type and a duration converted to long, in that order, and returns
          // nothing.
          ScriptUtil.checkArgs(parameters, 0, 0, 28); // check, string0, string1, integer2
          String text = ScriptUtil.toStr((Variant) parameters.elementAt(0));
          String type = ScriptUtil.toStr((Variant) parameters.elementAt(1));
          long duration = ScriptUtil.toLong((Variant) parameters.elementAt(2));
          TextUtil.playWithVibration(text, type, duration);
        } break;
        case 12: {
           //encURL(String):String
           ScriptUtil.checkArgs(parameters, 0); // check, string
           String text = ScriptUtil.toStr((Variant) parameters.elementAt(0));
           // Both URL helpers take one string and return the converted string, passing null as the
           // second TextUtil argument.
           return new Variant((byte) 32, TextUtil.urlEncode(text, null));
        }
        case 13: {
           //decURL(String):String
           ScriptUtil.checkArgs(parameters, 0); // check, string
           String text = ScriptUtil.toStr((Variant) parameters.elementAt(0));
           return new Variant((byte) 32, TextUtil.urlDecode(text, null));
        }
        case 128: {
            // Codes 128 to 130 expose the canvas text store to scripts: whether it holds text, its
            // content, and replacing it.
            return new Variant((byte) 2, 
                    new Boolean(MainCanvas.getInstance().hasText()));
        }
        case 129: {
            return new Variant((byte) 32, 
                    MainCanvas.getInstance().getText());
        }
        case 130: {
           //setClipboard(String)
           ScriptUtil.checkArgs(parameters, 0); // check, string
           String text = ScriptUtil.toStr((Variant) parameters.elementAt(0));
           MainCanvas.getInstance().setText(text);
        } break;
        default: {
           return ScriptUtil.unknownFunction(methodName);
        }
      } // endswitch
      // Procedures that break out of the switch return null to the script.
      return null;
   }

}
