// Stand-in for the Mintegral (MBridge) SDK's media parser error (not served).
package com.mbridge.msdk.playercommon.exoplayer2;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
