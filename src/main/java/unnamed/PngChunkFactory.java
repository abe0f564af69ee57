package unnamed;

public interface PngChunkFactory {
    CoverageItem createChunk(PngChunkRaw pngChunkRaw, ImageInfo imageInfo);
}
