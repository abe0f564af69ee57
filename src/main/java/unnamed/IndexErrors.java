/*
 * Throws IndexOutOfBoundsException whose message joins the five arguments in order.
 */
package unnamed;

public final class IndexErrors {
    public static void throwIndexError(String before, int index, Object afterIndex, int size, Object afterSize) {
        throw new IndexOutOfBoundsException(before + index + afterIndex + size + afterSize);
    }
}
