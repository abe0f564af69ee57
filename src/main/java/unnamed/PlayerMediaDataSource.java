/*
 * MediaDataSource that reads media bytes for a MediaSource through a DefaultMediaDelegate. create
 * builds an instance and registers it in the static instances map under the source's key; close
 * releases the delegate and removes that key. getSize asks the delegate once and caches the
 * answer.
 */
package unnamed;

import android.content.Context;
import android.media.MediaDataSource;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerMediaDataSource extends MediaDataSource {
    /**
     * Shared by all instances and threads, with one entry per key, so a later create with the same
     * key replaces the earlier entry.
     */
    public static final ConcurrentHashMap<String, PlayerMediaDataSource> instances = new ConcurrentHashMap<>();

    public final MediaSource source;
    public final Context context;

    public final MediaDelegate delegate;

    /**
     * Integer.MIN_VALUE marks a length not yet fetched; once fetched, the length is reused.
     */
    public long cachedSize = Integer.MIN_VALUE;

    public PlayerMediaDataSource(Context context, MediaSource source) {
        this.context = context;
        this.source = source;
        this.delegate = new DefaultMediaDelegate(source);
    }

    @Override
    public void close() throws IOException {
        source.getSourceUrl();

        if (delegate != null) {
            delegate.release();
        }

        instances.remove(source.getKey());
    }

    public MediaSource getSource() {
        return source;
    }

    @Override
    public long getSize() throws IOException {
        if (cachedSize == Integer.MIN_VALUE) {
            // Returns -1 without caching when there is no context or no URL, so a later call
            // checks again.
            if (context == null || TextUtils.isEmpty(source.getSourceUrl())) {
                return -1;
            }

            cachedSize = delegate.getLength();
        }

        return cachedSize;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Reads delegate to the delegate with the same position, buffer, offset and size, and
        // return its count unchanged.
        int len = delegate.readAt(position, buffer, offset, size);
        int length = buffer.length;

        return len;
    }

    public static PlayerMediaDataSource create(Context context, MediaSource source) {
        PlayerMediaDataSource result = new PlayerMediaDataSource(context, source);
        instances.put(source.getKey(), result);
        return result;
    }
}
