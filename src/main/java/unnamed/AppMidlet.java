package unnamed;

import javax.microedition.midlet.MIDlet;

//
// This is a base class for main mobile application
//

public abstract class AppMidlet extends MIDlet {
	/**
	 * The argument is ignored. Anything thrown by destroyApp(true) is swallowed.
	 */
	public final void terminate(boolean ignored) {
		try {
			destroyApp(true);
		} catch(Throwable e) {
			// Ignored.
	    } 
	}
}
