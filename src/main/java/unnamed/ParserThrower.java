/*
 * fail always throws a ParserException carrying the given reason and never returns normally.
 */
package unnamed;

import com.mbridge.msdk.playercommon.exoplayer2.ParserException;

public final class ParserThrower {
    public static void fail(String reason) throws ParserException {
        throw new ParserException(reason);
    }
}
