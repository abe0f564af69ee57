package unnamed;

public class SrgbChunk extends PngChunkBase {
    public int renderingIntent;

    public SrgbChunk(ImageInfo info) {
        super("sRGB", info);
    }

    @Override
    public PngChunkRaw createRawChunk() {
        PngChunkRaw c = createEmptyChunk(1, true);
        // Only the low 8 bits of renderingIntent are written.
        c.data[0] = (byte) renderingIntent;
        return c;
    }

    @Override
    public CoverageItem.VisitorPhase getVisitorPhase() {
        return CoverageItem.VisitorPhase.BEFORE_PLTE_AND_IDAT;
    }

    @Override
    public void parseFromRaw(PngChunkRaw chunk) {
        // sRGB data must be exactly one byte. Other lengths are reported and renderingIntent keeps
        // its previous value.
        if (chunk.length == 1) {
            renderingIntent = PngFilters.readByte(chunk.data, 0);
        } else {
            PngErrors.report("bad chunk length ", chunk);
        }
    }
}
