/*
 * Always throws IllegalArgumentException whose message is firstMessage followed directly by the
 * string forms of second and third, with null appended as the text null.
 */
package unnamed;

public final class ArgumentMessageErrors {

    public static void throwIllegalArgumentWithMessage(String firstMessage, Object second, Object third) {
        StringBuilder s = new StringBuilder(firstMessage);
        s.append(second);
        s.append(third);
        throw new IllegalArgumentException(s.toString());
    }

}
