package unnamed;

/**
 * Hands an exception with the place it came from to the shared ErrorReporter.
 */
public class ErrorLogger {

    public static void log(String origin, Throwable t) {
        ErrorReporter.getInstance().logMessage(origin);
        ErrorReporter.getInstance().logError(t);
    }

    public static void report(String origin, Throwable t) {
        log(origin, t);
    }
}
