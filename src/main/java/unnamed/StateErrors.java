package unnamed;

/**
 * Throws IllegalStateException whose message is the prefix followed by the code.
 */
public final class StateErrors {
    public static void throwIllegalState(String before, int errorCode) {
        throw new IllegalStateException(before + errorCode);
    }
}
