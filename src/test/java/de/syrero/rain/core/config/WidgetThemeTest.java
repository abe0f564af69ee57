/*
 * Builds the WidgetTheme activity under Robolectric with a widget id in the launch intent, then
 * idles the main looper so its dialog is showing. Each test then acts on that dialog by picking a
 * type and confirming, or by cancelling. Afterwards it reads two things: the preference file that
 * Util.getPreferences keys by that widget id, and the result code and intent the activity set
 * before finishing.
 */
package de.syrero.rain.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The widget's configure activity: its theme dialog, the licence gate on the background choice, and
 * the theme it stores and hands back to the widget host.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetThemeTest {

    @Test
    public void configureStoresTheChosenThemeAndReturnsTheWidgetId() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WidgetTheme.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        ActivityController<WidgetTheme> controller = Robolectric.buildActivity(WidgetTheme.class, intent).setup();
        // The dialog is shown from work posted to the main looper, so getLatestDialog would find
        // nothing without this idle.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // no licence here: the upgrade row names the Plus app and the background stays locked
        TextView fullName = dialog.findViewById(R.id.widgetTheme_fullName);
        assertEquals(app.getString(Util.getAppNamePlus(app)), fullName.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.widgetTheme_full).getVisibility());
        assertFalse(dialog.findViewById(R.id.bg).isEnabled());

        // the type list runs holo, compact, classic: position 1 is type 1
        Spinner type = dialog.findViewById(R.id.type);
        assertEquals(0, type.getSelectedItemPosition());
        type.setSelection(1);
        // Idling lets the spinner's posted selection callback run before the positive button reads
        // the choice.
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both keys are read from the preference file of widget 7, the id passed in the intent.
        assertEquals(1, Util.getPreferences(app, 7).getInt("widgetTheme_type", -1));
        // The background stays 0 because the unlicensed dialog keeps the bg control disabled.
        assertEquals(0, Util.getPreferences(app, 7).getInt("widgetTheme_bg", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The result intent must echo the same widget id it was launched with, 7 here.
        assertEquals(7, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void leavingWithoutChoiceCancelsThePlacement() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WidgetTheme.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8);
        ActivityController<WidgetTheme> controller = Robolectric.buildActivity(WidgetTheme.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // cancel() takes the same path as a back press or an outside tap, not the positive or
        // negative button.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        // Cancelling writes no preferences at all for widget 8, not even the default type.
        assertFalse(Util.getPreferences(app, 8).contains("widgetTheme_type"));
    }
}
