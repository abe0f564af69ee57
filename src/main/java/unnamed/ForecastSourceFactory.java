/*
 * Factory contract that builds an image line set from image info, a frost flag, and cache and
 * network timeouts in milliseconds.
 */
package unnamed;

import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.IImageLineSet;
import ar.com.hjg.pngj.ImageInfo;

public interface ForecastSourceFactory<T extends IImageLine> {
  public IImageLineSet<T> createSource(ImageInfo image, boolean frost, int cacheTtlMillis,
      int connectTimeoutMillis, int readTimeoutMillis);
}
