package unnamed;

/**
 * One row of the weather screen's list: the adapter picks the row's view by its class.
 */
public interface ForecastItem {
}
