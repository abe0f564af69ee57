package unnamed;

/**
 * Returns true for items that should be kept.
 */
public interface ItemFilter {
    boolean accept(CoverageItem item);
}
