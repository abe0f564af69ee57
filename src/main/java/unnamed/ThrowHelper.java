/*
 * Builds a message from a prefix and four appended values, then throws it as a RuntimeException
 * with the given cause.
 */
package unnamed;

public final class ThrowHelper {

    /**
     * Throws {@code new RuntimeException(s0 + p0 + p1 + p2 + p3, cause)}.
     */
    public static void throwWithMessage(String s0,
                                        Object p0, Object p1, Object p2, Object p3,
                                        Throwable cause) {
        // StringBuilder.append(Object) writes null values as the text "null".
        StringBuilder sb = new StringBuilder(s0);
        String message = sb.append(p0).append(p1).append(p2).append(p3).toString();
        throw new RuntimeException(message, cause);
    }
}
