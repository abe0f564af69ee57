/*
 * Edits one rain alarm of a location as a preference screen whose values live in that alarm's own
 * shared preferences file, named by AlarmDatabase. onCreatePreferences reads the location, alarm
 * id and add mode from the activity intent, then loads or creates the alarm and wires listeners
 * that write each change back through Utils.updateAlarm or AlarmState.update. The same class also
 * serves the "conditions_advanced" subscreen: a second instance is pushed with that root key, and
 * only the root instance (preferenceRoot null) owns the test, delete and cleanup duties. A radius
 * picked on the map comes back through onActivityResult and, if too small, waits in pendingRadius
 * for confirmation in dialog 55.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.android.core.config.TimeDialogPreference;
import de.syrero.android.core.util.TtsUtil;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.config.FloatDialogPreference;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.Utils;
import de.syrero.rain.usa.config.MapRadius;

/**
 * Implements the preference callbacks so this fragment opens its own custom dialogs and nested
 * screen, and hands itself out as the callback fragment.
 */
public class AlarmFragment extends BasePreferenceFragment implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, CallbackFragmentProvider {

	/**
	 * Parallel to sensitivityAreas: index i of both arrays is the preset chosen by sensitivity
	 * list value i, so value "1" means intensity 30 with area 2.5. updateSummaries searches for
	 * the pair to name the current preset.
	 */
	public static final int[] intensityLevels = {
			0, 30, 40
	};
	public static final float[] sensitivityAreas = {
			1, 2.5f, 5
	};

	/**
	 * Sentinel sound value: when an alarm's soundUri equals this string, the sound listener and
	 * startTestAlarm build a spoken text for TTS instead of treating it as a plain ringtone.
	 */
	public final static String ttsUri = new Uri.Builder().scheme("http").authority("rainalarm.tts.speech.uri").build().toString();

	/**
	 * Null on the root screen, "conditions_advanced" on the pushed subscreen instance;
	 * onCreateOptionsMenu and onDestroy branch on it.
	 */
	public String preferenceRoot = null;
	public String locationId = null;
	/**
	 * True while the alarm is a draft opened with the "add" extra; onDestroy deletes it unless the
	 * enable switch or the delete item cleared this flag first.
	 */
	public boolean addMode = false;
	public int alarmId;
	/**
	 * Set when the location-wide "alarm" flag is off while this alarm is enabled. Toggling the
	 * switch turns the flag back on; otherwise onDestroy restores the alarm's enabled state in the
	 * store.
	 */
	public boolean alarmWasDisabled = false;
	public SimpleFragmentActivity activity;

	public AlarmDatabase alarmStore;
	public Preference namePref = null;
	public IntegerDialogPreference intensityFromPref;
	public FloatDialogPreference areaFromPref;
	public TimeDialogPreference startPref;
	public TimeDialogPreference endPref;
	public ListPreference sensitivityPref;
	public IntegerDialogPreference notificationColorPref;
	public SharedPreferences prefs;
	public MenuItem deleteItem;
	/**
	 * Preview playback from the sound picker; stopPlayback stops and releases both this and
	 * ttsSpeaker, so at most one preview runs.
	 */
	public Ringtone ringtone = null;
	public TtsUtil ttsSpeaker = null;

	public Analytics analytics;

	/**
	 * Builds only dialog 55, the confirmation shown by onActivityResult when the chosen radius is
	 * below the minimum. Returns null when the fragment is detached or for any other id.
	 */
	@Override
	public Dialog createDialog(int dialogId) {
		if (getContext() == null) {
			return null;
		}
		switch (dialogId) {
		case 55: {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

			builder.setMessage(StringRes.config_radius_small).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming re-reads the alarm and saves the parked radius, then sets the
					// summary itself, because onActivityResult returned before updating it.
					AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);
					alarm.radius = pendingRadius;
					alarmStore.save(alarm, false);
					findPreference("radius").setSummary(MapRadius.format(getContext(), alarm.radius));

					Bundle params = new Bundle();
					params.putString("item_id", "radiusTooSmall_ignore");
					analytics.logEvent("click", params);

					// removeDialog drops the cached instance so the next too-small radius builds a
					// fresh dialog.
					getActivity().removeDialog(dialogId);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Cancel leaves the stored radius unchanged; only the analytics event is
					// logged.
					Bundle params = new Bundle();
					params.putString("item_id", "radiusTooSmall_cancel");
					analytics.logEvent("click", params);

					getActivity().removeDialog(dialogId);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back or outside tap counts as cancel and logs the same item.
					Bundle params = new Bundle();
					params.putString("item_id", "radiusTooSmall_cancel");
					analytics.logEvent("click", params);

					getActivity().removeDialog(dialogId);
				}
			}).setTitle(StringRes.main_advice).setIcon(DrawableResources.ic_report_problem_white_24dp);

			// Logged when the dialog is built, before the user answers.
			Bundle params = new Bundle();
			params.putString("item_id", "radiusTooSmall");
			analytics.logEvent("dialog", params);

			return builder.create();
		}
		default:
			return null;
		}
	}

	/**
	 * Names the preset matching an intensity/area pair, or the "advanced" text when none matches.
	 * Example: (30, 2.5) hits index 1 and shows the second entry of alarm_sensitivity_entries;
	 * (30, 5) matches nothing. An intensity of 10 is treated as 0 first, so (10, 1) matches preset
	 * 0.
	 */
	public void updateSummaries(int intensity, float area) {
		if (intensity == 10) {
			intensity = 0;
		}

		int pos = -1;

		for (int i = 0; i < intensityLevels.length; i++) {
			if (intensityLevels[i] == intensity && sensitivityAreas[i] == area) {
				pos = i;
				break;
			}
		}

		// On the subscreen instance this stays null because the root-only block never assigns it,
		// so only the intensity and area summaries are set there.
		if (sensitivityPref != null) {
			if (pos != -1) {
				String[] vals = getResources().getStringArray(ArrayRes.alarm_sensitivity_entries);
				sensitivityPref.setSummary(vals[pos]);
			} else {
				sensitivityPref.setSummary(getText(StringRes.config_advanced));
			}
		}

		// Both value summaries use the normalised intensity, so a stored 10 is displayed as 0.
		intensityFromPref.setSummary(String.format(getString(StringRes.config_alarm_precipitationValue), Utils.formatIntensity(getContext(), intensity)));
		areaFromPref.setSummary(String.format(getString(StringRes.config_alarm_precipitationValue), Utils.formatArea(getContext(), area)));
	}

	/**
	 * Stops the ringtone only if it is playing and always drops the reference; the TTS speaker is
	 * force-stopped and released. Called before each new preview, before a test alarm, on picker
	 * click and in onDestroy.
	 */
	public void stopPlayback() {
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		ringtone = null;
		if (ttsSpeaker != null) {
			ttsSpeaker.forceStop();
			ttsSpeaker = null;
		}
	}

	/**
	 * Sends AlarmService a fully built alarm intent for the current alarm with sample values, so
	 * the user sees and hears the configured notification, sound and vibration at once.
	 */
	public void startTestAlarm() {
		stopPlayback();

		Context context = getContext();
		long when = System.currentTimeMillis();

		AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);

		String intensity = null;
		String intensityUnit = null;
		String intensityText = null;
		String intensityValueText = null;
		String areaText = null;
		String speechIntensity = null;
		String speechArea = null;

		// With a location id the title is prefixed with the location's name; without one the alarm
		// name stands alone.
		String notiTitle = alarm.name;
		if (locationId != null) {
			String locationName = LocationHelper.getName(context, locationId);
			notiTitle = locationName + " " + notiTitle;
		}

		// Sample values derived from the alarm scale: with a scale of 6, alarmIntensity is 1 + 6/3
		// = 3 and alarmArea is 100 - 100*3/6 = 50.
		float alarmIntensity = 1 + Utils.getAlarmScale(context) / 3f;
		float alarmArea = 100 - 100 * alarmIntensity / Utils.getAlarmScale(context);

		// The text fields are filled only when a notification (types 1 to 3) or speech needs them;
		// otherwise they stay null and no later branch reads them.
		if (alarm.notificationType == 1 || alarm.notificationType == 2 || alarm.notificationType == 3 || ttsUri.equals(alarm.soundUri)) {
			// test values, they need not reflect real values but allow more predictable behavior for getting this test notification
			intensity = oneDecimalFormat.format(Utils.toDisplayValue(context, alarmIntensity));
			intensityUnit = Utils.getIntensityUnit(context);
			intensityText = Utils.formatIntensityWithUnit(context, intensity);
			intensityValueText = Utils.formatIntensity(context, 70.0);
			areaText = Utils.formatArea(context, 50.0);
			speechIntensity = Utils.formatIntensitySpeech(context, 70.0);
			speechArea = Utils.formatAreaSpeech(context, 50.0);
		}

		// The action carries the location id; a null id becomes "alarm_null" by string
		// concatenation.
		Intent service = new Intent("alarm_" + locationId, null, context, AlarmService.class);

		service.putExtra("locationId", locationId);
		service.putExtra("when", when);
		service.putExtra("alarmId", alarmId);

		service.putExtra("vibration", alarm.vibrationPattern > 0);
		// With alarmArea 50, ceil(50 / 33.333332) is 2, plus 1 gives a vibFactor of 3.
		service.putExtra("vibFactor", (int) Math.ceil(alarmArea / 33.333332F) + 1);
		service.putExtra("vibPattern", alarm.vibrationPattern);

		// Type 3 is the only notification type sent as repeating.
		if (alarm.notificationType == 3) {
			service.putExtra("repeating", true);
		}

		// The stored sound value is resolved through ResourceUris before it is passed on; the
		// speech text is added only for the TTS sentinel.
		if (alarm.soundUri != null) {
			service.putExtra("soundUri", ResourceUris.getSoundUri(context, alarm.soundUri));

			if (ttsUri.equals(alarm.soundUri)) {
				String speechText = context.getText(alarmIntensity == 0 ? StringRes.alarm_speechTextZero : StringRes.alarm_speechText).toString();
				// Argument order must match the placeholders of alarm_speechText: value, value
				// with unit, spoken intensity, spoken area, title, app name.
				speechText = String.format(speechText, intensity, intensityText, speechIntensity, speechArea, notiTitle, context.getString(StringRes.app_name));
				service.putExtra("speechText", speechText);
			}
		}

		// Same type test as the enabled state of notificationColorPref, so color is only sent when
		// it can be chosen.
		if (alarm.notificationType == 1 || alarm.notificationType == 2 || alarm.notificationType == 3) {
			String notiTicker = context.getText(alarmIntensity == 0 ? StringRes.alarm_notificationValueTickerZero : StringRes.alarm_notificationValueTicker).toString();
			notiTicker = String.format(notiTicker, intensity, intensityUnit, intensityValueText, areaText, notiTitle);
			service.putExtra("notiTicker", notiTicker);

			String notiText = context.getText(StringRes.alarm_notificationValueText2).toString();
			notiText = String.format(notiText, intensityValueText, areaText);
			service.putExtra("notiText", notiText);

			// The zero variant of the title is also chosen when the formatted intensity reads "0".
			String notiTitle2 = context.getText((alarmIntensity == 0 || intensity.equals("0")) ? StringRes.alarm_notificationValueTitle2Zero : StringRes.alarm_notificationValueTitle2).toString();
			notiTitle2 = String.format(notiTitle2, notiTitle, intensity, intensityUnit);
			service.putExtra("notiTitle", notiTitle2);

			service.putExtra("notiColor", alarm.notificationColor);
			// Type 1 gets priority 0; types 2 and 3 get 2.
			service.putExtra("notiPriority", alarm.notificationType == 1 ? 0 : 2);
		}

		AlarmService.start(context, service);
	}

	@Override
	public Fragment getCallbackFragment() {
		return this;
	}

	public float pendingRadius = 0;

	/**
	 * Handles request 9 from the radius map. The "radiusNew" extra defaults to the current radius,
	 * so a result without it counts as no change and only refreshes the summary.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
			AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);
			float radius = data.getFloatExtra("radiusNew", alarm.radius);
			if (radius != alarm.radius) {
				if (radius < Utils.getMinRadius(getContext())) {
					// A radius below Utils.getMinRadius is parked rather than saved; dialog 55
					// saves it only if the user confirms.
					pendingRadius = radius;
					// Returning here skips the summary update below; the dialog's OK handler does
					// it instead.
					getActivity().showDialog(55);
					return;
				} else {
					alarm.radius = radius;
					alarmStore.save(alarm, false);
				}
			}
			findPreference("radius").setSummary(MapRadius.format(getContext(), alarm.radius));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if ((preferenceRoot == null || preferenceRoot.equals("conditions_advanced")) && getActivity() instanceof AppCompatActivity) {
			menu.add(Menu.NONE, 15, 1, StringRes.help).setIcon(DrawableResources.help_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (preferenceRoot == null) {
			menu.add(Menu.NONE, 11, 2, StringRes.config_alarm_test).setIcon(DrawableResources.ic_playlist_add_check_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			deleteItem = menu.add(Menu.NONE, 6, 3, StringRes.settings_menu_delete).setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_delete_white_24dp));
			deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		preferenceRoot = rootKey;

		analytics = Analytics.forContext(getContext());

		setHasOptionsMenu(true);

		activity = (SimpleFragmentActivity) getActivity();

		Intent intent = activity.getIntent();
		if (intent.hasExtra("locationId")) {
			locationId = intent.getStringExtra("locationId");
		}

		addMode = intent.getBooleanExtra("add", false);
		alarmId = intent.getIntExtra("alarmId", -1);

		// Only an existing alarm gets Utils.clearAlarmState here; a new draft skips it.
		if (!addMode) {
			Utils.clearAlarmState(activity, locationId, alarmId, false);
		}

		alarmStore = new AlarmDatabase(activity, locationId);

		AlarmDatabase.Alarm alarm;

		// getAlarm throws IllegalStateException for an unknown id. In add mode that is expected
		// and a record is created with the intent's id; otherwise the error is reported with the
		// "from" extra.
		try {
			alarm = alarmStore.getAlarm(alarmId);
		} catch (IllegalStateException e) {
			if (addMode) {
				alarm = alarmStore.createAlarm(alarmId);
			} else {
				ErrorLogger.report(intent.getStringExtra("from"), e);
				// alarm has not been found, we can't continue
				return;
			}
		}

		// Must precede setPreferencesFromResource so the inflated preferences read and persist in
		// this alarm's own file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(alarmStore.getAlarmPrefsName(alarmId));

		String name = alarm.name;
		// A null or blank name falls back to the "no name" string for the title and name summary.
		if (name == null || name.trim().isEmpty()) {
			name = getString(StringRes.config_location_noname);
		}

		activity.setTitle(name);

		setPreferencesFromResource(XmlRes.preferences_alarm, rootKey);

		// Location-level preferences, separate from the per-alarm file; they hold the
		// location-wide "alarm" flag and feed the playback stream value.
		prefs = LocationHelper.getPreferences(getContext(), locationId);

		// Root-screen preferences only; the subscreen skips this block, leaving these fields null
		// there.
		if (rootKey == null) {
			namePref = findPreference("name");
			namePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Rejects the change when the fragment is no longer attached, since the
					// handler needs the activity and resources.
					if (!isAdded()) {
						return false;
					}
					activity.setTitle((CharSequence) newValue);
					preference.setSummary((CharSequence) newValue);

					AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);

					// Utils.updateAlarm takes every field, so the others are re-read from the
					// store and only the name changes.
					Utils.updateAlarm(activity, locationId, alarmId, (String) newValue, alarm.notificationType, alarm.notificationColor, alarm.soundUri, DeviceUtil.getPreferenceValue(LocationHelper.getPreferences(activity, locationId)), false);

					return true;
				}
			});
			namePref.setSummary(name);

			final SwitchPreference enabled = (SwitchPreference) findPreference("enabled");
			enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					// The first toggle after a location-wide disable turns the location alarm back
					// on and clears its enable/disable timing and snooze hint keys.
					if (alarmWasDisabled) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("alarm", true);
						edit.remove("alarmsEnabledTime");
						edit.remove("alarmsDisabledTime");
						edit.remove("snoozeHint");
						edit.apply();
						alarmWasDisabled = false;

						SharedPreferences dPrefs = LocationHelper.getPreferences(getContext(), null);
						// Without notification permission the runtime request is tried while the
						// counter is 0, 1 or 2, raising it each time; once it reaches 3 the app
						// settings page opens instead. Granting resets the counter.
						if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
							int notificationShowed = dPrefs.getInt("notificationPermissionRequested2", 0);
							if (notificationShowed > 2) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
								intent.setData(uri);
								startActivityForResult(intent, 522111);
							} else {
								requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 522111);
								dPrefs.edit().putInt("notificationPermissionRequested2", notificationShowed + 1).apply();
							}
						} else {
							dPrefs.edit().remove("notificationPermissionRequested2").apply();
						}
					}
					// Any toggle of the switch ends add mode: the result becomes OK and the flag
					// is cleared, so onDestroy keeps the alarm instead of deleting it.
					if (addMode) {
						addMode = false;

						getActivity().setResult(Activity.RESULT_OK);
						Utils.clearAlarmState(getContext(), locationId, alarmId, false);
					}

					if ((Boolean) newValue) {
						preference.setTitle(StringRes.config_alarm_enabled);
					} else {
						preference.setTitle(StringRes.config_alarm_disabled);
					}

					return true;
				}
			});
			// When the location-wide flag is off the alarm is shown as off; the change is only in
			// memory and is undone in onDestroy if the user leaves the switch alone.
			if (!prefs.getBoolean("alarm", true) && alarm.enabled) {
				alarmWasDisabled = true;
				alarm.enabled = false;
				enabled.setChecked(false);
			}
			if (alarm.enabled) {
				enabled.setTitle(StringRes.config_alarm_enabled);
			} else {
				enabled.setTitle(StringRes.config_alarm_disabled);
			}

			Preference startEnd = findPreference("start_end");
			startEnd.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_timelapse_white_24dp));
			startEnd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					// Both branches reset start and end to 0 and persist them, then refresh
					// AlarmState.
					if ((Boolean) newValue) {
						startPref.setValue(0);
						startPref.persistValue();
						endPref.setValue(0);
						endPref.persistValue();
					} else {
						startPref.setValue(0);
						startPref.persistValue();
						endPref.setValue(0);
						endPref.persistValue();
					}

					AlarmState.update(getContext(), locationId, "AlarmFragment.startEnd");
					return true;
				}
			});

			startPref = (TimeDialogPreference) findPreference("start");
			startPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					AlarmState.update(getContext(), locationId, "AlarmFragment.start");
					return true;
				}
			});
			endPref = (TimeDialogPreference) findPreference("end");
			endPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					AlarmState.update(getContext(), locationId, "AlarmFragment.end");
					return true;
				}
			});
			sensitivityPref = (ListPreference) findPreference("sensitivity");
			sensitivityPref.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_brightness_medium_white_24dp));
			sensitivityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					// The list value is an index into the preset arrays: "2" gives intensity 40
					// and area 5. Both are persisted so the advanced screen shows them.
					int i = Integer.parseInt((String) newValue);
					int intensity = intensityLevels[i];
					float area = sensitivityAreas[i];

					intensityFromPref.setValue(intensity);
					intensityFromPref.persistValue();
					areaFromPref.setValue(area);
					areaFromPref.persistValue();

					updateSummaries(intensity, area);
					AlarmState.update(getContext(), locationId, "AlarmFragment.sensitivity");
					return true;
				}
			});
			Preference advanced = findPreference("conditions_advanced");
			advanced.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_more_horiz_white_24dp));

			ListPreference notification = (ListPreference) findPreference("notification");
			notification.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.notification));
			notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					String value = (String) newValue;
					int intValue = Integer.parseInt(value);
					ListPreference lPreference = (ListPreference) preference;

					// The summary is taken from the entry matching the new value.
					int index = lPreference.findIndexOfValue(value);
					preference.setSummary(lPreference.getEntries()[index]);

					// Keeps the color setting enabled only for notification types 1 to 3, matching
					// what startTestAlarm sends.
					notificationColorPref.setEnabled(intValue == 1 || intValue == 2 || intValue == 3);

					AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);

					Utils.updateAlarm(activity, locationId, alarmId, alarm.name, intValue, alarm.notificationColor, alarm.soundUri, DeviceUtil.getPreferenceValue(LocationHelper.getPreferences(activity, locationId)), true);

					return true;
				}
			});
			int index = notification.findIndexOfValue(Integer.toString(alarm.notificationType));
			notification.setSummary(notification.getEntries()[index]);

			ListPreference vibration = (ListPreference) findPreference("vibration");
			vibration.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_vibration_white_24dp));
			vibration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					int intValue = Integer.parseInt((String) newValue);

					// Vibration entries are indexed directly by the value, so the list values must
					// be 0 to n-1; the same holds for alarm.vibrationPattern below.
					preference.setSummary(getResources().getStringArray(ArrayRes.alarm_vibration_entries)[intValue]);

					// Picking a pattern other than 0 plays it once as a preview.
					if (intValue > 0) {
						Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
						Util.vibrate(vibrator, 4, intValue);
					}

					return true;
				}
			});
			vibration.setSummary(getResources().getStringArray(ArrayRes.alarm_vibration_entries)[alarm.vibrationPattern]);

			Preference sound = findPreference("sound");
			sound.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_volume_up_white_24dp));
			sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					String newString = (String) newValue;
					// An empty string means silent and is stored as null.
					if (newString != null && newString.length() == 0) {
						newString = null;
					}

					ResourceUris.setSoundSummary(preference, newString);
					// Any running preview stops before the new one starts.
					stopPlayback();

					if (newString != null) {
						Context context = getContext();
						int stream = DeviceUtil.getPreferenceValue(prefs);

						if (newString.equals(ttsUri)) {
							String locationName = LocationHelper.getName(context, locationId);

							String notiTitle = locationName + " " + namePref.getSummary();
							// Fixed sample values build a preview sentence in the same format as a
							// real spoken alarm.
							float intensity = 8.6f;
							String intensityStr = oneDecimalFormat.format(Utils.toDisplayValue(context, intensity));
							float area = 23;

							StringBuilder text = new StringBuilder();
							text.append(context.getText(StringRes.config_alarm_sound_tts_example).toString()).append(" ");
							String speechText = context.getText(StringRes.alarm_speechText).toString();
							speechText = String.format(speechText, intensityStr, Utils.formatIntensityWithUnit(context, intensityStr), Utils.formatIntensitySpeech(context, 18), Utils.formatAreaSpeech(context, area), notiTitle, context.getString(StringRes.app_name));
							text.append(speechText);

							// Kept in the field so stopPlayback can interrupt the preview.
							ttsSpeaker = TtsUtil.getInstance();

							// A null location id is passed as the string "null".
							ttsSpeaker.speak(context, text.toString(), stream, locationId == null ? "null" : locationId, getString(StringRes.language));
						} else {
							String resolvedUri = ResourceUris.getSoundUri(context, newString);
							ringtone = RingtoneManager.getRingtone(context, Uri.parse(resolvedUri));

							// RingtoneManager.getRingtone can return null for an unplayable URI,
							// in which case no preview plays.
							if (ringtone != null) {
								ringtone.setStreamType(stream);
								ringtone.play();
							}
						}
					}

					AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);

					Utils.updateAlarm(activity, locationId, alarmId, alarm.name, alarm.notificationType, alarm.notificationColor, newString, DeviceUtil.getPreferenceValue(LocationHelper.getPreferences(activity, locationId)), true);

					return true;
				}
			});
			ResourceUris.setSoundSummary(sound, alarm.soundUri);
			// Opening the picker again stops any running preview.
			sound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					stopPlayback();
					return true;
				}
			});

			notificationColorPref = (IntegerDialogPreference) findPreference("notificationColor");
			notificationColorPref.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_color_lens_white_24dp));
			// The initial enabled state uses the same type test as the notification listener.
			notificationColorPref.setEnabled(alarm.notificationType == 1 || alarm.notificationType == 2 || alarm.notificationType == 3);
			notificationColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int intValue = (Integer) newValue;

					AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);

					Utils.updateAlarm(activity, locationId, alarmId, alarm.name, alarm.notificationType, intValue, alarm.soundUri, DeviceUtil.getPreferenceValue(LocationHelper.getPreferences(activity, locationId)), true);

					return true;
				}
			});

			Preference dnd = findPreference("override_dnd");
			dnd.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.do_not_disturb_on_24dp));
			dnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!isAdded()) {
						return false;
					}

					// Clears alarm state for this alarm, then stores the DND preference DeviceUtil
					// derives for this alarm id and location.
					Utils.clearAlarmState(getContext(), locationId, alarmId, false);

					DeviceUtil.setDndPreference(getContext(), DeviceUtil.getDndPreference(getContext(), Integer.toString(alarmId), locationId));

					return true;
				}
			});

			Preference testPlaceholder = findPreference("test_placeholder");
			testPlaceholder.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_playlist_add_check_white_24dp));
		}

		// The intensity and area preferences are set on both screens; they must be assigned before
		// updateSummaries below and before the sensitivity listener writes to them.
		intensityFromPref = (IntegerDialogPreference) findPreference("intensityFrom");
		intensityFromPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!isAdded()) {
					return false;
				}
				// The change listener runs before the new value is persisted, so the partner value
				// is read from the alarm's file (default 0) and combined with the new one.
				updateSummaries((Integer) newValue, getPreferenceManager().getSharedPreferences().getFloat("areaFrom", 0));

				return true;
			}
		});
		areaFromPref = (FloatDialogPreference) findPreference("areaFrom");
		areaFromPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!isAdded()) {
					return false;
				}
				updateSummaries(getPreferenceManager().getSharedPreferences().getInt("intensityFrom", 0), (Float) newValue);

				return true;
			}
		});

		// Initial summaries come from the stored alarm record.
		updateSummaries(alarm.intensityFrom, alarm.areaFrom);

		// Subscreen-only preferences: weekdays and radius.
		if (rootKey != null && rootKey.equals("conditions_advanced")) {

			IntegerDialogPreference daysOfWeekPref = (IntegerDialogPreference) findPreference("weekdays");
			daysOfWeekPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (!isAdded()) {
						return false;
					}
					DayOfWeek.updateSummary((IntegerDialogPreference) preference);
					return true;
				}
			});
			DayOfWeek.updateSummary(daysOfWeekPref);

			Preference radiusPref = findPreference("radius");
			radiusPref.setSummary(MapRadius.format(getContext(), alarm.radius));
		}

		Activity activity = getActivity();
		// A draft reports cancelled until the enable switch is toggled; an existing alarm reports
		// OK.
		activity.setResult(addMode ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (preferenceRoot == null) {
			stopPlayback();

			if (addMode) {
				// A draft never confirmed by the switch is discarded.
				alarmStore.delete(alarmId);
			} else {
				// Undoes the in-memory disable from onCreatePreferences when the user never
				// toggled the switch; a missing alarm is ignored.
				if (alarmWasDisabled) {
					try {
						AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);
						if (!alarm.enabled) {
							alarm.enabled = true;
							alarmStore.save(alarm, false);
						}
					} catch (IllegalStateException e) {

					}
				}
				// With no location id, LocationHelper.checkLocationService runs before the
				// AlarmState update.
				if (locationId == null) {
					LocationHelper.checkLocationService(getContext(), "AlarmFragment.onDestroy");
				}
				AlarmState.update(getContext(), locationId, "AlarmFragment.onDestroy");
			}
			// Runs for drafts and edited alarms alike.
			new CleanupTask(getContext(), locationId).execute();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 11:
			Bundle params = new Bundle();
			params.putString("item_id", "test");
			analytics.logEvent("menu", params);

			startTestAlarm();
			return true;
		case 6:

			params = new Bundle();
			params.putString("item_id", "delete");
			analytics.logEvent("menu", params);

			// Removes the alarm from the store; a draft reports cancelled, an existing alarm is
			// also removed from its location through DeviceUtil.
			alarmStore.delete(alarmId);
			if (addMode) {
				addMode = false;
				getActivity().setResult(Activity.RESULT_CANCELED);
			} else {
				DeviceUtil.removeAlarmFromLocation(getContext(), Integer.toString(alarmId), locationId);
			}
			// This is the SimpleFragmentActivity field; the local variable of case 15 is not yet
			// in scope here.
			activity.finish();
			return true;
		case 15:

			params = new Bundle();
			params.putString("item_id", "alarm_help");
			analytics.logEvent("menu", params);

			FragmentActivity activity = getActivity();
			if (activity instanceof AppCompatActivity) {
				HowToNotificationFragment.showHowTo((AppCompatActivity) activity);
			}
			// Help falls through to the superclass result instead of returning true.
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {

		Bundle params = new Bundle();
		params.putString("item_id", "alarm_" + pref.getKey());
		analytics.logEvent("dialog", params);

		if (pref.getKey().equals("start") || pref.getKey().equals("end")) {
			StartEndDialog dialog = new StartEndDialog();
			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putString("key", pref.getKey());
			dialog.setArguments(dialogArgs);
			dialog.setTargetFragment(this, 0);
			// Uses the tag PreferenceFragmentCompat uses for its own preference dialogs.
			dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (pref.getKey().equals("intensityFrom")) {
			IntensityDialog dialog = new IntensityDialog();

			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putString("key", pref.getKey());

			SharedPreferences prefs = LocationHelper.getPreferences(getContext(), null);
			// With notificationStyle "0" (the default) the intensity dialog runs 1 to 10 in steps
			// of 1 with divisor 0.1; any other style runs 10 to 100 in steps of 10.
			if (prefs.getString("notificationStyle", "0").equals("0")) {
				dialogArgs.putInt("start", 1);
				dialogArgs.putInt("end", 10);
				dialogArgs.putInt("step", 1);
				dialogArgs.putBoolean("from", true);
				dialogArgs.putDouble("divisor", 0.1);
			} else {
				dialogArgs.putInt("start", 10);
				dialogArgs.putInt("end", 100);
				dialogArgs.putInt("step", 10);
				dialogArgs.putBoolean("from", true);
			}
			dialog.setArguments(dialogArgs);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (pref.getKey().equals("areaFrom")) {
			AreaDialog dialog = new AreaDialog();

			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putString("key", pref.getKey());
			dialog.setArguments(dialogArgs);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (pref.getKey().equals("weekdays")) {

			DayOfWeek dialog = new DayOfWeek();

			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putString("key", pref.getKey());
			dialogArgs.putInt("icon", DrawableResources.ic_date_range_white_24dp);
			dialog.setArguments(dialogArgs);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (pref.getKey().equals("sound")) {

			ResourceUris dialog = new ResourceUris();

			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putString("key", pref.getKey());
			dialog.setArguments(dialogArgs);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (pref.getKey().equals("notificationColor")) {
			ColorDialog dialog = new ColorDialog();

			Bundle dialogArgs = new Bundle(1);
			dialogArgs.putString("key", pref.getKey());
			dialog.setArguments(dialogArgs);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			return true;
		}
		return false;
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen pref) {

		Bundle params = new Bundle();
		params.putString("item_id", "alarm_" + pref.getKey());
		analytics.logEvent("preferenceStart", params);

		final String key = pref.getKey();
		if (key != null) {
			// The test placeholder acts as a button and never opens a screen.
			if (key.equals("test_placeholder")) {
				startTestAlarm();
				return true;
			} else if (pref.getKey().equals("radius")) {
				AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);
				Intent intent = new Intent(getContext(), MapRadius.class);
				intent.setAction("none");
				intent.putExtra("locationId", locationId);
				intent.putExtra("radius", alarm.radius);
				// Request code 9 is matched in onActivityResult, which receives the new radius.
				startActivityForResult(intent, 9);
				return true;
			} else if (pref.getKey().equals("conditions_advanced")) {
				try {
					// Pushes a new instance of this class with the subscreen key as root, so its
					// onCreatePreferences gets "conditions_advanced" and back returns here.
					Fragment fragment = getClass().newInstance();
					Bundle args = new Bundle(1);
					args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
					fragment.setArguments(args);
					getActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentActivity, fragment).addToBackStack(null).commit();

					return true;
				} catch (Exception e) {
					// If instantiation fails the error is logged and false lets the default
					// handling run.
					ErrorReporter.getInstance().logError(e);
				}
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			AlarmDatabase.Alarm alarm = alarmStore.getAlarm(alarmId);

			// update summaries, values may have changed
			updateSummaries(alarm.intensityFrom, alarm.areaFrom);

			Preference radiusPref = findPreference("radius");
			radiusPref.setSummary(MapRadius.format(getContext(), alarm.radius));
		} catch (IllegalStateException e) {

		}
	}
}
