package unnamed;

import ar.com.hjg.pngj.PngjException;

/**
 * Holds one value per histogram entry, each written as two bytes. It is accepted only for indexed
 * images.
 */
public class HistogramChunk extends PngChunkBase {
    public int[] histogram = new int[0];

    public HistogramChunk(ImageInfo info) {
        super("hIST", info);
    }

    @Override
    public PngChunkRaw createChunk() {
        if (!imageInfo.indexed)
            throw new PngjException("only indexed images accept a HIST chunk");
        // Two bytes per entry, so 256 entries take 512 bytes.
        PngChunkRaw chunk = createEmptyChunk(histogram.length * 2, true);
        for (int i = 0; i < histogram.length; i++) {
            PngByteHelper.writeInt2(histogram[i], chunk.data, i * 2);
        }
        return chunk;
    }

    @Override
    public CoverageItem.Ordering getPlacement() {
        return CoverageItem.Ordering.AFTER_PLTE_BEFORE_IDAT; // after plte, before idat
    }

    @Override
    public void parseChunk(PngChunkRaw chunk) {
        if (!imageInfo.indexed)
            throw new PngjException("only indexed images accept a HIST chunk");
        // The integer division ignores an odd trailing byte.
        histogram = new int[chunk.data.length / 2];
        for (int i = 0; i < histogram.length; i++)
            histogram[i] = PngByteHelper.readInt2(chunk.data, i * 2);
    }
}
