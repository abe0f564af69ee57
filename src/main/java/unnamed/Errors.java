/*
 * Throws an IllegalStateException whose message is the text followed by the count.
 */
package unnamed;

public final class Errors {
    public static void fail(String message, int count) {
        throw new IllegalStateException(new StringBuilder(message).append(count).toString());
    }
}
