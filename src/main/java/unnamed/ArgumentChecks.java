/*
 * Builds an IllegalArgumentException whose message joins the error text, line number, context and
 * suffix, in that order, and throws it.
 */
package unnamed;

public final class ArgumentChecks {
    public static void failWith(String error,int lineNumber,Object context,Object suffix) {
        throw new IllegalArgumentException(new StringBuilder(error).append(lineNumber).append(context).append(suffix).toString());
    }
}
