/*
 * Always throws a checked TimeoutException whose message is prefix, first and second concatenated.
 */
package unnamed;

import java.util.concurrent.TimeoutException;

public final class TimeoutErrors {

    public static void throwTimeoutError(String prefix, Object first, Object second)
        throws TimeoutException {
        throw new TimeoutException(prefix + first + second);
    }

}
