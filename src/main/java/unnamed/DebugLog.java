package unnamed;

/**
 * Debug notes for the shared ErrorReporter.
 */
public class DebugLog {

    public static void log(String message) {
        ErrorReporter.getInstance().logMessage(message);
    }

    public static void logd(String message, Object value) {
        log(message + value);
    }
}
