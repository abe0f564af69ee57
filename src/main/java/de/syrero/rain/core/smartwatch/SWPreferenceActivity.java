/*
 * Settings screen for the smartwatch extension, with its layout chosen by whether
 * Util.isPlusAndLicensed holds. The basic layout adds a "pro" entry that opens a URL through
 * ACTION_VIEW and falls back to an alert dialog when no activity can handle it. The help and
 * settings entries start activities with widgetId and realWidgetId set to -1. The "notisettings"
 * checkbox mirrors the key "sw2_notification" (default true) in the widget -1 preferences and
 * writes it back on every change.
 */
package de.syrero.rain.core.smartwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import de.syrero.rain.core.Help;
import de.syrero.rain.core.R;
import de.syrero.rain.core.config.RainAlarmBasic;
import de.syrero.rain.core.config.RainConfigure;
import de.syrero.rain.core.util.Util;

public class SWPreferenceActivity extends PreferenceActivity {

	/**
	 * Handled by onCreateDialog and shown when the pro URL cannot be opened.
	 */
	private static final int DIALOG_NOT_AVAILABLE = 134;
	
	/**
	 * Preferences for widget id -1, read for the checkbox's initial state and written by its
	 * listener.
	 */
	SharedPreferences gp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Util.isPlusAndLicensed(this)) {
			addPreferencesFromResource(R.xml.sw_preferences_plus);
		} else {
			addPreferencesFromResource(R.xml.sw_preferences);
			
			Preference p = findPreference("pro");
			p.setTitle(Util.getAppNamePlus(this));
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// getFullUrl yields a resource id, resolved to text here before parsing it as
					// a Uri.
					String url = getText(Util.getFullUrl(SWPreferenceActivity.this)).toString();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						showDialog(DIALOG_NOT_AVAILABLE);
					}

					// Returning true marks the click as handled in both the success and fallback
					// paths.
					return true;
				}

			});
		}

		Preference button = findPreference("help");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {	
				Intent intent = new Intent(SWPreferenceActivity.this,
							Help.class);
				intent.putExtra("widgetId", -1);
				intent.putExtra("realWidgetId", -1);
				startActivity(intent);
				return true;
			}

		});

		button = findPreference("settings");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent;
				// The license check runs again at click time, so the target screen follows the
				// current state.
				if(Util.isPlusAndLicensed(SWPreferenceActivity.this)) {
					intent = new Intent(SWPreferenceActivity.this,
								RainConfigure.class);
				} else {
					intent = new Intent(SWPreferenceActivity.this,
								RainAlarmBasic.class);
				}

				intent.putExtra("widgetId", -1);
				intent.putExtra("realWidgetId", -1);
				
				startActivity(intent);

				return true;
			}

		});

		gp = Util.getPreferences(this, -1);
		
		CheckBoxPreference check = (CheckBoxPreference) findPreference("notisettings");
		
		// The checked state comes from gp on each creation, so it shows the stored value rather
		// than the checkbox's own persisted one.
		check.setChecked(gp.getBoolean("sw2_notification", true));
		
		check.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences.Editor edit = gp.edit();
				// A CheckBoxPreference delivers its new value as a Boolean; returning true lets
				// the checkbox take the new state.
				edit.putBoolean("sw2_notification", (Boolean) newValue);
				Util.commit(edit);
				
				return true;
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Only DIALOG_NOT_AVAILABLE builds a dialog here, an alert whose OK button and cancel just
		// dismiss it; other ids go to the superclass.
		switch(id) {
		case DIALOG_NOT_AVAILABLE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.notAvailable)
	               .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                   }
	               })
	               .setTitle(android.R.string.dialog_alert_title)
	               .setIcon(android.R.drawable.ic_dialog_alert)
	               .setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	        dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
