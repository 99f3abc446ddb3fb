package unnamed;

import java.util.TimerTask;
import java.util.Vector;

// Task for scripted interval function.
final class IntervalTask extends TimerTask {

   // Instance fields.
   //
   private ScriptEnvironment host = null;
   private String methodName = null;
   private Vector args = null;

   // Construct a new instance.
   //
   IntervalTask(ScriptEnvironment host, String methodName,
         Vector args) {
      this.host = host;
      this.methodName = methodName;
      this.args = args;
   }

   // Call the scripted function, logging any error.
   //
   public final void run() {
      // An uncaught exception would end the Timer thread and every interval scheduled on it, so
      // all errors are caught and logged.
      try {
         this.host.invoke(this.methodName, this.args);
      } catch (Throwable error) {
         Log.log(error);
      }
   }

}
