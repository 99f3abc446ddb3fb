/*
 * A checked throwable, built on Throwable, with an optional message.
 */
package unnamed;

class AppException extends Throwable {
	AppException() {
		super();
	}
	
	AppException(String message) {
		super(message);
	}
}
