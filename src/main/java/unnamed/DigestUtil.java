/*
 * Hashes a string's UTF-8 bytes with one shared MessageDigest and returns uppercase hexadecimal.
 * The digest is created once when the class loads; if that lookup throws, the field stays null and
 * every hash call returns an empty string.
 */
package unnamed;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.oty.sya;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    public static final MessageDigest messageDigest = createDigest();

    public static MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            // The exception goes to sya.ycx and null is returned, which leaves messageDigest null.
            sya.ycx(e, "", "", "", 17);
            return null;
        }
    }

    public static String hashToHex(String input) {
        MessageDigest digest = messageDigest;
        if (digest == null || TextUtils.isEmpty(input)) {
            return "";
        }

        byte[] inputBytes = input.getBytes(Charset.forName("UTF-8"));
        byte[] digestBytes;
        // MessageDigest keeps internal state, so the shared instance is locked for the whole
        // digest call, which also resets it.
        synchronized (DigestUtil.class) {
            digestBytes = digest.digest(inputBytes);
        }
        return toHex(digestBytes);
    }

    public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // Two characters per byte, high nibble first: 0x3F gives "3F" and -1 gives "FF", as the
        // masks drop the sign bits. A null or empty array gives null.
        char[] chars = new char[(bytes.length << 1)];
        int i = 0;
        for (byte b : bytes) {
            int next = i + 1;
            char[] hexDigits = HEX_DIGITS;
            chars[i] = hexDigits[(b & 240) >> 4];
            i = next + 1;
            chars[next] = hexDigits[b & 15];
        }
        return new String(chars);
    }
}
