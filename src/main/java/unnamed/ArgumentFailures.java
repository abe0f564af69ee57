package unnamed;

/**
 * Helper to throw IllegalArgumentException with a concatenated message.
 */
public final class ArgumentFailures {

    /**
     * Always throws. Values follow the prefix with no separator: ("x=", 1, ",", 2, "") gives
     * "x=1,2", and null appends "null".
     */
    public static void throwIllegalArgument(String prefix, Object first, Object second, Object third, Object fourth) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(second).append(third).append(fourth).toString());
    }
}
