/*
 * Builds a PNG chunk object from a raw chunk and the image's header info.
 */
package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;

public interface PngChunkFactory {
    PngChunk createChunk(ChunkRaw pngChunkRaw, ImageInfo imageInfo);
}
