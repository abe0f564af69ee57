package unnamed;

import ar.com.hjg.pngj.PngjException;

/**
 * Chunk of type "fdAT" whose first four bytes are a sequence number, followed by the frame data.
 * It is placed after IDAT.
 */
public class FdatChunk extends EnabledItem {

    public int sequenceNumber;

    public byte[] data;

    public int dataLength;

    public FdatChunk(final ImageInfo info) {
        super("fdAT", info);
    }

    @Override
    public PngChunkRaw createChunk() {
        if (this.data == null) throw new PngjException("not buffered");
        // Length adds back the 4-byte sequence number, because data is the parsed array itself and
        // still starts with it. Throws if parseChunk never ran.
        final PngChunkRaw c = createEmptyChunk(dataLength + 4, false);
        c.data = this.data;
        return c;
    }

    @Override
    public CoverageItem.Placement getPlacement() { return CoverageItem.Placement.AFTER_IDAT; }

    @Override
    public void parseChunk(final PngChunkRaw chunk) {
        // The first four bytes hold the sequence number
        sequenceNumber = PngFilters.readInt(chunk.data, 0);
        // Frame data length without the sequence number, e.g. a chunk length of 1004 gives 1000.
        dataLength = chunk.length - 4;
        this.data = chunk.data;
    }
}
