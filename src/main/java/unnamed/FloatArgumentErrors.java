/*
 * Always throws IllegalArgumentException with prefix followed by the float, e.g. "x=1.5".
 */
package unnamed;

public final class FloatArgumentErrors {

    public static void throwIllegalArgument(String prefix, float value) {
        throw new IllegalArgumentException(prefix + value);
    }

}
