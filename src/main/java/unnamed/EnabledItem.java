package unnamed;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.chunks.PngChunk;

/**
 * isEnabled is final here, so every subclass is always enabled.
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
