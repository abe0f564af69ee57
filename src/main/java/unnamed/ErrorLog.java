package unnamed;

/**
 * Hands a message to the shared ErrorReporter: log for a note, report for an unexpected state.
 */
public class ErrorLog {

    public static void log(String message) {
        ErrorReporter.getInstance().logMessage(message);
    }

    public static void report(String message) {
        ErrorReporter.getInstance().logError(new IllegalStateException(message));
    }
}
