/*
 * Builds a widget settings screen whose choices are written to that widget's preferences as soon
 * as the user makes them. onCreateView reads the widget ids from the host activity's intent, opens
 * the preferences for that id, and wires the checkboxes and rows. In the plus layout, the strength
 * and area rows open picker dialogs that the host activity builds through onCreateDialog, and
 * setStrength or setArea then stores and displays the picked value. Each stored change is followed
 * by Util.alternativeBroadcast, which gets the widget id when the "instances" flag is set and -1
 * otherwise.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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

import de.syrero.mutil.MMath;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.DialogCreator;
import de.syrero.rain.core.widget.FloatPickerDialog;
import de.syrero.rain.core.widget.NumberPickerDialog;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

public class RainConfigureWidgetFragment extends Fragment implements
		RainAConstants, Defaults, DialogCreator {

	/**
	 * Dialog ids passed to the host activity's showDialog and handled in onCreateDialog; 134 is a
	 * third id used there for the not-available message.
	 */
	private static final int DIALOG_STRENGTH_FROM = 7;
	private static final int DIALOG_AREA_FROM = 9;

	/**
	 * Stays -1 unless the host intent carries "widgetId"; it selects which preferences
	 * onCreateView opens.
	 */
	int widgetId = -1;

	int realWidgetId = -1;

	CheckBox widgetNoRainCB;

	CheckBox widgetTextCB;

	SharedPreferences preferences;

	SharedPreferences.Editor preferencesEditor;

	private TextView strengthTV;

	private TextView areaTV;

	private boolean plus;

	/**
	 * -1 means no strength threshold is stored; setStrength shows it as 0.
	 */
	int strengthFrom = -1;

	/**
	 * Last area value written or read; setArea compares against it to skip writing an unchanged
	 * value.
	 */
	float areaFrom = -1;

	/**
	 * Circle radius read from "radiusNew" (default 75), used to turn an area percentage into an
	 * absolute area.
	 */
	float radius;

	/**
	 * Needs onCreateView to have run in the plus layout, since areaTV and preferencesEditor are
	 * only assigned there.
	 */
	final void setArea(float newArea) {

		// Writes only when the value changed, so calling with the current areaFrom just refreshes
		// the label.
		if (newArea != areaFrom) {
			preferencesEditor.putFloat("widgetAreaFrom", newArea);
			Util.commit(preferencesEditor);
			areaFrom = newArea;
		}

		// -1 is shown as 0 in the label, but it is the value stored and kept in areaFrom.
		if (newArea == -1) {
			newArea = 0;
		}

		final String unit = Util.getSquareUnit(getActivity(), preferences);
		areaTV.setText(String
				.format(getTextSafe(R.string.alarm_areaValueFrom).toString(),
						FLOAT_FORMAT.format(newArea),
						Util.getSquareValue(preferences,
								unnormalizeArea(newArea, radius)), unit));
	}

	/**
	 * Same pattern as setArea: store if changed, then format the label; strengthTV exists only in
	 * the plus layout.
	 */
	final void setStrength(int newStrength) {

		if (newStrength != strengthFrom) {
			preferencesEditor.putInt("widgetStrengthFrom", newStrength);
			Util.commit(preferencesEditor);
			strengthFrom = newStrength;
		}

		if (newStrength == -1) {
			newStrength = 0;
		}

		strengthTV.setText(String.format(
				getTextSafe(R.string.alarm_strengthValueFrom).toString(),
				newStrength));
	}

	/**
	 * Treats newArea as a percentage of a circle of the given radius, e.g. radius 75 and 0.5 give
	 * pi*5625*0.5/100, about 88.36.
	 */
	static float unnormalizeArea(float newArea, final float radius) {
		return (float) Math.PI * radius * radius * newArea / 100f;
	}

	@Override
	public void backToDefaults() {

		// Removing the keys makes later reads fall back to their getter defaults (false, -1,
		// 0.5f).
		preferencesEditor.remove("widgetNoRain");
		if (plus) {
			preferencesEditor.remove("widgetText");
			preferencesEditor.remove("widgetStrengthFrom");
			preferencesEditor.remove("widgetAreaFrom");
		}
		Util.commit(preferencesEditor);

		widgetNoRainCB.setChecked(false);

		if (plus) {
			widgetTextCB.setChecked(false);

			// Setting the field first makes setStrength see no change, so it only relabels and
			// writes nothing after the key was removed.
			strengthFrom = -1;
			setStrength(strengthFrom);

			// 0.5f matches the default used when reading "widgetAreaFrom", so the label agrees
			// with what a fresh read returns.
			areaFrom = 0.5f;
			setArea(areaFrom);
		}

		// Preferences opened with id -1 hold the "instances" flag that decides whether the
		// broadcast names this widget or uses -1.
		final SharedPreferences pref = Util.getPreferences(getActivity(), -1);
		final boolean instances = pref.getBoolean("instances", false);

		Util.alternativeBroadcast(getActivity(), instances ? widgetId
				: -1,
				"RainConfigureWidget.backToDefaults");
	}

	View inner;

	/**
	 * Returns "" instead of calling getString while the fragment is not attached, since the
	 * framework throws in that state.
	 */
	public String getStringSafe(final int id) {
		if (isAdded())
			return super.getString(id);
		else
			return "";
	}

	public CharSequence getTextSafe(final int id) {
		if (isAdded())
			return super.getText(id);
		else
			return "";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity a = getActivity();

		// The options menu with the reset item is only requested for these two host types.
		if (a instanceof SimpleFragmentActivity
				|| a instanceof RainAlarmBasic) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		final Activity activity = getActivity();

		switch (id) {
		case DIALOG_STRENGTH_FROM: {
			// Picker from 0 to 100 in steps of 10, starting at the stored strength; -1 is passed
			// as it is.
			dialog = new NumberPickerDialog(activity,
					MMath.round(strengthFrom), 0, 100, 10, true,
					new NumberPickerDialog.Formatter() {

						@Override
						public String toString(final int value) {
							return String
									.format(getTextSafe(R.string.alarm_strengthValueFrom)
											.toString(), value);
						}
					}, "RainConfigureWidgetFragment");
			((AlertDialog) dialog).setButton(Dialog.BUTTON_POSITIVE,
					getTextSafe(android.R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final Activity activity = getActivity();
							if (activity != null) {
								// removeDialog drops the activity's cached dialog, so the next
								// showDialog rebuilds it from the current strengthFrom.
								activity.removeDialog(DIALOG_STRENGTH_FROM);

								// The picked value goes through setStrength, which stores it and
								// relabels.
								setStrength(((NumberPickerDialog) dialog)
										.getCurrent());
							}
						}
					});
			((AlertDialog) dialog).setButton(Dialog.BUTTON_NEGATIVE,
					getTextSafe(android.R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final Activity activity = getActivity();
							if (activity != null) {
								activity.removeDialog(DIALOG_STRENGTH_FROM);

								// Cancelling restores the label from the unchanged strengthFrom
								// without writing anything.
								setStrength(strengthFrom);
							}
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					final Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_STRENGTH_FROM);

						setStrength(strengthFrom);
					}
				}
			});
			((AlertDialog) dialog).setIcon(R.drawable.drop3);
			break;
		}

		case DIALOG_AREA_FROM: {
			dialog = new FloatPickerDialog(activity, areaFrom, 0, 100, true,
					new FloatPickerDialog.Formatter() {

						@Override
						public String toString(final float value) {
							// The formatter can run after the fragment is detached; the unit
							// lookup needs an activity, so it returns "" then.
							final FragmentActivity activity = getActivity();
							if (activity != null) {
								return String
										.format(getTextSafe(
												R.string.alarm_areaValueFrom)
												.toString(),
												FLOAT_FORMAT.format(value),
												Util.getSquareValue(
														preferences,
														unnormalizeArea(value,
																radius)),
												Util.getSquareUnit(activity,
														preferences));
							} else {
								return "";
							}
						}

					});
			((AlertDialog) dialog).setButton(Dialog.BUTTON_POSITIVE,
					getTextSafe(android.R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final Activity activity = getActivity();

							if (activity != null) {
								activity.removeDialog(DIALOG_AREA_FROM);

								// Same flow as the strength dialog: drop the cached dialog, then
								// store and relabel through setArea.
								setArea(((FloatPickerDialog) dialog)
										.getCurrent());

							}
						}
					});
			((AlertDialog) dialog).setButton(Dialog.BUTTON_NEGATIVE,
					getTextSafe(android.R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final Activity activity = getActivity();
							if (activity != null) {
								activity.removeDialog(DIALOG_AREA_FROM);

								setArea(areaFrom);

							}
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					final Activity activity = getActivity();
					if (activity != null) {
						activity.removeDialog(DIALOG_AREA_FROM);

						setArea(areaFrom);

					}
				}
			});
			((AlertDialog) dialog).setIcon(R.drawable.cloud3);
			break;
		}

		// Message dialog shown when no activity can open the full-version link; both handlers are
		// empty, so it simply closes.
		case 134: {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.notAvailable)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
								}
							})
					.setTitle(android.R.string.dialog_alert_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
						}

					});
			dialog = builder.create();
			break;
		}

		}
		return dialog;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Guard so the reset item with id 3 is not added twice when the menu is built again.
		if (menu.findItem(3) == null) {
			Util.setShowAsAction(menu
					.add(Menu.NONE, 3,
							3,
							R.string.menu_default).setIcon(
							android.R.drawable.ic_menu_revert),
					Util.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity activity = getActivity();

		final SharedPreferences pref = Util.getPreferences(activity, -1);
		final boolean googleAnalytics = pref.getBoolean("googleAnalytics",
				false);
		AnalyticsUtil.trackScreenView(googleAnalytics, activity,
				"Widget Settings Screen");

		if (getActivity() instanceof SimpleFragmentActivity) {
			activity.setTitle(R.string.config_widget);
		}

		// Decides the layout and whether the text, strength and area controls exist at all.
		plus = Util.isPlusAndLicensed(activity);

		final View v = inflater
				.inflate(
						plus ? R.layout.plus_configure_widget
								: R.layout.configure_widget, container, false);

		final Intent intent = activity.getIntent();
		// Ids are only taken from the intent when present; otherwise both stay -1.
		if (intent.hasExtra("widgetId")) {
			widgetId = intent.getIntExtra("widgetId", widgetId);
		}

		if (intent.hasExtra("realWidgetId")) {
			realWidgetId = intent.getIntExtra("realWidgetId", widgetId);
		}

		// Every later read and write in this fragment goes through this per-widget preferences
		// object and its single editor.
		preferences = Util.getPreferences(activity, widgetId);
		preferencesEditor = preferences.edit();

		radius = preferences.getFloat("radiusNew", 75f);

		inner = v.findViewById(R.id.config_inner);

		final ScrollView scrollView = (ScrollView) v
				.findViewById(R.id.config_scroll);
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {

				// Passes the event to both the scroll view and the inner view, ignores
				// ArrayIndexOutOfBoundsException from either, and returns true so the event counts
				// as handled.
				try {
					v.onTouchEvent(event);
					inner.onTouchEvent(event);
				} catch (final ArrayIndexOutOfBoundsException exe) {
					// ignored
				}

				return true;
			}

		});

		v.findViewById(R.id.config_widgetTheme).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						final Intent intent = new Intent(getActivity(),
								WidgetTheme.class);
						// Both ids are passed on so the theme screen works on the same widget.
						intent.putExtra("widgetId", widgetId);
						intent.putExtra("realWidgetId", realWidgetId);
						startActivity(intent);
					}
				});

		if (plus) {
			v.findViewById(R.id.config_widgetText).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(final View view) {

							// The new state comes from the stored value rather than the checkbox,
							// and the checkbox is then set to match.
							final boolean newChecked = !preferences.getBoolean(
									"widgetText", false);
							preferencesEditor.putBoolean("widgetText",
									newChecked);
							Util.commit(preferencesEditor);

							widgetTextCB.setChecked(newChecked);

							final SharedPreferences pref = Util
									.getPreferences(getActivity(), -1);
							final boolean instances = pref.getBoolean(
									"instances", false);

							Util.alternativeBroadcast(getActivity(),
									instances ? widgetId
											: -1,
									"RainConfigureWidget.widgetText");
						}
					});

			widgetTextCB = v.findViewById(R.id.config_widgetTextCB);
			// These lookups and the initial labels run only in the plus layout; the strength and
			// area rows reuse the setters to show stored values.
			widgetTextCB.setChecked(preferences.getBoolean("widgetText", false));

			v.findViewById(R.id.widget_strength).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							getActivity().showDialog(DIALOG_STRENGTH_FROM);
						}
					});

			strengthTV = v.findViewById(R.id.alarm_strengthTV);

			// Reading into strengthFrom before calling setStrength means nothing is written back
			// on first display.
			strengthFrom = preferences.getInt("widgetStrengthFrom", -1);
			setStrength(strengthFrom);

			v.findViewById(R.id.widget_area).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							getActivity().showDialog(DIALOG_AREA_FROM);
						}
					});

			areaTV = v.findViewById(R.id.alarm_areaTV);

			areaFrom = preferences.getFloat("widgetAreaFrom", 0.5f);
			setArea(areaFrom);

		}

		v.findViewById(R.id.config_widgetNoRain).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						// Same toggle pattern as the text option, available in both layouts.
						final boolean newChecked = !preferences.getBoolean(
								"widgetNoRain", false);
						preferencesEditor.putBoolean("widgetNoRain",
								newChecked);
						Util.commit(preferencesEditor);

						widgetNoRainCB.setChecked(newChecked);

						final SharedPreferences pref = Util.getPreferences(
								getActivity(), -1);
						final boolean instances = pref.getBoolean("instances",
								false);

						Util.alternativeBroadcast(getActivity(), instances ? widgetId
								: -1,
								"RainConfigureWidget.noRain");
					}
				});
		widgetNoRainCB = v.findViewById(R.id.config_widgetNoRainCB);
		widgetNoRainCB.setChecked(preferences.getBoolean("widgetNoRain", false));

		if (!plus) {
			// Only the non-plus layout has this row; it opens the link from Util.getFullUrl and
			// falls back to dialog 134 if no app can handle it.
			v.findViewById(R.id.widgetTheme_full).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(final View view) {

							final Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(getTextSafe(
									Util.getFullUrl(getActivity())).toString()));
							try {
								startActivity(i);
							} catch (final ActivityNotFoundException exe) {
								getActivity().showDialog(134);
							}
						}
					});
		}

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {

		// Item 3 is the reset item added in onCreateOptionsMenu; any other id goes to the
		// superclass.
		case 3:

			backToDefaults();
			break;

		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

}
