/*
 * Supplies the app's settings to the shared weather activity: the server addresses, colours and
 * icons set in initValues, a default theme, and how the privacy policy and the main activity are
 * opened. Both launches go through Intents with the action "none". The privacy screen is hosted in
 * MainFragmentActivity, with the fragment passed both as a class and as a class name.
 */
package de.syrero.rain.core.weather;

import android.content.Intent;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.util.Utils;

import unnamed.PrivacyPolicyFragment;
import unnamed.ColorResources;
import unnamed.AlarmScheduler;
import unnamed.DrawableResources;

public class Weather extends de.syrero.android.core.weather.Weather {
    public static final String WEATHER_ORIGIN = "https://app.forecast-service.example";
    public static final String WEATHER_URL_CURRENT = "https://app.forecast-service.example/WeatherQuery/current";
    public static final String WEATHER_URL_FORECAST = "https://app.forecast-service.example/WeatherQuery/forecast";
    public static final String UNWX_URL = "https://www.proxy-service.example/WeatherProxy/swm";

    @Override
    public void initValues() {
        // Each forecast address is passed through AlarmScheduler.resolveUrl with a null second
        // argument, and the result is stored for the base class to use.
        urlCurrent = AlarmScheduler.resolveUrl(this, null, WEATHER_URL_CURRENT);
        urlForecast = AlarmScheduler.resolveUrl(this, null, WEATHER_URL_FORECAST);
        origin = WEATHER_ORIGIN;
        density = getResources().getDisplayMetrics().density;
        color = 0xffffffff;
        colorDark = 0x64ffffff;
        accent = getResources().getColor(ColorResources.accent);
        colorOnPrimaryDark = 0xcbffffff;
        primaryDark = getResources().getColor(ColorResources.colorPrimaryDark);
        drawableExpandMore = getDrawable(DrawableResources.baseline_expand_more_white_24);
        drawableExpandLess = getDrawable(DrawableResources.baseline_expand_less_white_24);
        drawableChevronLeft = getDrawable(DrawableResources.ic_chevron_left_white_24dp);
        drawableChevronRight = getDrawable(DrawableResources.ic_chevron_right_white_24dp);
        // Because this is a constant, urlUnwx is never null once initValues has run.
        urlUnwx = UNWX_URL;
    }

    @Override
    public String getDefaultTheme() {
        return "0";
    }

    @Override
    public void openPrivacyPolicy() {
        final Intent intent = new Intent(this, MainFragmentActivity.class);
        intent.setAction("none");
        intent.putExtra("class", PrivacyPolicyFragment.class);
        intent.putExtra("className", PrivacyPolicyFragment.class.getName());
        // Subclasses that override this method reuse the same request code 99.
        startActivityForResult(intent, 99);
    }

    @Override
    public void startMainActivity() {
        final Intent intent = new Intent(this, Utils.getMainActivityClass(this));
        intent.setAction("none");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null locationId also takes the else branch, so the extra is then put with a null
        // value.
        if (locationId != null && locationId.equals("poi")) {
            // the point-of-interest location is not handed to the main activity
        } else {
            intent.putExtra("locationId", locationId);
        }

        startActivity(intent);
    }
}
