package unnamed;

/**
 * Constants shared by the forecast, widget and ad code: the ad test devices (none).
 */
public interface ForecastHost {
    String[] testDeviceIds = {};
}
