package de.syrero.rain.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.core.config.WidgetThemeFragmentActivity;

import stubs.server.RadarServer;
import unnamed.LocationHelper;
import unnamed.ViewIds;
import unnamed.WidgetIdLookup;

/**
 * The rain widget from the widget host: placing it schedules the update of its location, the
 * update shows the rain that the radar stand-in computes from the test's frames, a tap opens the
 * main screen for that widget, deleting it takes it off its location and stops its updates, after
 * boot and after an upgrade they start again, and a widget that is not thin keeps its values and the
 * type chosen in its configure screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RainWidgetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    AppWidgetManager manager;
    RadarServer radar;
    int widgetId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // the provider that the system reads from the manifest, for the app's own profile (null)
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, RainAppWidgetProvider.class);
        info.providerInfo = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        shadowOf(manager).addInstalledProvidersForProfile(null, info);
        Stand.device(app);
        Stand.mainLocation(app);
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);
        widgetId = shadowOf(manager).createWidget(RainAppWidgetProvider.class, R.layout.rain_appwidget_holo_dark);
    }

    @After
    public void tearDown() {
        Stand.stop(radar);
    }

    /** The waiting update work of the main location, of the kind "_updateW_" or periodic "_updateWP_". */
    List<WorkInfo> waiting(String kind) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(app.getPackageName() + kind + "null").get();
        work.removeIf(w -> w.getState() != WorkInfo.State.ENQUEUED);
        return work;
    }

    @Test
    public void placedWidgetShowsTheRainOfItsLocationAndOpensTheMainScreen() throws Exception {
        assertEquals(1, waiting("_updateW_").size());

        Data input = new Data.Builder().putString("locationId", null).putLong("now", System.currentTimeMillis()).build();
        new WidgetUpdaterService(app, Stand.parameters(app, input, "update")).doWork();

        View view = shadowOf(manager).getViewFor(widgetId);
        assertEquals(View.VISIBLE, view.findViewById(ViewIds.displays).getVisibility());
        assertEquals(100, ((ProgressBar) view.findViewById(ViewIds.proximity)).getProgress());
        view.findViewById(android.R.id.background).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MyVariant.getInstance(app).getMainClass().getName(), main.getComponent().getClassName());
        assertEquals(widgetId, main.getIntExtra("realWidgetId", -1));
    }

    @Test
    public void deletedWidgetStopsTheUpdatesOfItsLocation() throws Exception {
        assertEquals(1, waiting("_updateWP_").size());
        assertArrayEquals(new int[]{widgetId}, LocationHelper.getWidgetIds(app, null));

        // the host drops the widget, then tells the app (Robolectric's host has no delete: the id goes to
        // another app's provider)
        shadowOf(manager).bindAppWidgetId(widgetId, new ComponentName("other.app", "other.app.Provider"));
        new RainAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

        assertTrue(waiting("_updateWP_").isEmpty());
        // its id leaves its location's widgets
        assertTrue(LocationHelper.getPreferences(app, null).getStringSet("widgets", Collections.emptySet()).isEmpty());
    }

    @Test
    public void afterBootTheWidgetsUpdateIsScheduledLater() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // the update that placing it enqueued is replaced by one 44 s later
        List<WorkInfo> update = waiting("_updateW_");
        assertEquals(1, update.size());
        assertTrue(update.get(0).getInitialDelayMillis() > 40000);
    }

    @Test
    public void aWideWidgetShowsItsValuesAndStaysClassicWhenConfiguredSo() throws Exception {
        // a widget three cells wide and two high is no thin widget: the holo layout shows its values
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        manager.updateAppWidgetOptions(widgetId, size);
        Data input = new Data.Builder().putString("locationId", null).putLong("now", System.currentTimeMillis()).build();
        new WidgetUpdaterService(app, Stand.parameters(app, input, "update")).doWork();
        TextView strength = shadowOf(manager).getViewFor(widgetId).findViewById(ViewIds.strengthValue);
        assertEquals(View.VISIBLE, strength.getVisibility());
        assertTrue(strength.getText().length() > 0);

        // the host's configure screen: Classic, the last type, is stored as Classic
        WidgetThemeFragmentActivity config = Robolectric.buildActivity(WidgetThemeFragmentActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) config.getSupportFragmentManager().findFragmentByTag("Main"))
                .findPreference("widget_" + widgetId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) config.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((Spinner) dialog.findViewById(ViewIds.type)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WidgetIdLookup.getPreferences(app, widgetId).getInt("widgetTheme_type", -1));
    }

    @Test
    public void afterAnUpgradeTheWidgetsTheLocationAndTheAlarmsAreUpdated() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        UUID placed = waiting("_updateW_").get(0).getId();
        // Android sends it without data
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotEquals(placed, waiting("_updateW_").get(0).getId());
        assertEquals(1, work.getWorkInfosByTag(app.getPackageName() + "_checkLocationService").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork(app.getPackageName() + "_gcmRegister_null").get().size());
    }
}
