package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.chunks.PngChunk;

/**
 * allowsMultiple is final here: every subclass may occur several times in an image.
 */
public abstract class EnabledItem extends PngChunk {
  public EnabledItem(String source, ImageInfo image) {
    super(source, image);
  }

  @Override
  public final boolean allowsMultiple() {
    return true;
  }
}
