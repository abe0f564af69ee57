/*
 * Always throws IllegalArgumentException joining prefix, offset, value, position and ch
 * unseparated, with ch printed as a char, e.g. 65 as A.
 */
package unnamed;

public final class FormatErrors {

    public static void throwFormatError(String prefix, int offset, Object value, int position, int ch) {
        throw new IllegalArgumentException(prefix + offset + value + position + (char) ch);
    }

}
