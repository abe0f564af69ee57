/*
 * Throws an IllegalArgumentException whose message is the argument's string form, or "null" for
 * null.
 */
package unnamed;

public final class ArgumentChecks2 {

  public static void throwIllegalArgument(Object argument) {
    throw new IllegalArgumentException(String.valueOf(argument));
  }
}
