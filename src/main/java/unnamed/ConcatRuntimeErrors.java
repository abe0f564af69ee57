/*
 * Always throws a RuntimeException whose message is prefix directly followed by value.
 */
package unnamed;

public final class ConcatRuntimeErrors {

    public static void throwRuntimeError(String prefix, Object value) {
        throw new RuntimeException(prefix + value);
    }

}
