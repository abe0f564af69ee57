/*
 * pngj PNG sRGB chunk holding one rendering-intent byte. createRawChunk writes that byte and
 * parseFromRaw reads it back. The chunk must come before PLTE and IDAT.
 */
package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngHelperInternal;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkSingle;

public class SrgbChunk extends PngChunkSingle {
    public int renderingIntent;

    public SrgbChunk(ImageInfo info) {
        super("sRGB", info);
    }

    @Override
    public ChunkRaw createRawChunk() {
        ChunkRaw c = createEmptyChunk(1, true);
        // The cast keeps only the low 8 bits, so 3 stays 3 but 258 is written as 2.
        c.data[0] = (byte) renderingIntent;
        return c;
    }

    @Override
    public PngChunk.ChunkOrderingConstraint getOrderingConstraint() {
        // Tells the writer to place this chunk ahead of both the palette and the image data.
        return PngChunk.ChunkOrderingConstraint.BEFORE_PLTE_AND_IDAT;
    }

    @Override
    public void parseFromRaw(ChunkRaw chunk) {
        // sRGB data must be exactly one byte. Other lengths throw, and renderingIntent keeps its
        // previous value.
        if (chunk.len == 1) {
            renderingIntent = PngHelperInternal.readInt1fromByte(chunk.data, 0);
        } else {
            ConcatRuntimeErrors.throwRuntimeError("bad chunk length ", chunk);
        }
    }
}
