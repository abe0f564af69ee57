package unnamed;

/** Details that come with a state change of a {@link StateSource}. */
public interface StateDetail {
}
