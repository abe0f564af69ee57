package unnamed;

/**
 * Hands a caught exception to the shared ErrorReporter.
 */
public class ErrorHandler {

    public static void handle(Throwable t) {
        ErrorReporter.getInstance().logError(t);
    }

    public static void report(Throwable t) {
        handle(t);
    }
}
