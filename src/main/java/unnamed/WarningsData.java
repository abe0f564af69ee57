package unnamed;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The weather warnings row: the warnings in force at a location, the time the region's warnings
 * were issued (region) and the zone to show times in.
 */
public class WarningsData implements ForecastItem {
    public final Date region;
    public final String regionId;
    public final List<WarningItem> warnings;
    public final TimeZone timeZone;
    public final double[] coordinates;

    public WarningsData(Date region, String regionId, List<WarningItem> warnings, TimeZone timeZone, double[] coordinates) {
        this.region = region;
        this.regionId = regionId;
        this.warnings = warnings;
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
        this.coordinates = coordinates;
    }
}
