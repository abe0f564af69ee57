/*
 * Shows an advanced settings screen that edits SharedPreferences either for one widget instance or
 * for the app-wide default configuration. onCreateView reads the widget id from the host
 * activity's intent, opens the matching preferences plus the global ones, and wires each row so a
 * click toggles or changes a stored value, commits it and mirrors it into a checkbox or label. The
 * name and volume rows ask the activity to show a dialog, which the activity builds through
 * onCreateDialog. The revert menu item calls backToDefaults, which removes the stored keys and
 * resets the views. All fields are assigned in onCreateView, so the click handlers, dialogs and
 * backToDefaults depend on that method having run first.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.DialogCreator;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

public class RainConfigureAdvancedFragment extends Fragment implements RainAConstants, Defaults, DialogCreator {

	/**
	 * Dialog ids passed to the activity's showDialog and matched in onCreateDialog and in the
	 * removeDialog calls.
	 */
	static final private int DIALOG_VOLUME = 8;

	static final private int DIALOG_NAME = 5;

	private TextView volumeValue;

	/**
	 * Holds one of the AudioManager stream constants; set only through updateVolumeValue and used
	 * to preselect the choice in the volume dialog.
	 */
	private int volume;

	View inner;

	CheckBox instancesCB;

	TextView nameTV;

	EditText dialogText;

	CheckBox backgroundCB;

	CheckBox wifiCB;

	CheckBox ignoreAirplaneCB;

	CheckBox ignoreSystemBackgroundCB;

	CheckBox intervalDynamicCB;

	CheckBox osmCB;

	/**
	 * -1 means the default configuration; otherwise the id comes from the "widgetId" intent extra.
	 */
	private int widgetId = -1;

	SharedPreferences preferences;

	Editor preferencesEditor;

	/**
	 * When widgetId is -1 these are the very same objects as preferences and preferencesEditor, so
	 * global writes land in the default configuration.
	 */
	SharedPreferences preferencesGlobal;

	Editor preferencesGlobalEditor;

	/**
	 * Set from Util.isOSM in onCreateView and used as the fallback for a missing "mapsImpl" key:
	 * true gives 1, false gives 0.
	 */
	boolean born_osm = false;

	/**
	 * Stores the stream, then picks a label: alarm and ring get their own text, and any other
	 * value shows the notification text. Setting the activity's volume control stream makes the
	 * hardware volume keys adjust the chosen stream. Needs volumeValue and an attached activity.
	 */
	final void updateVolumeValue(int v) {
		volume = v;
		preferencesEditor.putInt("volumeStream", v);

		Util.commit(preferencesEditor);

		int id = R.string.config_volumeNotification;
		if (v == AudioManager.STREAM_ALARM) {
			id = R.string.config_volumeAlarm;
		} else if (v == AudioManager.STREAM_RING) {
			id = R.string.config_volumeRing;
		}

		volumeValue.setText(id);
		getActivity().setVolumeControlStream(v);
	}

	/**
	 * Removing the keys makes later reads fall back to the defaults passed to getBoolean and
	 * getInt; the checkbox resets below repeat those defaults.
	 */
	@Override
	public void backToDefaults() {
		// delete changes: revert to default
		preferencesEditor.remove("instanceName");
		preferencesEditor.remove("backgroundPolicy");
		preferencesEditor.remove("wifiPolicy");
		preferencesEditor.remove("instances");
		preferencesEditor.remove("ignoreAirplane");
		preferencesEditor.remove("ignoreSystemBackground");
		preferencesEditor.remove("volumeStream");
		preferencesGlobalEditor.remove("mapsImpl");
		// With widgetId -1 the global editor is the same editor, so it is committed by the next
		// commit anyway.
		if (widgetId != -1) {
			Util.commit(preferencesGlobalEditor);
		}
		Util.commit(preferencesEditor);

		instancesCB.setChecked(false);
		nameTV.setText(Util.getInstanceName(getActivity(), widgetId, preferences));
		backgroundCB.setChecked(true);
		wifiCB.setChecked(false);
		ignoreAirplaneCB.setChecked(false);
		ignoreSystemBackgroundCB.setChecked(false);
		// Also writes "volumeStream" back as STREAM_NOTIFICATION and commits it, so that key is
		// stored again after the reset.
		updateVolumeValue(AudioManager.STREAM_NOTIFICATION);
		osmCB.setChecked(false);

		// Matches the instances row, which is only shown for the default configuration.
		if (widgetId == -1) {
			Util.disableInstances(getActivity());
		}
	}

	/**
	 * Fragment.getText needs the fragment to be attached to a context; when it is not, an empty
	 * string is returned so the dialog item array can still be built.
	 */
	public CharSequence getTextSafe(int id) {
		// safe getText
		if (isAdded()) {
			return super.getText(id);
		} else {
			return "";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The revert menu item is only offered when hosted by SimpleFragmentActivity.
		if (getActivity() instanceof SimpleFragmentActivity) {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * Called internally when we need to build a dialog.
	 */
	@Override
	public Dialog onCreateDialog(int id) {

		Context context = getActivity();
		// Called by the activity for ids given to showDialog; any id other than the two constants
		// returns null.
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final AlertDialog alert;
		switch (id) {
		case DIALOG_NAME:
			// The edit field is kept in a field so the OK listener can read the typed name later;
			// it starts with the name currently shown.
			View textEntryView = factory.inflate(R.layout.text_dialog, null);
			dialogText = textEntryView.findViewById(R.id.text);
			dialogText.setText(nameTV.getText());
			alert = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Activity activity = getActivity();

					if (activity != null) {
						// removeDialog discards the activity's cached dialog so the next
						// showDialog builds a fresh one prefilled with the current name.
						activity.removeDialog(DIALOG_NAME);
						/* User clicked OK so store the new name */
						String name = dialogText.getText().toString();
						preferencesEditor.putString("instanceName", name);
						Util.commit(preferencesEditor);
						nameTV.setText(name);
					}
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked cancel */
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_NAME);
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					/* User clicked outside, so use previous */
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_NAME);
					}
				}
			}).setTitle(R.string.alarm_name).setView(textEntryView).create();
			break;

		case DIALOG_VOLUME:
			final CharSequence[] items = {getTextSafe(R.string.config_volumeNotification), getTextSafe(R.string.config_volumeRing),
					getTextSafe(R.string.config_volumeAlarm)};

			// Index order matches the items array: notification 0, ring 1, alarm 2. For example
			// volume STREAM_RING gives sel 1.
			final int sel;
			if (volume == AudioManager.STREAM_ALARM) {
				sel = 2;
			} else if (volume == AudioManager.STREAM_RING) {
				sel = 1;
			} else {
				sel = 0;
			}
			alert = new AlertDialog.Builder(context).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked cancel */
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_VOLUME);
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					/* User clicked outside, so use previous */
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_VOLUME);
					}
				}
			}).setTitle(R.string.config_volume).setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
				// Picking an item applies it at once, with no OK button, mapping the index back
				// the same way: item 2 gives STREAM_ALARM, item 1 STREAM_RING, anything else
				// STREAM_NOTIFICATION.
				public void onClick(DialogInterface dialog, int item) {
					Activity activity = getActivity();

					if (activity != null) {
						activity.removeDialog(DIALOG_VOLUME);
					}

					int v;
					if (item == 2) {
						v = AudioManager.STREAM_ALARM;
					} else if (item == 1) {
						v = AudioManager.STREAM_RING;
					} else {
						v = AudioManager.STREAM_NOTIFICATION;
					}

					updateVolumeValue(v);
				}
			}).create();
			break;

		default:
			alert = null;
		}

		return alert;
	}

	/**
	 * Update the action bar menu items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem item;

		// Item id 3 is the one handled in onOptionsItemSelected; the check keeps it from being
		// added twice when the menu is built again.
		if (menu.findItem(3) == null) {
			item = menu.add(0, 3, 0, R.string.menu_default);
			item.setIcon(android.R.drawable.ic_menu_revert);
			Util.setShowAsAction(item, Util.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.configure_advanced, container, false);

		Activity activity = getActivity();

		if (getActivity() instanceof SimpleFragmentActivity) {
			activity.setTitle(R.string.app_configureAdvanced);
		}

		// Find the widget id from the intent.
		Intent intent = activity.getIntent();
		// Without the extra, widgetId stays -1 and the default configuration is edited.
		if (intent.hasExtra("widgetId")) {
			widgetId = intent.getIntExtra("widgetId", widgetId);
		}

		preferences = Util.getPreferences(activity, widgetId);
		preferencesEditor = preferences.edit();
		// use general widget id if default configuration
		preferencesGlobal = widgetId == -1 ? preferences : Util.getPreferences(activity, -1);
		// Separate editors are needed for widget-specific and global keys because "mapsImpl" is
		// always written to the global preferences.
		preferencesGlobalEditor = widgetId == -1 ? preferencesEditor : preferencesGlobal.edit();

		// The analytics opt-in is read from the global preferences, whichever configuration is
		// being edited.
		AnalyticsUtil.trackScreenView(preferencesGlobal.getBoolean("googleAnalytics", false), getActivity(), "Advanced Settings Screen");

		inner = v.findViewById(R.id.config_inner);

		ScrollView sc = v.findViewById(R.id.config_scroll);
		// Passes each touch to the scroll view and to the inner view itself, then returns true so
		// the event is not handled again.
		sc.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.onTouchEvent(event);
				inner.onTouchEvent(event);
				return true;
			}
		});

		View view = v.findViewById(R.id.config_instances);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Toggle instances */
				boolean newValue = !preferences.getBoolean("instances", false);
				preferencesEditor.putBoolean("instances", newValue);

				Util.commit(preferencesEditor);

				instancesCB.setChecked(newValue);

				if (newValue) {
					Util.enableInstances(getActivity());
				} else {
					Util.disableInstances(getActivity());
				}
			}
		});

		instancesCB = v.findViewById(R.id.config_instancesCB);

		instancesCB.setChecked(preferences.getBoolean("instances", false));

		// Per-widget configurations hide the instances row and its divider.
		if (widgetId != -1) {
			view.setVisibility(View.GONE);
			v.findViewById(R.id.config_instancesDivider).setVisibility(View.GONE);
		}

		view = v.findViewById(R.id.config_name);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Open name change dialog */
				getActivity().showDialog(DIALOG_NAME);
			}
		});

		nameTV = v.findViewById(R.id.config_nameTV);

		nameTV.setText(Util.getInstanceName(activity, widgetId, preferences));

		view = v.findViewById(R.id.config_background);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Toggle background update */
				boolean newValue = !preferences.getBoolean("backgroundPolicy", true);
				preferencesEditor.putBoolean("backgroundPolicy", newValue);
				Util.commit(preferencesEditor);

				backgroundCB.setChecked(newValue);
			}
		});

		backgroundCB = v.findViewById(R.id.config_backgroundCB);

		backgroundCB.setChecked(preferences.getBoolean("backgroundPolicy", true));

		view = v.findViewById(R.id.config_wifi);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Toggle background WiFi option */
				boolean newValue = !preferences.getBoolean("wifiPolicy", false);
				preferencesEditor.putBoolean("wifiPolicy", newValue);
				Util.commit(preferencesEditor);

				wifiCB.setChecked(newValue);
			}
		});

		wifiCB = v.findViewById(R.id.config_wifiCB);

		wifiCB.setChecked(preferences.getBoolean("wifiPolicy", false));

		view = v.findViewById(R.id.config_ignoreAirplane);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Toggle ignore airplane mode option */
				boolean newValue = !preferences.getBoolean("ignoreAirplane", false);
				preferencesEditor.putBoolean("ignoreAirplane", newValue);
				Util.commit(preferencesEditor);

				ignoreAirplaneCB.setChecked(newValue);
			}
		});

		ignoreAirplaneCB = v.findViewById(R.id.config_ignoreAirplaneCB);

		ignoreAirplaneCB.setChecked(preferences.getBoolean("ignoreAirplane", false));

		// The row below is still wired; on newer SDKs it is only hidden.
		int sdk = Util.getSdk();

		view = v.findViewById(R.id.config_ignoreSystemBackground);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Toggle ignore system background setting option */
				boolean newValue = !preferences.getBoolean("ignoreSystemBackground", false);
				preferencesEditor.putBoolean("ignoreSystemBackground", newValue);
				Util.commit(preferencesEditor);

				ignoreSystemBackgroundCB.setChecked(newValue);
			}
		});

		ignoreSystemBackgroundCB = v.findViewById(R.id.config_ignoreSystemBackgroundCB);

		ignoreSystemBackgroundCB.setChecked(preferences.getBoolean("ignoreSystemBackground", false));

		// hide this option from API level 14 on
		if (sdk >= 14) {
			view.setVisibility(View.GONE);
			v.findViewById(R.id.config_ignoreSystemBackgroundLine).setVisibility(View.GONE);
		}

		view = v.findViewById(R.id.config_intervalDynamic);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Toggle dynamic interval option */
				boolean newValue = !preferences.getBoolean("intervalDynamic", true);
				preferencesEditor.putBoolean("intervalDynamic", newValue);
				preferencesEditor.putBoolean("intervalDynamicNew", newValue);
				Util.commit(preferencesEditor);

				intervalDynamicCB.setChecked(newValue);
			}
		});

		intervalDynamicCB = v.findViewById(R.id.config_intervalDynamicCB);

		intervalDynamicCB.setChecked(preferences.getBoolean("intervalDynamic", true) && preferences.getBoolean("intervalDynamicNew", true));

		view = v.findViewById(R.id.config_volume);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Update volume option */
				getActivity().showDialog(DIALOG_VOLUME);
			}
		});

		volumeValue = v.findViewById(R.id.config_volumeValue);

		// Shows the stored stream and also rewrites and commits it and sets the activity's volume
		// stream when the screen opens.
		updateVolumeValue(preferences.getInt("volumeStream", AudioManager.STREAM_NOTIFICATION));

		view = v.findViewById(R.id.config_osm);

		view.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				/* Toggle OpenStreetMap option */
				int mapsImpl = preferencesGlobal.getInt("mapsImpl", born_osm ? 1 : 0) == 0 ? 1 : 0;
				preferencesGlobalEditor.putInt("mapsImpl", mapsImpl);
				Util.commit(preferencesGlobalEditor);

				osmCB.setChecked(mapsImpl == 1);
			}
		});

		osmCB = v.findViewById(R.id.config_osmCB);

		// Assigned after the listener above is created; the listener reads the field at click
		// time, so it sees this value.
		born_osm = Util.isOSM(activity);

		osmCB.setChecked(preferencesGlobal.getInt("mapsImpl", born_osm ? 1 : 0) == 1);

		// When isOSM is true the map row and its divider are hidden.
		if (born_osm) {
			view.setVisibility(View.GONE);
			v.findViewById(R.id.config_osmDivider).setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Id 3 is the revert item added in onCreateOptionsMenu.
		case 3:
			backToDefaults();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
