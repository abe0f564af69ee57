/*
 * Holds one static method that takes no arguments and does nothing.
 */
package unnamed;

public final class NoOpUtil {
    public static void doNothing() {}
}
