package unnamed;

/**
 * isEnabled is final here, so every subclass is always enabled.
 */
public abstract class EnabledItem extends CoverageItem {
  public EnabledItem(String source, ImageInfo image) {
    super(source, image);
  }

  @Override
  public final boolean isEnabled() {
    return true;
  }
}
