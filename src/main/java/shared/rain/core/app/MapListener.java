package shared.rain.core.app;

/**
 * The activity that shows a RadarMap.
 */
public interface MapListener {
}
