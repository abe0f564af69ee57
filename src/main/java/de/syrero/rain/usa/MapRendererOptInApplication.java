/*
 * Asks the Google Maps SDK for its latest renderer when the application starts, then records in a
 * shared static flag whether the SDK granted that renderer or the legacy one.
 */
package de.syrero.rain.usa;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

public class MapRendererOptInApplication extends MapAndAdApplication implements OnMapsSdkInitializedCallback
{

    /**
     * Starts true, so any reader that checks it before the SDK callback runs assumes the legacy
     * renderer.
     */
    public static boolean useLegacyRenderer = true;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Requests the latest renderer; the renderer actually used is reported later to
        // onMapsSdkInitialized.
        MapsInitializer.initialize(
                getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer)
    {
        switch (renderer)
        {
            case LATEST:
            {
                useLegacyRenderer = false;
                Log.d("RainAlarm", "The latest version of the renderer is used.");
                break;
            }
            case LEGACY:
            {
                useLegacyRenderer = true;
                Log.d("RainAlarm", "The legacy version of the renderer is used.");
                break;
            }
            // Any other renderer value leaves the flag unchanged, so it keeps its previous value.
            default:
                break;
        }
    }
}
