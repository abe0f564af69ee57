/*
 * Always throws a checked IOException whose message is the string forms of first and second
 * joined.
 */
package unnamed;

import java.io.IOException;

public final class IoErrors {

    public static void throwIoException(Object first, Object second) throws IOException {
        throw new IOException("" + first + second);
    }

}
