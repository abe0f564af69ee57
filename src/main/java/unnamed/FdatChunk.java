package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngHelperInternal;
import ar.com.hjg.pngj.PngjException;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkMultiple;

/**
 * Chunk of type "fdAT" whose first four bytes are a sequence number, followed by the frame data.
 * It is placed after IDAT.
 */
public class FdatChunk extends PngChunkMultiple {

    public int sequenceNumber;

    public byte[] data;

    public int dataLength;

    public FdatChunk(final ImageInfo info) {
        super("fdAT", info);
    }

    @Override
    public ChunkRaw createRawChunk() {
        if (this.data == null) throw new PngjException("not buffered");
        // Length adds back the 4-byte sequence number, because data is the parsed array itself and
        // still starts with it. Throws if parseFromRaw never ran.
        final ChunkRaw c = createEmptyChunk(dataLength + 4, false);
        c.data = this.data;
        return c;
    }

    @Override
    public PngChunk.ChunkOrderingConstraint getOrderingConstraint() { return PngChunk.ChunkOrderingConstraint.NONE; }

    @Override
    public void parseFromRaw(final ChunkRaw chunk) {
        // The first four bytes hold the sequence number
        sequenceNumber = PngHelperInternal.readInt4fromBytes(chunk.data, 0);
        // Frame data length without the sequence number, e.g. a chunk length of 1004 gives 1000.
        dataLength = chunk.len - 4;
        this.data = chunk.data;
    }
}
