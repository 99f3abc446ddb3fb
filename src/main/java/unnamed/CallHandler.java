/*
 * Dispatches a named script method call with its arguments, returning a Variant.
 */
package unnamed;

import java.util.Vector;

public interface CallHandler
{
    public Variant invoke(Interpreter interpreter, String methodName, Vector args);
}
