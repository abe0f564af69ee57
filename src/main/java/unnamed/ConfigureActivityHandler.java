/*
 * Hooks a helper into a weather widget configure activity: attach with a view and a runnable, plus
 * pause and destroy callbacks.
 */
package unnamed;

import android.view.View;

import de.syrero.android.core.weatherwidget.WeatherWidgetConfigureActivity;

public interface ConfigureActivityHandler {

    void attachToActivity(WeatherWidgetConfigureActivity a, View updateLayout, final Runnable runnable);

    void onDestroy();

    void onPause();

}
