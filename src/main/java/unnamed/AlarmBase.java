/*
 * Turns the current rain alarm result for one location into home-screen widget views and keeps the
 * values needed for the next comparison. updateWeatherState takes the current and previous
 * AlarmResult from stateSource, drops the previous values when they are stale, and passes both to
 * updateWidgetViews, which builds one RemoteViews per widget id of the location. After drawing, it
 * writes the new and previous values into the location's preferences. Widgets that no longer exist
 * are released afterwards. stateSource must be set through setStateSource before either update
 * method is called.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.BidiFormatter;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.content.res.AppCompatResources;

import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.Utils;
import de.syrero.rain.core.util.WidgetUtil;

import java.util.Arrays;

/**
 * Implements AlarmCallback itself but delegates every result query, update and cancel to
 * stateSource, so the instance only works once a source has been injected.
 */
public abstract class AlarmBase implements AppConstants, AlarmCallback {

    /**
     * Distance that a proximity of 0 maps to; updateWidgetViews scales it by the remaining
     * proximity to get each widget's displayed distance, and it is also stored under
     * "stateRadius".
     */
    public float stateRadius;
    /**
     * Null selects the default preferences; also the key used to look up the widget ids shown for
     * this location.
     */
    public String locationId;
    public SharedPreferences widgetPrefs;
    public Context context;
    public AlarmCallback stateSource;
    /**
     * Guards updateWidgetViews on its own monitor, separate from the instance monitor taken by the
     * synchronized updateWeatherState, so direct callers of updateWidgetViews are serialised too.
     */
    public Object lock = new Object();
    public SharedPreferences defaultPrefs;

    public AlarmBase(final Context context, final String locationKey, final float stateRadius) {
        this.context = context;
        this.locationId = locationKey;

        defaultPrefs = LocationHelper.getPreferences(context, null);
        // Without a location key the widget preferences are the default preferences, so every
        // value written later lands in the shared file.
        widgetPrefs = locationKey != null ? LocationHelper.getPreferences(context, locationKey) : defaultPrefs;
        this.stateRadius = stateRadius;
    }

    @Override
    public int getIntervalMinutes() {
        // The stored value counts 5-minute steps, so the default 6 gives 30 minutes.
        return widgetPrefs.getInt("interval", 6) * 5;
    }

    /**
     * Returns an empty string when there is nothing useful to show, otherwise "≈" followed by the
     * value and unit. Note that a is converted for display, but the threshold test below uses the
     * unconverted a.
     */
    public final String formatDistance(float a, float threshold) {
        String aString = oneDecimalFormat.format(Utils.convertDistance(context, a));
        // A small distance such as 0.04 can format to a zero text; it is then treated as exactly
        // zero so no "≈0.0" label is produced.
        if (aString.equals("0.0") || aString.equals("-0.0") || aString.equals("0") || aString.equals("-0")) {
            a = 0;
        }
        if (a == 0.) {
            return "";
        } else if (a >= threshold) {
            return "";
        } else {
            final BidiFormatter bf = BidiFormatter.getInstance();
            // Both parts are bidi-wrapped so the number and unit keep their order inside
            // right-to-left text.
            return String.format("\u2248%1$s %2$s", bf.unicodeWrap(aString), bf.unicodeWrap(Utils.getDistanceUnit(context)));
        }
    }

    /**
     * Returns true only when a state other than -1 was read from the result; an interrupt returns
     * false, and other failures are logged, with the return value depending on how far the code
     * got.
     */
    public synchronized boolean updateWeatherState() {
        int state = -1;

        try {
            int stateResult, strength, stateBefore, strengthBefore;
            float proximity, proximityBefore, area, areaBefore;
            long time, timeBefore;

            AlarmResult result = new AlarmResult();

            // Until the "privacyPolicy" flag is set, the source is not asked and a freshly built
            // AlarmResult is shown instead.
            if (defaultPrefs.getBoolean("privacyPolicy", false)) {
                AlarmResult sourceResult = stateSource.getResult();

                if (sourceResult != null) {
                    result = sourceResult;
                }
            }

            stateResult = result.getState();

            state = stateResult;

            strength = result.getStrength();
            proximity = result.getProximity();
            area = result.getArea();
            time = System.currentTimeMillis();

            // The previous result comes from stateSource even when the current one was replaced by
            // a blank result.
            AlarmResult previous = stateSource.getPrevious();

            stateBefore = previous.getState();
            strengthBefore = previous.getStrength();
            proximityBefore = previous.getProximity();
            areaBefore = previous.getArea();
            timeBefore = previous.getTime();

            // The cut-off is twice the source's interval: with the default 30 minutes, values
            // older than 60 minutes are reset to zero so no trend is drawn against them.
            // stateBefore and timeBefore are kept as read.
            if (time - timeBefore > 2L * stateSource.getIntervalMinutes() * 60L * 1000L) { //do not display too old state
                strengthBefore = 0;
                proximityBefore = 0;
                areaBefore = 0;
            }

            // Widgets are drawn before the preferences are written, so the views never wait for
            // storage.
            updateWidgetViews(stateResult, strength, proximity, area, strengthBefore, proximityBefore, areaBefore);

            SharedPreferences.Editor editor = widgetPrefs.edit();
            editor.putString("serverMessage", result.getServerMessage());

            editor.putInt("state", stateResult);
            editor.putFloat("stateRadius", stateRadius);
            // The previous values saved here are the ones after the staleness reset, not the raw
            // previous result.
            editor.putInt("stateBefore", stateBefore);
            editor.putInt("strengthBefore", strengthBefore);

            editor.putInt("strength", strength);

            editor.putFloat("proximityBeforeNew", proximityBefore);
            editor.putFloat("proximityNew", proximity);
            editor.putFloat("areaBeforeNew", areaBefore);
            editor.putFloat("areaNew", area);

            editor.putLong("time", time);
            editor.putLong("timeBefore", timeBefore);
            // apply() writes in the background; a reader right after this call sees the edited
            // values in memory.
            editor.apply();
        } catch (InterruptedException e) {
            stateSource.cancel(true);
            return false;
        } catch (Throwable e) {
            Log.w("RainAlarm", e);
        } finally {
            // Runs after every outcome, including the interrupted one.
            removeStaleWidgets();
        }

        // -1 doubles as the "not reached" marker and the sync-problem state, so both give false.
        return state != -1;
    }

    /**
     * Only acts while the source is idle. Each widget id stored for this location is looked up in
     * the full id list, and ids not found there are passed to widgetMinus. An empty stored list
     * does nothing.
     */
    public void removeStaleWidgets() {
        try {
            if (!stateSource.isRunning()) {
                int[] all = AlarmScheduler.getAppWidgetIds(context);
                int[] widgetIds = LocationUtil.getWidgetIdsState(context, locationId);
                int i, j;
                boolean present;
                for (i = 0; i < widgetIds.length; i++) {
                    present = false;
                    // Linear search that stops at the first match; costs stored ids times all ids.
                    for (j = 0; j < all.length && !present; j++) {
                        if (all[j] == widgetIds[i]) {
                            present = true;
                        }
                    }
                    if (!present) {
                        RainAppWidgetProvider.widgetMinus(context, widgetIds[i], false);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("RainAlarm", e);
        }
    }

    public void setStateSource(final AlarmCallback stateSource) {
        this.stateSource = stateSource;
    }

    /**
     * Pushes one freshly built RemoteViews to each widget of this location. Every widget starts
     * from the reported proximity, then has it clamped to its own radius. The state codes -1 to -4
     * and the widget type decide which views are visible.
     */
    public void updateWidgetViews(int state, int strength, float proximity, float area, int strengthBefore, float proximityBefore,
                           float areaBefore) {
        synchronized (lock) {
            AppWidgetManager appWidgetManager = null;
            try {
                appWidgetManager = AppWidgetManager.getInstance(context);
            } catch (Exception e) {
                Log.w("RainAlarm", "AppWidgetManager.getInstance", e);
            }

            // Without a widget manager nothing is drawn and the source is not updated either.
            if (appWidgetManager == null) {
                return;
            }

            // The source is updated once before the loop, even when the location has no widgets;
            // note the argument order differs from this method's parameters.
            stateSource.update(state, proximity, strength, area, proximityBefore, strengthBefore, areaBefore);

            int widgetIds[] = LocationUtil.getWidgetIdsState(context, locationId);

            // Used with Arrays.binarySearch below, which gives a reliable answer only if these ids
            // come in ascending order.
            int[] all = AlarmScheduler.getAllIds(context);

            // each widget has its own radius, so every widget starts from the reported proximity
            final float reportedProximity = proximity;

            for (int i = 0; i < widgetIds.length; i++) {
                proximity = reportedProximity;

                SharedPreferences prefs = WidgetIdLookup.getPrefs(context, widgetIds[i]);

                // Per-widget settings default to background 4 and type 3; background codes 0, 2
                // and 4 count as a white background.
                int theme = prefs.getInt("widgetTheme_bg", 4);
                int type = prefs.getInt("widgetTheme_type", 3);

                float radius = prefs.getFloat("widgetTheme_radius", Utils.getDefaultRadius(context));

                boolean whiteBg = theme == 0 || theme == 2 || theme == 4;

                CharSequence message = null;
                int icon = -1;

                // A proximity of 100 means rain at the location. With stateRadius 50 and proximity
                // 80, p is 20 and r is 10. With proximity 0, r equals stateRadius.
                float p = 100f - proximity;
                float r = stateRadius * p / 100f;

                // rain beyond the widget's radius counts as no rain
                if (!(r <= radius)) {
                    // Because the test is negated, a NaN r is clamped as well. Example: radius 8
                    // and r 10 gives r 8 and proximity 0, so the no-rain branch below applies.
                    r = radius;
                    proximity = 0f;
                }

                // States -2, -3 and -4 show only a text message; -1 adds a sync-problem icon. Zero
                // strength or zero proximity shows the no-rain text, plus an icon only when
                // "widgetNoRain" is on.
                if (state == -3) {
                    message = context.getText(R.string.strength_3);
                } else if (state == -2) {
                    message = context.getText(R.string.strength_2);
                } else if (state == -4) {
                    message = context.getString(R.string.strength_4);
                } else if (state == -1) {
                    if (whiteBg) {
                        icon = R.drawable.ic_sync_problem_white_48dp;
                    } else {
                        icon = R.drawable.ic_sync_problem_black_48dp;
                    }
                    message = context.getText(R.string.strength_1);
                } else if (strength == 0 || proximity == 0.0f) {
                    if (defaultPrefs.getBoolean("widgetNoRain", false)) {
                        if (whiteBg) {
                            icon = R.drawable.no_rain_white_48;
                        } else {
                            icon = R.drawable.no_rain_black_48;
                        }
                    }
                    message = context.getText(R.string.strength0);
                }

                int[] dims = WidgetIdLookup.getWidgetSize(context, appWidgetManager, widgetIds[i]);

                // A widget counts as contained when its id is in the full list from getAllIds.
                boolean contained = Arrays.binarySearch(all, widgetIds[i]) >= 0;
                boolean wide = WidgetIdLookup.isWideSize(dims);
                boolean tall = AlarmScheduler.isTallSize(dims);

                int effectiveType = type;

                // Type 0 is replaced by type 4 for contained widgets and by type 1 for wide ones;
                // other types stay as configured.
                if (contained && type == 0) {
                    effectiveType = 4;
                } else if (wide && type == 0) {
                    effectiveType = 1;
                }

                RemoteViews rv = AlarmScheduler.createRemoteViews(context, contained, dims, whiteBg, effectiveType);

                boolean squashDimension = false;

                // For types 2 and 3, squashing hides the three numeric value texts when space is
                // short: contained or wide widgets, or tall ones narrower than 150.
                if (effectiveType == 2 || effectiveType == 3) {
                    if (contained || wide) {
                        squashDimension = true;
                    } else if (tall && dims[0] < 150) {
                        squashDimension = true;
                    }
                }

                {
                    // Empty when r reached the radius after clamping or rounds to zero, which
                    // later selects the shorter accessibility text and blanks the proximity value.
                    String radiusText = formatDistance(r, radius);

                    // Type 4 replaces the icon with an umbrella whose fill follows proximity in
                    // quarters, e.g. 30 gives the 50 icon. This overrides the optional no-rain
                    // icon, but not the sync-problem icon or the message-only states.
                    if (effectiveType == 4) {
                        if (state == -3 || state == -2 || state == -4) {
                        } else if (whiteBg) {
                            if (state == -1) {
                            } else if (strength == 0 || proximity == 0.0f) {
                                icon = R.drawable.widget_umbrella_0;
                            } else if (proximity > 0.0f && proximity <= 25.0f) {
                                icon = R.drawable.widget_umbrella_25;
                            } else if (proximity > 25.0f && proximity <= 50.0f) {
                                icon = R.drawable.widget_umbrella_50;
                            } else if (proximity > 50.0f && proximity <= 75.0f) {
                                icon = R.drawable.widget_umbrella_75;
                            } else if (proximity > 75.0f) {
                                icon = R.drawable.widget_umbrella_100;
                            }
                        } else {
                            if (state == -1) {
                            } else if (strength == 0 || proximity == 0.0f) {
                                icon = R.drawable.widget_umbrella_0_black;
                            } else if (proximity > 0.0f && proximity <= 25.0f) {
                                icon = R.drawable.widget_umbrella_25_black;
                            } else if (proximity > 25.0f && proximity <= 50.0f) {
                                icon = R.drawable.widget_umbrella_50_black;
                            } else if (proximity > 50.0f && proximity <= 75.0f) {
                                icon = R.drawable.widget_umbrella_75_black;
                            } else if (proximity > 75.0f) {
                                icon = R.drawable.widget_umbrella_100_black;
                            }
                        }
                    }

                    rv.setTextViewText(ViewIds.message, message);

                    // Exactly one of message, icon or value displays is visible; the icon image
                    // itself goes to widget_icon2.
                    if (state == -3 || state == -2 || state == -4) {
                        rv.setViewVisibility(ViewIds.messageParent, View.VISIBLE);
                        rv.setViewVisibility(ViewIds.widget_icon, View.GONE);
                        rv.setViewVisibility(ViewIds.displays, View.GONE);
                    } else if (icon != -1) {
                        rv.setViewVisibility(ViewIds.messageParent, View.GONE);
                        rv.setViewVisibility(ViewIds.widget_icon, View.VISIBLE);
                        rv.setViewVisibility(ViewIds.displays, View.GONE);
                        rv.setImageViewResource(ViewIds.widget_icon2, icon);
                    } else {
                        rv.setViewVisibility(ViewIds.messageParent, View.GONE);
                        rv.setViewVisibility(ViewIds.widget_icon, View.GONE);
                        rv.setViewVisibility(ViewIds.displays, View.VISIBLE);
                    }

                    // Rounding up keeps a small non-zero proximity visible: 0.2 becomes 1 on the
                    // bar.
                    int proximityValue = (int) Math.ceil(proximity);

                    float areaS = area;

                    // States without a fixed message get a spoken summary; without a distance it
                    // lists only strength and area.
                    if (message == null) {
                        String strengthS = Utils.formatStrength(context, strength);
                        String areaS2 = Utils.formatArea(context, areaS);

                        if (radiusText.length() == 0) {
                            message = context.getString(R.string.strength) + " " + strengthS + ", " + context.getString(R.string.area) + " " + areaS2;
                        } else {
                            message = context.getString(R.string.accessibility_widget_status,
                                    context.getString(R.string.proximity),
                                    radiusText,
                                    context.getString(R.string.strength),
                                    strengthS,
                                    context.getString(R.string.area),
                                    areaS2);
                        }
                    }

                    rv.setProgressBar(ViewIds.proximity, 100, proximityValue, false);
                    // Strength is capped at 100 and area is cast to int, so 42.9 shows as 42.
                    rv.setProgressBar(ViewIds.strength, 100, Math.min(strength, 100), false);
                    rv.setProgressBar(ViewIds.area, 100, (int) areaS, false);

                    // Type 1 feeds the same value to the "more" and "less" bars; the trend block
                    // below picks which one is visible.
                    if (effectiveType == 1) {
                        rv.setProgressBar(ViewIds.proximity_more, 100, proximityValue, false);
                        rv.setProgressBar(ViewIds.proximity_less, 100, proximityValue, false);

                        rv.setProgressBar(ViewIds.strength_more, 100, Math.min(strength, 100), false);
                        rv.setProgressBar(ViewIds.strength_less, 100, Math.min(strength, 100), false);

                        rv.setProgressBar(ViewIds.area_more, 100, (int) areaS, false);
                        rv.setProgressBar(ViewIds.area_less, 100, (int) areaS, false);
                    }

                    if (effectiveType == 0) {
                        // A tall widget that is neither contained nor wide uses the 36dp icons,
                        // all others the 18dp ones.
                        boolean landscape = !contained && !wide && tall;

                        int stdImg;

                        if (landscape) {
                            if (!whiteBg) {
                                stdImg = R.drawable.keyboard_tab_36dp_black;
                            } else {
                                stdImg = R.drawable.keyboard_tab_36dp_white;
                            }
                        } else {
                            if (!whiteBg) {
                                stdImg = R.drawable.keyboard_tab_18dp_black;
                            } else {
                                stdImg = R.drawable.keyboard_tab_18dp_white;
                            }
                        }

                        Drawable base = AppCompatResources.getDrawable(context, stdImg);

                        // Each type 0 icon is tinted by comparing the previous and current value
                        // of its metric.
                        Bitmap bmp = renderTintedBitmap(base, proximityBefore, proximity, whiteBg);

                        rv.setImageViewBitmap(ViewIds.proximity_arrow, bmp);

                        if (landscape) {
                            if (!whiteBg) {
                                stdImg = R.drawable.bubble_chart_36dp_black;
                            } else {
                                stdImg = R.drawable.bubble_chart_36dp_white;
                            }
                        } else {
                            if (!whiteBg) {
                                stdImg = R.drawable.bubble_chart_18dp_black;
                            } else {
                                stdImg = R.drawable.bubble_chart_18dp_white;
                            }
                        }

                        base = AppCompatResources.getDrawable(context, stdImg);

                        bmp = renderTintedBitmap(base, strengthBefore, strength, whiteBg);

                        rv.setImageViewBitmap(ViewIds.strength_drop, bmp);

                        if (landscape) {
                            if (!whiteBg) {
                                stdImg = R.drawable.pie_chart_36dp_black;
                            } else {
                                stdImg = R.drawable.pie_chart_36dp_white;
                            }
                        } else {
                            if (!whiteBg) {
                                stdImg = R.drawable.pie_chart_18dp_black;
                            } else {
                                stdImg = R.drawable.pie_chart_18dp_white;
                            }
                        }

                        base = AppCompatResources.getDrawable(context, stdImg);

                        bmp = renderTintedBitmap(base, areaBefore, area, whiteBg);

                        rv.setImageViewBitmap(ViewIds.area_cloud, bmp);
                    }

                    if (effectiveType == 1) {
                        // Proximity uses a 0.0001 tolerance so float noise reads as constant;
                        // strength and area below are compared exactly.
                        if (proximity > proximityBefore + 0.0001f) {
                            // increasing
                            rv.setViewVisibility(ViewIds.proximity_x, View.GONE);
                            rv.setViewVisibility(ViewIds.proximity_more_x, View.VISIBLE);
                            rv.setViewVisibility(ViewIds.proximity_less_x, View.GONE);
                        } else if (proximity < proximityBefore - 0.0001f) {
                            // decreasing
                            rv.setViewVisibility(ViewIds.proximity_x, View.GONE);
                            rv.setViewVisibility(ViewIds.proximity_more_x, View.GONE);
                            rv.setViewVisibility(ViewIds.proximity_less_x, View.VISIBLE);
                        } else {
                            // constant
                            rv.setViewVisibility(ViewIds.proximity_x, View.VISIBLE);
                            rv.setViewVisibility(ViewIds.proximity_more_x, View.GONE);
                            rv.setViewVisibility(ViewIds.proximity_less_x, View.GONE);
                        }

                        if (strength > strengthBefore) {
                            // increasing
                            rv.setViewVisibility(ViewIds.strength_x, View.GONE);
                            rv.setViewVisibility(ViewIds.strength_more_x, View.VISIBLE);
                            rv.setViewVisibility(ViewIds.strength_less_x, View.GONE);
                        } else if (strength < strengthBefore) {
                            // decreasing
                            rv.setViewVisibility(ViewIds.strength_x, View.GONE);
                            rv.setViewVisibility(ViewIds.strength_more_x, View.GONE);
                            rv.setViewVisibility(ViewIds.strength_less_x, View.VISIBLE);
                        } else {
                            // constant
                            rv.setViewVisibility(ViewIds.strength_x, View.VISIBLE);
                            rv.setViewVisibility(ViewIds.strength_more_x, View.GONE);
                            rv.setViewVisibility(ViewIds.strength_less_x, View.GONE);
                        }

                        if (area > areaBefore) {
                            // increasing
                            rv.setViewVisibility(ViewIds.area_x, View.GONE);
                            rv.setViewVisibility(ViewIds.area_more_x, View.VISIBLE);
                            rv.setViewVisibility(ViewIds.area_less_x, View.GONE);
                        } else if (area < areaBefore) {
                            // decreasing
                            rv.setViewVisibility(ViewIds.area_x, View.GONE);
                            rv.setViewVisibility(ViewIds.area_more_x, View.GONE);
                            rv.setViewVisibility(ViewIds.area_less_x, View.VISIBLE);
                        } else {
                            // constant
                            rv.setViewVisibility(ViewIds.area_x, View.VISIBLE);
                            rv.setViewVisibility(ViewIds.area_more_x, View.GONE);
                            rv.setViewVisibility(ViewIds.area_less_x, View.GONE);
                        }
                    }

                    // Type 3 swaps the light and dark colours of type 2, and the foreground flips
                    // with the background.
                    if (effectiveType == 2 || effectiveType == 3) {
                        int colorBg;
                        int colorFg;
                        if (effectiveType == 2) {
                            colorBg = context.getResources().getColor(whiteBg ? R.color.discrete_light : R.color.discrete_dark);
                            colorFg = whiteBg ? 0xffffffff : 0xff000000;
                        } else {
                            colorBg = context.getResources().getColor(whiteBg ? R.color.discrete_dark : R.color.discrete_light);
                            colorFg = whiteBg ? 0xff000000 : 0xffffffff;
                        }

                        rv.setTextViewText(ViewIds.proximityValue, radiusText);
                        rv.setTextColor(ViewIds.proximityValue, colorBg);
                        rv.setViewVisibility(ViewIds.proximityValue, squashDimension ? View.GONE : View.VISIBLE);
                        rv.setTextColor(ViewIds.proximityText, colorBg);
                        rv.setTextViewText(ViewIds.proximityText, context.getString(R.string.proximity));
                        String trend = "=";
                        if (proximity > proximityBefore + 0.0001f) {
                            // increasing
                            trend = ">";
                        } else if (proximity < proximityBefore - 0.0001f) {
                            // decreasing
                            trend = "<";
                        }
                        rv.setTextViewText(ViewIds.proximityTrend, trend);
                        // A trend whose metric has no value (r at the radius, zero strength, zero
                        // area) takes the muted colour.
                        rv.setTextColor(ViewIds.proximityTrend, r >= radius ? colorBg : colorFg);

                        String strengthS = Utils.formatStrength(context, strength);
                        // Zero strength and zero area leave their value text blank instead of a
                        // formatted zero.
                        rv.setTextViewText(ViewIds.strengthValue, strength == 0 ? "" : strengthS);
                        rv.setTextColor(ViewIds.strengthValue, colorBg);
                        rv.setViewVisibility(ViewIds.strengthValue, squashDimension ? View.GONE : View.VISIBLE);
                        rv.setTextColor(ViewIds.strengthText, colorBg);
                        rv.setTextViewText(ViewIds.strengthText, context.getString(R.string.strength));
                        trend = "=";
                        if (strength > strengthBefore) {
                            // increasing
                            trend = ">";
                        } else if (strength < strengthBefore) {
                            // decreasing
                            trend = "<";
                        }
                        rv.setTextViewText(ViewIds.strengthTrend, trend);
                        rv.setTextColor(ViewIds.strengthTrend, strength == 0 ? colorBg : colorFg);

                        String areaS2 = Utils.formatArea(context, areaS);
                        rv.setTextViewText(ViewIds.areaValue, areaS == 0 ? "" : areaS2);
                        rv.setTextColor(ViewIds.areaValue, colorBg);
                        rv.setViewVisibility(ViewIds.areaValue, squashDimension ? View.GONE : View.VISIBLE);
                        rv.setTextColor(ViewIds.areaText, colorBg);
                        rv.setTextViewText(ViewIds.areaText, context.getString(R.string.area));
                        trend = "=";
                        if (area > areaBefore) {
                            // increasing
                            trend = ">";
                        } else if (area < areaBefore) {
                            // decreasing
                            trend = "<";
                        }
                        rv.setTextViewText(ViewIds.areaTrend, trend);
                        rv.setTextColor(ViewIds.areaTrend, areaS == 0 ? colorBg : colorFg);
                    }

                    // Tapping the widget background fires an intent built for this location and
                    // widget id; the background's description is the message built above.
                    PendingIntent notificationIntent = LocationUtil.getPendingIntent(context, locationId, widgetIds[i]);
                    rv.setOnClickPendingIntent(android.R.id.background, notificationIntent);
                    rv.setContentDescription(android.R.id.background, message);
                }

                // The theme is applied after all content so it acts on the finished views.
                WidgetUtil.applyWidgetTheme(effectiveType, theme, rv);

                // && binds tighter than ||, so this reads contained || wide || (tall && dims[1]
                // > dims[0]). The padding centres a square of the smaller side, e.g. dims 200x120
                // gives pad 120, paddingH 40, paddingV 0.
                if (contained || wide || tall && dims[1] > dims[0]) {
                    int pad = Math.min(dims[0], dims[1]);

                    int paddingH = (dims[0] - pad) / 2;
                    int paddingV = (dims[1] - pad) / 2;

                    rv.setViewPadding(ViewIds.viewx, paddingH, paddingV, paddingH, paddingV);
                }

                // Each widget is pushed as soon as it is built, so a failure later in the loop
                // leaves the earlier ones updated.
                appWidgetManager.updateAppWidget(widgetIds[i], rv);
            }
        }
    }

    /**
     * Draws the drawable into a new bitmap at its intrinsic size, tinted by trend. A rise leaves
     * the original colours, a fall uses a fixed blue, and no change uses a colour chosen by
     * background. Bitmap.createBitmap throws for a drawable without a positive intrinsic size.
     */
    public static Bitmap renderTintedBitmap(final Drawable base, final double before, final double after, final boolean white) {

        // The float literal is widened to double, so the tolerance is close to, but not exactly,
        // 0.0001.
        final double EPS = 0.0001f;

        int arrowColor = 0;
        if (after > before + EPS) {
            arrowColor = 0;
        } else if (after < before - EPS) {
            arrowColor = 0xFF0084CC;
        } else {
            arrowColor = white ? 0xFF00D6FF : 0xFF003399;
        }
        // Colour 0 means no filter, so the drawable is drawn as loaded; the filter is set on the
        // passed drawable itself.
        if (arrowColor != 0) {
            base.setColorFilter(new PorterDuffColorFilter(arrowColor, PorterDuff.Mode.SRC_IN));
        }
        Bitmap bmp = Bitmap.createBitmap(base.getIntrinsicWidth(), base.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas cnv = new Canvas(bmp);
        base.setBounds(0, 0, cnv.getWidth(), cnv.getHeight());
        base.draw(cnv);

        return bmp;
    }
}
