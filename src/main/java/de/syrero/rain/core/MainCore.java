/*
 * Drives the app's main radar screen for a host AppCompatActivity. The host forwards its
 * lifecycle, menu, key, result and dialog callbacks here, while map work such as creating the
 * CoreMap, centering, zoom limits and the share hooks goes back through IMainCore. onCreate reads
 * the instance and global preferences and wires the views. onResume runs guard, which settles
 * pending client messages, an optional licensing check and the privacy consent before init
 * rebuilds the map and queues one-time hints. Dialogs wait in an id queue and are shown one at a
 * time through the activity's managed-dialog calls, with endDialog moving on to the next, while
 * handlers carry load, centering and map-time messages and nested tasks clear the cache, check the
 * license, migrate settings and share a PNG or GIF of the map.
 */
package de.syrero.rain.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ProgressBarDeterminate;

import de.syrero.rain.core.widget.CatchedLinearLayout;
import de.syrero.mutil.MMath;
import de.syrero.rain.core.config.RainAlarmBasic;
import de.syrero.rain.core.config.RainConfigure;
import de.syrero.rain.core.smartwatch.SWService;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.CloseNotis;
import de.syrero.rain.core.util.DeleteService;
import de.syrero.rain.core.util.DisappearingRelativeLayout;
import de.syrero.rain.core.util.Licensing;
import de.syrero.rain.core.util.SensorManagerHelper;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.AlarmsDB;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.provider.MediaStore.Images;
import unnamed.GifEncoder;
import de.syrero.rain.core.util.Api8;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import de.syrero.rain.core.util.Updater;
import de.syrero.rain.core.config.Snooze;
import de.syrero.rain.core.weather.Weather;
import android.view.ContextMenu;
import com.google.android.material.snackbar.Snackbar;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import unnamed.Analytics;
import unnamed.LocationHelper;
import unnamed.LocationSettingsFragment;
import unnamed.ViewIds;

/**
 * MainCore is a plain object, not an activity: the host must create it with itself and forward
 * every callback, onCreate first, because nearly all fields are filled there.
 */
public class MainCore implements RainAConstants, ICore
{

    /**
     * Ids for the dialog queue, turned into dialogs by onCreateDialog. The nested tasks use some
     * of them by literal value: 34 is DIALOG_REFRESHINGX, 234 DIALOG_REFRESHINGX2, 334
     * DIALOG_REFRESHINGX3, 434 DIALOG_REFRESHINGX4, 12 DIALOG_PIRATE, 140 DIALOG_SHARE_FAIL, 144
     * DIALOG_SELF_LICENSE and 147 DIALOG_SAMSUNGEXPIRED, so changing a value here means changing
     * those literals too. Every id must stay unique, because the queue removes entries by value.
     */
    private static final int DIALOG_LOAD_EXCEPTION = 8;
    private static final int DIALOG_WIDGET = 2;
    private static final int DIALOG_NO_LOCATION_PROVIDER = 6;
    private static final int DIALOG_NEW_VERSION = 10;
    private static final int DIALOG_PIRATE = 12;
    private static final int DIALOG_WIDGET_HINT_INSTANCES = 14;
    private static final int DIALOG_PRIVACY_POLICY = 16;
    private static final int DIALOG_INSTANCE = 17;
    private static final int DIALOG_SERVER_MESSAGE = 19;
    private static final int DIALOG_FIRST_ALARM = 24;
    private static final int DIALOG_ALARMS_ON = 25;
    private static final int DIALOG_ALARMS_OFF = 26;
    private static final int DIALOG_CLIENT_MESSAGE = 28;
    private static final int DIALOG_HOWTO = 30;
    private static final int DIALOG_HOWTO2 = 31;
    private static final int DIALOG_HOWTO3 = 32;
    private static final int DIALOG_HOWTO4 = 33;
    private static final int DIALOG_REFRESHINGX = 34;
    private static final int DIALOG_NO_LOCATION_PROVIDER_REALLY = 66;
    private static final int DIALOG_NO_LOCATION = 67;
    private static final int DIALOG_NO_AVAILABLE = 134;
    private static final int DIALOG_REFRESHINGX2 = 234;
    private static final int DIALOG_REFRESHINGX3 = 334;
    private static final int DIALOG_REFRESHINGX4 = 434;
    private static final int DIALOG_CLIENT_MESSAGE_FINISH = 139;
    private static final int DIALOG_SHARE_FAIL = 140;
    private static final int DIALOG_HOWTO_WIDGET = 135;
    private static final int DIALOG_HOWTO_WIDGET_REAL = 136;
    private static final int DIALOG_EXTERNAL_STORAGE = 137;
    private static final int DIALOG_EXTERNAL_STORAGE_BACK = 138;
    private static final int DIALOG_SW2UPDATE = 143;
    private static final int DIALOG_SELF_LICENSE = 144;
    private static final int DIALOG_SAMSUNGFIRST = 145;
    static final int DIALOG_SAMSUNGEXPIRED = 147;
    private static final int DIALOG_UPDATE_URL = 146;
    private static final int DIALOG_SHARE_ANIMATED = 148;
    private static final int DIALOG_OUT_OF_MEMORY = 18;

    /**
     * Request codes passed with startActivityForResult and matched in onActivityResult; a code
     * without a case there, such as REQUEST_CODE_WEATHER, makes onActivityResult return false.
     */
    private static final int REQUEST_CODE_SETTINGS = 1;
    private static final int REQUEST_CODE_LOCATION_SOURCE_SETTINGS = 0;
    private static final int REQUEST_CODE_MANUAL_LOCATION = 2;
    private static final int REQUEST_CODE_HELP = 4;
    private static final int REQUEST_CODE_SW2_UNINSTALL = 99;
    private static final int REQUEST_CODE_WEATHER = 66;

    /**
     * Options-menu item ids created in onCreateOptionsMenu; an id without a case in
     * onOptionsItemSelected is handed on to onTopbarMenuClick.
     */
    private static final int MENU_ID_REFRESH = 5;
    private static final int MENU_ID_INSTANCES = 3;
    private static final int MENU_ID_SETTINGS = 2;
    private static final int MENU_ID_HELP = 4;
    private static final int MENU_ID_VIEWING_DIRECTION = 7;
    private static final int MENU_ID_SHARE = 10;

    /**
     * Bundle key under which onSaveInstanceState stores the map center and onCreate reads it back
     * into previousCenter.
     */
    private static final String SAVE_CENTER = "saveCenter";

    public static final String KEY_MAX_LOADING = "maxLoading";

    /**
     * API level read once when the class loads; the version checks in the static block,
     * alignForAds, onWindowFocusChanged and onCreateDialog compare against it.
     */
    protected static final int sdk = Util.getSdk();

    /**
     * Global preference key where the No button of the out-of-memory dialog stores the current
     * time in milliseconds.
     */
    public static final String KEY_OUT_OF_MEMORY = "outOfMemory";

    /**
     * Key codes compared in the default branch of onKeyDown, since they are not switch constants
     * here.
     */
    static int KEYCODE_MEDIA_PLAY;
    static int KEYCODE_MEDIA_PAUSE;

    static
    {
        // Fallbacks that stay when the reflective lookup below is skipped or fails; any exception
        // there is swallowed and leaves these values in place.
        KEYCODE_MEDIA_PLAY = 126;
        KEYCODE_MEDIA_PAUSE = 127;

        // the constants are looked up by reflection as older platforms don't know them
        if (sdk >= 11)
        {
            try
            {
                KEYCODE_MEDIA_PLAY = KeyEvent.class.getField("KEYCODE_MEDIA_PLAY").getInt(null);
                KEYCODE_MEDIA_PAUSE = KeyEvent.class.getField("KEYCODE_MEDIA_PAUSE").getInt(null);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Host activity; every view lookup, preference read, service start and managed dialog goes
     * through it.
     */
    AppCompatActivity main;
    /**
     * Host callbacks for the map: createMap, center, getCenter, the zoom limits, getMapView and
     * the share hooks.
     */
    IMainCore imain;

    /**
     * Only stores the two references; onCreate must run before any other call, because
     * preferences, views and widget ids are still null here.
     */
    public MainCore(AppCompatActivity main, IMainCore imain)
    {
        this.main = main;
        this.imain = imain;
    }

    /**
     * Reads the result the update service stored for this instance and decides whether it is fresh
     * enough to show. Fresh data only leads to a toast for a server message or a stored failure
     * state. Stale data starts an immediate update when update is set, which init takes from the
     * privacy consent. Otherwise a non-immediate update is still requested at the end, so every
     * call leaves at least one update request.
     */
    private void initFromPreferences(boolean update)
    {
        boolean centered = false;

        // The location is refreshed first so the -3 branch below tests the current coordinates.
        initLocation();

        // -1 is the value when nothing was stored; -2 and -3 are the stored states given special
        // treatment below.
        int i = preferences.getInt(

        "state", -1);

        // The stored interval counts in five-minute steps: the default 6 gives 6 × 5 × 60 × 1000 =
        // 1,800,000 ms, and data counts as fresh while its "time" is at most twice that, 60
        // minutes, old.
        int timeout = preferences.getInt(

        "interval", 6) * 5 * 60 * 1000;

        String serverMessage = preferences.getString("serverMessage", null);

        // A missing "time" reads as 0, so for any normal interval the difference is far larger
        // than the timeout and missing data is treated as stale.
        if (i != -1 &&

        System.currentTimeMillis() - preferences.getLong("time", 0) <= timeout * 2)
        {
            // A once-only server message is left to the DIALOG_SERVER_MESSAGE dialog that init
            // queues; a permanent one is repeated here as a toast on each fresh start.
            if (serverMessage != null && !preferences.getBoolean("serverMessageOnce", false))
            {
                Toast.makeText(main,

                serverMessage,

                Toast.LENGTH_LONG).show();
            }
            else if (i == -2)
            {
                Toast.makeText(main,

                R.string.strength_2,

                Toast.LENGTH_LONG).show();
            }
            else if (i == -3)
            {
                // The stored pair is {longitude, latitude}. Longitude outside ±180 or latitude
                // outside ±85 means no usable location, which includes the 360 that
                // queryCurrentLocation reports for unknown, so the user is asked to pick a place.
                if (currentLocation[0] > 180 || currentLocation[1] > 85

                || currentLocation[0] < -180 || currentLocation[1] < -85)
                {
                    showSingletonDialog(DIALOG_NO_LOCATION);
                }
            }
        }
        else
        {
            if (update)
            {
                // Records that an immediate update already ran, so the fallback call at the end is
                // skipped.
                centered = true;

                update(true, false, true);
            }
            else if (!firstRun && !wasFirstRun && (i == -1))
            {
                // The no-data toast is held back on the first run and on the next init after it,
                // when an empty state is expected.
                Toast.makeText(main,

                R.string.strength_1,

                Toast.LENGTH_LONG).show();
            }
        }

        // Reached when the data was fresh or no immediate update ran: the update service is still
        // asked for a non-immediate run.
        if (!centered)
        {
            update(false, false, true);
        }
    }

    /**
     * Called when a new location is stored. Clearing updatingLocation lets the next update start
     * LocationService again. The empty message to loadHandler makes it re-read the location and
     * mark the map uncentered on a change; the one to centerHandler then recenters. Both handlers
     * were built on the same thread and share its looper, so the load message is handled first.
     */
    final void locationUpdated()
    {
        updatingLocation = false;

        loadHandler.sendEmptyMessage(0);

        centerHandler.sendEmptyMessage(0);
    }

    /**
     * Only a widget instance (widgetId not -1) has a title of its own, its instance name; the main
     * instance gets an empty title.
     */
    private void refreshTitle()
    {
        if (widgetId != -1)
        {
            title = Util.getInstanceName(main, widgetId, preferences);
        }
        else
        {
            title = "";
        }

        refreshTitleFull();
    }

    /**
     * Joins title and the map time under currentTimeSync, since timeHandler replaces currentTime.
     * Title "Home" with time "14:05" gives the activity title "Home - 14:05" and shows "14:05" in
     * the time label; with no time the activity title is just the title and the label is hidden.
     * Uses the time view, so it must not run before onCreate has found it.
     */
    final void refreshTitleFull()
    {
        synchronized (currentTimeSync)
        {
            if (currentTime != null)
            {
                String s = currentTime;

                if (title != null && title.length() > 0)
                {
                    s = title + " - " + currentTime;
                }

                main.setTitle(s);

                time.setVisibility(View.VISIBLE);
                time.setText(currentTime);
            }
            else
            {
                main.setTitle(title);

                time.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only stores the state and swaps the icon; nothing is persisted. The "alarm" preference stays
     * the source of truth, re-read in onResume, after settings and by preferencesListener. dark
     * selects the black icons drawn on light backgrounds.
     */
    final void setAlarmChecked(boolean checked)
    {
        alarmChecked = checked;

        if (alarmChecked)
        {
            alarmB.setImageResource(dark ? R.drawable.alarm_on_black : R.drawable.alarm_on_white);
        }
        else
        {
            alarmB.setImageResource(dark ? R.drawable.alarm_off_black : R.drawable.alarm_off_white);
        }
    }

    /**
     * Re-enables the button each time, because onCreate disables it until init sets the real
     * state. Playing shows the pause icon and hides the frame-step buttons; paused shows the play
     * icon and the step buttons and refreshes their icons for the current frame.
     */
    final void setAnimationChecked(boolean checked)
    {
        animationB.setEnabled(true);

        if (checked)
        {
            animationB.setImageResource(dark ? R.drawable.ic_media_pause_black : R.drawable.ic_media_pause_white);

            pauseButtons.setVisibility(View.GONE);
        }
        else
        {
            animationB.setImageResource(dark ? R.drawable.ic_media_play_black : R.drawable.ic_media_play_white);

            pauseButtons.setVisibility(View.VISIBLE);

            checkAnimationIndex();
        }

        animationChecked = checked;
    }

    /**
     * Move mode for devices without a touchscreen. While on, the map view (the first child of
     * mapHolder, which must exist) takes focus and points every focus direction at itself so D-pad
     * keys stay on the map, and a click on it leaves the mode; when off, focus goes back to the
     * move button. A call with the current state does nothing.
     */
    final void setMoving(boolean moving)
    {
        if (moving != this.moving)
        {
            this.moving = moving;

            View innerMapView = mapHolder.getChildAt(0);

            if (moving)
            {
                innerMapView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        setMoving(false);
                    }
                });

                move.setBackgroundResource(R.drawable.btn_md_pressed);

                innerMapView.setFocusable(true);
                innerMapView.requestFocus();
                innerMapView.setNextFocusDownId(innerMapView.getId());
                innerMapView.setNextFocusUpId(innerMapView.getId());
                innerMapView.setNextFocusLeftId(innerMapView.getId());
                innerMapView.setNextFocusRightId(innerMapView.getId());
            }
            else
            {
                move.setBackgroundResource(dark ? R.drawable.btn_md_light : R.drawable.btn_md_dark);

                move.requestFocus();

                innerMapView.setFocusable(false);

            }
        }
    }

    /**
     * Same as the four-argument form with byApp false.
     */
    private void update(boolean immediately, boolean location, boolean startUpdate)
    {
        update(immediately, location, startUpdate, false);
    }

    /**
     * Posts to loadHandler before and after, so the map picks up a location that changed
     * meanwhile. The update service is started only while no update is recorded as running, and
     * the location service only when an actual position is needed, the caller asked for location
     * and no location run is open. The immediately argument is not read here.
     */
    private void update(boolean immediately, boolean location, boolean startUpdate, boolean byApp)
    {
        loadHandler.sendEmptyMessage(0);

        boolean actualLocation = Util.isActualLocationNeeded(main, preferences);

        if (startUpdate && !updating)
        {
            updating = true;

            // The action carries the instance id, for example "update_-1" for the main instance or
            // "update_57" for widget 57.
            Intent intent = new Intent(

            "update_" + Integer.toString(widgetId),

            null,

            main,

            UpdateService.class);

            intent.putExtra("widgetId",

            widgetId);

            intent.putExtra("start",

            true);

            // The service waits for a position only when one is needed and this call also requests
            // a location run.
            intent.putExtra("waitForLocation",

            actualLocation && location);

            intent.putExtra("triggerAlarm",

            false);

            intent.putExtra("source", "MainCore.update");

            main.startService(intent);
        }

        // updatingLocation is cleared again in locationUpdated, so at most one location run is
        // started until a location arrives.
        if (actualLocation && location && !updatingLocation)
        {
            updatingLocation = true;

            Intent intent = new Intent(

            "location",

            null,

            main,

            LocationService.class);

            intent.putExtra("start",

            true);

            intent.putExtra("allLocations",

            true);

            intent.putExtra("byApp", byApp);

            main.startService(intent);

            locationServiceStarted = true;
        }

        loadHandler.sendEmptyMessage(0);
    }

    /**
     * Shows the ad container only for the basic license, sized to getAdHeight in dp: 50 dp at
     * density 2.0 gives 100 px. Before API 11 the control overlay is padded below it, (50 + 3) ×
     * 2.0 = 106 px, or by 4 dp when there are no ads. Ads are requested through guardAds only when
     * init is false, the container is still empty and isAvoidStandardAds is false; onCreate passes
     * init true to size the container without loading.
     */
    void alignForAds(boolean init, boolean checkConnection)
    {
        if (Licensing.getInstance(main).isBasic(main))
        {
            adView.setVisibility(View.VISIBLE);

            int adHeight = getAdHeight();

            adView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (adHeight
                    * density)));

            if (sdk < 11)
            {
                controlOverlay.setPadding(0, (int) ((adHeight + 3) * density), 0, 0);
            }

            if (!init && adView != null)
            {
                if (adView.getChildCount() == 0 && !isAvoidStandardAds())
                {
                    guardAds(checkConnection);
                }
            }
        }
        else
        {
            adView.setVisibility(View.GONE);

            if (sdk < 11)
            {
                controlOverlay.setPadding(0, (int) (4 * density), 0, 0);
            }
        }
    }

    /**
     * Centers the map; with all set the stored previous center is dropped.
     */
    public boolean center(boolean all)
    {
        // centeredLock keeps this from interleaving with setCentered; the result is whatever the
        // host reports.
        synchronized (centeredLock)
        {
            if (all)
            {
                previousCenter = null;
            }

            return imain.center(all);
        }
    }

    /**
     * Swaps the step-button icons at the ends of the animation: at frame 0 ffB shows the previous
     * icon, at the last frame (3 with the default length 4) rewB shows the next icon, and in
     * between they show rewind and fast forward. Nothing happens while no map exists.
     */
    void checkAnimationIndex()
    {
        if (mapx != null)
        {
            int index = mapx.index();

            if (index == 0)
            {
                rewB.setImageResource(dark ? R.drawable.ic_media_rew_black : R.drawable.ic_media_rew_white);

                ffB.setImageResource(dark ? R.drawable.ic_media_previous_black : R.drawable.ic_media_previous_white);
            }
            else if (index == animationLength - 1)
            {
                rewB.setImageResource(dark ? R.drawable.ic_media_next_black : R.drawable.ic_media_next_white);

                ffB.setImageResource(dark ? R.drawable.ic_media_ff_black : R.drawable.ic_media_ff_white);
            }
            else
            {
                rewB.setImageResource(dark ? R.drawable.ic_media_rew_black : R.drawable.ic_media_rew_white);

                ffB.setImageResource(dark ? R.drawable.ic_media_ff_black : R.drawable.ic_media_ff_white);
            }
        }
    }

    /**
     * Empty here; the share tasks call it after every finished, failed or cancelled share.
     */
    void checkInterstitial()
    {
    }

    /**
     * The global "sw2update" flag, set outside this method, queues the watch update dialog;
     * checkedSmartWatch2Update clears it.
     */
    void checkSmartWatch2Update()
    {
        if (globalPreferences.getBoolean("sw2update", false))
        {
            showSingletonDialog(DIALOG_SW2UPDATE);
        }
    }

    /**
     * Clears the flag so checkSmartWatch2Update stops queueing the dialog.
     */
    void checkedSmartWatch2Update()
    {
        SharedPreferences.Editor globalPreferencesEditor = globalPreferences.edit();
        globalPreferencesEditor.putBoolean("sw2update", false);
        Util.commit(globalPreferencesEditor);
    }

    /**
     * The main screen talks to the widget provider only for the main instance, and only when there
     * are no widgets or instances mode is on; with widgets in shared mode it leaves them alone.
     * Both enable forms below use the same test.
     */
    protected void disable()
    {
        if (widgetId == -1

        && (widgetIds.length == 0 || globalPreferences.getBoolean("instances", false)))
        {
            RainAppWidgetProvider.disable(main, -1);
        }
    }

    protected void enable()
    {
        if (widgetId == -1

        && (widgetIds.length == 0 || globalPreferences.getBoolean("instances", false)))
        {
            Util.alternativeBroadcast(main, widgetId, "MainCore.enable");
        }
    }

    protected void enable(long timeShift)
    {
        if (widgetId == -1

        && (widgetIds.length == 0 || globalPreferences.getBoolean("instances", false)))
        {
            Util.alternativeBroadcast(main, widgetId, timeShift, "MainCore.enable.timeShift");
        }
    }

    /**
     * Ends the dialog and shows the next queued one.
     */
    public void endDialog(final int dialog)
    {
        endDialog(dialog, true);
    }

    /**
     * Forgets the managed dialog so the next showDialog rebuilds it through onCreateDialog, which
     * matters for dialogs whose text comes from preferences; an exception from removeDialog is
     * ignored. The id leaves the queue and currentDialog becomes -1 in any case. With showNext and
     * window focus the new head is shown at once; without focus onWindowFocusChanged shows it
     * later. showNext false is used when the activity is about to finish.
     */
    void endDialog(final int dialog, boolean showNext)
    {
        try
        {
            main.removeDialog(dialog);
        }
        catch (Exception e)
        {
        }

        synchronized (dialogs)
        {
            // Integer.valueOf makes this remove(Object), removing the id itself; remove(int) would
            // remove by position.
            dialogs.remove(Integer.valueOf(dialog));

            // The dismissed hook fires only for the dialog that was on screen, matching the shown
            // hook in showDialog.
            if (currentDialog == dialog && affectsInnerDialogSuppression(dialog))
            {
                onInnerDialogDismissed();
            }

            currentDialog = -1;

            if (showNext && dialogs.size() >= 1 && main.hasWindowFocus())
            {
                currentDialog = dialogs.get(0);

                showDialog(currentDialog);
            }
        }
    }

    /**
     * Steps forward one frame, only while the animation is paused.
     */
    void ff()
    {
        if (!animationChecked && mapx != null)
        {
            mapx.ff();
            checkAnimationIndex();
        }
    }

    /**
     * Returns pixels; onWindowFocusChanged uses it as the top padding for the progress bar and the
     * controls.
     */
    float getActionBarHeight()
    {
        // the newer main screen (MainMaps2) has no action bar: the margin then stands for it
        float actionBarHeight = main.getSupportActionBar() == null ? 0 : main.getSupportActionBar().getHeight();

        if (actionBarHeight == 0)
        {
            actionBarHeight = main.getResources().getDimension(R.dimen.action_bar_margin);
        }

        return actionBarHeight;
    }

    /**
     * In dp; alignForAds multiplies it by density.
     */
    protected int getAdHeight()
    {
        return 50;
    }

    public ViewGroup getAdditionalOverlay()
    {
        return additionalOverlay;
    }

    public View getControlOverlay()
    {
        return controlOverlay;
    }

    public TextView getCopyrightHolder()
    {
        return bottomTicker;
    }

    /**
     * Converts the stored float pair into a new {longitude, latitude} double array, so callers
     * cannot change the core's copy.
     */
    public double[] getCurrentLocation()
    {
        return currentLocation == null ? null : new double[] { currentLocation[0], currentLocation[1] };
    }

    public Editor getEditor()
    {
        return editor;
    }

    public SharedPreferences getGlobalPreferences()
    {
        return globalPreferences;
    }

    public LinearLayout getMapHolder()
    {
        return mapHolder;
    }

    public SharedPreferences getPreferences()
    {
        return preferences;
    }

    /**
     * One-shot: returns the saved center and clears it, so a second call returns null until a
     * center is saved again.
     */
    public double[] getPreviousCenter()
    {
        double[] d = previousCenter;

        previousCenter = null;

        return d;
    }

    public int getWidgetId()
    {
        return widgetId;
    }

    public float getZoom()
    {
        return zoom;
    }

    public ImageButton getZoomInButton()
    {
        return zoomInB;
    }

    public ImageButton getZoomOutButton()
    {
        return zoomOutB;
    }

    /**
     * Gatekeeper in front of init, run on each resume and again after several dialogs. A pending
     * client message wins and is shown first; otherwise a licensing check may start and return
     * early, its onPostExecute calling guard again; then the privacy consent is asked for. Only
     * with consent does it start the location service, set up ads, show license reminders and call
     * init. checkConnection allows the licensing check and immediateAds is passed on to
     * alignForAds.
     */
    void guard(boolean checkConnection, boolean immediateAds)
    {
        String clientMessageLocal = globalPreferences.getString("clientMessage", null);
        String lastClientMessage = globalPreferences.getString("lastClientMessage", null);

        // A stored client message stays pending until its OK button copies it into
        // lastClientMessage; the in-memory clientMessage is always pending.
        if (clientMessage == null

        && (clientMessageLocal == null || clientMessageLocal.equals(lastClientMessage)))
        {
            int samsungDaysLeft = Integer.MAX_VALUE;

            // "licensingSince" holds an expiry time in milliseconds. The long division by
            // 86,400,000 ms per day truncates: 10.5 days ahead gives 10, half a day past gives 0.
            // Integer.MAX_VALUE stands for no stored expiry.
            long samsungExpired = globalPreferences.getLong("licensingSince", -1);

            if (samsungExpired > 0)
            {
                long now = System.currentTimeMillis();

                long daysLeft = samsungExpired - now;
                daysLeft = daysLeft / (24l * 60l * 60l * 1000l);

                samsungDaysLeft = MMath.floor(daysLeft);
            }

            synchronized (licensingSync)
            {
                // At most one check at a time (licensing == null) and only with checkConnection,
                // for plus or Util.isSamsungBuild. It then runs when the license is not fine, or
                // on that build when it is basic or ends within 7 days, or on a random draw:
                // nextInt(50) yields 0 to 49, so matching 42 happens once in 50. The task calls
                // guard with checkConnection false, so that second pass cannot start another
                // check.
                if ((plus || Util.isSamsungBuild(main))

                && checkConnection && (!Licensing.getInstance(main).isFine(main)

                || Util.isSamsungBuild(main) && Licensing.getInstance(main).isBasic(main)

                || Util.isSamsungBuild(main) && !Licensing.getInstance(main).isBasic(main) && samsungDaysLeft <= 7

                || random.nextInt(50) == 42) && licensing == null)
                {
                    licensing = (LicensingTask) (new LicensingTask(this)).executeParallel();

                    return;
                }
            }

            // Without consent the privacy dialog goes to the front of the queue, and showWelcome
            // remembers to show the first-run licensing dialog once its Yes button calls guard
            // again.
            if (!globalPreferences.getBoolean("privacyPolicy", false))
            {
                showWelcome = true;

                showSingletonDialogFirst(DIALOG_PRIVACY_POLICY);
            }
            else
            {
                // Same location request as in update, with all locations but without the byApp
                // extra or the updatingLocation guard.
                if (Util.isActualLocationNeeded(main, preferences))
                {
                    Intent intent = new Intent(

                            "location",

                            null,

                            main,

                            LocationService.class);

                    intent.putExtra("start",

                    true);

                    intent.putExtra("allLocations",

                    true);

                    main.startService(intent);
                }

                alignForAds(false, immediateAds);

                if (showWelcome)
                {
                    showWelcome = false;

                    // First pass after consent: the licensing welcome appears only for a non-basic
                    // license on Util.isSamsungBuild when the user has not chosen to skip
                    // licensing.
                    if (Util.isSamsungBuild(main) && !Licensing.getInstance(main).isBasic(main)

                            && !globalPreferences.getBoolean("noLicensing", false))
                    {
                        showSingletonDialogFirst(DIALOG_SAMSUNGFIRST);
                    }
                }
                else if (Util.isSamsungBuild(main) && !Licensing.getInstance(main).isBasic(main)

                        && (samsungDaysLeft < Integer.MAX_VALUE) && (samsungDaysLeft > 0)

                        && (samsungDaysLeft != globalPreferences.getInt("licensingDaysLast", -1)))
                {
                    // Reminder for the same build, shown once per distinct days-left value, since
                    // licensingDaysLast keeps the last one. Within 7 days a dialog appears once,
                    // within 14 days once, otherwise a short toast. Example: 10 days gives the
                    // 14-day dialog, 9 days a toast, 7 days the 7-day dialog and 6 days a toast.
                    Editor globalPreferencesEditor = globalPreferences.edit();

                    globalPreferencesEditor.putInt("licensingDaysLast", samsungDaysLeft);

                    String message = String.format(main.getString(R.string.main_selfSamsungReminder),

                            Integer.toString(samsungDaysLeft));

                    if (samsungDaysLeft <= 7 && !globalPreferences.getBoolean("licensingDaysLast1Week", false))
                    {
                        globalPreferencesEditor.putBoolean("licensingDaysLast1Week", true);

                        // Placed in clientMessage so DIALOG_CLIENT_MESSAGE shows this text instead
                        // of a stored one; its OK clears it and runs guard again.
                        clientMessage = message;
                        showSingletonDialog(DIALOG_CLIENT_MESSAGE);
                    }
                    else if (samsungDaysLeft <= 14 && !globalPreferences.getBoolean("licensingDaysLast2Weeks", false))
                    {
                        globalPreferencesEditor.putBoolean("licensingDaysLast2Weeks", true);

                        clientMessage = message;
                        showSingletonDialog(DIALOG_CLIENT_MESSAGE);
                    }
                    else
                    {
                        Toast.makeText(main, message,

                        Toast.LENGTH_SHORT).show();
                    }

                    // The day count and the flags are committed together after the branch.
                    Util.commit(globalPreferencesEditor);
                }

                // Runs on every consented pass, including re-entries after dialogs, and rebuilds
                // the map each time.
                init();
            }
        }
        else
        {
            // The OK button of this dialog acknowledges the message and calls guard again, so init
            // waits until every client message is seen.
            showSingletonDialog(DIALOG_CLIENT_MESSAGE);
        }
    }

    void guardAds(boolean checkConnection)
    {
    }

    /**
     * True while any id is queued, shown or waiting; init uses it so at most one one-time hint is
     * queued per pass.
     */
    boolean hasDialog()
    {
        synchronized (dialogs)
        {
            return dialogs.size() > 0;
        }
    }

    /**
     * Runs after consent, possibly several times per visit. It queues one-time hints, each skipped
     * once anything is queued and on first runs and recreated screens, then server-message, watch
     * and update-URL dialogs regardless of the queue. It then recreates the map from the instance
     * preferences, sets radius and animation state, lets initFromPreferences show or request data,
     * and ends the first run. It needs onCreate's fields: currentLocation, widgetIds, the views
     * and the editors.
     */
    void init()
    {
        SharedPreferences.Editor globalPreferencesEditor = globalPreferences.edit();

        if (firstRun)
        {
            // On the first run the installed version becomes lastVersion, the baseline onCreate
            // compares against on later starts.
            globalPreferencesEditor.putInt("lastVersion", version);
        }

        boolean updated = false;

        // Counts as an update only when both versions are known and differ, for example 120 then
        // 121; -1 means unknown.
        if (version != -1 && oldVersion != version && oldVersion != -1)
        {
            updated = true;
        }

        // With no usable location and no manual one: no provider at all leaves only the manual
        // picker, while GPS and network both switched off lead to the settings dialog, unless the
        // user chose to ignore it.
        if ((currentLocation[0] > 180 || currentLocation[0] < -180 || currentLocation[1] > 85 || currentLocation[1] < -85)

        && !preferences.getBoolean("manualLocation", false))
        {
            LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);

            if (!Util.hasLocationProvider(main, locationManager))
            {
                showSingletonDialog(DIALOG_NO_LOCATION_PROVIDER_REALLY);
            }
            else if (!globalPreferences.getBoolean("ignoreLocation", false)
                    && !Util.isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)

                    && !Util.isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER))
            {
                showSingletonDialog(DIALOG_NO_LOCATION_PROVIDER);
            }
        }

        boolean onExternalStorage = Util.isOnExternalStorage(main);

        // Defaults to the current value, so the first check never reports a move.
        boolean wasOnExternalStorage = globalPreferences.getBoolean("externalStorage", onExternalStorage);

        globalPreferencesEditor.putBoolean("externalStorage", onExternalStorage);

        Util.commit(globalPreferencesEditor);

        // Queued when the app has moved off external storage after the user saw the
        // external-storage hint; its OK clears that hint flag.
        if (!hasDialog() && !oldInstance && !firstRun

        && !onExternalStorage && wasOnExternalStorage && globalPreferences.getBoolean("externalStorageHint", false))
        {
            showSingletonDialog(DIALOG_EXTERNAL_STORAGE_BACK);
        }

        // Widget hint, shown once, only with no widgets and the app not on external storage; on
        // Util.isKindleFire or Util.isBlackberryBuild it is marked seen without being shown.
        if (!hasDialog() && !oldInstance && !firstRun && !globalPreferences.getBoolean("widgetHint", false)

        && widgetIds.length == 0 && !Util.isOnExternalStorage(main))
        {
            if (!Util.isKindleFire() && !Util.isBlackberryBuild(main))
            {
                showSingletonDialog(DIALOG_WIDGET);
            }
            else
            {
                globalPreferencesEditor = globalPreferences.edit();
                globalPreferencesEditor.putBoolean("widgetHint", true);
                Util.commit(globalPreferencesEditor);
            }
        }

        // The widget how-to appears when the activity was opened with a realWidgetId extra in its
        // intent.
        if (!hasDialog() && !oldInstance && !firstRun && main.getIntent().hasExtra("realWidgetId")
                && !globalPreferences.getBoolean("widgetHintHowto", false))
        {
            showSingletonDialog(DIALOG_HOWTO_WIDGET);
        }

        // Instances hint for a widget instance whose own alarm is off while the global alarm is
        // on.
        if (!hasDialog() && !oldInstance && !firstRun && widgetId != -1 && globalPreferences

        .getBoolean("alarm", true) && !preferences.getBoolean("alarm", true) && !globalPreferences.getBoolean("widgetHintInstances",

        false))
        {
            showSingletonDialog(DIALOG_WIDGET_HINT_INSTANCES);
        }

        if (!hasDialog() && !oldInstance && !firstRun && onExternalStorage && !globalPreferences.getBoolean("externalStorageHint", false))
        {
            showSingletonDialog(DIALOG_EXTERNAL_STORAGE);
        }

        // After an app update the alternative broadcast is sent when this is a widget instance,
        // when alarms are on, or when widgets exist in shared mode.
        if (updated)
        {
            if (widgetId != -1 || alarmChecked
                    || !globalPreferences.getBoolean("instances", false) && (widgetIds.length > 0))
            {
                Util.alternativeBroadcast(main, widgetId, "MainCore.init.update");
            }
        }

        String serverMessage = preferences.getString("serverMessage", null);
        String lastServerMessage = preferences.getString("lastServerMessage", null);

        // A server message is shown until its text equals the acknowledged lastServerMessage.
        if (serverMessage != null && (lastServerMessage == null || !serverMessage.equals(lastServerMessage)))
        {
            showSingletonDialog(DIALOG_SERVER_MESSAGE);
        }

        if (SWService.hasSmartWatch2(main))
        {
            checkSmartWatch2Update();
        }

        if (Util.isSelfBuild(main))
        {
            String updateUrl = globalPreferences.getString("updateUrl", null);

            if (updateUrl != null)
            {
                showSingletonDialog(DIALOG_UPDATE_URL);
            }
        }

        // The previous map is released and the load counter reset before a new one is made, since
        // init can run more than once per visit.
        if (mapx != null)
        {
            mapx.recycle();
            mapx = null;

            loadingCount.set(0);
        }

        // The first run stores the starting zoom and turns on network location.
        if (firstRun)
        {
            editor.putFloat("zoomF", zoom);
            editor.putBoolean("networkLocation", true);
            Util.commit(editor);
        }

        // A fresh double array, so the map never shares the core's float pair.
        double[] location = new double[] { currentLocation[0], currentLocation[1] };

        animationLength = preferences.getInt("animationLength", 4);

        boolean fromNotification = false;

        // The notification flag is used once: the map gets it for this build and the field is
        // cleared, so a later init does not see it again.
        if (this.fromNotification)
        {
            fromNotification = true;

            this.fromNotification = false;
        }

        // Arguments are positional and must follow createMap's order. The map reports loading
        // through loadHandler and its frame time through timeHandler; animationLength defaults to
        // 4 frames and animationRate to 6.
        mapx = imain.createMap(location,

                loadHandler,

                5,

                animationLength,

                preferences.getInt("animationRate", 6),

                density,

                preferences.getBoolean("viewingDirection", true),

                orientation,

                zoom,

                preferences.getBoolean("timeAgo", false),

                preferences.getInt("transparency", MyVariant.getInstance(main).getDefaultTransparency()),

                timeHandler, fromNotification);

        // The radius needs a location within ±180 on both values, so the unknown value 360 hides
        // it. It uses the stored radius (default 75) and sector bounds (default 0 and 0).
        if (preferences.getBoolean("showRadius", false) && currentLocation[0] <= 180

        && currentLocation[1] <= 180 && currentLocation[0] >= -180 && currentLocation[1] >= -180)
        {
            float radius = preferences.getFloat("radiusNew", 75);
            int sectorFrom = preferences.getInt("sectorFrom", 0);
            int sectorTo = preferences.getInt("sectorTo", 0);

            mapx.viewRadius(radius, 63, sectorFrom, sectorTo);
        }
        else
        {
            mapx.hideRadius();
        }

        imain.checkZoomButtons();

        // The stored "animate" setting decides whether the new map plays; toggleAnimation keeps
        // that setting current.
        if (preferences.getBoolean("animate", true))
        {
            mapx.start(true);
            setAnimationChecked(true);
        }
        else
        {
            setAnimationChecked(false);
        }

        // The consent flag decides whether stale data starts an immediate update.
        initFromPreferences(globalPreferences.getBoolean("privacyPolicy", false));

        // wasFirstRun keeps the first-run state for one more init, where initFromPreferences uses
        // it to hold back the no-data toast.
        wasFirstRun = firstRun;
        firstRun = false;

        // Centering needs a focused window; without focus onWindowFocusChanged centers and shows
        // the controls later.
        if (main.hasWindowFocus() && main.getWindow() != null)
        {
            center(false);

            controlOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @return whether location was changed
     */
    boolean initLocation()
    {
        // Copies the preference location into currentLocation and hands it to the map only on a
        // change; coordinates are compared exactly as floats. Without a map it reports no change
        // and leaves currentLocation as it was.
        boolean changed = false;

        if (mapx != null)
        {
            float[] currentLocation = queryCurrentLocation();

            if ((this.currentLocation[0] != currentLocation[0]) || (this.currentLocation[1] != currentLocation[1]))
            {
                this.currentLocation[0] = currentLocation[0];
                this.currentLocation[1] = currentLocation[1];

                mapx.setLocation(new double[] { currentLocation[0], currentLocation[1] });

                changed = true;
            }
        }

        return changed;
    }

    public boolean isCentered()
    {
        return centered;
    }

    /**
     * NameNotFoundException is the only sign of a missing package; any package found counts as
     * installed.
     */
    boolean isInstalled(String packageName)
    {
        PackageManager pm = main.getPackageManager();
        boolean installed = true;

        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }

        return installed;
    }

    /**
     * Only while paused and not at frame 0, calls mapx.last(); returns whether it moved, which
     * onKeyDown and the long press on ffB use.
     */
    boolean next()
    {
        boolean handled = false;

        if (!animationChecked && mapx != null && mapx.index() != 0)
        {
            mapx.last();
            checkAnimationIndex();

            handled = true;
        }

        return handled;
    }

    /**
     * Returns false for codes it does not handle so the host can pass them on.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        boolean handled = true;

        switch (requestCode)
        {
        case REQUEST_CODE_SETTINGS:

            // Settings may have changed any of these, so alarm state, title, volume stream, zoom
            // buttons, overlay and map implementation are all re-read. Both services receive an
            // intent with start false first, then update asks for a fresh run with location.
            alarmChecked = preferences.getBoolean("alarm", true); // may have changed!
            setAlarmChecked(alarmChecked);

            refreshTitle();

            Intent updateIntent = new Intent(

            "update_" + Integer.toString(widgetId),

            null,

            main,

            UpdateService.class);

            updateIntent.putExtra("widgetId",

            widgetId);

            updateIntent.putExtra("start",

            false);

            updateIntent.putExtra("source", "MainCore.onActivityResult");

            main.startService(updateIntent);

            Intent locationIntent = new Intent(

            "location",

            null,

            main,

            LocationService.class);

            locationIntent.putExtra("start",

            false);

            main.startService(locationIntent);

            setCentered(false);

            update(true, true, true);

            main.setVolumeControlStream(preferences.getInt("volumeStream", AudioManager.STREAM_NOTIFICATION));

            zoomHolder.setVisibility(preferences.getBoolean("zoomButtons", false) ? View.VISIBLE

            : View.GONE);

            boolean visible = false;

            // A "scale" stored as another type makes getBoolean throw ClassCastException, which
            // leaves the overlay not pinned.
            try
            {
                visible = globalPreferences.getBoolean("scale", false);
            }
            catch (ClassCastException e)
            {
            }

            controlOverlay.setKeepVisible(visible);

            // The default is 1 for Util.isOSM and 0 otherwise; a changed value restarts the screen
            // through onMapsImplChanged.
            int newImpl = globalPreferences.getInt("mapsImpl", Util.isOSM(main) ? 1 : 0);

            if (newImpl != maps_impl)
            {
                onMapsImplChanged(newImpl);
            }

            break;
        case REQUEST_CODE_LOCATION_SOURCE_SETTINGS:

            setCentered(false);

            update(true, true, true);
            break;
        case REQUEST_CODE_MANUAL_LOCATION:

            boolean success = false;

            // Success when the picker returned OK or a manual location was already set, so a
            // cancelled picker keeps the earlier manual place.
            if (resultCode == Activity.RESULT_OK || preferences.getBoolean("manualLocation", false))
            {
                success = true;
            }

            editor.putBoolean("manualLocation", success);

            // With a new manual point, GPS and network location are switched off, which makes
            // queryCurrentLocation read the manual coordinates; missing extras give 360, the
            // unknown value.
            if (success && data != null)
            {
                editor.putBoolean("gpsLocation", false);
                editor.putBoolean("networkLocation", false);

                editor.putFloat("latitude_new", data.getFloatExtra("latitude_new", 360));
                editor.putFloat("longitude_new", data.getFloatExtra("longitude_new", 360));
            }

            Util.commit(editor);

            // A manual place needs no location run: the update starts and locationUpdated reloads
            // and recenters the map.
            if (success)
            {
                setCentered(false);

                update(true, false, true);

                locationUpdated();
            }

            break;
        case REQUEST_CODE_HELP:

            // The help screen can change the analytics choice.
            trackingEnabled = globalPreferences.getBoolean("googleAnalytics", false);

            break;
        case REQUEST_CODE_SW2_UNINSTALL:

            // After the uninstall screen the watch package is looked up again; if it is gone, its
            // store page is opened, and without an app to open it the not-available dialog is
            // queued.
            if (!isInstalled("com.sonymobile.smartconnect.smartwatch2"))
            {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.sonymobile.smartconnect.smartwatch2");

                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(uri);

                try
                {
                    startActivity(intent2);
                }
                catch (ActivityNotFoundException e)
                {
                    showSingletonDialog(DIALOG_NO_AVAILABLE);
                }
            }

            break;
        default:

            handled = false;

            break;
        }

        return handled;
    }

    public void onBackPressed()
    {
    }

    /**
     * First call the host must make. Sets the DNS cache lifetime, measures the screen, sets the
     * content view, resolves which widget instance this screen shows, loads the preferences, finds
     * and wires the views, and reads version, saved state, location and zoom. It may queue dialogs
     * but builds no map; init does that via guard from onResume.
     */
    public void onCreate(final Bundle savedInstanceState)
    {
        Util.prepareCatcher(main);

        try
        {
            // 600 seconds, set both as a security property and as a system property, each in its
            // own try so a failure of one leaves the other.
            Security.setProperty("networkaddress.cache.ttl", "600");
        }
        catch (Throwable e)
        {
            Log.w("RainAlarm", "setting system properties", e);
        }

        try
        {
            System.setProperty("networkaddress.cache.ttl", "600");
        }
        catch (Throwable e)
        {
            Log.w("RainAlarm", "setting system properties", e);
        }

        // oldInstance marks a screen recreated from saved state; init skips one-time hints for it.
        if (savedInstanceState != null)
        {
            oldInstance = savedInstanceState.getBoolean("oldInstance", false);
        }

        density = main.getResources().getDisplayMetrics().density;
        orientation = main.getWindowManager().getDefaultDisplay().getOrientation();

        touchscreen = Util.hasTouchscreen(main);

        main.getWindow().setBackgroundDrawable(null);

        (new LoadCache(this)).executeParallel();

        // A window feature must be requested before setContentView, which follows below.
        main.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = main.getSupportActionBar();
        // the newer main screen (MainMaps2) has no action bar: its theme leaves the top bar to its layout
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(Util.getAppIcon(main));
        }

        boolean cached = false;
        // A prepared content view is used once: it is set under the class lock and then cleared
        // either way; if attaching it throws IllegalStateException, the layout is inflated
        // instead.
        synchronized (MainCore.class)
        {
            if (CACHE_CONTENT_VIEW != null)
            {
                try
                {
                    main.setContentView(CACHE_CONTENT_VIEW);
                    cached = true;
                }
                catch (IllegalStateException e)
                {
                }

                CACHE_CONTENT_VIEW = null;
            }
        }

        if (!cached)
        {
            main.setContentView(R.layout.main_core);
        }

        plus = Util.isPlus(main);

        globalPreferences = Util.getPreferences(main, -1);
        trackingEnabled = globalPreferences.getBoolean("googleAnalytics", false);

        AnalyticsUtil.trackScreenView(trackingEnabled, main, "Main Screen");
        AnalyticsUtil.trackEvent("Variant", Util.getVariantPackageName(main, null), trackingEnabled, main);

        maps_impl = globalPreferences.getInt("mapsImpl", Util.isOSM(main) ? 1 : 0);

        final Intent intent = main.getIntent();
        // Stays -1, the main instance, when the intent names no widget.
        if (intent.hasExtra("widgetId"))
        {
            widgetId = intent.getIntExtra("widgetId", widgetId);
        }

        fromNotification = intent.hasExtra("notification") && intent.getBooleanExtra("notification", false);

        if (fromNotification)
        {
            AnalyticsUtil.trackEvent("Activity", "Activity Started From Noti", trackingEnabled, main);
        }

        final boolean firstAlarm = globalPreferences.getBoolean("firstAlarm", true);

        // The first start from a notification shows its explanation once; the flag is committed
        // before the dialog is queued.
        if (fromNotification && firstAlarm)
        {
            final Editor edit = globalPreferences.edit();
            edit.putBoolean("firstAlarm", false);
            Util.commit(edit);

            showSingletonDialog(DIALOG_FIRST_ALARM);
        }

        widgetIds = WidgetUtil.getWidgetIds(main);

        // realWidgetId keeps the launching widget even when widgetId falls back to -1 because the
        // widget is unknown or instances mode is off. Example: widget 57 exists but instances mode
        // is off, so the screen shows the main instance while settings, help and the widget how-to
        // still get 57.
        if (widgetId != -1)
        {
            realWidgetId = widgetId;

            boolean found = false;

            // The loop ends at the first match, so the else branch never clears a match already
            // found.
            for (int i = 0; i < widgetIds.length && !found; i++)
            {
                if (widgetIds[i] == widgetId)
                {
                    found = true;
                }
                else
                {
                    found = false;
                }
            }

            if (!found || !globalPreferences.getBoolean("instances", false))
            {
                widgetId = -1;
            }

            if (found)
            {
                AnalyticsUtil.trackEvent("Activity", "Activity Started From Widget", trackingEnabled, main);
            }
        }

        // Instance preferences are chosen only after widgetId is final; -1 selects the main
        // instance.
        preferences = Util.getPreferences(main, widgetId);
        editor = preferences.edit();
        globalEditor = globalPreferences.edit();

        snackBarHolder = main.findViewById(android.R.id.content);
        appTracker = Analytics.get(main);

        loadLocations();

        try
        {
            // A wrong view type is reported with the view's id name, so a broken layout shows
            // which view failed.
            time = main.findViewById(R.id.main_time);
        }
        catch (ClassCastException e)
        {
            throw new IllegalStateException("main_time", e);
        }

        scale = main.findViewById(R.id.main_scale);

        // Without a touchscreen the scale badge moves to the left edge with a 4 dp margin.
        if (!touchscreen)
        {
            final RelativeLayout.LayoutParams scaleParams = (RelativeLayout.LayoutParams) scale.getLayoutParams();

            scaleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            scaleParams.setMargins((int) (4 * density), 0, 0, 0);
        }

        try
        {
            scaleTV = main.findViewById(R.id.main_scaleTV);
        }
        catch (ClassCastException e)
        {
            throw new IllegalStateException("main_scaleTV", e);
        }

        scale.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                controlOverlay.setVisibility(View.VISIBLE);
            }
        });

        // Russian texts get a smaller scale label.
        if (main.getString(R.string.language).equals("ru"))
        {
            scaleTV.setTextSize(11);
        }

        try
        {
            scaleTV_light = main.findViewById(R.id.main_scaleTV_light);
        }
        catch (ClassCastException e)
        {
            throw new IllegalStateException("main_scaleTV_light", e);
        }

        try
        {
            scaleTV_heavy = main.findViewById(R.id.main_scaleTV_heavy);
        }
        catch (ClassCastException e)
        {
            throw new IllegalStateException("main_scaleTV_heavy", e);
        }

        scaleI = main.findViewById(R.id.main_scaleArrow);

        refreshTitle();

        bottomTicker = main.findViewById(R.id.bottom_ticker);
        bottomTicker.setSelected(true);

        mapHolder = main.findViewById(R.id.mapmapmap);

        controlOverlay = main.findViewById(R.id.main_controlOverlay);

        boolean keepVisible;
        try
        {
            keepVisible = globalPreferences.getBoolean("scale", false);
        }
        catch (ClassCastException e)
        {
            keepVisible = false;
        }

        controlOverlay.setKeepVisible(keepVisible);

        zoomInB = main.findViewById(R.id.zoomIn);
        zoomOutB = main.findViewById(R.id.zoomOut);

        zoomInB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                imain.onZoom(true);
            }
        });

        zoomOutB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                imain.onZoom(false);
            }
        });

        // Stay disabled until the host updates them in imain.checkZoomButtons during init.
        zoomInB.setEnabled(false);
        zoomOutB.setEnabled(false);

        // A long press sets the flag for its button and starts zoomHandlerR, which zooms every 190
        // ms until a touch ends or is cancelled or a key is released. Returning true consumes the
        // press, so no extra click follows.
        final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (v.getId() == R.id.zoomIn)
                {
                    zoomLong_plus = true;
                }
                else
                {
                    zoomLong_minus = true;
                }

                zoomHandler.post(zoomHandlerR);

                return true;
            }
        };

        zoomInB.setOnLongClickListener(onLongClickListener);
        zoomOutB.setOnLongClickListener(onLongClickListener);

        final View.OnKeyListener onKeyListener = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Returning false leaves the key to normal handling; only the repeat flags are
                // cleared.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    zoomLong_plus = false;
                    zoomLong_minus = false;
                }

                return false;
            }
        };

        zoomInB.setOnKeyListener(onKeyListener);
        zoomOutB.setOnKeyListener(onKeyListener);

        final View.OnTouchListener onTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    zoomLong_plus = false;
                    zoomLong_minus = false;
                }

                return false;
            }
        };

        zoomInB.setOnTouchListener(onTouchListener);
        zoomOutB.setOnTouchListener(onTouchListener);

        additionalOverlay = main.findViewById(R.id.main_additionalOverlay);

        // Runs once per installation: the flag is committed with the first start time, and the
        // alternative broadcast is sent for the main instance (-1).
        if (globalPreferences.getBoolean("first", true))
        {
            firstRun = true;

            final Editor edit = globalPreferences.edit();

            edit.putBoolean("first", false);
            edit.putLong("firstTime", System.currentTimeMillis());

            Util.commit(edit);

            Util.alternativeBroadcast(main, -1, "MainCore.onCreate.firstRun"); // initial call
        }

        alarmB = main.findViewById(R.id.alarmB);
        setAlarmChecked(preferences.getBoolean("alarm", true));
        alarmB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The alarm button does not toggle directly: it opens a choice of how long to
                // switch the alarm on or off.
                if (alarmChecked) // disable?
                {
                    showSingletonDialog(DIALOG_ALARMS_OFF);
                }
                else
                // enable?
                {
                    showSingletonDialog(DIALOG_ALARMS_ON);
                }
            }
        });

        pauseButtons = main.findViewById(R.id.main_pauseButtons);

        rewB = main.findViewById(R.id.main_rewB);
        rewB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rew();
            }
        });
        // A long press on rewind jumps to the other end through previous.
        rewB.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                previous();

                return true;
            }
        });

        ffB = main.findViewById(R.id.main_ffB);
        ffB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ff();
            }
        });
        ffB.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                next();

                return true;
            }
        });

        animationB = main.findViewById(R.id.animationB);
        // Shows play until init applies the stored state; disabling after that call keeps the
        // button unusable while no map exists.
        setAnimationChecked(false);
        animationB.setEnabled(false);
        animationB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleAnimation();
            }
        });

        adView = main.findViewById(R.id.main_basic);

        zoomHolder = main.findViewById(R.id.main_zoom);
        zoomHolder.setVisibility(preferences.getBoolean("zoomButtons", false) ? View.VISIBLE

        : View.GONE);

        // Without a touchscreen the move button and the zoom buttons are always shown; on
        // Util.isGoogleTV focus moves up from the controls to the move button.
        if (!touchscreen)
        {
            move = main.findViewById(R.id.main_move);
            move.setVisibility(View.VISIBLE);

            zoomHolder.setVisibility(View.VISIBLE);

            if (Util.isGoogleTV(main))
            {
                animationB.setNextFocusUpId(R.id.main_move);
                alarmB.setNextFocusUpId(R.id.main_move);
                ffB.setNextFocusUpId(R.id.main_move);
                rewB.setNextFocusUpId(R.id.main_move);
            }

            move.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // D-pad center toggles move mode; other keys go on to normal handling.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    {
                        setMoving(!moving);

                        return true;
                    }

                    return false;
                }
            });
            move.setOnClickListener(new MainCore$20(this));
        }

        progressBar = main.findViewById(R.id.progressDeterminate);

        // Volume keys adjust the configured stream, by default the notification stream.
        main.setVolumeControlStream(preferences.getInt("volumeStream", AudioManager.STREAM_NOTIFICATION));

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(SAVE_CENTER))
            {
                previousCenter = savedInstanceState.getDoubleArray(SAVE_CENTER);
            }
        }

        // -1 when the package info cannot be read; init and the update check treat -1 as unknown.
        version = -1;
        try
        {
            PackageInfo pi = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
            version = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        oldVersion = globalPreferences.getInt("lastVersion", -1);

        // After an update the settings migration runs in the background with {new, old} version
        // codes, showing DIALOG_REFRESHINGX3 meanwhile.
        if (version != -1 && oldVersion != -1 && oldVersion != version)
        {
            (new UpdateTask(this)).executeParallel(new int[][] { { version, oldVersion } });
        }

        // A clear or licensing task still running at save time is started again here, as recorded
        // in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getBoolean("clearCache"))
            {
                clearCache = (ClearCacheTask) (new ClearCacheTask(this)).executeParallel();
            }

            synchronized (licensingSync)
            {
                if (savedInstanceState.getBoolean("licensing"))
                {
                    if (licensing == null)
                    {
                        licensing = (LicensingTask) (new LicensingTask(this)).executeParallel();
                    }
                }
            }
        }

        currentLocation = queryCurrentLocation();

        // "zoomF" wins when present; only an old integer "zoom" without it is converted.
        if (!preferences.contains("zoomF") && preferences.contains("zoom"))
        {
            zoom = preferences.getInt("zoom", 8) - 2; // compatibility with old settings which contain the full 2 zoom_levels more...
        }
        else
        {
            zoom = preferences.getFloat("zoomF", Util.getDefaultZoom(main));
        }

        // Every start caps the zoom at the host's maximum.
        if (zoom > imain.getMaxZoom())
        {
            zoom = imain.getMaxZoom();
        }

        // Sizes the ad container only; init is true, so no ads are requested yet.
        this.alignForAds(true, false);
    }

    /**
     * Builds the dialog for an id taken from the queue; every button and cancel path calls
     * endDialog so the queue moves on. An id without a case returns null. Several dialogs also
     * send an analytics event, passing trackingEnabled along.
     */
    public Dialog onCreateDialog(int id)
    {
        AlertDialog dialog = null;
        AlertDialog.Builder builder;

        switch (id)
        {
        // Both answers mark the hint as seen; cancelling does not, so it appears again on a later
        // init.
        case DIALOG_WIDGET: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_widget)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_WIDGET);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("widgetHint", true);
                    Util.commit(edit);
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_WIDGET);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("widgetHint", true);
                    Util.commit(edit);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_WIDGET);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_alert);

            dialog = builder.create();

            break;
        }
        // Yes opens the system location settings, whose result recenters and updates; Ignore stops
        // this check for good; No opens the map picker for a manual location.
        case DIALOG_NO_LOCATION_PROVIDER: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.noLocationProvider)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NO_LOCATION_PROVIDER);

                    startActivityForResult(

                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),

                    REQUEST_CODE_LOCATION_SOURCE_SETTINGS);
                }
            })

            .setNeutralButton(R.string.main_ignore, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NO_LOCATION_PROVIDER);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("ignoreLocation", true);
                    Util.commit(edit);
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NO_LOCATION_PROVIDER);

                    Intent intent = new Intent(main, MyVariant.getInstance(main).getMapsClass());
                    intent.putExtra("widgetId", widgetId);
                    startActivityForResult(intent, REQUEST_CODE_MANUAL_LOCATION);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_NO_LOCATION_PROVIDER);
                }
            })

            .setTitle(R.string.advice);

            AnalyticsUtil.trackEvent("Dialog", "No Location Provider", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        // Yes clears the cache and asks for a new location, without starting the update service.
        case DIALOG_LOAD_EXCEPTION: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_loadException)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_LOAD_EXCEPTION);

                    clearCache = (ClearCacheTask) (new ClearCacheTask(MainCore.this)).executeParallel();

                    setCentered(false);
                    update(false, true, false);
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_LOAD_EXCEPTION);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_LOAD_EXCEPTION);
                }
            })

            .setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert);

            AnalyticsUtil.trackEvent("Dialog", "Load Exception", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        case DIALOG_NEW_VERSION: {
            builder = new AlertDialog.Builder(main);

            boolean osm = Util.isOSM(main);

            // The text depends on plus and on Util.isOSM.
            builder.setMessage(plus ? (osm ? R.string.main_newVersionText_osm_plus : R.string.main_newVersionText_plus)

            : (osm ? R.string.main_newVersionText_osm : R.string.main_newVersionText))

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NEW_VERSION);
                }
            })

            .setTitle(R.string.main_newVersion).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_NEW_VERSION);
                }
            });

            dialog = builder.create();

            break;
        }
        // Not cancelable; OK ends the dialog without showing the next one and finishes the
        // activity. The stored error code is formatted into the text, with a fixed fallback.
        case DIALOG_PIRATE: {
            String message = String.format(

            main.getString(R.string.main_pirate),

            globalPreferences.getString("errorcode", "xxs"));

            builder = new AlertDialog.Builder(main);
            builder

            .setCancelable(false).setMessage(message)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_PIRATE, false);

                    main.finish();
                }
            })

            .setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert);

            AnalyticsUtil.trackEvent("Dialog", "Pirate", trackingEnabled, main);

            dialog = builder.create();
            break;
        }
        case DIALOG_WIDGET_HINT_INSTANCES: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_widgetHintInstances)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_WIDGET_HINT_INSTANCES);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("widgetHintInstances", true);
                    Util.commit(edit);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_WIDGET_HINT_INSTANCES);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_info);

            dialog = builder.create();

            break;
        }
        // Not cancelable. Yes stores the consent and the analytics choice from the checkbox and
        // runs guard again, which now reaches init; No finishes without showing the next dialog.
        case DIALOG_PRIVACY_POLICY: {
            final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.privacyhint_layout, null);

            privacyPolicyCheckBox = layout.findViewById(R.id.checkbox);
            privacyPolicyCheckBox.setPadding(privacyPolicyCheckBox.getPaddingLeft() + (int) (5 * density),

            privacyPolicyCheckBox.getPaddingTop(), privacyPolicyCheckBox.getPaddingRight(),

            privacyPolicyCheckBox.getPaddingBottom());
            privacyPolicyCheckBox.setText(R.string.googleAnalyticsHint);

            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(Util.isPlusAndLicensed(main) ? R.string.main_privacyPolicyHint2_plus

            : R.string.main_privacyPolicyHint2)

            .setCancelable(false).setView(layout)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_PRIVACY_POLICY);

                    // The field is filled when the dialog is built; the null check treats a
                    // missing checkbox as no analytics.
                    trackingEnabled = privacyPolicyCheckBox != null && privacyPolicyCheckBox.isChecked();

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("privacyPolicy", true);
                    edit.putBoolean("googleAnalytics", trackingEnabled);
                    Util.commit(edit);

                    guard(true, true);
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_PRIVACY_POLICY, false);

                    main.finish();
                }
            })

            .setTitle(R.string.main_privacyPolicy).setIcon(android.R.drawable.ic_dialog_info);

            dialog = builder.create();

            break;
        }
        // Item 0 is the main instance (-1) and item i is widgetIds[i - 1]. With widgetIds {12, 40}
        // and widgetId 40 the list is main, 12, 40 and item 2 is preselected. Picking another
        // instance restarts the activity with that id; picking the current one only closes the
        // dialog.
        case DIALOG_INSTANCE: {
            builder = new AlertDialog.Builder(main);

            String[] names = new String[widgetIds.length + 1];
            names[0] = Util.getInstanceName(main, -1, globalPreferences);

            int selected = 0;

            for (int i = 1; i < names.length; i++)
            {
                names[i] = Util.getInstanceName(main, widgetIds[i - 1], Util.getPreferences(main, widgetIds[i - 1]));

                if (widgetIds[i - 1] == widgetId)
                {
                    selected = i;
                }
            }

            builder

            .setTitle(R.string.main_instances)

            .setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    int newWidgetId = which == 0 ? -1 : widgetIds[which - 1];

                    dialog.dismiss();

                    endDialog(DIALOG_INSTANCE);

                    if (newWidgetId != widgetId)
                    {
                        main.finish();

                        final Intent newInstance = new Intent(main, main.getClass());
                        newInstance.putExtra("widgetId", newWidgetId);

                        startActivity(newInstance);
                    }
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_INSTANCE);
                }
            });

            AnalyticsUtil.trackEvent("Dialog", "Instances", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        // OK stores the shown text as acknowledged so init stops queueing it; a once-only message
        // is also cleared.
        case DIALOG_SERVER_MESSAGE: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(preferences.getString("serverMessage", null))

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    editor.putString("lastServerMessage", preferences.getString("serverMessage", null));

                    if (preferences.getBoolean("serverMessageOnce", false))
                    {
                        editor.putBoolean("serverMessageOnce", false);
                        editor.putString("serverMessage", null);
                    }

                    Util.commit(editor);

                    endDialog(DIALOG_SERVER_MESSAGE);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_SERVER_MESSAGE);
                }
            });

            dialog = builder.create();

            break;
        }
        case DIALOG_FIRST_ALARM: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_firstAlarm)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_FIRST_ALARM);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_FIRST_ALARM);
                }
            });

            dialog = builder.create();

            break;
        }
        case DIALOG_ALARMS_ON: {
            builder = new AlertDialog.Builder(main);

            // Items go from longest to shortest; the click handler receives the item index, so
            // this order fixes what each index means. DIALOG_ALARMS_OFF lists them in reverse.
            String[] menu = new String[] { main.getText(R.string.main_alarmsFully).toString(), main.getText(R.string.main_alarmsWeek).toString(),

            main.getText(R.string.main_alarmsToday).toString(), main.getText(R.string.main_alarmsEightHours).toString(),

            main.getText(R.string.main_alarmsTwoHours).toString() };

            builder
                    .setTitle(R.string.main_enableAlarms)

                    .setItems(menu, new MainCore$59(this))

                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            endDialog(DIALOG_ALARMS_ON);
                        }
                    }).setIcon(R.drawable.alarm_on_white);

            dialog = builder.create();

            break;
        }
        case DIALOG_ALARMS_OFF: {
            builder = new AlertDialog.Builder(main);

            String[] menu = new String[] { main.getText(R.string.main_alarmsTwoHours).toString(), main.getText(R.string.main_alarmsEightHours).toString(),

            main.getText(R.string.main_alarmsToday).toString(), main.getText(R.string.main_alarmsWeek).toString(),

            main.getText(R.string.main_alarmsFully).toString() };

            builder
                    .setTitle(R.string.main_disableAlarms)

                    .setItems(menu, new MainCore$61(this))

                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            endDialog(DIALOG_ALARMS_OFF);
                        }
                    }).setIcon(R.drawable.alarm_off_white);

            dialog = builder.create();

            break;
        }
        // The in-memory clientMessage, set by guard or the licensing task, takes priority over the
        // stored one.
        case DIALOG_CLIENT_MESSAGE: {
            final String clientMessageLocal;
            if (clientMessage == null)
            {
                clientMessageLocal = globalPreferences.getString("clientMessage", null);
            }
            else
            {
                clientMessageLocal = clientMessage;
            }

            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(clientMessageLocal)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Acknowledging copies the stored message into lastClientMessage and clears
                    // it, then guard runs again without a licensing check.
                    final Editor globalPreferencesEditor = globalPreferences.edit();
                    globalPreferencesEditor.putString("lastClientMessage", globalPreferences.getString("clientMessage", null));
                    globalPreferencesEditor.putString("clientMessage", null);

                    Util.commit(globalPreferencesEditor);

                    clientMessage = null;

                    endDialog(DIALOG_CLIENT_MESSAGE);

                    guard(true, false);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_CLIENT_MESSAGE);
                }
            });

            AnalyticsUtil.trackEvent("Dialog", String.format("Client Message: %s", clientMessageLocal), trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        // First of four how-to steps; each Next ends the current step and queues the next, and
        // cancelling any step stops the chain.
        case DIALOG_HOWTO: {
            final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.howto_dialog, null);

            ((TextView) layout.findViewById(R.id.hint)).setText(R.string.main_howto1);
            ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.howto_1locate);

            builder = new AlertDialog.Builder(main);
            builder

            .setNeutralButton(R.string.main_howto_next, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_HOWTO);

                    showSingletonDialog(DIALOG_HOWTO2);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_HOWTO);
                }
            })

            .setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info)

            .setView(layout);

            dialog = builder.create();

            // OnShowListener is attached by reflection for older platforms
            if (sdk > 8)
            {
                try
                {
                    // The proxy answers every call with null, so the attached listener does
                    // nothing; any failure of the lookup is ignored.
                    InvocationHandler handler1 = new InvocationHandler()
                    {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args)
                        {
                            return null;
                        }
                    };

                    Class<?> onShow = Class.forName("android.content.DialogInterface$OnShowListener");

                    ClassLoader classLoader = onShow.getClassLoader();

                    Class<?>[] options = { onShow };
                    Object proxy1 = Proxy.newProxyInstance(classLoader, options, handler1);

                    Class<?> dialogClass = dialog.getClass();

                    Method method = dialogClass.getMethod("setOnShowListener", onShow);
                    method.invoke(dialog, proxy1);
                }
                catch (Exception localException)
                {
                }
            }

            break;
        }
        case DIALOG_HOWTO2: {
            final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.howto_dialog, null);

            ((TextView) layout.findViewById(R.id.hint)).setText(R.string.main_howto2);
            ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.howto_2wait);

            builder = new AlertDialog.Builder(main);
            builder

            .setNeutralButton(R.string.main_howto_next, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_HOWTO2);

                    showSingletonDialog(DIALOG_HOWTO3);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_HOWTO2);
                }
            })

            .setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info)

            .setView(layout);

            dialog = builder.create();

            break;
        }
        case DIALOG_HOWTO3: {
            final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.howto_dialog, null);

            ((TextView) layout.findViewById(R.id.hint)).setText(R.string.main_howto3);
            ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.howto_3alarm);

            builder = new AlertDialog.Builder(main);
            builder

            .setNeutralButton(R.string.main_howto_next, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_HOWTO3);

                    showSingletonDialog(DIALOG_HOWTO4);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_HOWTO3);
                }
            })

            .setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info)

            .setView(layout);

            dialog = builder.create();

            break;
        }
        case DIALOG_HOWTO4: {
            final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.howto_dialog, null);

            ((TextView) layout.findViewById(R.id.hint)).setText(R.string.main_howto4);
            ((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.howto_4see);

            builder = new AlertDialog.Builder(main);
            builder

            .setNeutralButton(R.string.main_howto_close, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_HOWTO4);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_HOWTO4);
                }
            })

            .setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info)

            .setView(layout);

            dialog = builder.create();

            break;
        }
        case DIALOG_REFRESHINGX: {
            // Built under refreshingSync because LicensingTask checks under that lock every 500 ms
            // whether this dialog is showing.
            synchronized (refreshingSync)
            {
                refreshing = new ProgressDialog(main);
                refreshing.setMessage(main.getText(R.string.main_updatingLocation));
                refreshing.setCancelable(false);
                dialog = refreshing;
            }

            break;
        }
        // Not cancelable; ClearCacheTask and UpdateTask end them.
        case DIALOG_REFRESHINGX2:
        case DIALOG_REFRESHINGX3: {
            ProgressDialog progressDialog = new ProgressDialog(main);
            dialog = progressDialog;
            progressDialog.setMessage(main.getText(R.string.main_updatingLocation));
            progressDialog.setCancelable(false);

            break;
        }
        // The share progress dialog can be cancelled; cancelling only removes it from the queue.
        case DIALOG_REFRESHINGX4: {
            ProgressDialog progressDialog = new ProgressDialog(main);
            dialog = progressDialog;
            progressDialog.setMessage(main.getText(R.string.main_updatingLocation));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_REFRESHINGX4);
                }
            });

            break;
        }
        // With no location provider at all, OK leads straight to the map picker for a manual
        // location.
        case DIALOG_NO_LOCATION_PROVIDER_REALLY: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.noLocationProviderReally)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NO_LOCATION_PROVIDER_REALLY);

                    Intent intent = new Intent(main, MyVariant.getInstance(main).getMapsClass());
                    intent.putExtra("widgetId", widgetId);
                    startActivityForResult(intent, REQUEST_CODE_MANUAL_LOCATION);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_NO_LOCATION_PROVIDER_REALLY);
                }
            })

            .setTitle(R.string.advice);

            AnalyticsUtil.trackEvent("Dialog",

            "No Location Provider Really",

            trackingEnabled,

            main);

            dialog = builder.create();

            break;
        }
        // Yes opens the map picker; its result is handled under REQUEST_CODE_MANUAL_LOCATION.
        case DIALOG_NO_LOCATION: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.noLocationDialog)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NO_LOCATION);

                    Intent intent = new Intent(main, MyVariant.getInstance(main).getMapsClass());
                    intent.putExtra("widgetId", widgetId);
                    startActivityForResult(intent, REQUEST_CODE_MANUAL_LOCATION);
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NO_LOCATION);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_NO_LOCATION);
                }
            })

            .setTitle(R.string.advice);

            AnalyticsUtil.trackEvent("Dialog", "No Location", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        case DIALOG_NO_AVAILABLE: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.notAvailable)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_NO_AVAILABLE);
                }
            })

            .setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_NO_AVAILABLE);
                }
            })

            ;

            AnalyticsUtil.trackEvent("Dialog", "Dialog not available", trackingEnabled, main);

            dialog = builder.create();
            break;
        }
        // Both answers mark the how-to as seen; Yes goes on to the picture dialog.
        case DIALOG_HOWTO_WIDGET: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_howto_widgetHint)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_HOWTO_WIDGET);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("widgetHintHowto", true);
                    Util.commit(edit);

                    showSingletonDialog(DIALOG_HOWTO_WIDGET_REAL);
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_HOWTO_WIDGET);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("widgetHintHowto", true);
                    Util.commit(edit);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_HOWTO_WIDGET);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_alert);

            dialog = builder.create();

            break;
        }
        case DIALOG_HOWTO_WIDGET_REAL: {
            final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int layoutResourceId = R.layout.howto_widget_dialog_gingerbread;
            // The theme is read from the launching widget: 2, the default, picks the holo layout,
            // 1 gingerbread and 0 classic; any other value keeps gingerbread.
            int type = Util.getPreferences(main, realWidgetId).getInt("widgetTheme_type", 2);
            if (type == 2)
            {
                layoutResourceId = R.layout.howto_widget_dialog_holo;
            }
            else if (type == 1)
            {
                layoutResourceId = R.layout.howto_widget_dialog_gingerbread;
            }
            else if (type == 0)
            {
                layoutResourceId = R.layout.howto_widget_dialog_classic;
            }

            final View layout = inflater.inflate(layoutResourceId, null);

            builder = new AlertDialog.Builder(main);
            builder

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_HOWTO_WIDGET_REAL);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_HOWTO_WIDGET_REAL);
                }
            })

            .setTitle(R.string.main_howto_widget).setIcon(android.R.drawable.ic_dialog_info)

            .setView(layout);

            AnalyticsUtil.trackEvent("Dialog", "Widget Howto Real", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        case DIALOG_EXTERNAL_STORAGE: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_externalStorageHint)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Marks the hint as seen, so init stops queueing it.
                    endDialog(DIALOG_EXTERNAL_STORAGE);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("externalStorageHint", true);
                    Util.commit(edit);
                }
            })

            .setTitle(R.string.main_externalStorage).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_EXTERNAL_STORAGE);
                }
            });

            dialog = builder.create();

            break;
        }
        case DIALOG_EXTERNAL_STORAGE_BACK: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_externalStorageHint2)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Resets the flag, so the hint returns if the app moves to external storage
                    // again.
                    endDialog(DIALOG_EXTERNAL_STORAGE_BACK);

                    final Editor edit = globalPreferences.edit();
                    edit.putBoolean("externalStorageHint", false);
                    Util.commit(edit);
                }
            })

            .setTitle(R.string.main_externalStorage).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_EXTERNAL_STORAGE_BACK);
                }
            });

            dialog = builder.create();

            break;
        }
        // For a message that must close the app: OK acknowledges it and finishes without showing
        // the next dialog.
        case DIALOG_CLIENT_MESSAGE_FINISH: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(globalPreferences.getString("clientMessage", null))

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final Editor globalPreferencesEditor = globalPreferences.edit();
                    globalPreferencesEditor.putString("lastClientMessage", globalPreferences.getString("clientMessage", null));
                    globalPreferencesEditor.putString("clientMessage", null);

                    Util.commit(globalPreferencesEditor);

                    endDialog(DIALOG_CLIENT_MESSAGE_FINISH, false);

                    main.finish();
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_CLIENT_MESSAGE_FINISH);
                }
            });

            dialog = builder.create();

            break;
        }
        case DIALOG_SHARE_FAIL: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_shareFail)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_SHARE_FAIL);
                }
            })

            .setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    MainCore.this.endDialog(DIALOG_SHARE_FAIL);
                }
            });

            AnalyticsUtil.trackEvent("Dialog", "Share failed", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        case DIALOG_OUT_OF_MEMORY: {
            // Only plus licensed users get this dialog; everyone else gets the OutOfMemoryError
            // thrown again.
            if (!Util.isPlusAndLicensed(main))
            {
                throw new OutOfMemoryError("out of memory");
            }

            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_dialogOutOfMemory)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_OUT_OF_MEMORY, false);

                    // Yes lowers the stored zoom by two levels, for example 9.5 to 7.5, and
                    // closes; No stores the time under KEY_OUT_OF_MEMORY and closes.
                    editor.putFloat("zoomF", zoom - 2);

                    Util.commit(editor);

                    main.finish();
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_OUT_OF_MEMORY, false);

                    Editor edit = globalPreferences.edit();

                    edit.putLong(KEY_OUT_OF_MEMORY, System.currentTimeMillis());

                    Util.commit(edit);

                    main.finish();
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_OUT_OF_MEMORY);
                }
            })

            .setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert);

            AnalyticsUtil.trackEvent("Dialog", "Out of Memory", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        // The entered code is stored as licensingData and guard runs again with checkConnection
        // true, so a licensing check can start; Ignore sets noLicensing, which the licensing task
        // reads.
        case DIALOG_SELF_LICENSE: {
            final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.text_dialog_hint, null);

            inputDialogText = layout.findViewById(R.id.text);
            inputDialogText.setHint(R.string.main_dialogSelfLicenseCodeHint);

            final TextView textView = layout.findViewById(R.id.hint);
            textView.setText(R.string.main_dialogSelfLicenseHint);

            builder = new AlertDialog.Builder(main);
            builder

            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_SELF_LICENSE);

                    if (inputDialogText != null)
                    {
                        Editor edit = globalPreferences.edit();

                        edit.putString("licensingData", inputDialogText.getText().toString());

                        Util.commit(edit);

                        guard(true, false);
                    }
                }
            })

            .setNegativeButton(R.string.main_ignore, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_SELF_LICENSE);

                    final Editor edit = globalPreferences.edit();

                    edit.putBoolean("noLicensing", true);

                    Util.commit(edit);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_SELF_LICENSE);
                }
            })

            .setTitle(R.string.main_dialogSelfLicenseTitle).setIcon(android.R.drawable.ic_dialog_alert)

            .setView(layout);

            dialog = builder.create();

            // Opens the keyboard with the dialog so the code can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            AnalyticsUtil.trackEvent("Dialog", "Dialog Self License", trackingEnabled, main);

            break;
        }
        case DIALOG_SAMSUNGFIRST: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_selfSamsung)

            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_SAMSUNGFIRST);
                }
            })

            .setTitle(R.string.main_first).setIcon(android.R.drawable.ic_dialog_info)

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_SAMSUNGFIRST);
                }
            });

            AnalyticsUtil.trackEvent("Dialog", "Dialog Samsung", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        // Yes opens the uninstall screen for the watch package, and onActivityResult then offers
        // its store page; No and cancel clear the flag.
        case DIALOG_SW2UPDATE: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_sw2update)

            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_SW2UPDATE);

                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "com.sonymobile.smartconnect.smartwatch2", null));
                    startActivityForResult(intent, REQUEST_CODE_SW2_UNINSTALL);
                }
            })

            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    checkedSmartWatch2Update();

                    endDialog(DIALOG_SW2UPDATE);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    checkedSmartWatch2Update();

                    endDialog(DIALOG_SW2UPDATE);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_alert);

            dialog = builder.create();

            break;
        }
        case DIALOG_UPDATE_URL: {
            builder = new AlertDialog.Builder(main);
            builder

            .setMessage(R.string.main_updateDialog)

            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK opens the stored address and clears it, Later keeps it for the next init,
                    // Cancel clears it without opening.
                    endDialog(DIALOG_UPDATE_URL);

                    String updateUrl = globalPreferences.getString("updateUrl", null);

                    if (updateUrl != null)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(updateUrl));

                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            showSingletonDialog(DIALOG_NO_AVAILABLE);
                        }
                    }

                    final Editor edit = globalPreferences.edit();
                    edit.putString("updateUrl", null);
                    Util.commit(edit);
                }
            })

            .setNeutralButton(R.string.main_later, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_UPDATE_URL);
                }
            })

            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    endDialog(DIALOG_UPDATE_URL);

                    final Editor edit = globalPreferences.edit();
                    edit.putString("updateUrl", null);
                    Util.commit(edit);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    endDialog(DIALOG_UPDATE_URL);
                }
            })

            .setTitle(R.string.advice).setIcon(android.R.drawable.ic_dialog_info)

            ;

            AnalyticsUtil.trackEvent("Dialog", "Dialog Update Url", trackingEnabled, main);

            dialog = builder.create();

            break;
        }
        // prepareShareDialog can add to the layout before it is shown; Yes shares an animated GIF
        // and No a single PNG.
        case DIALOG_SHARE_ANIMATED: {
            builder = new AlertDialog.Builder(main);
            View shareView = main.getLayoutInflater().inflate(R.layout.main_core_share, null);
            prepareShareDialog(shareView);
            builder.setView(shareView);
            builder

            .setMessage(R.string.animated_picture_dialog)

            .setTitle(R.string.animated_picture_dialogTitle).setIcon(android.R.drawable.ic_dialog_info)

            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    endDialog(DIALOG_SHARE_ANIMATED);

                    share(true);
                }
            })

            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    endDialog(DIALOG_SHARE_ANIMATED);

                    share(false);
                }
            })

            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    MainCore.this.endDialog(DIALOG_SHARE_ANIMATED);
                }
            });

            dialog = builder.create();

            break;
        }
        default: {
            break;
        }
        }

        return dialog;
    }

    /**
     * The order values set the menu order. Viewing direction is offered only with an orientation
     * sensor, and instances only for a plus license in instances mode with widgets. The top-bar
     * items are added here too; onTopbarMenuPrepare hides shop and subscription.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        if (imain.hasShare())
        {
            item = menu.add(0, MENU_ID_SHARE, 0, R.string.main_share).setIcon(android.R.drawable.ic_menu_share);

            Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);
        }

        item = menu.add(0,

        MENU_ID_REFRESH, 1,

        R.string.main_menu_refresh).setIcon(R.drawable.ic_menu_refresh);

        Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);

        SensorManager sensorManager = SensorManagerHelper.getSensorManager(main);

        if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null)
        {
            int textResourceId = preferences.getBoolean("viewingDirection", true) ? R.string.main_viewingDirectionDisable

            : R.string.main_viewingDirectionEnable;

            menu.add(Menu.NONE, MENU_ID_VIEWING_DIRECTION, 3, textResourceId).setIcon(android.R.drawable.ic_menu_view);
        }

        menu.add(0, MENU_ID_SETTINGS, 4, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);

        if (Util.isPlusAndLicensed(main) && globalPreferences.getBoolean("instances", false) && (widgetIds.length > 0))
        {
            menu.add(0, MENU_ID_INSTANCES, 6, R.string.main_instances).setIcon(android.R.drawable.ic_menu_more);
        }

        menu.add(0, MENU_ID_HELP, 7, R.string.help).setIcon(android.R.drawable.ic_menu_help);

        menu.add(0, ViewIds.menu_weather, 8, R.string.weather_weather);
        menu.add(0, ViewIds.menu_snooze, 9, R.string.main_snooze);
        menu.add(0, ViewIds.menu_shop, 10, R.string.shop);
        menu.add(0, ViewIds.menu_subscription, 11, R.string.main_subscription);

        return true;
    }

    /**
     * Releases the map; onPause usually has already done so and left mapx null.
     */
    public void onDestroy()
    {
        if (mapx != null)
        {
            mapx.recycle();
        }

        mapx = null;

        Intent intent = new Intent(

        "",

        null,

        main,

        DeleteService.class);

        DeleteService.enqueueDelete(main, intent.getStringExtra("filename"));
    }

    /**
     * Returns whether the key was used. Stop pauses a playing animation and then calls next; play
     * and pause, whose codes are known only at run time, act only when they change the state.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
            toggleAnimation();

            break;
        }
        case KeyEvent.KEYCODE_MEDIA_STOP: {
            if (animationChecked)
            {
                toggleAnimation();

                next();
            }
            else
            {
                handled = false;
            }

            break;
        }
        case KeyEvent.KEYCODE_MEDIA_NEXT: {
            next();

            break;
        }
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
            previous();

            break;
        }
        case KeyEvent.KEYCODE_MEDIA_REWIND: {
            rew();

            break;
        }
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
            ff();

            break;
        }
        default: {
            if (keyCode == KEYCODE_MEDIA_PLAY && !animationChecked)
            {
                toggleAnimation();
            }
            else if (keyCode == KEYCODE_MEDIA_PAUSE && animationChecked)
            {
                toggleAnimation();
            }
            else
            {
                handled = false;
            }

            break;
        }
        }

        return handled;
    }

    /**
     * Stores the chosen implementation and restarts on its home class with the same instance id.
     */
    public void onMapsImplChanged(int newImpl)
    {
        MyVariant myVariant = MyVariant.getInstance(main);

        myVariant.setImpl(newImpl);

        main.finish();

        Intent intent = new Intent(main, myVariant.getMainHomeClass());
        intent.putExtra("widgetId", widgetId);

        startActivity(intent);
    }

    /**
     * Another instance means a restart with that id; the same instance only updates the
     * notification flag, used by the next init.
     */
    public void onNewIntent(final Intent intent)
    {
        if (intent.hasExtra("widgetId"))
        {
            int widgetIdNew = intent.getIntExtra("widgetId", widgetId);

            if (widgetIdNew != widgetId)
            {
                main.finish();

                final Intent newInstance = new Intent(main, main.getClass());
                newInstance.putExtra("widgetId", widgetIdNew);

                startActivity(newInstance);
            }
        }

        fromNotification = intent.hasExtra("notification") && intent.getBooleanExtra("notification", false);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Home recenters and drops the saved previous center.
        if (item.getItemId() == Util.HOME)
        {
            setCentered(false);

            center(true);
        }
        else
        {
            switch (item.getItemId())
            {
                case (MENU_ID_REFRESH):
                {
                    refresh();

                    break;
                }
                case (MENU_ID_SETTINGS):
                {
                    openSettings();

                    break;
                }
                case MENU_ID_VIEWING_DIRECTION:
                {
                    // Toggles and stores the setting and hands it to a running map.
                    boolean value = !preferences.getBoolean("viewingDirection", true);

                    editor.putBoolean("viewingDirection", value);
                    Util.commit(editor);

                    if (mapx != null)
                    {
                        mapx.setViewingDirection(value);
                    }

                    if (value == true)
                    {
                        AnalyticsUtil.trackEvent("Menu", "Line of Sight turned on", trackingEnabled, main);
                    }
                    else
                    {
                        AnalyticsUtil.trackEvent("Menu", "Line of Sight turned off", trackingEnabled, main);
                    }

                    break;
                }
                case (MENU_ID_INSTANCES):
                {
                    showSingletonDialog(DIALOG_INSTANCE);

                    break;
                }
                case (MENU_ID_HELP):
                {
                    showHelp();

                    break;
                }
                case (MENU_ID_SHARE):
                {
                    showSingletonDialog(DIALOG_SHARE_ANIMATED);

                    break;
                }
                default:
                {
                    handled = onTopbarMenuClick(item);

                    break;
                }
            }
        }

        return handled;
    }

    /**
     * Ends the visit. The map is released and made again by the next init; the unbind throws when
     * nothing is bound, which is ignored; running share, cache and licensing tasks are cancelled
     * and their dialogs ended through stop2; the progress dialogs are removed without showing the
     * next one; the wake lock is released. oldInstance then suppresses one-time hints for later
     * init calls.
     */
    public void onPause()
    {
        if (controlOverlay != null)
        {
            controlOverlay.setVisibility(View.GONE);
        }

        if (mapx != null)
        {
            mapx.recycle();
        }

        mapx = null;

        loadingCount.set(0);

        try
        {
            main.unbindService(soundService);
        }
        catch (IllegalArgumentException e)
        {
        }

        if (shareTaskPreparation != null && shareTaskPreparation.getStatus() != AsyncTask.Status.FINISHED)
        {
            shareTaskPreparation.cancel(true);
            shareTaskPreparation.stop2();
        }

        if (shareTask != null && shareTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            shareTask.cancel(true);
            shareTask.stop2();
        }

        if (clearCache != null && clearCache.getStatus() != AsyncTask.Status.FINISHED)
        {
            clearCache.cancel(true);
            clearCache.stop2();
        }

        synchronized (licensingSync)
        {
            if (licensing != null && licensing.getStatus() != AsyncTask.Status.FINISHED)
            {
                // Passes false on Util.isSamsungBuild, so the check there is not asked to
                // interrupt; clearing licensing afterwards lets the next guard start a new one.
                licensing.cancel(!Util.isSamsungBuild(main));
                licensing.stop2();
            }
        }

        if (!touchscreen)
        {
            setMoving(false);
        }

        oldInstance = true;

        endDialog(DIALOG_REFRESHINGX, false);
        endDialog(DIALOG_REFRESHINGX2, false);
        endDialog(DIALOG_REFRESHINGX3, false);
        endDialog(DIALOG_REFRESHINGX4, false);

        synchronized (licensingSync)
        {
            licensing = null;
        }

        releaseWakeLock();
    }

    /**
     * Keeps the viewing-direction title in step with the stored setting before each display.
     */
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (menu != null)
        {
            MenuItem viewingDirection = null;

            for (int i = 0; i < menu.size() && viewingDirection == null; i++)
            {
                MenuItem item = menu.getItem(i);

                if (item.getItemId() == MENU_ID_VIEWING_DIRECTION)
                {
                    viewingDirection = item;
                }
            }

            if (viewingDirection != null)
            {
                final int textResourceId = preferences.getBoolean("viewingDirection", true) ? R.string.main_viewingDirectionDisable

                : R.string.main_viewingDirectionEnable;

                viewingDirection.setTitle(textResourceId);
            }

            onTopbarMenuPrepare(menu);
        }
    }

    /**
     * Starts the visit: guard runs unless deferGuardForAppOpenAd holds it back, which it never
     * does in this class. The alarm service receives a stop intent, the same intent binds it,
     * notifications are closed, the alarm button is synced, and a dim wake lock keeps the screen
     * on for up to 120000 ms (2 minutes).
     */
    public void onResume()
    {
        loadingCount.set(0);

        if (!deferGuardForAppOpenAd(true, true))
        {
            this.guard(true, true);
        }

        Intent intent = new Intent(

        "alarm_" + Integer.toString(widgetId),

        null,

        main,

        AlarmService.class);

        intent.putExtra("widgetId",

        widgetId);

        intent.putExtra("stop",

        true);

        main.startService(intent);

        // Binding with BIND_AUTO_CREATE keeps the service alive while this screen is bound; the
        // callbacks are not needed. onPause unbinds it.
        soundService = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        };

        main.bindService(intent, soundService, Context.BIND_AUTO_CREATE);

        (new CloseNotis(main, widgetId)).executeParallel();

        final boolean alarmNew = preferences.getBoolean("alarm", true); // may have changed!

        if (alarmNew != alarmChecked)
        {
            setAlarmChecked(alarmNew);
        }

        wakeLock = ((PowerManager) main.getSystemService(Context.POWER_SERVICE)).newWakeLock(

        PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK,

        main.getPackageName());

        try
        {
            wakeLock.acquire();
            // Not reference counted, so the single release from the timer or onPause frees it.
            wakeLock.setReferenceCounted(false);

            zoomHandler.postDelayed(wakeLockRelease, 120000);
        }
        catch (NullPointerException e)
        {
            // A lock that cannot be taken, for example without the wake-lock permission, leaves
            // wakeLock null so nothing is released later.
            Log.w("RainAlarm", e);

            wakeLock = null;
        }
        catch (SecurityException e)
        {
            Log.w("RainAlarm", e);

            wakeLock = null;
        }
    }

    /**
     * Records tasks to restart in onCreate; licensing is not restarted on Util.isSamsungBuild. The
     * center comes from the host, else from previousCenter when the map had none.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        if (clearCache != null && clearCache.getStatus() != AsyncTask.Status.FINISHED)
        {
            outState.putBoolean("clearCache", true);
        }

        synchronized (licensingSync)
        {
            if (licensing != null && licensing.getStatus() != AsyncTask.Status.FINISHED)
            {
                if (!Util.isSamsungBuild(main))
                {
                    outState.putBoolean("licensing", true);
                }
            }
        }

        double[] center = this.imain.getCenter();

        if (center == null && previousCenter != null)
        {
            center = previousCenter;
        }

        if (center != null)
        {
            outState.putDoubleArray(SAVE_CENTER, center);
        }

        outState.putBoolean("oldInstance", true);
    }

    /**
     * Listens to global settings only while started. An immediate location update runs when the
     * app updates its location itself or the device is charging.
     */
    public void onStart()
    {
        globalPreferences.registerOnSharedPreferenceChangeListener(preferencesListener);

        if (preferences.getBoolean("locationByApp", false) || Util.isPlugged(main))
        {
            update(true, true, false, true);
        }
    }

    public void onStop()
    {
        globalPreferences.unregisterOnSharedPreferenceChangeListener(preferencesListener);
    }

    /**
     * Dialogs queued while the window had no focus are shown now. The progress bar and controls
     * get top padding under the action bar, plus 1 px before API 11 and 6 dp more for the
     * controls: a 112 px bar at density 2.0 gives 112 px and 124 px.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            synchronized (dialogs)
            {
                if ((currentDialog == -1) && (dialogs.size() >= 1))
                {
                    currentDialog = dialogs.get(0);

                    showDialog(currentDialog);
                }
            }

            center(false);

            float actionBarHeight = getActionBarHeight();

            if (actionBarHeight != 0)
            {
                if (sdk < 11)
                {
                    actionBarHeight += 1;
                }

                main.findViewById(R.id.progressDeterminateHolder).setPadding(0,

                (int) actionBarHeight,

                0,

                0);

                if (controlOverlay != null)
                {
                    controlOverlay.setPadding(0,

                    (int) (actionBarHeight + 6 * density),

                    0,

                    0);

                    controlOverlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Recentres, clears the tile cache and restarts the update and location services.
     */
    void refresh()
    {
        setCentered(false);

        center(true);

        if (Util.isActualLocationNeeded(main, preferences))
        {
            Editor storeEdit = globalPreferences.edit();

            storeEdit.putLong("xytime_actual", 0);
            Util.commit(storeEdit);
        }

        clearCache = (ClearCacheTask) (new ClearCacheTask(MainCore.this)).executeParallel();

        setCentered(false);

        // Requests only a location run (startUpdate false); the map reloads through
        // ClearCacheTask.
        update(false, true, false);

        AnalyticsUtil.trackEvent("Menu", "Refresh Menu Item clicked", trackingEnabled, main);
    }

    /**
     * The hooks below are what the ads layer (MainCoreAds) overrides. The core itself shows no ads
     * and has no shop.
     */
    public void onInnerDialogShown()
    {
    }

    public void onInnerDialogDismissed()
    {
    }

    public void onOooDialogShown()
    {
    }

    public void onOooDialogDismissed()
    {
    }

    /**
     * @return true when the guard is held back and run later by the ads layer
     */
    public boolean deferGuardForAppOpenAd(boolean refresh, boolean resume)
    {
        return false;
    }

    public boolean isAvoidStandardAds()
    {
        return false;
    }

    /**
     * Whether showing the queued dialog counts as a dialog over the banner.
     */
    public boolean affectsInnerDialogSuppression(int dialog)
    {
        // Returning true makes every dialog call the inner-dialog hooks.
        return true;
    }

    public void showShop(boolean withAlarms, boolean addingLocation)
    {
    }

    public void prepareShareDialog(View dialog)
    {
    }

    /**
     * The settings page of a single location.
     */
    public Class getLocationFragment()
    {
        return LocationSettingsFragment.class;
    }

    public void openPrivacyPolicy()
    {
        showSingletonDialogFirst(DIALOG_PRIVACY_POLICY);
    }

    /**
     * A plus license opens the full settings, otherwise the basic ones; both get the shown
     * instance and the launching widget, and the result is handled under REQUEST_CODE_SETTINGS.
     */
    public void openSettings()
    {
        Intent intent;

        if (Util.isPlusAndLicensed(main))
        {
            intent = new Intent(main, RainConfigure.class);
        }
        else
        {
            intent = new Intent(main, RainAlarmBasic.class);
        }

        intent.putExtra("widgetId", widgetId);
        intent.putExtra("realWidgetId", realWidgetId);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    public void showHelp()
    {
        final Intent intent = new Intent(main, Help.class);
        intent.putExtra("widgetId", widgetId);
        intent.putExtra("realWidgetId", realWidgetId);
        startActivityForResult(intent, REQUEST_CODE_HELP);
    }

    /**
     * The forecast of the tapped place, or else of the selected location.
     */
    public void showWeather()
    {
        startedWeather = true;
        Intent intent = new Intent(main, Weather.class);
        intent.setAction("none");
        intent.putExtra("locationId", poi_location != null ? LocationHelper.PREFS_POI_LOCATION_ID : locationId);
        startActivityForResult(intent, REQUEST_CODE_WEATHER);
    }

    /**
     * The shop and subscription items belong to the ads layer.
     */
    public void onTopbarMenuPrepare(Menu menu)
    {
        // Hides items the core added itself, so the menu must contain both.
        menu.findItem(ViewIds.menu_shop).setVisible(false);
        menu.findItem(ViewIds.menu_subscription).setVisible(false);
    }

    /**
     * Handles the top-bar ids and returns false for any other, which onOptionsItemSelected reports
     * as unhandled.
     */
    public boolean onTopbarMenuClick(MenuItem item)
    {
        int id = item.getItemId();

        if (id == ViewIds.menu_refresh)
        {
            refresh();
        }
        else if (id == ViewIds.menu_settings)
        {
            openSettings();
        }
        else if (id == ViewIds.menu_help)
        {
            showHelp();
        }
        else if (id == ViewIds.menu_weather)
        {
            showWeather();
        }
        else if (id == ViewIds.menu_snooze)
        {
            Intent intent = new Intent(main, Snooze.class);
            intent.putExtra("widgetId", widgetId);
            startActivity(intent);
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Only message 134 (not available) is shown.
     */
    public void showSnackBar(int msg)
    {
        if (msg == DIALOG_NO_AVAILABLE)
        {
            Snackbar.make(snackBarHolder, R.string.main_notAvailable, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the saved locations; index 0 (null) is the main location.
     */
    void loadLocations()
    {
        // locationIds and currentLocations are index-aligned. An index past the end, after a
        // location was removed, falls back to 0: index 3 with two ids becomes 0.
        locationIds = LocationHelper.getLocationIds(main);
        currentLocations = new double[locationIds.length][];

        for (int i = 0; i < locationIds.length; i++)
        {
            currentLocations[i] = LocationHelper.queryCurrentLocation(main, locationIds[i]);
        }

        if (locationIdIndex >= locationIds.length)
        {
            locationIdIndex = 0;
        }

        locationId = locationIds[locationIdIndex];
    }

    /**
     * Saves the tapped place as a new location and selects it.
     */
    public void addLocation()
    {
        if (poi_location == null)
        {
            return;
        }

        // The poi name and coordinates are copied into a fresh location id; coordinates are stored
        // as strings, longitude from poi_location[0] and latitude from [1].
        SharedPreferences poi = LocationHelper.getPreferences(main, LocationHelper.PREFS_POI_LOCATION_ID);
        String newId = LocationHelper.getNewId(main);

        Editor locationEditor = LocationHelper.getPreferences(main, newId).edit();
        locationEditor.putString("name", poi.getString("name", null));
        locationEditor.putString("longitude_new", Double.toString(poi_location[0]));
        locationEditor.putString("latitude_new", Double.toString(poi_location[1]));
        LocationHelper.updateManualLocationTime(locationEditor);
        locationEditor.apply();

        // The stored set is copied before adding, because a set returned by getStringSet must not
        // be modified.
        Set<String> ids = new HashSet<String>(globalPreferences.getStringSet("locations", new HashSet<String>()));
        ids.add(newId);
        globalEditor.putStringSet("locations", ids).apply();

        // Clears the tapped place, reloads the list and selects the new id.
        removePoi(false);
        loadLocations();
        setLocationIdIndex(Arrays.asList(locationIds).indexOf(newId));
    }

    /**
     * A tapped place (without a name after a long press) becomes the "poi" location that the
     * weather screen shows, and is added as a location.
     */
    public void addPoi(String name, double[] location)
    {
        // The poi preferences are written first because addLocation reads the name from them.
        poi_location = location;

        Editor poiEditor = LocationHelper.getPreferences(main, LocationHelper.PREFS_POI_LOCATION_ID).edit();
        poiEditor.putString("name", name);
        poiEditor.putString("longitude_new", Double.toString(location[0]));
        poiEditor.putString("latitude_new", Double.toString(location[1]));
        poiEditor.apply();

        addLocation();
    }

    public int getLocationIdIndex()
    {
        return locationIdIndex;
    }

    /**
     * The index must be valid for locationIds; no range check happens here.
     */
    public void setLocationIdIndex(int idIndex)
    {
        locationIdIndex = idIndex;
        locationId = locationIds[idIndex];
    }

    public void removePoi(boolean createPoi)
    {
        // createPoi is not read; the tapped place is dropped either way.
        poi_location = null;
    }

    /**
     * A tap on the map drops the tapped place and shows the controls.
     */
    public void onSingleTapConfirmed(boolean poi)
    {
        if (!poi)
        {
            removePoi(false);
        }

        controlOverlay.setVisibility(View.VISIBLE);
    }

    public void onMapTilesAutoRefreshed()
    {
        refreshTitleFull();
    }

    /**
     * The location permission dialog was left without a choice.
     */
    public void onAbort(boolean abort)
    {
        if (abort)
        {
            main.finish();
        }
    }

    /**
     * A manual location is chosen on the map picker.
     */
    public void onManual()
    {
        Intent intent = new Intent(main, MyVariant.getInstance(main).getMapsClass());
        intent.putExtra("widgetId", widgetId);
        startActivityForResult(intent, REQUEST_CODE_MANUAL_LOCATION);
    }

    /**
     * A granted location permission starts the location update.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first requested permission is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            update(false, true, false);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    }

    /**
     * An activity that holds a core, for dialogs shown from other classes.
     */
    public interface CoreHolder
    {
        MainCore getCoreMain();
    }

    /**
     * Null for an activity that is not a CoreHolder, so the notify helpers below then do nothing.
     */
    static MainCore getCore(Activity activity)
    {
        return activity instanceof CoreHolder ? ((CoreHolder) activity).getCoreMain() : null;
    }

    public static void notifyInnerDialogShown(Activity activity)
    {
        MainCore core = getCore(activity);

        if (core != null)
        {
            core.onInnerDialogShown();
        }
    }

    public static void notifyInnerDialogDismissed(Activity activity)
    {
        MainCore core = getCore(activity);

        if (core != null)
        {
            core.onInnerDialogDismissed();
        }
    }

    public static void notifyOooDialogShown(Activity activity)
    {
        MainCore core = getCore(activity);

        if (core != null)
        {
            core.onOooDialogShown();
        }
    }

    public static void notifyOooDialogDismissed(Activity activity)
    {
        MainCore core = getCore(activity);

        if (core != null)
        {
            core.onOooDialogDismissed();
        }
    }

    void pauseInterstitial()
    {
    }

    /**
     * Only while paused and not at the last frame, calls mapx.first(); returns whether it moved.
     */
    boolean previous()
    {
        boolean handled = false;

        if (!animationChecked && mapx != null && mapx.index() != animationLength - 1)
        {
            mapx.first();
            checkAnimationIndex();

            handled = true;
        }

        return handled;
    }

    /**
     * Returns {longitude, latitude}. The manual coordinates are used only when both GPS and
     * network location are off; otherwise the main location as LocationHelper reads it (the last
     * actual position, or the manual place of the newer settings, stored as text or as number).
     * 360 means unknown.
     */
    float[] queryCurrentLocation()
    {
        // Narrowing to float keeps about seven significant digits of each coordinate.
        final float longitude, latitude;

        if (!preferences.getBoolean("gpsLocation", true) && !preferences.getBoolean("networkLocation", true))
        {
            double[] xy = LocationHelper.queryManualLocation(preferences);
            longitude = (float) xy[0];
            latitude = (float) xy[1];
        }
        else
        {
            double[] xy = LocationHelper.queryCurrentLocation(main, null);
            longitude = (float) xy[0];
            latitude = (float) xy[1];
        }

        return new float[] { longitude, latitude };
    }

    /**
     * The pending timeout is removed first, so an old timer cannot release a lock taken by a later
     * onResume. A release refused with SecurityException is ignored and the lock is dropped
     * anyway.
     */
    void releaseWakeLock()
    {
        zoomHandler.removeCallbacks(wakeLockRelease);

        if (wakeLock != null)
        {
            try
            {
                wakeLock.release();
            }
            catch (SecurityException e)
            {
            }

            wakeLock = null;
        }
    }

    void rew()
    {
        if (!animationChecked && mapx != null)
        {
            mapx.rew();
            checkAnimationIndex();
        }
    }

    /**
     * Marking it centered also stores the host's current center in center.
     */
    public void setCentered(boolean centered)
    {
        synchronized (centeredLock)
        {
            this.centered = centered;

            if (centered)
            {
                center = this.imain.getCenter();
            }
        }
    }

    /**
     * dark means light buttons with black text at 0xCC alpha, about 80 percent opaque; otherwise
     * dark buttons with white text. Runs only on a change, and the step icons follow through
     * checkAnimationIndex.
     */
    public void setTimeDark(boolean dark)
    {
        boolean wasDark = this.dark;
        this.dark = dark;

        if (wasDark != dark)
        {
            if (dark)
            {
                time.setBackgroundResource(R.drawable.btn_md_normal_light);
                time.setTextColor(0xCC000000);

                scale.setBackgroundResource(R.drawable.btn_md_normal_light);

                scaleTV.setTextColor(0xCC000000);

                scaleTV_light.setTextColor(0xCC000000);

                scaleTV_heavy.setTextColor(0xCC000000);

                scaleI.setImageResource(R.drawable.arrow_black);

                alarmB.setBackgroundResource(R.drawable.btn_md_light);

                animationB.setBackgroundResource(R.drawable.btn_md_light);

                ffB.setBackgroundResource(R.drawable.btn_md_light);

                rewB.setBackgroundResource(R.drawable.btn_md_light);

                zoomInB.setBackgroundResource(R.drawable.btn_md_up_light);

                zoomOutB.setBackgroundResource(R.drawable.btn_md_down_light);

                alarmB.setImageResource(alarmChecked ? R.drawable.alarm_on_black : R.drawable.alarm_off_black);

                animationB.setImageResource(animationChecked ? R.drawable.ic_media_pause_black : R.drawable.ic_media_play_black);

                zoomInB.setImageResource(R.drawable.zoom_plus_black);

                zoomOutB.setImageResource(R.drawable.zoom_minus_black);

                if (move != null)
                {
                    move.setBackgroundResource(moving ? R.drawable.btn_md_pressed : R.drawable.btn_md_light);

                    move.setImageResource(R.drawable.move_black);
                }
            }
            else
            {
                time.setBackgroundResource(R.drawable.btn_md_normal_dark);
                time.setTextColor(0xCCFFFFFF);

                scale.setBackgroundResource(R.drawable.btn_md_normal_dark);

                scaleTV.setTextColor(0xCCFFFFFF);

                scaleTV_light.setTextColor(0xCCFFFFFF);

                scaleTV_heavy.setTextColor(0xCCFFFFFF);

                scaleI.setImageResource(R.drawable.arrow_white);

                alarmB.setBackgroundResource(R.drawable.btn_md_dark);

                animationB.setBackgroundResource(R.drawable.btn_md_dark);

                ffB.setBackgroundResource(R.drawable.btn_md_dark);

                rewB.setBackgroundResource(R.drawable.btn_md_dark);

                zoomInB.setBackgroundResource(R.drawable.btn_md_up_dark);

                zoomOutB.setBackgroundResource(R.drawable.btn_md_down_dark);

                alarmB.setImageResource(alarmChecked ? R.drawable.alarm_on_white : R.drawable.alarm_off_white);

                animationB.setImageResource(animationChecked ? R.drawable.ic_media_pause_white : R.drawable.ic_media_play_white);

                zoomInB.setImageResource(R.drawable.zoom_plus_white);

                zoomOutB.setImageResource(R.drawable.zoom_minus_white);

                if (move != null)
                {
                    move.setBackgroundResource(moving ? R.drawable.btn_md_pressed : R.drawable.btn_md_dark);

                    move.setImageResource(R.drawable.move_white);
                }
            }

            checkAnimationIndex();
        }
    }

    /**
     * touchLast records when the last touch ended.
     */
    public void setTouch(boolean touch)
    {
        this.touch = touch;

        if (!touch)
        {
            touchLast = System.currentTimeMillis();
        }
    }

    /**
     * The analytics event rounds the zoom, 7.6 to 8, and is sent only on a change; the stored zoom
     * is capped at the host's maximum.
     */
    public void setZoom(float zoom)
    {
        if (this.zoom != zoom)
        {
            AnalyticsUtil.trackEvent("Map", String.format("Map Zoom changed to %d", Math.round(zoom)), trackingEnabled, main);
        }

        this.zoom = zoom;

        if (zoom > imain.getMaxZoom())
        {
            this.zoom = imain.getMaxZoom();
        }
    }

    /**
     * Prepares and shares the current radar, as an animated GIF when animatedPicture is set. A
     * tap while the preparation is already running is tolerated.
     */
    void share(boolean animatedPicture)
    {
        // A second tap while a preparation runs throws IllegalStateException with that message,
        // which is ignored; any other one is thrown again.
        try
        {
            shareTaskPreparation = new ShareTaskPreparation(this, animatedPicture);
            shareTaskPreparation.executeParallel();
        }
        catch (IllegalStateException ex)
        {
            if (!ex.getMessage().contains("the task is already running"))
            {
                throw ex;
            }
        }
    }

    /**
     * Shows a managed dialog and fires the inner-dialog hook. A window that is gone
     * (BadTokenException) is only logged. When building fails on a missing resource, the fallback
     * below shows text as a toast: plain hints are dropped, some show a failure toast, messages
     * become toasts and are acknowledged as if OK had been pressed, and the pirate dialog and any
     * unlisted id close the activity.
     */
    void showDialog(int i)
    {
        try
        {
            main.showDialog(i);

            if (affectsInnerDialogSuppression(i))
            {
                onInnerDialogShown();
            }
        }
        catch (WindowManager.BadTokenException e)
        {
            Log.i("RainAlarm", e.getMessage());
        }
        catch (Resources.NotFoundException e)
        {
            // Builds the dialog again only to learn its type; null, for an id without a case, is
            // not an AlertDialog and rethrows.
            if (!(onCreateDialog(i) instanceof AlertDialog))
            {
                throw new IllegalStateException("id " + i, e);
            }

            switch (i)
            {
                case DIALOG_WIDGET:
                case DIALOG_NO_LOCATION_PROVIDER:
                case DIALOG_NEW_VERSION:
                case DIALOG_WIDGET_HINT_INSTANCES:
                case DIALOG_FIRST_ALARM:
                case DIALOG_HOWTO:
                case DIALOG_HOWTO2:
                case DIALOG_HOWTO3:
                case DIALOG_HOWTO4:
                case DIALOG_NO_LOCATION_PROVIDER_REALLY:
                case DIALOG_HOWTO_WIDGET:
                case DIALOG_HOWTO_WIDGET_REAL:
                case DIALOG_EXTERNAL_STORAGE:
                case DIALOG_EXTERNAL_STORAGE_BACK:
                case DIALOG_SHARE_FAIL:
                {

                    break;
                }
                case DIALOG_LOAD_EXCEPTION:
                case DIALOG_INSTANCE:
                case DIALOG_ALARMS_ON:
                case DIALOG_ALARMS_OFF:
                {
                    Toast.makeText(main,

                    R.string.main_dialog_fail,

                    Toast.LENGTH_LONG).show();

                    break;
                }
                case DIALOG_PIRATE:
                {
                    String message = String.format(

                    main.getString(R.string.main_pirate),

                    globalPreferences.getString("errorcode", "xxs"));

                    Toast.makeText(main,

                    message,

                    Toast.LENGTH_LONG).show();

                    main.finish();

                    break;
                }
                case DIALOG_SERVER_MESSAGE:
                {
                    Toast.makeText(main,

                    preferences.getString("serverMessage", null),

                    Toast.LENGTH_LONG).show();

                    editor.putString("lastServerMessage", preferences.getString("serverMessage", null));

                    if (preferences.getBoolean("serverMessageOnce", false))
                    {
                        editor.putBoolean("serverMessageOnce", false);
                        editor.putString("serverMessage", null);
                    }

                    Util.commit(editor);

                    break;
                }
                case DIALOG_CLIENT_MESSAGE:
                {
                    Toast.makeText(main,

                    clientMessage != null ? clientMessage : globalPreferences.getString("clientMessage", null),

                    Toast.LENGTH_LONG).show();

                    final Editor globalPreferencesEditor = globalPreferences.edit();
                    globalPreferencesEditor.putString("lastClientMessage", globalPreferences.getString("clientMessage", null));
                    globalPreferencesEditor.putString("clientMessage", null);

                    Util.commit(globalPreferencesEditor);

                    clientMessage = null;

                    endDialog(DIALOG_CLIENT_MESSAGE);

                    guard(true, false);

                    break;
                }
                case DIALOG_CLIENT_MESSAGE_FINISH:
                {
                    Toast.makeText(main,

                    globalPreferences.getString("clientMessage", null),

                    Toast.LENGTH_LONG).show();

                    final Editor globalPreferencesEditor = globalPreferences.edit();
                    globalPreferencesEditor.putString("lastClientMessage", globalPreferences.getString("clientMessage", null));
                    globalPreferencesEditor.putString("clientMessage", null);

                    Util.commit(globalPreferencesEditor);

                    main.finish();

                    break;
                }
                default:
                {
                    Toast.makeText(main,

                    R.string.main_dialog_fail,

                    Toast.LENGTH_LONG).show();

                    main.finish();

                    break;
                }
            }
        }
    }

    /**
     * Adds the id once and shows it only when it is the only queued id and the window has focus;
     * otherwise it waits for endDialog or onWindowFocusChanged. Example: with 16 showing, queueing
     * 19 gives [16, 19] and 19 appears after 16 ends.
     */
    public void showSingletonDialog(int dialog)
    {
        synchronized (dialogs)
        {
            if (!dialogs.contains(dialog))
            {
                dialogs.add(dialog);
            }

            if ((dialogs.size() == 1) && main.hasWindowFocus())
            {
                currentDialog = dialog;

                showDialog(dialog);
            }
        }
    }

    /**
     * Puts the id at the front without interrupting a visible dialog: with 19 showing, queueing 16
     * gives [16, 19], and when 19 ends 16 is next. A duplicate keeps its old place.
     */
    void showSingletonDialogFirst(int dialog)
    {
        synchronized (dialogs)
        {
            if (!dialogs.contains(dialog))
            {
                dialogs.add(0, dialog);
            }

            if ((dialogs.size() == 1) && main.hasWindowFocus())
            {
                currentDialog = dialog;

                showDialog(dialog);
            }
        }
    }

    void startActivity(Intent intent)
    {
        main.startActivity(intent);
    }

    void startActivityForResult(Intent intent, int requestCode)
    {
        main.startActivityForResult(intent, requestCode);
    }

    /**
     * Without a map the button is forced to play; otherwise it flips, stores "animate" for the
     * next init and starts or pauses the map.
     */
    void toggleAnimation()
    {
        if (mapx == null)
        {
            setAnimationChecked(false);
        }
        else
        {
            setAnimationChecked(!animationChecked);

            editor.putBoolean("animate", animationChecked);
            Util.commit(editor);

            if (animationChecked)
            {
                mapx.start(false);
            }
            else
            {
                mapx.pause();
            }
        }
    }

    /**
     * Prepared content view, set outside this class and taken by the first onCreate that finds it.
     */
    public static View CACHE_CONTENT_VIEW = null;

    /**
     * Source of the one-in-50 licensing draw in guard.
     */
    private Random random = new Random();

    /**
     * {longitude, latitude}; 360 means unknown. Set in onCreate and updated by initLocation.
     */
    private float[] currentLocation = null;

    /**
     * Frame count of the animation, read in init with a default of 4.
     */
    int animationLength;

    TextView time = null;

    TextView scaleTV = null;

    TextView scaleTV_light = null;

    TextView scaleTV_heavy = null;

    ImageView scaleI = null;
    View scale = null;

    boolean loadException = false;

    /**
     * Updates the alarm button only on a real change of the "alarm" key; a new location or update
     * time goes to MainCore$2.
     */
    /** The location and update-time changes, which reach it through preferencesListener. */
    private final SharedPreferences.OnSharedPreferenceChangeListener locationListener = new MainCore$2(this);

    /**
     * Registered on globalPreferences only between onStart and onStop. Every change goes to
     * locationListener first; an "alarm" change updates the button only when the instance setting
     * differs.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            locationListener.onSharedPreferenceChanged(sharedPreferences, key);

            if ("alarm".equals(key))
            {
                final boolean alarmNew = preferences.getBoolean("alarm", true);

                if (alarmNew != alarmChecked)
                {
                    setAlarmChecked(alarmNew);
                }
            }
        }
    };

    /**
     * Also carries the two-minute wake-lock timeout.
     */
    Handler zoomHandler = new Handler();

    // repeats zooming while a zoom button is held down
    Runnable zoomHandlerR = new Runnable()
    {
        @Override
        public void run()
        {
            if (zoomLong_plus)
            {
                imain.onZoom(true);

                zoomHandler.postDelayed(this, 190);
            }
            else if (zoomLong_minus)
            {
                imain.onZoom(false);

                zoomHandler.postDelayed(this, 190);
            }
        }
    };

    /**
     * Recenters only when the map is not marked centered, so repeated posts are harmless.
     */
    private Handler centerHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (!isCentered())
            {
                center(false);
            }

            return true;
        }
    });

    /**
     * Reset to 0 whenever the map is made or released and when the screen resumes.
     */
    AtomicInteger loadingCount = new AtomicInteger();

    /**
     * updating blocks a second start of the update service; updatingLocation blocks a second
     * location run.
     */
    boolean updating = false;
    boolean updatingLocation = false;

    /**
     * The map's load messages (they carry data) go to MainCore$4: progress, load failures, out of
     * memory. A changed location marks the map as not centered, so the next center message
     * re-centers it.
     */
    /** The map's load messages, which reach it through loadHandler. */
    private final Handler.Callback loadMessages = new MainCore$4(this);

    /**
     * Messages with a data bundle go to loadMessages; peekData returns null instead of creating
     * one. Empty messages re-read the location and mark the map uncentered on a change, so the
     * next center message moves it.
     */
    Handler loadHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.peekData() != null)
            {
                return loadMessages.handleMessage(msg);
            }

            if (initLocation())
            {
                setCentered(false);
            }

            return true;
        }
    });

    /**
     * msg.obj holds the map time as text; null clears it and hides the label.
     */
    private Handler timeHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            synchronized (currentTimeSync)
            {
                currentTime = msg.obj != null ? msg.obj.toString() : null;
            }

            refreshTitleFull();

            return true;
        }
    });

    /**
     * Kept so onPause can cancel them and onSaveInstanceState can record a running clear.
     */
    ShareTaskPreparation shareTaskPreparation = null;
    ShareTask shareTask = null;
    ClearCacheTask clearCache = null;

    /**
     * Guards the licensing reference, which guard, onPause and the task's onPostExecute all
     * change.
     */
    Object licensingSync = new Object();
    LicensingTask licensing = null;

    /**
     * Guards refreshing between onCreateDialog and the waiting LicensingTask.
     */
    Object refreshingSync = new Object();
    ProgressDialog refreshing = null;

    /**
     * Set in onResume and unbound in onPause.
     */
    private ServiceConnection soundService = null;

    int orientation;

    private LinearLayout mapHolder = null;

    boolean touchscreen = false;

    boolean moving = false;

    private ImageButton move;

    /**
     * Map implementation read in onCreate; a different stored value after settings restarts the
     * screen.
     */
    int maps_impl = -1;

    /**
     * versionCode now and at the last recorded start; -1 when unknown.
     */
    int version = -1, oldVersion = -1;

    ProgressBarDeterminate progressBar = null;

    /**
     * Dim wake lock from onResume, null when none is held.
     */
    PowerManager.WakeLock wakeLock = null;

    /**
     * Null between onPause and the next init; every user checks it.
     */
    CoreMap mapx;

    Runnable wakeLockRelease = new Runnable()
    {
        @Override
        public void run()
        {
            releaseWakeLock();
        }
    };

    /**
     * Queue of dialog ids; the head is the one shown or shown next. Guarded by its own monitor.
     */
    private List<Integer> dialogs = new ArrayList<Integer>(1);

    /**
     * Id on screen, -1 when none.
     */
    private int currentDialog = -1;

    SharedPreferences preferences;

    SharedPreferences globalPreferences;

    SharedPreferences.Editor editor;

    DisappearingRelativeLayout controlOverlay;

    ViewGroup additionalOverlay;

    /**
     * Ad container; alignForAds shows it only for the basic license.
     */
    CatchedLinearLayout adView;

    /**
     * Pending message in memory; preferred over the stored one and cleared by its OK button.
     */
    String clientMessage = null;

    boolean zoomLong_plus, zoomLong_minus;

    private float zoom = 8;

    private View pauseButtons;

    ImageButton zoomInB;

    private ImageButton rewB, ffB;

    private ImageButton animationB;

    private ImageButton alarmB;

    ImageButton zoomOutB;

    private View zoomHolder;

    boolean trackingEnabled = false;

    float density;

    int[] widgetIds;

    /**
     * -1 is the main instance; otherwise the widget whose settings this screen shows.
     */
    int widgetId = -1;

    /**
     * Set when consent is missing, so the first consented guard shows the welcome dialog once.
     */
    boolean showWelcome = false;

    long touchLast = 0;

    /**
     * Guarded by centeredLock together with center.
     */
    private boolean centered = false;

    Object centeredLock = new Object();

    /**
     * Center saved across recreation; consumed by getPreviousCenter and dropped by center(true).
     */
    private double[] previousCenter = null;

    CheckBox privacyPolicyCheckBox;

    boolean locationServiceStarted = false;

    double[] center = null;

    boolean dark = false;

    private TextView bottomTicker;

    private String title = null;

    String currentTime = null;

    Object currentTimeSync = new Object();

    EditText inputDialogText;

    /**
     * animationChecked starts true but onCreate sets it false through setAnimationChecked.
     */
    boolean alarmChecked = false, animationChecked = true;

    /**
     * Set in onCreate on the first start and cleared at the end of the first init.
     */
    private boolean firstRun = false;

    private boolean wasFirstRun = false;

    /**
     * True after a pause or for a recreated screen.
     */
    private boolean oldInstance = false;

    boolean plus;

    private boolean fromNotification = false;

    boolean touch;

    /**
     * Widget the screen was opened from, kept even when widgetId falls back to -1.
     */
    int realWidgetId = -1;

    SharedPreferences.Editor globalEditor;

    /**
     * The null id is the main location; currentLocations holds its {longitude, latitude} at the
     * same index.
     */
    String[] locationIds = new String[] { null };

    double[][] currentLocations = new double[1][2];

    int locationIdIndex = 0;

    String locationId = null;

    /**
     * {longitude, latitude} of the tapped place, or null.
     */
    double[] poi_location = null;

    boolean startedWeather = false;

    View snackBarHolder;

    Analytics appTracker;

	/**
	 * Clears the loader cache and makes the map reload in the background, showing
	 * DIALOG_REFRESHINGX2 (234) from onPreExecute until onPostExecute; stop2 ends that dialog when
	 * onPause cancels the task.
	 */
	static class ClearCacheTask extends ParallelAsyncTask<Void, Void, Void> {

	  final MainCore core;

	  ClearCacheTask(MainCore core) {
	    this.core = core;
	  }

	  @Override
	  protected Void doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    CachedLoader cl = CachedLoader.getInstance(core.main);
	    cl.clear();

	    // Read once into a local, since onPause can set core.mapx to null meanwhile.
	    CoreMap mapx = core.mapx;
	    if (mapx != null) {
  	    mapx.refreshCertainly();
	    }

	    return null;
	  }

	  @Override
	  protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
	    core.endDialog(234);
	  }

	  @Override
	  protected void onPreExecute() {
	    super.onPreExecute();

	    core.showSingletonDialog(234);
	  }

	  protected void stop2() {
	    core.endDialog(234);
	  }
	}

	/**
	 * Runs the license check behind DIALOG_REFRESHINGX (34) and routes the outcome to a dialog or
	 * back into guard.
	 */
	static class LicensingTask extends ParallelAsyncTask<Void, Void, Boolean> {

	  final MainCore core;

	  boolean noLicensingBefore = false;

	  LicensingTask(MainCore core) {
	    this.core = core;
	  }

	  @Override
	  protected Boolean doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    // Waits, checking every 500 ms under refreshingSync, until the progress dialog is showing,
	    // so the check starts behind it; skipped when licensing was declined before. An interrupt
	    // returns null.
	    if (!noLicensingBefore) {
	      synchronized (core.refreshingSync) {
	        try {
	          while (core.refreshing == null || !core.refreshing.isShowing()) {
	            core.refreshingSync.wait(500);
	          }
	        } catch (InterruptedException ex) {
	          return null;
	        }
	      }
	    }

	    Licensing licensing = Licensing.getInstance(core.main);
	    return licensing.check(core.main, false);
	  }

	  @Override
	  protected void onPostExecute(Boolean result) {
	    super.onPostExecute(result);
	    // Ends the dialog and clears core.licensing only if it still refers to this task, leaving
	    // a newer task in place.
	    core.endDialog(34);
	    
	    synchronized (core.licensingSync) {
	      if (core.licensing == this) {
	        core.licensing = null;
	      }
	    }

	    // true sends the flow back into guard without a check. false on Util.isSamsungBuild or
	    // Util.isSelfBuild: one fixed error code on the first build calls basic_disableSound on
	    // the alarms database and queues DIALOG_SAMSUNGEXPIRED; another on a self build becomes a
	    // client message; otherwise a self build asks for a code unless licensing was declined;
	    // everything else goes back to guard. Other builds get DIALOG_PIRATE.
	    if (!result) {
	      if (Util.isSamsungBuild(core.main) || Util.isSelfBuild(core.main)) {
          String error = core.globalPreferences.getString("errorcode", null);
          if (error != null && error.equals("Mg==") && Util.isSamsungBuild(core.main)) {
            AlarmsDB db = new AlarmsDB(core.main);
            db.open();
            // The database is closed in finally even if the call throws.
            try { 
              db.basic_disableSound();
            } finally {
              db.close();
            }
            
            core.showSingletonDialog(147); 
          } else if (   (error != null && error.equals("NA=="))
                     && Util.isSelfBuild(core.main)) {
            core.clientMessage = core.main.getText(R.string.main_selfLicense4).toString();
            core.guard(false, false);
          } else if (Util.isSelfBuild(core.main)) {
            boolean noLicensing = core.globalPreferences.getBoolean("noLicensing", false);
            if (noLicensing) {
              core.guard(false, false);
            } else {
              core.showSingletonDialog(144);
            }
	        } else {
            core.guard(false, false);
          }
	      } else {
	        core.showSingletonDialog(12);
	      }
	    } else {
	      core.guard(false, false);
	    }
	  }

	  @Override
	  protected void onPreExecute() {
	    super.onPreExecute();

	    // The progress dialog is shown unless licensing was declined, with an exception for
	    // Util.isSamsungBuild while the license is fine or at most three failures are stored.
	    noLicensingBefore = core.globalPreferences.getBoolean("noLicensing", false);

	    if (!noLicensingBefore || (   Util.isSamsungBuild(core.main)
                                 && (   Licensing.getInstance(core.main).isFine(core.main)
                                     || core.globalPreferences.getInt("samsung_license_fail", 0) <= 3))) {
	      core.showSingletonDialog(34);
	    }
	  }

	  /**
	   * Cancels the running check and ends its dialog.
	   */
	  protected void stop2() {
	    Licensing.getInstance(core.main).cancel(core.main);
	    core.endDialog(34);
	  }
	}

	static class LoadCache extends ParallelAsyncTask<Void, Void, Void> {

	  final MainCore core;

	  LoadCache(MainCore core) {
	    this.core = core;
	  }

	  /**
	   * Warms up the providers and the cached loader off the main thread; nothing follows on
	   * completion.
	   */
	  @Override
	  protected Void doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    Util.getProviders(core.main, false);
	    /*
	     * Initialise the cached loader in the background.
	     */
	    CachedLoader.getInstance(core.main);
	    return null;
	  }
	}

	/**
	 * Builds a sample alarm notification for the current instance from fixed values, 30.0 in the
	 * user's unit and 50 and 45 percent, and sends it through AlarmService.
	 */
	static class ScreenshotTask extends ParallelAsyncTask<Void, Void, Void> {

	  final MainCore core;

	  private ScreenshotTask(MainCore core) {
	    this.core = core;
	  }

	  @Override
	  protected Void doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    String title2 = String.format(core.main.getText(R.string.alarm_notificationValueTitle2).toString(),
	                                  core.main.getString(R.string.alarm_close),
	                                  RainAConstants.FLOAT_FORMAT.format(Util.getValue(core.preferences, 30.0f)),
	                                  Util.getUnit(core.main, core.preferences));
	    String ticker = String.format(core.main.getText(R.string.alarm_notificationValueTicker).toString(),
	                                  RainAConstants.FLOAT_FORMAT.format(Util.getValue(core.preferences, 30.0f)),
	                                  Util.getUnit(core.main, core.preferences),
	                                  RainAConstants.PERCENTAGE_FORMAT.format(50L),
	                                  RainAConstants.PERCENTAGE_FORMAT.format(45L),
	                                  core.main.getString(R.string.alarm_close));
	    String localType = String.format(core.main.getText(R.string.alarm_notificationValueText2).toString(),
	                                     RainAConstants.PERCENTAGE_FORMAT.format(50L),
	                                     RainAConstants.PERCENTAGE_FORMAT.format(45L));

	    // Math.ceil(2.8f) gives 3.0, which the cast turns into 3.
	    AlarmService.sendNotification(core.main, core.widgetId, null, -2,
	                                  System.currentTimeMillis(), title2, localType,
	                                  ticker, 0xFF007F7F, true, (int) Math.ceil(2.8f), 3, null);

	    return null;
	  }

	  @Override
	  protected void onPostExecute(Void result) {

	  }

	  @Override
	  protected void onPreExecute() {
	    super.onPreExecute();
	  }
	}

/**
 * Draws the map view into a PNG or animated GIF, registers the file with the media store and opens
 * a share chooser. ShareTaskPreparation starts it after the map finished loading. When the screen
 * is not dark, the scale badge is switched to dark text on a light background while drawing and
 * back afterwards; a false or null result queues DIALOG_SHARE_FAIL (140).
 */
static class ShareTask extends ParallelAsyncTask<Void, Void, Boolean> {

	final MainCore core;

	boolean wasRunning = false;
	boolean animatedPicture = false;

	private GifEncoder encoder;

	public ShareTask(MainCore c, boolean wasRunning, boolean animatedPicture) {
		core = c;

		this.wasRunning = wasRunning;
		this.animatedPicture = animatedPicture;

		encoder = new GifEncoder();
	}

	/**
	 * Recycles the bitmap, finishes the encoder, closes the stream and deletes the file, so an
	 * interrupted share leaves no partial picture.
	 */
	private void cleanup(File file, FileOutputStream out, Bitmap pic,
			GifEncoder encoder2) {
		if (pic != null) {
			pic.recycle();
		}

		if (encoder2 != null) {
			encoder2.finish();
		}

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Adds frames from index animationLength - 1 down to 0, drawing the view and then advancing
	 * the map with ff after each. The delay is set to 400 ms before the first frame and 1600 ms
	 * before the last. Setting subject and text is the success signal; a write error or an
	 * interrupt leaves them unset.
	 */
	private void generateAnimatedPicture(View view, File file,
			String currentTimeText, Intent send) {
		FileOutputStream out = null;

		String top = null;

		try {
			out = new FileOutputStream(file);
			encoder.start(out);

			encoder.setRepeat(0);

			Bitmap pic = null;

			for (int i = core.animationLength - 1; i >= 0; i--) {
				if (Thread.currentThread().isInterrupted()) {
					cleanup(file, out, pic, encoder);

					return;
				}

				if (i == core.animationLength - 1) {
					encoder.setDelay(400);
				}

				if (i == 0) {
					encoder.setDelay(1600);
				}

				pic = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
						Bitmap.Config.RGB_565);

				Canvas c = new Canvas(pic);

				view.draw(c);

				// The scale badge is drawn in the bottom-left corner: an 800 px view with a 60 px
				// badge translates by 740, and the canvas is moved back afterwards.
				int num = view.getHeight() - core.scale.getHeight();

				c.translate(0, num);
				core.scale.draw(c);
				c.translate(0, -num);

				Paint p = new Paint();
				int textSize = MMath.round(12 * core.density);
				p.setTextSize(textSize);
				p.setTypeface(Typeface.DEFAULT_BOLD);
				p.setColor(Color.BLACK);
				p.setAntiAlias(true);
				p.setAlpha(200);

				String text = core.main.getString(Util
						.getAppName(core.main));
				synchronized (core.currentTimeSync) {
					if (core.currentTime != null) {
						text += " - " + core.currentTime;
					}
				}

				// The text of the last frame becomes the subject.
				if (i == 0) {
					top = text;
				}

				// Two right-aligned lines with a 4 dp margin: at density 2.0 the text size is 24
				// px and the margin 8 px, so the app line sits at height - 8 and the share line
				// above it at height - 8 - 24 - 4.
				int pmid = MMath.round(4 * core.density);
				int len = MMath.round(p.measureText(text));
				c.drawText(text, pic.getWidth() - pmid - len, pic.getHeight()
						- pmid, p);

				len = MMath.round(p.measureText(currentTimeText));
				c.drawText(currentTimeText,
						pic.getWidth() - pmid - len, pic.getHeight() - pmid
								- textSize - pmid / 2, p);

				// Frames of at least 480 px in both directions are halved, 1080 × 1920 to 540 ×
				// 960.
				if (pic.getWidth() >= 480 && pic.getHeight() >= 480) {
					Bitmap tmp = Bitmap.createScaledBitmap(pic,
							pic.getWidth() / 2, pic.getHeight() / 2, true);
					pic.recycle();
					pic = tmp;
				}

				encoder.addFrame(pic);
				pic.recycle();

				if (core.mapx != null) {
					core.mapx.ff();
				}
			}

			encoder.finish();

			send.putExtra(Intent.EXTRA_SUBJECT, top);
			send.putExtra(Intent.EXTRA_TEXT,
					String.format(core.main.getString(R.string.main_share2), top,
							currentTimeText));
		} catch (IOException e) {
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void generatePictureForSharing(View view, File file,
			String currentTimeText, Intent send) {
		if (animatedPicture) {
			generateAnimatedPicture(view, file, currentTimeText, send);
		} else {
			generateSinglePicture(view, file, currentTimeText, send);
		}
	}

	/**
	 * Returns false on a write failure or an interrupt. The caller judges success by whether the
	 * file still exists and the share text was set.
	 */
	private boolean generateSinglePicture(View view, File file,
			String currentTimeText, Intent send) {
		Bitmap pic = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.RGB_565);

		Canvas c = new Canvas(pic);
		view.draw(c);

		int num = view.getHeight() - core.scale.getHeight();

		c.translate(0, num);
		core.scale.draw(c);
		c.translate(0, -num);

		Paint p = new Paint();
		final int textSize = MMath.round(12 * core.density);
		p.setTextSize(textSize);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(Color.BLACK);
		p.setAntiAlias(true);
		p.setAlpha(200);

		String text = core.main.getString(Util.getAppName(core.main));
		synchronized (core.currentTimeSync) {
			if (core.currentTime != null) {
				text += " - " + core.currentTime;
			}
		}

		int pmid = MMath.round(4 * core.density);
		int len = MMath.round(p.measureText(text));
		c.drawText(text, pic.getWidth() - pmid - len, pic.getHeight() - pmid, p);

		len = MMath.round(p.measureText(currentTimeText));
		c.drawText(currentTimeText,
				pic.getWidth() - pmid - len,
				pic.getHeight() - pmid - textSize - pmid / 2, p);

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 90 is ignored.
			if (!pic.compress(Bitmap.CompressFormat.PNG, 90, out)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}

			if (pic != null) {
				pic.recycle();
			}
		}

		// An interrupt after writing deletes the file, so the caller sees a failure.
		if (Thread.currentThread().isInterrupted()) {
			cleanup(file, out, null, null);

			return false;
		}

		send.putExtra(Intent.EXTRA_SUBJECT, text);
		send.putExtra(Intent.EXTRA_TEXT,
				String.format(core.main.getString(R.string.main_share2), text,
						currentTimeText));

		return true;
	}

	/**
	 * Picks the public Pictures directory, through reflection from API 8, else a Pictures folder
	 * on external storage; when the file could not be created there, the app's external cache
	 * directory is used instead.
	 */
	private File getUri() {
		File file = null;

		if (Util.getSdk() >= 8) {
			try {
				Method method = Environment.class.getMethod("getExternalStoragePublicDirectory", String.class);
				Field field = Environment.class.getField("DIRECTORY_PICTURES");

				File f = (File) method.invoke(null, field.get(null));

				file = f;
			} catch (Exception e) {
			}
		}

		if (file == null) {
			file = new File(Environment.getExternalStorageDirectory(),
					"/Pictures/");
		}

		try {
			file = getUri(file);
		} catch (Exception e) {
			file = null;
		}

		if (!file.exists()) {
			File file2 = null;

			try {
				file2 = Api8.getExternalCacheDir(core.main);
			} catch (Throwable e) {
				// ignore
			}

			if (file2 == null) {
				file2 = new File(Environment.getExternalStorageDirectory(),
						"/Android/data/" + core.main.getPackageName()
								+ "/cache/");
			}

			try {
				file = getUri(file2);
			} catch (Exception e) {
			}
		}

		return file;
	}

	/**
	 * Names the file "rainalarm_" plus a ten-digit yyMMddHHmm stamp and .png or .gif, so two
	 * shares in the same minute use one name; a failed create is ignored and the caller tests
	 * existence.
	 */
	private File getUri(File parent) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		File file = null;

		if (!animatedPicture) {
			file = new File(parent, "rainalarm_" + sdf.format(new Date())
					+ ".png");
		} else {
			file = new File(parent, "rainalarm_" + sdf.format(new Date())
					+ ".gif");
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
		}

		return file;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Util.prepareCatcher(core.main);

		// A map view without a size cannot be drawn, so the share fails at once.
		final View view = core.imain.getMapView();

		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			final File file = getUri();

			if (file == null) {
				return false;
			} else {
				Intent send = new Intent(Intent.ACTION_SEND);
				// The share intent; the chooser is started below with it.
				send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				send.setType("image/*");

				String currentTimeText = core.main
						.getString(R.string.main_share3);

				generatePictureForSharing(view, file, currentTimeText, send);

				// Restarts the animation that ShareTaskPreparation paused.
				if (wasRunning) {
					if (core.mapx != null) {
						core.mapx.start(false);
					}
				}

				// A missing file or missing share text covers both a failed write and an
				// interrupted run that deleted it; a leftover file is removed.
				if (!file.exists() || !send.hasExtra(Intent.EXTRA_TEXT)) {
					file.delete();
					return false;
				} else {
					ContentValues values = new ContentValues(2);

					String mimeType = null;

					if (!animatedPicture) {
						mimeType = "image/png";
					} else {
						mimeType = "image/gif";
					}

					// The media store entry points at the file path and its content URI goes into
					// EXTRA_STREAM; a refused insert fails the share.
					values.put(Images.Media.MIME_TYPE, mimeType);
					values.put(Images.Media.DATA, file.getAbsolutePath());
					try {
						send.putExtra(Intent.EXTRA_STREAM, core.main
								.getContentResolver().insert(
										Images.Media.EXTERNAL_CONTENT_URI,
										values));
					} catch (UnsupportedOperationException e) {
						return false;
					} catch (IllegalArgumentException e) {
						return false;
					} catch (IllegalStateException e) {
						return false;
					}
					try {
						core.startActivity(Intent.createChooser(send,
								core.main.getString(R.string.main_share)));
					} catch (ActivityNotFoundException e) {
						return false;
					}

					// track share
					AnalyticsUtil.trackEvent("Map",
							String.format("Clicked Share Button animated: %s",
									Boolean.toString(animatedPicture)),
							core.trackingEnabled, core.main);

					return true;
				}
			}
		} else {
			return false;
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// Hides the controls even when kept visible and ends with the same hook as a normal
		// finish.
		core.controlOverlay.setVisibilityForce(View.GONE);

		core.checkInterstitial();
	}

	@Override
	protected void onCancelled(Boolean result) {
		// A cancel with a result takes the normal finish path, so the badge is restored, the
		// dialog ended and the failure dialog shown.
		onPostExecute(result);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!core.dark) {
			core.scale.setBackgroundResource(R.drawable.btn_md_normal_dark);
			core.scaleTV.setTextColor(0xccffffff);
			core.scaleTV_light.setTextColor(0xccffffff);
			core.scaleTV_heavy.setTextColor(0xccffffff);
			core.scaleI.setImageResource(R.drawable.arrow_white);
		}

		core.imain.afterShare();
		core.endDialog(434);

		if (result == null || !result) {
			core.showSingletonDialog(140);
		}
		core.checkInterstitial();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (!core.dark) {
			core.scale.setBackgroundResource(R.drawable.btn_md_normal_light);
			core.scaleTV.setTextColor(0xcc000000);
			core.scaleTV_light.setTextColor(0xcc000000);
			core.scaleTV_heavy.setTextColor(0xcc000000);
			core.scaleI.setImageResource(R.drawable.arrow_black);
		}
	}

	protected void stop2() {
		core.endDialog(434);
	}
}

/**
 * Gets the map ready for a share and then starts ShareTask.
 */
static class ShareTaskPreparation extends ParallelAsyncTask<Void, Void, Boolean> {
	final MainCore core;

	boolean wasRunning = false;
	boolean animatedPicture = false;

	public ShareTaskPreparation(MainCore c, boolean animatedPicture) {
		core = c;

		this.animatedPicture = animatedPicture;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		long start = System.currentTimeMillis();
		long now = start;

		// Only a missing map makes this fail; a map still loading after 30 seconds is shared as it
		// is.
		if (core.mapx == null) {
			return false;
		}

		// wait up to 30 seconds for the map to finish loading; an interrupt ends the wait
		while (core.mapx != null && core.mapx.isLoading()
				&& now - start < 30000) {
			// Set before sleeping so an interrupted sleep leaves it there and the time test ends
			// the loop.
			now = Long.MAX_VALUE;

			try {
				Thread.sleep(500);
				now = System.currentTimeMillis();
			} catch (InterruptedException e) {
			}
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// On failure the preparation cleans up like a failed share; otherwise ShareTask takes
		// over, with wasRunning so it can restart the animation.
		if (result == null || !result) {
			core.imain.afterShare();
			core.endDialog(434);
			core.showSingletonDialog(140);
			core.checkInterstitial();
		} else {
			core.shareTask = new ShareTask(core, wasRunning, animatedPicture);
			core.shareTask.executeParallel();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		core.pauseInterstitial();

		// Records whether the animation ran and pauses it so frames stay fixed; for a GIF the map
		// goes to the first frame and loads all frames before the wait.
		if (core.mapx != null) {
			wasRunning = core.mapx.isRunning();

			if (wasRunning) {
				core.mapx.pause();
			}
		}

		core.imain.beforeShare();

		if (animatedPicture && core.mapx != null) {
			core.mapx.first();

			core.mapx.loadAll();
		}

		core.showSingletonDialog(434);
	}

	protected void stop2() {
		core.endDialog(434);

		core.checkInterstitial();
	}
}

/**
 * Runs the settings migration between the two version codes behind DIALOG_REFRESHINGX3 (334), then
 * checks whether the watch update dialog is due.
 */
static class UpdateTask extends ParallelAsyncTask<int[], Void, Void> {

	final MainCore core;

	UpdateTask(MainCore c) {
		core = c;
	}

	@Override
	protected Void doInBackground(int[]... major) {
		Util.prepareCatcher(core.main);

		// major[0] is {new, old}, as packed by onCreate.
		Updater.doUpdate(core.main, major[0][0], major[0][1]);


		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		core.endDialog(334);

		if (SWService.hasSmartWatch2(core.main)) {
			core.checkSmartWatch2Update();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		core.showSingletonDialog(334);
	}
}
}
