/*
 * Serves a MediaSource's bytes over HTTP, opening a new connection with an open-ended Range header
 * on each call. getLength asks from byte 0 and returns the content length. readAt reads from any
 * offset and copes with servers that ignore the range. Nothing is kept between calls, so release
 * has nothing to free.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.syrero.rain.core.util.Loader;

/** Reads a media source from its address with HTTP range requests. */
public class DefaultMediaDelegate implements MediaDelegate {

    public final MediaSource source;

    public DefaultMediaDelegate(MediaSource source) {
        this.source = source;
    }

    @Override
    public long getLength() throws IOException {
        HttpURLConnection connection = open(0);
        try {
            // This is -1 when the server sends no length.
            return connection.getContentLengthLong();
        } finally {
            connection.disconnect();
        }
    }

    /** Returns the number of bytes read, -1 at the end of the source. */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        HttpURLConnection connection = open(position);
        try {
            int code = connection.getResponseCode();
            // A 416 reply means the range cannot be satisfied, because the position is at or past
            // the end.
            if (code == 416) // past the end
                return -1;
            InputStream in = connection.getInputStream();
            long left = position;
            // A 200 reply means the range was ignored and the body starts at byte 0, so the first
            // position bytes are skipped. A 206 reply already starts at the position.
            while (code == HttpURLConnection.HTTP_OK && left > 0) { // whole source sent, skip to the position
                long k = in.skip(left);
                // skip can return 0 without being at the end, so a single read tells the end of
                // the stream apart from a stall.
                if (k <= 0) {
                    if (in.read() < 0)
                        return -1;
                    k = 1;
                }
                left -= k;
            }
            int n = 0, r;
            // Loops because one read may return fewer bytes than asked, and stops at size or at
            // the end of the stream.
            while (n < size && (r = in.read(buffer, offset + n, size - n)) > 0)
                n += r;
            // Reading nothing for a non-zero size means the end of the source; a size of 0 returns
            // 0.
            return n == 0 && size > 0 ? -1 : n;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void release() {
    }

    private HttpURLConnection open(long position) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Loader.url(source.getSourceUrl())).openConnection();
        // For example, position 1024 asks for "bytes=1024-", which is everything from that byte
        // on.
        connection.setRequestProperty("Range", "bytes=" + position + "-");
        return connection;
    }
}
