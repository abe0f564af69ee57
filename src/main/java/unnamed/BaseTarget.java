package unnamed;

/** The common type of the targets that images are loaded into. */
public interface BaseTarget {
}
