package unnamed;

import java.io.IOException;

/** Reads the bytes of a media source for {@link PlayerMediaDataSource}. */
public interface MediaDelegate {

    long getLength() throws IOException;

    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    void release();
}
