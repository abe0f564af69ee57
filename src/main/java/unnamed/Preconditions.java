/*
 * Builds an IllegalArgumentException message from three parts and throws it.
 */
package unnamed;

public final class Preconditions {
  public static void illegalArgument(String message1, Object message2, Object message3) {
    // The parts are joined with no separator. A null message1 throws NullPointerException here,
    // while a null message2 or message3 appends the text null.
    final StringBuilder builder = new StringBuilder(message1);
    builder.append(message2);
    builder.append(message3);
    throw new IllegalArgumentException(builder.toString());
  }
}
