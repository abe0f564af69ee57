/*
 * Throws java.net.ProtocolException with the given message and never returns normally.
 */
package unnamed;

import java.net.ProtocolException;

/** Helper to throw java.net.ProtocolException directly. */
public final class ProtocolErrors {

    public static void throwProtocolException(String msg) throws ProtocolException {
        throw new ProtocolException(msg);
    }
}
