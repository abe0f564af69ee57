/*
 * Encodes a string's UTF-8 bytes as standard padded Base64; for example "hi" becomes "aGk=".
 */
package de.syrero.mutil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a text's UTF-8 bytes.
 */
public final class B64CodecUTF8 {
	private B64CodecUTF8() {
	}

	public static String encodeAsString(final String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
