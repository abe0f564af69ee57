/*
 * Always throws IllegalStateException with first then second. total only presizes the builder, and
 * a negative total throws NegativeArraySizeException instead.
 */
package unnamed;

public final class StateMessageErrors {

    public static void throwWithMessage(int total, Object first, int second) {
        StringBuilder b = new StringBuilder(total);
        b.append(first);
        b.append(second);
        throw new IllegalStateException(b.toString());
    }

}
