/*
 * Appends three values to the caller's StringBuilder, which stays changed, and always throws
 * IllegalStateException with the builder's whole text.
 */
package unnamed;

public final class BuilderErrors {

    public static void throwWithBuilder(StringBuilder builder, Object first, Object second, Object third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        String message = builder.toString();
        throw new IllegalStateException(message);
    }

}
