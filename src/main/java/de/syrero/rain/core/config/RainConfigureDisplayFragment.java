/*
 * Android settings screen for display options, stored per widget when the hosting activity's
 * intent carries a widget id and in the global store (id -1) otherwise. onCreateView loads the
 * preferences and label views, then wires each row either to a picker dialog, shown through the
 * activity's showDialog, or to a toggle. onCreateDialog builds each picker from the stored value,
 * and on OK or choice calls an update method that puts the value, commits and refreshes the row
 * label. Every exit path removes the dialog, so the next show rebuilds it with current values. The
 * update methods and dialogs rely on the fields set in onCreateView, so it must run first.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.DialogCreator;
import de.syrero.rain.core.widget.NumberPickerDialog;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

public class RainConfigureDisplayFragment extends Fragment implements RainAConstants, Defaults, DialogCreator {

	/**
	 * Minimum number of animation steps; the interval picker's lower bound is this times 5 times
	 * the rate.
	 */
	private static final int MIN_ANIMATION_INTERVAL = 2;

	/**
	 * Ids passed to the activity's showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ANIMATION_INTERVAL = 4;
	private static final int DIALOG_ANIMATION_RATE = 5;
	private static final int DIALOG_TRANSPARENCY = 7;
	private static final int DIALOG_UNITS = 8;

	/**
	 * -1 means no widget id was passed, so the global preference store is used.
	 */
	int widgetId = -1;

	View inner;

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;

	private TextView animationIntervalValue;
	private TextView animationRateValue;

	/**
	 * Stored rate; the rate picker shows it times 5, and interval values are converted with the
	 * factor 5 times this.
	 */
	int animationRate;

	CheckBox showRadiusCB;
	CheckBox timeAgoCB;
	CheckBox zoomCB;
	private TextView transparencyValue;
	/**
	 * Set from MyVariant in onCreateView; it is the fallback when no transparency is stored and
	 * the reset value.
	 */
	private int defaultTransparency;

	private TextView unitsValue;
	/**
	 * Index into the units choice list: 0 shows the metric label, any other value the imperial
	 * one.
	 */
	private int units = 0;

	/**
	 * Shows rate times 5, e.g. a stored rate of 6 is formatted as 30.
	 */
	final String getAnimationRateText(int rate) {
		return String.format(getTextSafe(R.string.config_animationRateValue).toString(), rate * 5);
	}

	final void setShowRadius() {
		preferencesEditor.putBoolean("showRadius", showRadiusCB.isChecked());
		Util.commit(preferencesEditor);
	}

	/**
	 * Stores the step count and shows it with its product by 5 and the current rate, e.g. 4 steps
	 * at rate 6 shows 4 and 120.
	 */
	final void updateAnimationIntervalValue(int interval) {
		preferencesEditor.putInt("animationLength", interval);
		Util.commit(preferencesEditor);

		animationIntervalValue.setText(String.format(getTextSafe(R.string.config_animationIntervalValue).toString(), interval, interval * 5 * animationRate));
	}

	final void updateAnimationRateValue(int animationRate) {
		// A rate of 0 is stored as 1, which keeps the divisions by 5 times the rate in the
		// interval dialog from dividing by zero.
		if (animationRate == 0) {
			animationRate = 1;
		}

		this.animationRate = animationRate;
		preferencesEditor.putInt("animationRate", animationRate);
		Util.commit(preferencesEditor);

		animationRateValue.setText(getAnimationRateText(animationRate));
		// The interval label's second number depends on the rate, so it is recomputed from the
		// stored length whenever the rate changes.
		updateAnimationIntervalValue(preferences.getInt("animationLength", 4));
	}

	final void updateTransparencyValue(int transparency) {
		preferencesEditor.putInt("transparency", transparency);
		Util.commit(preferencesEditor);

		transparencyValue.setText(String.format(getTextSafe(R.string.config_transparencyValue).toString(), transparency));
	}

	/**
	 * Also kept in the field so the units dialog can preselect the current choice.
	 */
	final void updateUnitsValue(int units) {
		this.units = units;
		preferencesEditor.putInt("units", units);
		Util.commit(preferencesEditor);

		unitsValue.setText(units == 0 ? getTextSafe(R.string.config_unitsValue_metric) : getTextSafe(R.string.config_unitsValue_imperial));
	}

	@Override
	public void backToDefaults() {
		// Removes the keys, then the update calls below write the defaults for length, rate,
		// transparency and units back. The showRadius and timeAgo keys stay removed and read as
		// false. zoomButtons is not reset.
		preferencesEditor.remove("animationLength");
		preferencesEditor.remove("animationRate");
		preferencesEditor.remove("transparency");
		preferencesEditor.remove("showRadius");
		preferencesEditor.remove("timeAgo");
		preferencesEditor.remove("units");
		Util.commit(preferencesEditor);

		// Rendered with the old rate first; the rate update on the next line re-renders it at rate
		// 6.
		updateAnimationIntervalValue(4);
		updateAnimationRateValue(6);
		updateTransparencyValue(defaultTransparency);
		// setChecked alone writes nothing, which matches the removed keys defaulting to false.
		showRadiusCB.setChecked(false);
		timeAgoCB.setChecked(false);
		updateUnitsValue(Util.getDefaultUnits());
	}

	/**
	 * Returns an empty string while the fragment is not added, so labels and formatters built
	 * after detaching don't need an attached context.
	 */
	public CharSequence getTextSafe(int id) {
		return isAdded() ? super.getText(id) : "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Id -1 selects the global store, which holds the analytics flag whatever widget is being
		// configured.
		SharedPreferences globalPreferences = Util.getPreferences(getActivity(), -1);
		AnalyticsUtil.trackScreenView(globalPreferences.getBoolean("googleAnalytics", false), getActivity(), "Display Settings Screen");

		// The reset menu item is offered only when hosted in SimpleFragmentActivity.
		if (getActivity() instanceof SimpleFragmentActivity) {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * Builds the dialog for one of the four ids; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		NumberPickerDialog sd;
		Dialog dialog = null;
		CharSequence ok, cancel;
		Activity activity = getActivity();

		switch (id) {
		case DIALOG_ANIMATION_INTERVAL:
			// The picker works in product units, not steps: at rate 6 it runs from 60 to 390 in
			// steps of 30, and a stored length of 4 starts it at 120.
			sd = new NumberPickerDialog(activity, preferences.getInt("animationLength", 4) * 5 * animationRate,
					MIN_ANIMATION_INTERVAL * 5 * animationRate, 65 * animationRate, 5 * animationRate, true, new NumberPickerDialog.Formatter() {
						@Override
						public String toString(int value) {
							// Converts back to a step count, e.g. 150 / 30 = 5 at rate 6.
							int interval = value / (5 * animationRate);

							return String.format(getTextSafe(R.string.config_animationIntervalValue).toString(), interval, value);
						}
					}, "RainConfigureDisplay.DIALOG_ANIMATION_INTERVAL");
			ok = getTextSafe(android.R.string.ok);
			cancel = getTextSafe(android.R.string.cancel);

			sd.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						// Removing before updating means the next showDialog calls onCreateDialog
						// again instead of reusing this instance with stale values.
						activity.removeDialog(DIALOG_ANIMATION_INTERVAL);
						// Integer division turns the chosen value back into steps; values are
						// multiples of the step, so nothing is lost.
						updateAnimationIntervalValue(((NumberPickerDialog) dialog).getCurrent() / (5 * animationRate));
					}
				}
			});
			sd.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_ANIMATION_INTERVAL);
					}
				}
			});
			sd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_ANIMATION_INTERVAL);
					}
				}
			});

			dialog = sd;
			break;
		case DIALOG_ANIMATION_RATE:
			// Values 5 to 120 in steps of 5 map to rates 1 to 24; the default rate of 6 starts the
			// picker at 30.
			sd = new NumberPickerDialog(activity, preferences.getInt("animationRate", 6) * 5, 5, 120, 5, true, new NumberPickerDialog.Formatter() {
				@Override
				public String toString(int value) {
					int rate = value / 5;

					return getAnimationRateText(rate);
				}
			}, "RainConfigureDisplay.DIALOG_ANIMATION_RATE");
			ok = getTextSafe(android.R.string.ok);
			cancel = getTextSafe(android.R.string.cancel);

			sd.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_ANIMATION_RATE);
						// Dividing by 5 gives the rate; the update method also refreshes the
						// interval label for the new rate.
						updateAnimationRateValue(((NumberPickerDialog) dialog).getCurrent() / 5);
					}
				}
			});
			sd.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_ANIMATION_RATE);
					}
				}
			});
			sd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_ANIMATION_RATE);
					}
				}
			});

			dialog = sd;
			break;
		case DIALOG_TRANSPARENCY:
			// Transparency is picked directly as a value from 0 to 100 in steps of 1.
			sd = new NumberPickerDialog(activity, preferences.getInt("transparency", defaultTransparency), 0, 100, 1, true, new NumberPickerDialog.Formatter() {
				@Override
				public String toString(int value) {
					return String.format(getTextSafe(R.string.config_transparencyValue).toString(), value);
				}
			}, "RainConfigureDisplay.DIALOG_TRANSPARENCY");
			ok = getTextSafe(android.R.string.ok);
			cancel = getTextSafe(android.R.string.cancel);

			sd.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_TRANSPARENCY);
						updateTransparencyValue(((NumberPickerDialog) dialog).getCurrent());
					}
				}
			});
			sd.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_TRANSPARENCY);
					}
				}
			});
			sd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_TRANSPARENCY);
					}
				}
			});

			dialog = sd;
			break;
		case DIALOG_UNITS:
			// The array order fixes the stored value: index 0 is metric and 1 is imperial.
			CharSequence[] units = new CharSequence[] {
					getTextSafe(R.string.config_unitsValue_metric),
					getTextSafe(R.string.config_unitsValue_imperial),
			};

			AlertDialog.Builder ad = new AlertDialog.Builder(activity);

			ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_UNITS);
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_UNITS);
					}
				}
			}).setTitle(R.string.config_units).setSingleChoiceItems(units, this.units, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_UNITS);
						updateUnitsValue(which);
					}
				}
			});

			dialog = ad.create();
			break;
		}

		return dialog;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only adds the reset item if it is not already in the menu, so rebuilding the menu does
		// not duplicate it.
		if (menu.findItem(Menu.FIRST + 2) == null) {
			MenuItem menuItem = menu.add(0, Menu.FIRST + 2, 0, R.string.menu_default).setIcon(android.R.drawable.ic_menu_revert);
			Util.setShowAsAction(menuItem, Util.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View view = inflater.inflate(R.layout.configure_display, container, false);

		Activity activity = getActivity();

		if (getActivity() instanceof SimpleFragmentActivity) {
			activity.setTitle(R.string.config_display);
		}

		// widgetId stays -1 unless the intent carries a widgetId extra.
		Intent intent = activity.getIntent();
		// Find the widget id from the intent.
		if (intent.hasExtra("widgetId")) {
			widgetId = intent.getIntExtra("widgetId", widgetId);
		}

		preferences = Util.getPreferences(activity, widgetId);
		preferencesEditor = preferences.edit();

		inner = view.findViewById(R.id.config_inner);
		ScrollView scroll = view.findViewById(R.id.config_scroll);
		// Forwards each touch to both the scroll view and the inner view, then consumes it.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.onTouchEvent(event);
				inner.onTouchEvent(event);
				return true;
			}
		});

		// Read before the interval label is rendered, because updateAnimationIntervalValue
		// multiplies by this field.
		animationRate = preferences.getInt("animationRate", 6);
		view.findViewById(R.id.config_animationInterval).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().showDialog(DIALOG_ANIMATION_INTERVAL);
			}
		});
		animationIntervalValue = view.findViewById(R.id.config_animationIntervalValue);
		// Each label view is looked up before its update method, which writes to it.
		updateAnimationIntervalValue(preferences.getInt("animationLength", 4));

		view.findViewById(R.id.config_animationRate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().showDialog(DIALOG_ANIMATION_RATE);
			}
		});
		animationRateValue = view.findViewById(R.id.config_animationRateValue);
		updateAnimationRateValue(animationRate);

		// Must be set before the transparency label and before backToDefaults, which both read it.
		defaultTransparency = MyVariant.getInstance(activity).getDefaultTransparency();
		view.findViewById(R.id.config_transparency).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().showDialog(DIALOG_TRANSPARENCY);
			}
		});
		transparencyValue = view.findViewById(R.id.config_transparencyValue);
		updateTransparencyValue(preferences.getInt("transparency", defaultTransparency));

		// Tapping the row flips the box and saves it; tapping the box itself has already flipped
		// it, so its listener only saves.
		view.findViewById(R.id.config_showRadius).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRadiusCB.setChecked(!showRadiusCB.isChecked());
				setShowRadius();
			}
		});
		showRadiusCB = view.findViewById(R.id.config_showRadiusCB);
		showRadiusCB.setChecked(preferences.getBoolean("showRadius", false));
		showRadiusCB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setShowRadius();
			}
		});

		view.findViewById(R.id.config_units).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().showDialog(DIALOG_UNITS);
			}
		});
		unitsValue = view.findViewById(R.id.config_unitsValue);
		updateUnitsValue(preferences.getInt("units", Util.getDefaultUnits()));

		view.findViewById(R.id.config_timeAgo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles from the stored value rather than the checkbox state, then mirrors the
				// result onto the box.
				boolean timeAgo = !preferences.getBoolean("timeAgo", false);

				preferencesEditor.putBoolean("timeAgo", timeAgo);
				Util.commit(preferencesEditor);

				timeAgoCB.setChecked(timeAgo);
			}
		});
		timeAgoCB = view.findViewById(R.id.config_timeAgoCB);
		timeAgoCB.setChecked(preferences.getBoolean("timeAgo", false));

		view.findViewById(R.id.config_zoom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// zoomButtons is saved in the current store, and the same value is saved as scale
				// in the global store.
				boolean scale = !preferences.getBoolean("zoomButtons", false);

				preferencesEditor.putBoolean("zoomButtons", scale);
				Util.commit(preferencesEditor);

				zoomCB.setChecked(scale);

				// Without a widget the current store is the global one, so it is reused rather
				// than looked up again.
				SharedPreferences globalPreferences = widgetId == -1 ? preferences : Util.getPreferences(getActivity(), -1);
				SharedPreferences.Editor globalPreferencesEditor = globalPreferences.edit();
				globalPreferencesEditor.putBoolean("scale", scale);
				Util.commit(globalPreferencesEditor);
			}
		});
		zoomCB = view.findViewById(R.id.config_zoomCB);
		zoomCB.setChecked(preferences.getBoolean("zoomButtons", false));

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Matches the id of the item added in onCreateOptionsMenu; other items go to the default
		// handling.
		case Menu.FIRST + 2:
			backToDefaults();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
