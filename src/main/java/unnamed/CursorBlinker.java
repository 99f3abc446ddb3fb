package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Toggles the target's cursor every 600 ms, starting after 600 ms. Each instance starts its own
 * Timer.
 */
final class CursorBlinker extends TimerTask
{
   /* method initializing class instance */
   public CursorBlinker ()
   {
       Timer timer = new Timer ();
       timer.schedule (this,600,600);
   }

   /* methods setting or clearing text input target */
   public final synchronized void setTarget (final TextInput input)
   {
       // Setting the current target again does not reset the cursor, so repeated paints do not
       // hold it visible.
       if (null != input && input == target) return;
       target = input;
       if (null != target) target.cursorVisible = true;
   }

   public final synchronized void clearTarget (final TextInput input)
   {
       // Only the current target can clear itself; other inputs cannot stop its blinking.
       if (null != input && input == target) target = null;
   }

   /* method implementing cursor timing loop */
   public final synchronized void run ()
   {
       if (null == target) return;
       /*  render text input cursor display */
       target.cursorVisible = ! target.cursorVisible;
       target.invalidate ();
   }

   private TextInput target = null;
}
