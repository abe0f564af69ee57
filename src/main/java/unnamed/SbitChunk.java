package unnamed;

/**
 * sBIT chunk: significant bits per channel, with one byte each for gray or red/green/blue, plus
 * alpha when present.
 */
public class SbitChunk extends PngChunkBase {
  
  public SbitChunk(ImageInfo info) {
    super("sBIT", info);
  }

  public int sigRed, sigGreen, sigBlue;
  public int sigGray;
  public int sigAlpha;

  
  @Override
  public PngChunkRaw createRawChunk() {
    // Values are written as single bytes, so only the low 8 bits are kept.
    PngChunkRaw c = createEmptyChunk(computeDataLength(), true);
    if (imgInfo.greyscale) {
      c.data[0] = (byte) sigGray;
      if (imgInfo.alpha)
        c.data[1] = (byte) sigAlpha;
    } else {
      c.data[0] = (byte) sigRed;
      c.data[1] = (byte) sigGreen;
      c.data[2] = (byte) sigBlue;
      if (imgInfo.alpha)
        c.data[3] = (byte) sigAlpha;
    }
    return c;
  }

  @Override
  public void parseFromRaw(PngChunkRaw chunk) {
    // Any length other than the one computed from the image header fails, e.g. 3 bytes for an RGBA
    // image.
    if (chunk.length == computeDataLength()) {
      if (imgInfo.greyscale) {
        sigGray = PngFilters.readInt1(chunk.data, 0);
        if (imgInfo.alpha)
          sigAlpha = PngFilters.readInt1(chunk.data, 1);
      } else {
        sigRed = PngFilters.readInt1(chunk.data, 0);
        sigGreen = PngFilters.readInt1(chunk.data, 1);
        sigBlue = PngFilters.readInt1(chunk.data, 2);
        if (imgInfo.alpha)
          sigAlpha = PngFilters.readInt1(chunk.data, 3);
      }
    } else {
      ChunkErrors.fail("bad chunk length ", chunk);
    }
  }

  @Override
  public CoverageItem.Ordering getOrderingConstraint() {
    // Must appear before PLTE and IDAT.
    return CoverageItem.Ordering.BEFORE_PLTE_AND_IDAT;
  }

  /**
   * Gray is 1 byte and colour is 3 bytes, plus one for alpha. RGBA gives 4 and gray with alpha
   * gives 2.
   */
  public final int computeDataLength() {
    // depending on the channels and alpha
    int n;
    if (imgInfo.greyscale)
      n = 1;
    else
      n = 3;
    return imgInfo.alpha ? n + 1 : n;
  }

}
