package unnamed;

/**
 * Helper to throw IllegalArgumentException with a concatenated string+int message.
 */
public final class IntArgumentFailures {

    /**
     * Always throws. Prefix "index " and 5 give the message "index 5".
     */
    public static void throwIllegalArgumentWithInt(String prefix, int value) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }
}
