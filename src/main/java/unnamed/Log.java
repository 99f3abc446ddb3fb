package unnamed;

/**
 * The application's one log: a Throwable is written with its stack trace, anything else as a line,
 * both to the standard error stream.
 */
public final class Log {

    public static void log(Object message) {
        if (message instanceof Throwable) {
            ((Throwable) message).printStackTrace();
        } else {
            System.err.println(message);
        }
    }
}
