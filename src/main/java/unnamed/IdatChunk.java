package unnamed;

/**
 * IDAT chunk placeholder; it carries no data of its own.
 */
public class IdatChunk extends EnabledItem {

    public IdatChunk(ImageInfo i) {
        super("IDAT", i);
    }

    @Override
    public ChunkBase.OrderingConstraint getFilterType() {
        return ChunkBase.OrderingConstraint.NA;
    }

    @Override
    public PngChunkRaw getChunkData() {
        return null;
    }

    @Override
    public void writeChunk(PngChunkRaw chunk) {
    }

}
