/*
 * Bare IDAT chunk type for the PNGJ chunk model: it has no ordering constraint, builds no raw
 * chunk and ignores parsed data.
 */
package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkMultiple;

/**
 * IDAT chunk placeholder; it carries no data of its own.
 */
public class IdatChunk extends PngChunkMultiple {

    public IdatChunk(ImageInfo i) {
        super("IDAT", i);
    }

    @Override
    public PngChunk.ChunkOrderingConstraint getOrderingConstraint() {
        return PngChunk.ChunkOrderingConstraint.NA;
    }

    @Override
    public ChunkRaw createRawChunk() {
        return null;
    }

    @Override
    public void parseFromRaw(ChunkRaw chunk) {
    }

}
