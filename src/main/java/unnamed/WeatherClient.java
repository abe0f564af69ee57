/*
 * Fetches the rain state for a point and a sector range through Loader and repackages it as an
 * AlarmResult stamped with the current time. It also passes the provider load straight on to
 * Loader.
 */
package unnamed;

import android.content.Context;

import de.syrero.rain.core.util.Loader;
import de.syrero.rain.core.util.NormalizedRainResult;

import java.io.IOException;

/**
 * The rain server's calls as the newer code makes them: Loader's, with the result as AlarmResult.
 */
public class WeatherClient {

    public static AlarmResult getResult(Context context, double longitude, double latitude, float radius,
                                        int sectorFrom, int sectorTo) throws IOException {
        NormalizedRainResult r = Loader.getResult(context, (float) longitude, (float) latitude, radius, sectorFrom,
                sectorTo);
        // A null from Loader becomes an IOException, so callers handle it through the exception
        // the method already declares.
        if (r == null) {
            throw new IOException("no rain result");
        }
        AlarmResult result = new AlarmResult(r.getState(), r.getStrength(), r.getProximity(), r.getArea(),
                System.currentTimeMillis());
        result.setMessage(r.getMessage());
        return result;
    }

    public static boolean loadProviders(Context context) {
        return Loader.getProviders(context);
    }
}
