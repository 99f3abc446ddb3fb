/*
 * Forwards an ActionHandler event to a script: when onAction fires, the result becomes the single
 * argument of a call to the named function on the owning ScriptEnvironment.
 */
package unnamed;

import java.util.Vector;

final class CallbackForwarder implements ActionHandler
{

    final public void onAction(Object result)
    {
        if ((callbackName != null) && (callbackName.length() > 0))
        {
            try
            {
                Vector args = new Vector();

                args.addElement(result);
                owner.invoke(callbackName, args);
            }
            catch (Throwable thr)
            {
                // Script errors are logged and swallowed, so the caller of onAction never sees
                // them.
                Log.log(thr);
            }
        }
    }
    private String callbackName = null;
    private final ScriptEnvironment owner;

    CallbackForwarder(ScriptEnvironment owner, String name)
    {
        this.owner = owner;
        this.callbackName = name;
    }
}
