package unnamed;

/**
 * Creates a result for one image from the frost flag and three int settings.
 */
public interface ForecastSourceFactory<T extends ForecastData> {
  public ForecastResult<T> createSource(ImageInfo image, boolean frost, int cacheTtlMillis,
      int connectTimeoutMillis, int readTimeoutMillis);
}
