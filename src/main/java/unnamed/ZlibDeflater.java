package unnamed;

import java.util.zip.Deflater;

/**
 * Deflates the row blocks that {@link BlockOutputStream} passes on straight into the buffer of its
 * {@link IdatWriter}, which writes an IDAT chunk each time that buffer is full.
 */
public class ZlibDeflater extends BlockOutputStream {

    public final Deflater deflater;

    public ZlibDeflater(IdatWriter sink, int maxBlockLen, long maxTotalLen, int level, int strategy) {
        super(sink, maxBlockLen, maxTotalLen);
        deflater = new Deflater(level);
        deflater.setStrategy(strategy);
    }

    @Override
    public void writeBlock(byte[] b, int offset, int len) {
        deflater.setInput(b, offset, len);
        bytesWritten += len;
        while (!deflater.needsInput())
            deflate();
    }

    /** Finishes the zlib stream once all rows are in (or on close). */
    @Override
    public void finish() {
        if (finished)
            return;
        deflater.finish();
        while (!deflater.finished())
            deflate();
        deflater.end();
        finished = true;
    }

    private void deflate() {
        int n = deflater.deflate(sink.getBuffer(), sink.getUsedBytes(), sink.getRemaining());
        if (n > 0) {
            position += n;
            sink.advance(n);
        }
    }
}
