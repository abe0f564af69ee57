package unnamed;

/**
 * Reports a state that the code does not expect to the shared ErrorReporter; the caller goes on.
 */
public class Diagnostics {

    public static void illegalState(String message) {
        ErrorReporter.getInstance().logError(new IllegalStateException(message));
    }

    public static void fail() {
        illegalState("unexpected");
    }

    public static void log() {
        illegalState("unexpected");
    }

    public static void reportUnexpected() {
        illegalState("unexpected item");
    }

    public static void reportUnexpectedType() {
        illegalState("unexpected item type");
    }
}
