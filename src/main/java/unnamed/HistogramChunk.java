/*
 * Reads and writes the PNG hIST chunk, keeping one 16-bit value per entry in histogram. Both
 * directions reject non-indexed images with a PngjException, and the ordering constraint places
 * the chunk after PLTE and before IDAT.
 */
package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngHelperInternal;
import ar.com.hjg.pngj.PngjException;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkSingle;

public class HistogramChunk extends PngChunkSingle {
    public int[] histogram = new int[0];

    public HistogramChunk(ImageInfo info) {
        super("hIST", info);
    }

    @Override
    public ChunkRaw createRawChunk() {
        if (!imgInfo.indexed)
            throw new PngjException("only indexed images accept a HIST chunk");
        // Two bytes per entry: a 256-entry histogram yields a 512-byte chunk, and an empty array
        // yields an empty chunk.
        ChunkRaw chunk = createEmptyChunk(histogram.length * 2, true);
        for (int i = 0; i < histogram.length; i++) {
            PngHelperInternal.writeInt2tobytes(histogram[i], chunk.data, i * 2);
        }
        return chunk;
    }

    @Override
    public PngChunk.ChunkOrderingConstraint getOrderingConstraint() {
        return PngChunk.ChunkOrderingConstraint.AFTER_PLTE_BEFORE_IDAT; // after plte, before idat
    }

    @Override
    public void parseFromRaw(ChunkRaw chunk) {
        if (!imgInfo.indexed)
            throw new PngjException("only indexed images accept a HIST chunk");
        // Integer division drops an odd trailing byte; for example, 7 data bytes give 3 entries.
        histogram = new int[chunk.data.length / 2];
        for (int i = 0; i < histogram.length; i++)
            histogram[i] = PngHelperInternal.readInt2fromBytes(chunk.data, i * 2);
    }
}
