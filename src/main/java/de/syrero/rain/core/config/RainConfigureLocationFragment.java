/*
 * Builds a settings screen for how location is obtained: four checkboxes (manual, GPS, network,
 * location by app) and a refresh interval picked on a seek bar dialog. Checkbox flags go to a
 * store fetched with the widget id from the launching intent, while the interval and xytime_actual
 * go to the store fetched with -1. onCreateView must run first, because it binds the views,
 * editors and locationIntervalPerHour that the other handlers read. setGps, setNetwork and
 * setManual call each other to keep manual exclusive of GPS and network, and a maps activity
 * returns chosen coordinates through onActivityResult.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.DialogCreator;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

/**
 * Screen for configuring location settings in the app.
 */
public class RainConfigureLocationFragment extends Fragment implements
		RainAConstants, Defaults, DialogCreator {

	private final static int REQUEST_CODE_MANUAL_LOCATION = 2;
	private final static int DIALOG_LOCATION_INTERVAL = 3;
	private final static int MIN_INTERVAL = 1;

	/**
	 * Stays -1 unless the launching intent carries a widgetId extra; also forwarded to the maps
	 * activity.
	 */
	int widgetId = -1;

	CheckBox manualLocationCB;
	CheckBox gpsLocationCB;
	CheckBox networkLocationCB;
	CheckBox locationByAppCB;

	private TextView locationIntervalValue;
	TextView dialogSeekBarValue;
	SeekBar dialogSeekBar;

	View inner;

	/**
	 * Number of 10-minute steps per hour, set to 6 in onCreateView; it fixes the seek bar layout
	 * below.
	 */
	private int locationIntervalPerHour;

	private SharedPreferences preferences;
	private Editor preferencesEditor;

	private SharedPreferences globalPreferences;
	private Editor globalPreferencesEditor;

	/**
	 * Maps a seek bar position to minutes: positions 0–10 give 10–110 in steps of 10, positions
	 * 11–33 give whole hours from 120 to 1440 (e.g. 11 → (12-12+2)*60 = 120), and the top position
	 * 34 gives -1.
	 */
	final int getLocationIntervalProgressToReal(final int i) {
		final int ni = i + 1;

		// the last progress step means "no interval"
		if (i == locationIntervalPerHour * 2 + 22 - MIN_INTERVAL + 1)
			return -1;
		else if (ni < locationIntervalPerHour * 2)
			return ni * 10;
		else
			return (ni - locationIntervalPerHour * 2 + 2) * 60;
	}

	/**
	 * Inverse of getLocationIntervalProgressToReal for the values it produces: below 120 the
	 * position is minutes/10 - 1, and above that each extra hour (six tens) adds one step, e.g.
	 * 240 → 23 → 12 + 11/6 = 13.
	 */
	private int getLocationIntervalRealToProgress(final int i) {
		int ni = i / 10;
		ni -= 1;

		// -1 is tested on its own because -1/10 - 1 would give position -1.
		if (i == -1) {
			ni = locationIntervalPerHour * 2 + 22 - MIN_INTERVAL + 1;
		} else {
			if (ni > locationIntervalPerHour * 2)
				ni = locationIntervalPerHour * 2 + (ni - locationIntervalPerHour * 2) / locationIntervalPerHour;
		}
		return ni;
	}

	/**
	 * Formats minutes for a label: -1 uses the "none" text, 120 and above is shown in hours as
	 * i/60 (180 → 3), anything smaller in minutes.
	 */
	final String getLocationIntervalRealToView(int i) {
		final String value;
		final int ni = i / 10;

		if (i == -1) {
			value = String.format(
					getTextSafe(R.string.config_locationIntervalValueNone)
							.toString(), i);
		} else if (ni >= locationIntervalPerHour * 2) {
			value = String.format(
					getTextSafe(R.string.config_locationIntervalValueHours)
							.toString(), i / 60);
		} else {
			value = String.format(
					getTextSafe(R.string.config_locationIntervalValueMinutes)
							.toString(), i);
		}

		return value;
	}

	/**
	 * Saves the GPS flag; when GPS is on it zeroes xytime_actual and turns manual off. The nested
	 * setManual(false) finds manual unchecked with reset false, so it only saves and the mutual
	 * calls end there.
	 */
	final void setGps() {
		preferencesEditor.putBoolean("gpsLocation",
				gpsLocationCB.isChecked());
		Util.commit(preferencesEditor);

		if (gpsLocationCB.isChecked()) {
			final Editor globalPreferencesEditor = globalPreferences.edit();

			globalPreferencesEditor.putLong("xytime_actual", 0L);
			Util.commit(globalPreferencesEditor);

			// disable manual
			manualLocationCB.setChecked(false);
			setManual(false);
		}
	}

	final void setLocationByApp() {
		preferencesEditor.putBoolean("locationByApp",
				locationByAppCB.isChecked());
		Util.commit(preferencesEditor);
	}

	/**
	 * Keeps manual exclusive of GPS and network: when manual is on both are unchecked and saved;
	 * when it is off and reset is true both are rechecked and saved, which also zeroes
	 * xytime_actual through setGps and setNetwork.
	 */
	final void setManual(boolean reset) {
		preferencesEditor.putBoolean("manualLocation",
				manualLocationCB.isChecked());
		Util.commit(preferencesEditor);

		if (manualLocationCB.isChecked()) {
			gpsLocationCB.setChecked(false);

			networkLocationCB.setChecked(false);

			setGps();
			setNetwork();
		} else if(reset) {
			gpsLocationCB.setChecked(true);

			networkLocationCB.setChecked(true);

			setGps();
			setNetwork();
		}
	}

	/**
	 * Same rule as setGps, for the network flag.
	 */
	final void setNetwork() {
		preferencesEditor.putBoolean("networkLocation",
				networkLocationCB.isChecked());
		Util.commit(preferencesEditor);

		if (networkLocationCB.isChecked()) {
			final Editor globalPreferencesEditor = globalPreferences.edit();

			globalPreferencesEditor.putLong("xytime_actual", 0L);
			Util.commit(globalPreferencesEditor);

			// disable manual
			manualLocationCB.setChecked(false);
			setManual(false);
		}
	}

	/**
	 * Saves the interval in minutes (-1 for none) and refreshes the label; onCreateView also calls
	 * it, so the stored value, or -1 if none, is written back each time the view is built.
	 */
	final void updateLocationIntervalValue(int value) {
		globalPreferencesEditor.putInt("locationInterval", value);
		Util.commit(globalPreferencesEditor);

		locationIntervalValue.setText(getLocationIntervalRealToView(value));
	}

	@Override
	public void backToDefaults() {
		// Removing the keys lets the getter defaults apply again (GPS and network true, manual and
		// by-app false); the setChecked calls below only mirror those defaults, since they do not
		// fire the click listeners that save.
		globalPreferencesEditor.remove("locationInterval");
		Util.commit(globalPreferencesEditor);
		preferencesEditor.remove("gpsLocation");
		preferencesEditor.remove("networkLocation");
		preferencesEditor.remove("manualLocation");
		preferencesEditor.remove("locationByApp");
		Util.commit(preferencesEditor);

		// Writes -1 right after the removal, so the interval ends up stored explicitly as none.
		updateLocationIntervalValue(-1);

		locationByAppCB.setChecked(false);

		gpsLocationCB.setChecked(true);

		networkLocationCB.setChecked(true);

		manualLocationCB.setChecked(false);
	}

	/**
	 * getText needs the fragment attached; when it is not, an empty string is returned instead.
	 */
	public CharSequence getTextSafe(int id) {
		return isAdded()?super.getText(id):"";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MANUAL_LOCATION:
			// Leaving the picker without RESULT_OK keeps manual on only if it was already stored
			// on.
			boolean selected = resultCode == Activity.RESULT_OK
					|| preferences.getBoolean("manualLocation", false);
			manualLocationCB.setChecked(selected);

			// The coordinates are put into preferencesEditor without their own commit; setManual
			// below commits the same editor, so this order is what saves them.
			if (selected && data != null) {
				if (data.hasExtra("latitude_new")
						&& data.hasExtra("longitude_new")) {
					preferencesEditor.putFloat("latitude_new",
							data.getFloatExtra("latitude_new", 360));
					preferencesEditor.putFloat("longitude_new",
							data.getFloatExtra("longitude_new", 360));
				}
			}

			// With reset true, a result that leaves manual unchecked turns GPS and network back
			// on.
			setManual(true);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The revert menu item is offered only inside SimpleFragmentActivity.
		if (getActivity() instanceof SimpleFragmentActivity) {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * Builds the interval dialog for DIALOG_LOCATION_INTERVAL and returns null for any other id.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		final Activity activity = getActivity();
		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (id) {
		case DIALOG_LOCATION_INTERVAL:
			View layout = inflater.inflate(R.layout.seekbar_dialog, null);
			dialogSeekBarValue = (TextView) layout
					.findViewById(R.id.seekbarValue);
			dialogSeekBar = layout.findViewById(R.id.seekbar);
			// With locationIntervalPerHour at 6 the maximum is 34, the "none" position.
			dialogSeekBar
					.setMax(locationIntervalPerHour * 2 + 22 - MIN_INTERVAL + 1);
			dialogSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							dialogSeekBarValue
									.setText(getLocationIntervalRealToView(getLocationIntervalProgressToReal(progress)));
						}
					});

			// Initial position and label come from the stored interval, default -1.
			final int interval = globalPreferences.getInt("locationInterval", -1);
			dialogSeekBar.setProgress(getLocationIntervalRealToProgress(interval));
			dialogSeekBarValue.setText(getLocationIntervalRealToView(interval));

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Activity activity = getActivity();
							if (activity != null) {
								// Removing the dialog makes the next show rebuild it from the
								// newly stored value.
								activity.removeDialog(DIALOG_LOCATION_INTERVAL);
								updateLocationIntervalValue(getLocationIntervalProgressToReal(dialogSeekBar
										.getProgress()));
							}
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Activity activity = getActivity();
									if (activity != null) {
										activity.removeDialog(DIALOG_LOCATION_INTERVAL);
									}
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Activity activity = getActivity();
									if (activity != null) {
										activity.removeDialog(DIALOG_LOCATION_INTERVAL);
									}
								}
							}).setTitle(R.string.config_locationInterval)
					.setView(layout);

			dialog = builder.create();

			break;
		}

		return dialog;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Adds the revert item only when absent, so repeated menu creation does not duplicate it.
		if (menu.findItem(3) == null)
			Util.setShowAsAction(
					menu.add(0, 3, 0, R.string.menu_default).setIcon(
							android.R.drawable.ic_menu_revert),
					Util.SHOW_AS_ACTION_WITH_TEXT);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final View root = inflater.inflate(R.layout.configure_location, container, false);

		final Activity activity = getActivity();
		
		if (getActivity() instanceof SimpleFragmentActivity) {
			activity.setTitle(R.string.app_configureLocation);
		}

		// Without a widgetId extra the -1 default is kept, the same argument used for
		// globalPreferences below.
		final Intent intent = activity.getIntent();
		if (intent.hasExtra("widgetId")) {
			widgetId = intent.getIntExtra("widgetId", widgetId);
		}

		preferences = Util.getPreferences(activity, widgetId);
		preferencesEditor = preferences.edit();

		globalPreferences = Util.getPreferences(activity, -1);
		globalPreferencesEditor = globalPreferences.edit();

		AnalyticsUtil.trackScreenView(globalPreferences.getBoolean(
				"googleAnalytics", false), activity,
				"Location Settings Screen");

		inner = root.findViewById(R.id.config_inner);

		final ScrollView sv = root.findViewById(R.id.config_scroll);
		// Passes each touch to the scroll view and to the inner content view, then consumes it.
		sv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.onTouchEvent(event);
				inner.onTouchEvent(event);
				return true;
			}
		});

		root.findViewById(R.id.config_locationInterval).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().showDialog(DIALOG_LOCATION_INTERVAL);
					}
				});

		locationIntervalValue = (TextView) root
				.findViewById(R.id.config_locationIntervalValue);
		// Must be set before updateLocationIntervalValue below, which formats with it.
		locationIntervalPerHour = 6;
		updateLocationIntervalValue(globalPreferences.getInt("locationInterval",
				-1));

		// Row clicks toggle the checkbox themselves and then save; a direct checkbox click has
		// already toggled it, so those listeners only save.
		root.findViewById(R.id.config_locationByApp).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						locationByAppCB.setChecked(!locationByAppCB
								.isChecked());
						setLocationByApp();
					}
				});

		locationByAppCB = (CheckBox) root
				.findViewById(R.id.config_locationByAppCB);
		locationByAppCB.setChecked(preferences.getBoolean("locationByApp",
				false));
		locationByAppCB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setLocationByApp();
			}
		});

		final View gpsLocationView = root.findViewById(R.id.config_gpsLocation);
		gpsLocationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gpsLocationCB.setChecked(!gpsLocationCB.isChecked());
				setGps();
			}
		});

		gpsLocationCB = root.findViewById(R.id.config_gpsLocationCB);
		gpsLocationCB.setChecked(preferences.getBoolean("gpsLocation",
				true));
		gpsLocationCB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setGps();
			}
		});

		final View networkLocationView = root.findViewById(R.id.config_networkLocation);
		networkLocationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row toggles only while its checkbox is enabled.
				if (networkLocationCB.isEnabled()) {
					networkLocationCB
							.setChecked(!networkLocationCB.isChecked());
					setNetwork();
				}
			}
		});

		networkLocationCB = (CheckBox) root
				.findViewById(R.id.config_networkLocationCB);
		networkLocationCB.setChecked(preferences.getBoolean(
				"networkLocation", true));
		networkLocationCB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNetwork();
			}
		});

		// When Play services are available the GPS and network rows and dividers are hidden; their
		// flags are still loaded above.
		if (Util.isGooglePlayServicesAvailable(getActivity())) {
			networkLocationView.setVisibility(View.GONE);
			root.findViewById(R.id.config_networkLocationDivider).setVisibility(View.GONE);

			gpsLocationView.setVisibility(View.GONE);
			root.findViewById(R.id.config_gpsLocationDivider).setVisibility(View.GONE);
		}

		// The result arrives in onActivityResult under REQUEST_CODE_MANUAL_LOCATION.
		root.findViewById(R.id.config_manualLocation).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), MyVariant
								.getInstance(getActivity()).getMapsClass());
						intent.putExtra("widgetId", widgetId);
						startActivityForResult(intent,
								REQUEST_CODE_MANUAL_LOCATION);
					}
				});

		manualLocationCB = (CheckBox) root
				.findViewById(R.id.config_manualLocationCB);
		manualLocationCB.setChecked(preferences.getBoolean("manualLocation",
				false));
		manualLocationCB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking manual opens the picker and leaves saving to onActivityResult;
				// unchecking saves at once and turns GPS and network back on.
				if (manualLocationCB.isChecked()) {
					Intent intent = new Intent(getActivity(), MyVariant
							.getInstance(getActivity()).getMapsClass());
					intent.putExtra("widgetId", widgetId);
					startActivityForResult(intent,
							REQUEST_CODE_MANUAL_LOCATION);
				} else {
					setManual(true);
				}
			}
		});

		// If manual was stored on, this saves GPS and network as false so the loaded state stays
		// exclusive; it comes last because it needs every checkbox bound.
		if (manualLocationCB.isChecked()) {
			setManual(false);
		}

		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		// Returns true for the revert item and defers to super for anything else.
		switch (item.getItemId()) {
		case 3:
			backToDefaults();
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
}
