/*
 * Throws a ParserException whose message is the prefix followed by the integer, so "size=" and 7
 * give "size=7".
 */
package unnamed;

import com.mbridge.msdk.playercommon.exoplayer2.ParserException;

public final class ParserErrors {
  public static void throwParserException(String messagePrefix, int messageSuffix)
      throws ParserException {
    throw new ParserException(new StringBuilder(messagePrefix).append(messageSuffix).toString());
  }
}
