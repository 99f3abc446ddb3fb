/*
 * Lets scripts run a named function repeatedly. setInterval schedules an IntervalTask on one Timer
 * shared by all instances and returns it wrapped in a Variant, and clearInterval cancels such a
 * task.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

// Intrinsic funtions of the timer handler.
final class TimerFunctions implements CallHandler {

   // Static shared timer.
   //
   private static Timer timer = new Timer();

   // Metadata.
   //
   private static Hashtable methodCodes;
   // Instance fields.
   //
   private ScriptEnvironment host = null;

   // Static initializer.
   //
   static {
      methodCodes = new Hashtable();
      methodCodes.put("setInterval", new Integer(1));
      methodCodes.put("clearInterval", new Integer(2));
   }

   // Construct a new instance.
   //
   TimerFunctions(ScriptEnvironment host) {
      this.host = host;
   }

   // Implementation for the interface CallHandler.
   //
   public final Variant invoke(Interpreter interpreter, String methodName,
         Vector parameters) {
      // Invoke method.
      switch (ScriptUtil.lookupIndex(TimerFunctions.methodCodes, methodName)) {
         case 1: {
            // setInterval(String, Integer, ...): Timer
            ScriptUtil.checkArgsAtLeast(parameters, 0, 28); // check

            Variant targetVariant = (Variant) parameters.elementAt(0);
            Variant periodVal = (Variant) parameters.elementAt(1);

            long period = ScriptUtil.toLong(periodVal);
            // Zero or negative periods are rejected by throwing a plain Throwable through rethrow.
            if (period <= 0) {
               throw rethrow(new Throwable("Invalid period."));
            }
            // Removing the front element twice drops the name and the period, leaving only the
            // extra arguments, which the task keeps as its argument vector. The caller's
            // parameters vector is itself modified.
            parameters.removeElementAt(0);
            parameters.removeElementAt(0);
            IntervalTask task = new IntervalTask(this.host,
                  ScriptUtil.toStr(targetVariant), parameters
               );
            // The first run comes one period after scheduling and then repeats at that period: 500
            // gives runs at 500, 1000 and 1500 ms.
            timer.schedule(task, period, period);
            return new Variant((byte) 1, task);
         }
         case 2: {
            // clearInterval(Timer)
            ScriptUtil.checkArgs(parameters, 1); // check
            Variant timerVar = (Variant) parameters.elementAt(0);
            if (timerVar != null && timerVar.value != null
                  && timerVar.value instanceof IntervalTask
               ) {
               ((IntervalTask) timerVar.value).cancel();
               // Clearing the Variant's value makes a second clearInterval on the same value fail
               // the parameter check.
               timerVar.value = null;
            } else {
               ScriptUtil.throwParamError();
            }
         } break;
         default: {
            return ScriptUtil.unknownFunction(methodName);
         }
      } // endswitch
      return null; // procedure - no result
   }

   // Throw a checked exception without declaring it.
   //
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked, so the Throwable leaves without a throws clause. Callers write
      // throw rethrow(...) so the compiler sees that path end.
      throw (T) thrown;
   }

}
