/*
 * Models the PNG sBIT chunk, which holds the number of significant bits per channel. Its layout
 * depends on the image: one gray byte or three RGB bytes, plus one byte when there is alpha.
 * computeDataLength gives that size, and both serialization and parsing follow it. Values are held
 * as ints but written as single bytes.
 */
package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngHelperInternal;
import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkSingle;

public class SbitChunk extends PngChunkSingle {
  
  public SbitChunk(ImageInfo info) {
    super("sBIT", info);
  }

  public int sigRed, sigGreen, sigBlue;
  public int sigGray;
  public int sigAlpha;

  
  @Override
  public ChunkRaw createRawChunk() {
    // Byte positions follow the channel order; for example, an RGBA image writes R, G, B and then
    // alpha at index 3.
    ChunkRaw c = createEmptyChunk(computeDataLength(), true);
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
  public void parseFromRaw(ChunkRaw chunk) {
    // A length that differs from the image's expected size raises a runtime error, and no field is
    // updated.
    if (chunk.len == computeDataLength()) {
      if (imgInfo.greyscale) {
        sigGray = PngHelperInternal.readInt1fromByte(chunk.data, 0);
        if (imgInfo.alpha)
          sigAlpha = PngHelperInternal.readInt1fromByte(chunk.data, 1);
      } else {
        sigRed = PngHelperInternal.readInt1fromByte(chunk.data, 0);
        sigGreen = PngHelperInternal.readInt1fromByte(chunk.data, 1);
        sigBlue = PngHelperInternal.readInt1fromByte(chunk.data, 2);
        if (imgInfo.alpha)
          sigAlpha = PngHelperInternal.readInt1fromByte(chunk.data, 3);
      }
    } else {
      ConcatRuntimeErrors.throwRuntimeError("bad chunk length ", chunk);
    }
  }

  @Override
  public PngChunk.ChunkOrderingConstraint getOrderingConstraint() {
    // Must come before PLTE and IDAT in the file.
    return PngChunk.ChunkOrderingConstraint.BEFORE_PLTE_AND_IDAT;
  }

  /**
   * Greyscale gives 1 and colour gives 3, plus 1 for alpha. For example, gray with alpha is 2 and
   * RGBA is 4.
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
