/*
 * Always throws an InvalidObjectException whose message is baseMessage followed directly by the
 * case number, with no separator.
 */
package unnamed;

import java.io.InvalidObjectException;

public final class InvalidObjectThrower {
    public static void throwInvalidObject(String baseMessage, int oneof_case) throws InvalidObjectException {
        String message = new StringBuilder(baseMessage).append(oneof_case).toString();
        throw new InvalidObjectException(message);
    }
}
