/*
 * Reads a whole file or stream into one byte array, returning null when opening or reading fails.
 */
package de.syrero.rain.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	public static byte[] loadFile(File file) {
		byte[] result = null;

		try {
			InputStream in = new FileInputStream(file);
			result = loadStream(in);
		} catch (IOException e) {
			Log.w("failed reading locally of " + file.toString(), e);
		}

		return result;
	}

	public static byte[] loadStream(InputStream in) {
		try {
			byte[] result = new byte[0];

			try {
				int n = 0;
				byte[] buffer = new byte[4096];
				// Each chunk allocates a new array and copies everything read so far plus the
				// chunk. An empty stream yields a zero-length array, not null, and the stream is
				// closed in finally even on failure.
				while ((n = in.read(buffer)) >= 0) {
					byte[] temp = new byte[result.length + n];

					System.arraycopy(result, 0, temp, 0, result.length);
					System.arraycopy(buffer, 0, temp, result.length, n);

					result = temp;
				}
			} catch (IOException e) {
				Log.w("failed reading from stream " + in.toString(), e);
				return null;
			}

			return result;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
