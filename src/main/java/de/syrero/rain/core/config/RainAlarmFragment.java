/*
 * Edits one rain alarm. It loads the alarm's conditions from AlarmsDB, using the id in the
 * launching intent, or restores them from saved instance state, and shows each condition as a
 * checkbox and text row. Tapping a row opens a numbered dialog through the host activity's
 * showDialog, which calls back into onCreateDialog here. The dialogs write into the fields, and a
 * matching setX method then redraws that row from them. Range settings run as paired From and To
 * dialogs: confirming From rebuilds and shows To so that it sees the new lower bound. The OK,
 * Cancel and Delete menu items and onPause decide whether save or delete writes to the database,
 * and a shared lock with two flags lets only the first write happen.
 */
package de.syrero.rain.core.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.DialogCreator;
import de.syrero.rain.core.widget.FloatPickerDialog;
import de.syrero.rain.core.widget.NumberPickerDialog;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements DialogCreator so a host can route showDialog ids to onCreateDialog. FLOAT_FORMAT and
 * PERCENTAGE_FORMAT are not declared in this class; they reach it through RainAConstants.
 */
public class RainAlarmFragment extends Fragment implements RainAConstants, DialogCreator {

	/**
	 * Key used both for the intent extra and for the saved-state bundle that carries the database
	 * row id. The field default of -1 means a new alarm that has no row yet.
	 */
	public static final String KEY_ID = "id";

	private TextView nameTV;
	private TextView enabledTV;
	private TextView timeTV;
	private TextView proximityTV;
	private TextView strengthTV;
	private TextView areaTV;
	private TextView soundTV;
	private TextView vibrationTV;

	private CheckBox enabledCB;
	/**
	 * These checkboxes show state only. save reads the alarm fields, not the boxes, so a box and
	 * its field agree only after the matching setX method has run.
	 */
	CheckBox timeCB;
	CheckBox proximityCB;
	CheckBox strengthCB;
	CheckBox areaCB;
	CheckBox soundCB;
	CheckBox vibrationCB;
	private CheckBox notificationCB;
	private Spinner notificationColorSpinner;

	/**
	 * Marker URI stored as the sound when spoken output is chosen. In this class it is only
	 * compared, by setSound, and passed as a string to AlarmService by tts; it is not opened.
	 */
	private static final Uri SPEECH_URI = new Uri.Builder().scheme("http").authority("rainalarm.tts.speech.uri").build();
	public static final String SPEECH_URI_STRING = SPEECH_URI.toString();

	/**
	 * Request codes that onActivityResult uses to tell the TTS data check apart from the ringtone
	 * picker result.
	 */
	private static final int REQUEST_CODE_CHECK_TTS_DATA = 20174;
	private static final int REQUEST_CODE_RINGTONE = 1;

	/**
	 * Ids shared by showDialog, removeDialog and the switch in onCreateDialog. Each From/To pair
	 * is opened as a chain, From first and then To.
	 */
	private static final int DIALOG_NAME = 1;
	private static final int DIALOG_TIME_FROM = 2;
	private static final int DIALOG_TIME_TO = 3;
	private static final int DIALOG_PROXIMITY_FROM = 5;
	private static final int DIALOG_PROXIMITY_TO = 6;
	private static final int DIALOG_STRENGTH_FROM = 7;
	private static final int DIALOG_STRENGTH_TO = 8;
	private static final int DIALOG_AREA_FROM = 9;
	private static final int DIALOG_AREA_TO = 10;
	private static final int DIALOG_VIBRATION = 11;
	private static final int DIALOG_SOUND_FILE = 12;
	private static final int DIALOG_CORRUPT_FILE = 13;
	private static final int DIALOG_SOUND_VARIANT = 14;
	private static final int DIALOG_SENSITIVITY = 15;
	private static final int DIALOG_NO_TTS = 16;

	/**
	 * Options menu ids. The on-screen order comes from the order argument in onCreateOptionsMenu:
	 * OK 1, Cancel 2, Delete 3, Sensitivity 4.
	 */
	private static final int MENU_ID_CANCEL = 1;
	private static final int MENU_ID_SENSITIVITY = 2;
	private static final int MENU_ID_OK = 5;
	private static final int MENU_ID_DELETE = 6;

	/**
	 * Palette for the notification colour spinner. The adapter draws position k with entry k and
	 * reports the array length as its count, and the selection listener stores entry k.
	 * setNotificationColor maps a stored colour back to a position by value, so the order of
	 * entries only changes what is displayed and the fallback position 11.
	 */
	public static final int[] NOTIFICATION_COLORS = {
			Color.BLACK,
			Color.WHITE,
			Color.GRAY,
			Color.RED,
			0xff7f0000, // dark red
			Color.GREEN,
			0xff007f00, // dark green
			Color.BLUE,
			0xff00007f, // dark blue
			Color.YELLOW,
			0xff7f7f00, // olive
			0xff00ffff, // light blue
			0xff007f7f, // teal
			Color.MAGENTA,
			0xff7f007f, // purple
	};

	/**
	 * Converts a proximity setting on the 0 to 100 scale into a distance. It is radius / 100, set
	 * in onCreateView. Example: radius 75 gives 0.75, so a proximity of 40 is shown as 30 before
	 * Util.getValue converts the unit.
	 */
	float distanceFactor;

	/**
	 * Condition fields read by save and by the setX methods. The value -1 marks an unset bound for
	 * proximity, strength and area and an unset vibration. A null Calendar marks an unset time
	 * window.
	 */
	boolean enabled = true;
	Calendar timeFrom, timeTo;
	int proximityFrom = -1;
	int proximityTo = -1;
	int strengthFrom = -1;
	int strengthTo = -1;
	float areaFrom = -1;
	float areaTo = -1;
	int vibration = -1;
	Uri sound;
	boolean notification = false;
	/**
	 * The default equals the teal entry in NOTIFICATION_COLORS, so the spinner can find it by
	 * value.
	 */
	int notificationColor = 0xff007f7f; // teal
	String name;
	/**
	 * -1 makes save insert a new row; any other value makes it update row id. It is read from the
	 * intent in onCreateView and overridden by saved state.
	 */
	private long id = -1;
	TextToSpeech tts;
	/**
	 * Used only when the fragment is embedded, that is, not standAlone. The host must set it
	 * through setClose before the menu or onPause reaches close.
	 */
	private CloseListener close;
	View inner;
	/**
	 * Display format in the default locale. Stored times are parsed in onCreateView with a
	 * separate German-locale short format, so this one must not be used for database strings.
	 */
	private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Stays -1 unless the launching intent has widgetId. It picks the preferences set in
	 * onCreateView and is passed to AlarmsDB only when a new row is inserted.
	 */
	private int widgetId = -1;
	/**
	 * Set only by the Cancel menu item. It makes onPause skip saving when the screen closes.
	 */
	private boolean cancel = false;
	/**
	 * True when the host is SimpleFragmentActivity. Then finishing the activity ends editing and
	 * the title shows the alarm name; otherwise the close callback ends editing.
	 */
	private boolean standAlone;
	int stream = -1;
	/**
	 * Radius from the radiusNew preference. It scales both the proximity display, through
	 * distanceFactor, and the area display, through unnormalizeArea.
	 */
	float radius;
	/**
	 * Once either flag is set, save and delete both return at once, so at most one database write
	 * happens per fragment. Example: OK in the embedded case calls save, and onPause later calls
	 * save again; the second call returns without writing.
	 */
	private boolean saved = false;
	private boolean deleted = false;
	/**
	 * Lock that makes the flag check and the write in save and delete one step, so that two calls
	 * cannot both pass the check.
	 */
	private Object saveSync = new Object();

	SharedPreferences preferences;

	/**
	 * The name dialog's text field, kept as a field so the OK listener can read it after the
	 * builder has finished.
	 */
	EditText dialogText;

	/**
	 * Removes the alarm row unless a save or delete already happened. For a new alarm (id -1) no
	 * row exists, so only the deleted flag is set; that flag still stops the save that onPause
	 * would otherwise do.
	 */
	private void delete() {
		synchronized (saveSync) {
			if (saved || deleted) {
				return;
			} else {
				deleted = true;

				if (id != -1) {
					AlarmsDB ndb = new AlarmsDB(getActivity());
					ndb.open();
					try {
						ndb.delete(id);
					} finally {
						ndb.close();
					}
				}
			}
		}
	}

	/**
	 * Chooses the text colour drawn over a palette swatch in the dropdown: white over gray or
	 * black, gray over every other colour. Example: Color.BLACK gets white text and Color.YELLOW
	 * gets gray text.
	 */
	public static int getComplimentColor(int color) {
		if (color == Color.GRAY || color == Color.BLACK) {
			return Color.WHITE;
		} else {
			return Color.GRAY;
		}
	}

	/**
	 * Writes the fields to AlarmsDB. The saved flag is set before the write, so if the write
	 * throws, later calls still return early and do not try again.
	 */
	private void save() {
		synchronized (saveSync) {
			if (saved || deleted) {
				return;
			} else {
				saved = true;
			}

			// An unnamed alarm gets the app_alarm string as its name. When the fragment is
			// detached, getTextSafe returns an empty string, which setName then displays as not
			// defined.
			if (name == null) {
				name = getTextSafe(R.string.app_alarm).toString();

				setName();
			}

			// The database is opened for each call and closed in finally, so an exception from
			// insert or update still closes it.
			AlarmsDB ndb = new AlarmsDB(getActivity());

			ndb.open();

			try {
				if (id == -1) {
					// Only the insert passes widgetId; the update call does not take it.
					ndb.insert(name, enabled, timeFrom, timeTo, proximityFrom, proximityTo, strengthFrom, strengthTo, areaFrom,
							areaTo, sound == null ? null : sound.toString(), vibration, notification, notificationColor, widgetId);
				} else {
					ndb.update(id, name, enabled, timeFrom, timeTo, proximityFrom, proximityTo, strengthFrom, strengthTo, areaFrom,
							areaTo, sound == null ? null : sound.toString(), vibration, notification, notificationColor);
				}
			} finally {
				ndb.close();
			}
		}
	}

	/**
	 * Turns an area percentage into an absolute area, as that percentage of a circle with the
	 * given radius. Example: radius 75 and 10 percent give π × 5625 × 0.1, about 1767.1.
	 */
	static float unnormalizeArea(float normalized, float radius) {
		return (float) Math.PI * radius * radius * normalized / 100;
	}

	/**
	 * Looks up a string only while the fragment is added. A detached fragment has no host to
	 * resolve resources, and Fragment.getString throws in that case, so this returns an empty
	 * string instead.
	 */
	public String getStringSafe(int id) {
		if (isAdded()) {
			return super.getString(id);
		} else {
			return "";
		}
	}

	/**
	 * Text version of getStringSafe with the same rule: an empty string while detached instead of
	 * an exception.
	 */
	public CharSequence getTextSafe(int id) {
		if (isAdded()) {
			return super.getText(id);
		} else {
			return "";
		}
	}

	/**
	 * Redraws the area row. Both bounds must be set; the text then shows the two percentages and
	 * the matching absolute areas in the user's square unit. Example: 2 and 100 with radius 75
	 * give about 353.4 and 17671.5 before Util.getSquareValue converts them.
	 */
	final void setArea() {
		if (areaFrom != -1 && areaTo != -1) {
			areaCB.setChecked(true);

			String squareUnit = Util.getSquareUnit(getActivity(), preferences);
			areaTV.setText(String.format(getTextSafe(R.string.alarm_areaValue).toString(), FLOAT_FORMAT.format(areaFrom),
					FLOAT_FORMAT.format(areaTo), Util.getSquareValue(preferences, unnormalizeArea(areaFrom, radius)), squareUnit,
					Util.getSquareValue(preferences, unnormalizeArea(areaTo, radius)), squareUnit));
		} else {
			areaCB.setChecked(false);
			areaTV.setText(R.string.alarm_notDefined);
		}
	}

	/**
	 * Copies enabled into the checkbox and picks the enabled or disabled label.
	 */
	final void setEnabled() {
		enabledCB.setChecked(enabled);

		if (enabled) {
			enabledTV.setText(R.string.alarm_enabled);
		} else {
			enabledTV.setText(R.string.alarm_disabled);
		}
	}

	/**
	 * Shows the name in the row. In the standalone activity it also sets the title, using
	 * app_alarm_x with the name, or plain app_alarm when the name is null or empty.
	 */
	final void setName() {
		FragmentActivity fa = getActivity();
		if (name == null || name.length() == 0) {
			nameTV.setText(R.string.alarm_notDefined);
			if (standAlone) {
				fa.setTitle(R.string.app_alarm);
			}
		} else {
			nameTV.setText(name);
			if (standAlone) {
				fa.setTitle(String.format(getTextSafe(R.string.app_alarm_x).toString(), name));
			}
		}
	}

	final void setNotification() {
		notificationCB.setChecked(notification);
	}

	/**
	 * Finds the palette position of notificationColor by value; the loop stops at the first match.
	 * A colour that is not in the palette falls back to position 11.
	 */
	final void setNotificationColor() {
		int selected = -1;
		for (int k = 0; k < NOTIFICATION_COLORS.length && selected == -1; k++) {
			if (NOTIFICATION_COLORS[k] == notificationColor) {
				selected = k;
			}
		}

		if (selected == -1) {
			selected = 11; // light blue
		}

		notificationColorSpinner.setSelection(selected);
	}

	/**
	 * Redraws the proximity row with both raw bounds and their distances, each bound times
	 * distanceFactor and converted by Util.getValue. Example: bounds 20 and 60 with radius 75 show
	 * 15 and 45 before the unit conversion.
	 */
	final void setProximity() {
		if (proximityFrom != -1 && proximityTo != -1) {
			proximityCB.setChecked(true);

			String unit = Util.getUnit(getActivity(), preferences);
			proximityTV.setText(String.format(getTextSafe(R.string.alarm_proximityValue).toString(), proximityFrom, proximityTo,
					FLOAT_FORMAT.format(Util.getValue(preferences, proximityFrom * distanceFactor)), unit,
					FLOAT_FORMAT.format(Util.getValue(preferences, proximityTo * distanceFactor)), unit));
		} else {
			proximityCB.setChecked(false);
			proximityTV.setText(R.string.alarm_notDefined);
		}
	}

	/**
	 * Shows both strength bounds, or not defined and an unticked box while either bound is -1.
	 */
	final void setStrength() {
		if (strengthFrom != -1 && strengthTo != -1) {
			strengthCB.setChecked(true);
			strengthTV.setText(String.format(getTextSafe(R.string.alarm_strengthValue).toString(), strengthFrom, strengthTo));
		} else {
			strengthCB.setChecked(false);
			strengthTV.setText(R.string.alarm_notDefined);
		}
	}

	/**
	 * Handles the TTS voice-data check and the ringtone picker result; any other request code goes
	 * to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CHECK_TTS_DATA: {
			// Speech is used when the check passes. It is also used when the first entry of the
			// dataFiles extra is a string starting with "svox-", whatever the result code.
			boolean use = resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;

			if (data != null && data.hasExtra("dataFiles")) {
				Object files = data.getExtras().get("dataFiles");
				if (files != null && files instanceof List<?>) {
					List<?> list = (List<?>) files;
					if (list.size() > 0) {
						Object o = list.get(0);
						if (o != null && o instanceof String) {
							String filesString = (String) o;

							if (filesString.startsWith("svox-")) {
								use = true;
							}
						}
					}
				}
			}

			// tts either stores SPEECH_URI and starts a spoken preview, or shows DIALOG_NO_TTS.
			tts(use);
		}
			break;
		case REQUEST_CODE_RINGTONE: {
			// A cancelled pick or a missing intent keeps the previous sound. setSound runs in both
			// cases so the row and its checkbox match the field again.
			if (resultCode == Activity.RESULT_OK && data != null) {
				sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			}

			setSound();
		}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Needed for onCreateOptionsMenu to run, which adds the OK, Cancel, Delete and Sensitivity
	 * items.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	/**
	 * Builds the dialog for an id passed to the activity's showDialog and returns null for an
	 * unknown id. Activity.showDialog caches the dialogs it creates, so callers call removeDialog
	 * first to force a rebuild from the current field values.
	 */
	@SuppressLint("InlineApi")
	public Dialog onCreateDialog(int id) {
		Activity act = getActivity();

		LayoutInflater factory = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AlertDialog dialog = null;

		AlertDialog.Builder builder = null;

		NumberPickerDialog numberPickerDialog = null;
		FloatPickerDialog floatPickerDialog = null;

		switch (id) {

		// OK stores the typed text as the name and redraws. Back triggers the cancel listener,
		// which redraws only. The negative button just dismisses.
		case (DIALOG_NAME): {
			View textEntryView = factory.inflate(R.layout.text_dialog, null);
			dialogText = textEntryView.findViewById(R.id.text);

			dialogText.setText(name);
			builder = new AlertDialog.Builder(act);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();

					name = dialogText.getText().toString();

					setName();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setName();
				}
			}).setTitle(R.string.alarm_name);
			builder.setView(textEntryView);
			dialog = builder.create();
		}
			break;
		// Start of the daily time window. The picker opens at 00:00 while the start is unset. It
		// uses 24-hour mode unless the default locale equals Locale.US.
		case (DIALOG_TIME_FROM): {
			int hours = 0;
			int minutes = 0;

			if (timeFrom != null) {
				hours = timeFrom.get(Calendar.HOUR_OF_DAY);
				minutes = timeFrom.get(Calendar.MINUTE);
			}

			// Setting the start also sets the end to the same hour and minute, creating either
			// Calendar if needed, so the end dialog opens at the chosen start.
			final TimePickerDialog timeFromDialog = new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hours, int minutes) {
					if (timeFrom == null) {
						timeFrom = Calendar.getInstance();
					}

					timeFrom.set(Calendar.HOUR_OF_DAY, hours);
					timeFrom.set(Calendar.MINUTE, minutes);

					if (timeTo == null) {
						timeTo = Calendar.getInstance();
					}

					timeTo.set(Calendar.HOUR_OF_DAY, hours);
					timeTo.set(Calendar.MINUTE, minutes);
				}
			}, hours, minutes, !Locale.US.equals(Locale.getDefault()));

			dialog = timeFromDialog;

			// Dismiss also follows a cancel, so this runs in both cases. On API 14 and later it
			// copies the start into the end again, then redraws the row and rebuilds and shows
			// DIALOG_TIME_TO, so the end is always asked for next.
			timeFromDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && timeFrom != null && timeTo != null) {
						timeTo.set(Calendar.HOUR_OF_DAY, timeFrom.get(Calendar.HOUR_OF_DAY));
						timeTo.set(Calendar.MINUTE, timeFrom.get(Calendar.MINUTE));
					}

					setTime();

					getActivity().removeDialog(DIALOG_TIME_TO);

					getActivity().showDialog(DIALOG_TIME_TO);
				}
			});

			// Back redraws the row; the dismiss listener above then still opens the end dialog.
			timeFromDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					setTime();
				}
			});

			timeFromDialog.setTitle(R.string.alarm_timeValueFrom);
		}
			break;
		// End of the window, opened at the current end or at 00:00 when unset. The 24-hour rule is
		// the same as for the start.
		case (DIALOG_TIME_TO): {
			int hours = 0;
			int minutes = 0;
			if (timeTo != null) {
				hours = timeTo.get(Calendar.HOUR_OF_DAY);
				minutes = timeTo.get(Calendar.MINUTE);
			}
			final TimePickerDialog timeToDialog = new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hours, int minutes) {

					if (timeTo == null) {
						timeTo = Calendar.getInstance();
					}

					timeTo.set(Calendar.HOUR_OF_DAY, hours);
					timeTo.set(Calendar.MINUTE, minutes);
				}
			}, hours, minutes, !Locale.US.equals(Locale.getDefault()));

			dialog = timeToDialog;

			// Normalises the window on dismiss. Equal start and end move the end back one hour; a
			// start after the end swaps them. Comparison uses the full Calendar instants, date and
			// seconds included. Example on one date: 22:00 to 06:00 becomes 06:00 to 22:00.
			timeToDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (timeFrom != null && timeTo != null) {
						if (timeFrom.equals(timeTo)) {
							timeTo.add(Calendar.HOUR_OF_DAY, -1);
						} else if (timeFrom.after(timeTo)) {
							Calendar swap = timeTo;
							timeTo = timeFrom;
							timeFrom = swap;
						}
					}

					setTime();
				}
			});

			timeToDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					setTime();
				}
			});

			timeToDialog.setTitle(R.string.alarm_timeValueTo);
		}
			break;
		// Lower proximity bound. The listener and the OK button do the same work, the button
		// reading getCurrent: when the upper bound is not above the new lower one it becomes lower
		// + 1, then DIALOG_PROXIMITY_TO is rebuilt and shown. Example: lower 70 with upper 50
		// gives upper 71.
		case DIALOG_PROXIMITY_FROM:
			numberPickerDialog = new NumberPickerDialog(act, proximityFrom, 0, 100, 1, true, new NumberPickerDialog.OnNumberSetListener() {
				public void onNumberSet(int number) {
					proximityFrom = number;

					if (proximityTo <= proximityFrom) {
						proximityTo = proximityFrom + 1;
					}

					getActivity().removeDialog(DIALOG_PROXIMITY_TO);
					getActivity().showDialog(DIALOG_PROXIMITY_TO);
				}
			}, "RainAlarmFragment.DIALOG_PROXIMITY_FROM");

			dialog = numberPickerDialog;
			numberPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getTextSafe(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							proximityFrom = ((NumberPickerDialog) dialogInterface).getCurrent();
							if (proximityTo <= proximityFrom) {
								proximityTo = proximityFrom + 1;
							}
							getActivity().removeDialog(DIALOG_PROXIMITY_TO);
							getActivity().showDialog(DIALOG_PROXIMITY_TO);
						}
					});
			// Cancel only redraws. A row tap may already have ticked the box, and setProximity
			// unticks it again while the bounds are still -1.
			numberPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getTextSafe(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							setProximity();
						}
					});
			numberPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog1) {
					setProximity();
				}
			});
			numberPickerDialog.setIcon(R.drawable.arrow3);
			break;
		// Upper proximity bound. The picker receives proximityFrom + 1 along with the current
		// upper value, which matches the lower + 1 adjustment made by the From dialog.
		case DIALOG_PROXIMITY_TO:
			numberPickerDialog = new NumberPickerDialog(act, proximityTo, proximityFrom + 1, 100, 1, false,
					new NumberPickerDialog.OnNumberSetListener() {
						public void onNumberSet(int number) {
							proximityTo = number;

							setProximity();
						}
					}, "RainAlarmFragment.DIALOG_PROXIMITY_TO");
			dialog = numberPickerDialog;
			numberPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getTextSafe(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							proximityTo = ((NumberPickerDialog) dialogInterface).getCurrent();

							setProximity();
						}
					});
			numberPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getTextSafe(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							setProximity();
						}
					});
			numberPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog1) {
					setProximity();
				}
			});
			numberPickerDialog.setIcon(R.drawable.arrow3);
			break;
		// Same chain as proximity, but a raised upper bound becomes lower + 10. Example: lower 50
		// with upper 40 gives upper 60. If building the picker throws IllegalArgumentException,
		// the inner catch rethrows it with the current bound, and the outer catch wraps that again
		// with the inner message added.
		case DIALOG_STRENGTH_FROM:
			try {
				try {
					numberPickerDialog = new NumberPickerDialog(act, strengthFrom, 0, 100, 10, true,
							new NumberPickerDialog.OnNumberSetListener() {
								public void onNumberSet(int number) {
									strengthFrom = number;

									if (strengthTo <= strengthFrom) {
										strengthTo = strengthFrom + 10;
									}

									getActivity().removeDialog(DIALOG_STRENGTH_TO);
									getActivity().showDialog(DIALOG_STRENGTH_TO);
								}
							}, "RainAlarmFragment.DIALOG_STRENGTH_FROM");

					dialog = numberPickerDialog;
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("strengthFrom " + strengthFrom, e);
				}
				numberPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getTextSafe(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								strengthFrom = ((NumberPickerDialog) dialogInterface).getCurrent();
								if (strengthTo <= strengthFrom) {
									strengthTo = strengthFrom + 10;
								}
								getActivity().removeDialog(DIALOG_STRENGTH_TO);
								getActivity().showDialog(DIALOG_STRENGTH_TO);
							}
						});
				numberPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getTextSafe(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								setStrength();
							}
						});
				numberPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog1) {
						setStrength();
					}
				});
				numberPickerDialog.setIcon(R.drawable.drop3);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("strengthFrom " + strengthFrom + " " + e.getMessage(), e);
			}
			break;
		// Upper strength bound. The picker gets strengthFrom itself, not strengthFrom + 10.
		// Failures are wrapped twice with both bounds, as in the From case.
		case DIALOG_STRENGTH_TO:
			try {
				try {
					numberPickerDialog = new NumberPickerDialog(act, strengthTo, strengthFrom, 100, 10, false,
							new NumberPickerDialog.OnNumberSetListener() {
								public void onNumberSet(int number) {
									strengthTo = number;

									setStrength();
								}
							}, "RainAlarmFragment.DIALOG_STRENGTH_TO");
					dialog = numberPickerDialog;
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("strengthTo " + strengthTo + " strengthFrom " + strengthFrom, e);
				}
				numberPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getTextSafe(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								strengthTo = ((NumberPickerDialog) dialogInterface).getCurrent();

								setStrength();
							}
						});
				numberPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getTextSafe(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								setStrength();
							}
						});
				numberPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog1) {
						setStrength();
					}
				});
				numberPickerDialog.setIcon(R.drawable.drop3);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("strengthFrom " + strengthFrom + " strengthTo " + strengthTo + " "
						+ e.getMessage(), e);
			}
			break;
		// Lower area bound as a float. The listener sets the upper bound to lower + 1, while the
		// OK button sets it to ceil(lower) + 1. Example: a lower bound of 2.5 gives 3.5 through
		// the listener but 4 through OK.
		case DIALOG_AREA_FROM:
			floatPickerDialog = new FloatPickerDialog(act, areaFrom, 0, 100, true, new FloatPickerDialog.OnNumberSetListener() {
				public void onNumberSet(float number) {
					areaFrom = number;

					if (areaTo <= areaFrom) {
						areaTo = areaFrom + 1;
					}

					getActivity().removeDialog(DIALOG_AREA_TO);
					getActivity().showDialog(DIALOG_AREA_TO);
				}
			});

			dialog = floatPickerDialog;
			floatPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getTextSafe(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							areaFrom = ((FloatPickerDialog) dialogInterface).getCurrent();
							if (areaTo <= areaFrom) {
								areaTo = (float) (Math.ceil(areaFrom) + 1);
							}
							getActivity().removeDialog(DIALOG_AREA_TO);
							getActivity().showDialog(DIALOG_AREA_TO);
						}
					});
			floatPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getTextSafe(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							setArea();
						}
					});
			floatPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog1) {
					setArea();
				}
			});
			floatPickerDialog.setIcon(R.drawable.cloud3);
			break;
		// Upper area bound. The picker gets ceil(areaFrom) as an int. Example: areaFrom 0.5 passes
		// 1, and an unset -1 passes -1.
		case DIALOG_AREA_TO:
			floatPickerDialog = new FloatPickerDialog(act, areaTo, (int) Math.ceil(areaFrom), 100, false,
					new FloatPickerDialog.OnNumberSetListener() {
						public void onNumberSet(float number) {
							areaTo = number;

							setArea();
						}
					});

			dialog = floatPickerDialog;
			floatPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getTextSafe(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							areaTo = ((FloatPickerDialog) dialogInterface).getCurrent();

							setArea();
						}
					});
			floatPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getTextSafe(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							setArea();
						}
					});
			floatPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog1) {
					setArea();
				}
			});
			floatPickerDialog.setIcon(R.drawable.cloud3);
			break;
		// The four patterns are stored as vibration = item + 1, which matches cases 1 to 4 in
		// setVibration. Picking an item dismisses the dialog and redraws the row.
		case DIALOG_VIBRATION:
			CharSequence[] items = { (CharSequence) getTextSafe(R.string.alarm_vibrationValueShort),
					(CharSequence) getTextSafe(R.string.alarm_vibrationValueLong),
					(CharSequence) getTextSafe(R.string.alarm_vibrationValueShorts),
					(CharSequence) getTextSafe(R.string.alarm_vibrationValueLongs) };
			builder = new AlertDialog.Builder(act).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setVibration();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setVibration();

					dialog.dismiss();
				}
			}).setTitle(R.string.alarm_vibration).setSingleChoiceItems(items, vibration - 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					vibration = item + 1;
					dialog.dismiss();

					setVibration();
				}
			});
			dialog = builder.create();
			break;
		// Simple file browser over external storage. If the storage is neither mounted nor mounted
		// read-only, the dialog only shows a message with OK.
		case DIALOG_SOUND_FILE:
			builder = new AlertDialog.Builder(act);

			String externalStorageState = Environment.getExternalStorageState();
			boolean mExternalStorageAvailable = false;
			if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
				mExternalStorageAvailable = true;
			} else if (externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				mExternalStorageAvailable = true;
			}

			if (!mExternalStorageAvailable) {
				builder.setMessage(R.string.alarm_sound_noExternalStorage)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert);
			} else {

				// The start folder is resolved once and then kept in parent between openings. On
				// SDK 8 and later it is the public alarms directory, looked up by reflection. If
				// the lookup throws, returns null or names a missing folder, the storage root is
				// used.
				if (parent == null) {

					if (Util.getSdk() >= 8) {
						try {
							Field field = Environment.class.getField("DIRECTORY_ALARMS");
							String directory = (String) field.get(null);
							Method method = Environment.class.getMethod("getExternalStoragePublicDirectory",
									new Class[] { String.class });
							parent = (File) method.invoke(null, new Object[] { directory });
						} catch (Exception e) {
						}
					}

					if (parent == null || !parent.exists()) {
						parent = externalStorageRoot;
					}
				}

				// OK turns the checked file into a file URI, or clears sound when nothing is
				// checked, then redraws. Both OK and Cancel reset selected.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						if (selected == null) {
							sound = null;
						} else {
							sound = Uri.fromFile(selected);
						}

						selected = null;

						setSound();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						selected = null;
					}
				}).setTitle(parent.getAbsolutePath());

				// A "/" suffix marks a folder and ".." moves up a level. Either one swaps in the
				// new folder's listing, retitles the dialog and clears the choice. Any other entry
				// is a file and is checked and remembered in selected.
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog alertDialog = (AlertDialog) dialog;
						ListView lv = ((AlertDialog) dialog).getListView();

						String selectedName = (String) lv.getAdapter().getItem(which);

						if ("..".equals(selectedName) || selectedName.endsWith("/")) {

							if ("..".equals(selectedName)) {
								parent = parent.getParentFile();
							} else {
								parent = new File(parent, selectedName.substring(0, selectedName.length() - 1));
							}

							selected = null;

							String[] files = getFiles(parent);

							alertDialog.setTitle(parent.getAbsolutePath());

							ListView lv2 = ((AlertDialog) dialog).getListView();

							lv2.setAdapter(new ArrayAdapter<String>(lv.getContext(), android.R.layout.select_dialog_singlechoice, files));

							lv2.clearChoices();
						} else {
							for (int k = 1; k < lv.getCount(); k++) {
								lv.setItemChecked(k, false);
							}

							lv.setItemChecked(which, true);

							selected = new File(parent, selectedName);
						}
					}
				};

				// -1 opens the list with no item checked.
				builder.setSingleChoiceItems(getFiles(parent), -1, l);
			}

			dialog = builder.create();
			break;
		case DIALOG_CORRUPT_FILE:
			builder = new AlertDialog.Builder(act);
			builder.setMessage(R.string.alarm_sound_corruptFile).setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert);
			dialog = builder.create();
			break;
		// Five choices in order: the bundled raw sound, the system default notification sound, the
		// system default alarm sound, spoken text, or a file from storage.
		case DIALOG_SOUND_VARIANT: {
			AlertDialog.Builder ib = new AlertDialog.Builder(act);
			String[] items1 = { getStringSafe(R.string.alarm_sound_variant0), getStringSafe(R.string.alarm_sound_variant1),
					getStringSafe(R.string.alarm_sound_variant2), getStringSafe(R.string.alarm_sound_variant3),
					getStringSafe(R.string.alarm_sound_variant4) };
			builder = ib.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).setTitle(R.string.alarm_sound_variants).setItems(items1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: {

						sound = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.rainandthunder2);
					}
						break;
					case 1:
						sound = Settings.System.DEFAULT_NOTIFICATION_URI;
						break;
					case 2:
						sound = Settings.System.DEFAULT_ALARM_ALERT_URI;
						break;
					case 3:
						// the result arrives in onActivityResult
						try {
							startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), REQUEST_CODE_CHECK_TTS_DATA);
						} catch (Exception e) {
							// If starting the check fails, for example because no activity handles
							// ACTION_CHECK_TTS_DATA, tts(false) shows DIALOG_NO_TTS.
							tts(false);
						}
						break;
					case 4:
						getActivity().removeDialog(DIALOG_SOUND_VARIANT);
						getActivity().showDialog(DIALOG_SOUND_FILE);
						break;
					default:
						break;
					}

					dialog.dismiss();

					// Runs right after any choice. For the speech and file choices sound still
					// holds its old value at this point, and the row is redrawn again when that
					// result arrives.
					setSound();
				}
			});
			dialog = builder.create();
		}
			break;
		// Three presets set the strength and area bounds together. The entry shown as checked is
		// found by an exact match of all four current values, otherwise none is checked. Example:
		// strength 30 to 100 with area 2 to 100 checks the middle entry.
		case DIALOG_SENSITIVITY: {
			CharSequence[] items1 = { (CharSequence) getTextSafe(R.string.alarm_sensitivityValueHigh),
					(CharSequence) getTextSafe(R.string.alarm_sensitivityValueMedium),
					(CharSequence) getTextSafe(R.string.alarm_sensitivityValueLow) };
			int checked = -1;

			if (strengthFrom == 40 && strengthTo == 100 && areaFrom == 10 && areaTo == 100) {
				checked = 2;
			} else if (strengthFrom == 30 && strengthTo == 100 && areaFrom == 2 && areaTo == 100) {
				checked = 1;
			} else if (strengthFrom == 0 && strengthTo == 100 && areaFrom == 0.5f && areaTo == 100) {
				checked = 0;
			}

			builder = new AlertDialog.Builder(act).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setVibration();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).setTitle(R.string.alarm_sensitivity).setSingleChoiceItems(items1, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						strengthFrom = 0;
						strengthTo = 100;
						areaFrom = 0.5f;
						areaTo = 100;
						break;
					case 1:
						strengthFrom = 30;
						strengthTo = 100;
						areaFrom = 2;
						areaTo = 100;
						break;
					case 2:
						strengthFrom = 40;
						strengthTo = 100;
						areaFrom = 10;
						areaTo = 100;
						break;
					default:
						break;
					}

					setVibration();

					dialog.dismiss();

					// Only strength and area change here, so those two rows are redrawn.
					setStrength();
					setArea();
				}
			});
			dialog = builder.create();
		}
			break;
		// Yes opens the system TTS data installer. No drops this dialog and rebuilds and reopens
		// the sound choice so another sound can be picked. Back only drops the cached dialog.
		case DIALOG_NO_TTS: {
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.alarm_sound_no_tts_title).setMessage(R.string.alarm_sound_no_tts_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							Intent installIntent = new Intent();
							installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							startActivity(installIntent);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							getActivity().removeDialog(DIALOG_NO_TTS);
							getActivity().removeDialog(DIALOG_SOUND_VARIANT);

							getActivity().showDialog(DIALOG_SOUND_VARIANT);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							getActivity().removeDialog(DIALOG_NO_TTS);
						}
					}).setIcon(android.R.drawable.ic_dialog_info);
			dialog = builder.create();
		}
			break;
		default:
			break;
		}

		return dialog;
	}

	/**
	 * The items are added only when the sensitivity item is missing, so a repeated call on the
	 * same menu does not add them twice. Util.setShowAsAction sets how each item appears in the
	 * action bar.
	 */
	@SuppressLint("InlineApi")
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater menuinflater) {
		super.onCreateOptionsMenu(optionsMenu, menuinflater);

		if (optionsMenu.findItem(MENU_ID_SENSITIVITY) == null) {
			MenuItem item = optionsMenu.add(Menu.NONE, MENU_ID_SENSITIVITY, 4, R.string.alarm_sensitivity);

			item.setIcon(android.R.drawable.ic_menu_sort_by_size);
			Util.setShowAsAction(item, Util.SHOW_AS_ACTION_WITH_TEXT);

			item = optionsMenu.add(Menu.NONE, MENU_ID_OK, 1, android.R.string.ok);
			item.setIcon(android.R.drawable.ic_menu_save);
			Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);

			item = optionsMenu.add(Menu.NONE, MENU_ID_CANCEL, 2, android.R.string.cancel);

			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);

			item = optionsMenu.add(Menu.NONE, MENU_ID_DELETE, 3, R.string.menu_delete);
			item.setIcon(android.R.drawable.ic_menu_delete);
			Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/**
	 * Root of shared external storage. getFiles leaves out ".." at this folder, so the browser's
	 * list cannot climb above it.
	 */
	private File externalStorageRoot = Environment.getExternalStorageDirectory();

	/**
	 * Folder the sound file dialog currently lists. It is null until the dialog first opens and is
	 * then kept for later openings.
	 */
	File parent = null;

	/**
	 * File checked in the browser, or null. OK, Cancel and changing folder all clear it.
	 */
	File selected = null;

	/**
	 * Inflates the alarm layout and reads widgetId, id and preferences from the host. It then
	 * wires every row, loads the values from saved state or else from the database row, and
	 * finally redraws every row. Saved state is checked first, so unsaved edits survive a
	 * configuration change.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.alarm, container, false);

		Activity act = getActivity();

		// Screen tracking depends on an opt-in flag read from the preferences for widget -1.
		final boolean gaEnabled = Util.getPreferences(act, -1).getBoolean("googleAnalytics", false);

		AnalyticsUtil.trackScreenView(gaEnabled, act, "Alarm Settings Screen");

		standAlone = act instanceof SimpleFragmentActivity;

		if (standAlone) {
			act.setTitle(R.string.app_alarm);
		}

		Intent intent = act.getIntent();

		if (intent.hasExtra("widgetId")) {
			widgetId = intent.getIntExtra("widgetId", widgetId);
		}

		// A standalone host reports RESULT_OK from the start; only the Cancel item replaces it
		// with RESULT_CANCELED.
		if (standAlone) {
			act.setResult(Activity.RESULT_OK);
		}

		// Keeps -1 when the intent has no id, which makes the screen create a new alarm.
		id = intent.getLongExtra(KEY_ID, id);

		// Preferences for this widget. They supply the units, the stream and the radius used
		// below.
		preferences = Util.getPreferences(act, widgetId);

		stream = preferences.getInt("volumeStream", 5 /* AudioManager.STREAM_NOTIFICATION */);

		// radiusNew defaults to 75, so distanceFactor defaults to 0.75.
		radius = preferences.getFloat("radiusNew", 75);
		distanceFactor = radius / 100;

		inner = view.findViewById(R.id.alarm_inner);

		ScrollView sv = view.findViewById(R.id.alarm_scroll);
		// A touch requests focus, and returning false lets the ScrollView go on scrolling.
		sv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});

		// Tapping the whole row toggles the box and copies its new state into enabled.
		view.findViewById(R.id.alarm_enabled).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				enabledCB.toggle();

				enabled = enabledCB.isChecked();

				setEnabled();
			}
		});
		enabledCB = view.findViewById(R.id.alarm_enabledCB);

		enabledTV = view.findViewById(R.id.alarm_enabledTV);

		view.findViewById(R.id.alarm_name).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				getActivity().showDialog(DIALOG_NAME);
			}
		});
		nameTV = view.findViewById(R.id.alarm_nameTV);

		// A row tap ticks the box if needed and opens a freshly built start dialog.
		view.findViewById(R.id.alarm_time).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!timeCB.isChecked()) {
					timeCB.setChecked(true);
				}

				getActivity().removeDialog(DIALOG_TIME_FROM);

				getActivity().showDialog(DIALOG_TIME_FROM);
			}
		});
		timeCB = view.findViewById(R.id.alarm_timeCB);
		// CompoundButton toggles before the click listener runs. A now-ticked box opens the start
		// dialog; a now-unticked box clears both times and redraws.
		timeCB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (timeCB.isChecked()) {
					timeCB.setChecked(true);

					getActivity().removeDialog(DIALOG_TIME_FROM);

					getActivity().showDialog(DIALOG_TIME_FROM);
				} else {
					timeCB.setChecked(false);

					timeFrom = null;
					timeTo = null;

					setTime();
				}
			}
		});
		timeTV = view.findViewById(R.id.alarm_timeTV);

		// Row tap: tick the box and start the proximity chain with a fresh From dialog.
		view.findViewById(R.id.alarm_proximity).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!proximityCB.isChecked()) {
					proximityCB.setChecked(true);
				}

				getActivity().removeDialog(DIALOG_PROXIMITY_FROM);

				getActivity().showDialog(DIALOG_PROXIMITY_FROM);
			}
		});
		proximityCB = view.findViewById(R.id.alarm_proximityCB);
		// Unticking resets both proximity bounds to -1. Ticking opens the From dialog, whose
		// cancel path unticks the box again if nothing was set.
		proximityCB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (proximityCB.isChecked()) {
					proximityCB.setChecked(true);

					getActivity().removeDialog(DIALOG_PROXIMITY_FROM);

					getActivity().showDialog(DIALOG_PROXIMITY_FROM);
				} else {
					proximityCB.setChecked(false);

					proximityFrom = -1;
					proximityTo = -1;

					setProximity();
				}
			}
		});
		proximityCB = view.findViewById(R.id.alarm_proximityCB);
		proximityTV = view.findViewById(R.id.alarm_proximityTV);

		// Row tap for strength, with the same tick-and-open behaviour as proximity.
		view.findViewById(R.id.alarm_strength).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!strengthCB.isChecked()) {
					strengthCB.setChecked(true);
				}

				getActivity().removeDialog(DIALOG_STRENGTH_FROM);
				getActivity().showDialog(DIALOG_STRENGTH_FROM);
			}
		});
		strengthCB = view.findViewById(R.id.alarm_strengthCB);
		// Unticking resets both strength bounds to -1; ticking starts the From dialog.
		strengthCB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (strengthCB.isChecked()) {
					strengthCB.setChecked(true);

					getActivity().removeDialog(DIALOG_STRENGTH_FROM);
					getActivity().showDialog(DIALOG_STRENGTH_FROM);
				} else {
					strengthCB.setChecked(false);

					strengthFrom = -1;
					strengthTo = -1;

					setStrength();
				}
			}
		});
		strengthTV = view.findViewById(R.id.alarm_strengthTV);

		// Row tap for area, with the same tick-and-open behaviour.
		view.findViewById(R.id.alarm_area).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!areaCB.isChecked()) {
					areaCB.setChecked(true);
				}

				getActivity().removeDialog(DIALOG_AREA_FROM);
				getActivity().showDialog(DIALOG_AREA_FROM);
			}
		});
		areaCB = view.findViewById(R.id.alarm_areaCB);
		// Unticking resets both area bounds to -1; ticking starts the From dialog.
		areaCB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (areaCB.isChecked()) {
					areaCB.setChecked(true);

					getActivity().removeDialog(DIALOG_AREA_FROM);
					getActivity().showDialog(DIALOG_AREA_FROM);
				} else {
					areaCB.setChecked(false);

					areaFrom = -1;
					areaTo = -1;

					setArea();
				}
			}
		});
		areaTV = view.findViewById(R.id.alarm_areaTV);

		// Both branches rebuild and show the sound choice; the box is ticked first only when it
		// was clear.
		view.findViewById(R.id.alarm_sound).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!soundCB.isChecked()) {
					soundCB.setChecked(true);

					getActivity().removeDialog(DIALOG_SOUND_VARIANT);

					getActivity().showDialog(DIALOG_SOUND_VARIANT);
				} else {
					getActivity().removeDialog(DIALOG_SOUND_VARIANT);

					getActivity().showDialog(DIALOG_SOUND_VARIANT);
				}
			}
		});
		soundCB = view.findViewById(R.id.alarm_soundCB);
		// Unticking clears sound; ticking opens the sound choice.
		soundCB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (soundCB.isChecked()) {
					soundCB.setChecked(true);

					getActivity().removeDialog(DIALOG_SOUND_VARIANT);
					getActivity().showDialog(DIALOG_SOUND_VARIANT);
				} else {
					soundCB.setChecked(false);

					sound = null;

					setSound();
				}
			}
		});
		soundTV = view.findViewById(R.id.alarm_soundTV);

		// Both branches rebuild and show the vibration choice; the box is ticked first when it was
		// clear.
		view.findViewById(R.id.alarm_vibration).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!vibrationCB.isChecked()) {
					vibrationCB.setChecked(true);

					getActivity().removeDialog(DIALOG_VIBRATION);

					getActivity().showDialog(DIALOG_VIBRATION);
				} else {
					getActivity().removeDialog(DIALOG_VIBRATION);

					getActivity().showDialog(DIALOG_VIBRATION);
				}
			}
		});
		vibrationCB = view.findViewById(R.id.alarm_vibrationCB);
		// Unticking sets vibration to -1, which setVibration shows as not defined.
		vibrationCB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (vibrationCB.isChecked()) {
					vibrationCB.setChecked(true);

					getActivity().removeDialog(DIALOG_VIBRATION);
					getActivity().showDialog(DIALOG_VIBRATION);
				} else {
					vibrationCB.setChecked(false);

					vibration = -1;

					setVibration();
				}
			}
		});
		vibrationTV = view.findViewById(R.id.alarm_vibrationTV);

		// Flips the flag and redraws the checkbox from it.
		view.findViewById(R.id.alarm_notification).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				notification = !notification;

				setNotification();
			}
		});

		notificationCB = view.findViewById(R.id.alarm_notificationCB);

		notificationColorSpinner = view.findViewById(R.id.alarm_notificationColorSpinner);

		// ArrayAdapter with no backing list. getCount returns the palette size, and each view is
		// coloured from NOTIFICATION_COLORS by position.
		notificationColorSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.alarm_notification_color_spinner) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater lif = LayoutInflater.from(parent.getContext());

					View view = lif.inflate(R.layout.alarm_notification_color_spinner, parent, false);

					TextView tv = view.findViewById(R.id.color);

					tv.setBackgroundColor(NOTIFICATION_COLORS[position]);

					convertView = view;
				}

				return convertView;
			}

			// Dropdown rows are coloured on every call, recycled ones included: the background
			// comes from the palette and the text colour from getComplimentColor.
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {

					LayoutInflater lif = LayoutInflater.from(parent.getContext());

					View view = lif.inflate(R.layout.alarm_notification_color_spinner_dropdown_item, parent, false);

					convertView = view;
				}

				TextView tv = convertView.findViewById(R.id.color);

				tv.setBackgroundColor(NOTIFICATION_COLORS[position]);
				tv.setTextColor(getComplimentColor(NOTIFICATION_COLORS[position]));

				return convertView;
			}

			@Override
			public int getCount() {
				return NOTIFICATION_COLORS.length;
			}
		});

		// Stores the palette colour at the chosen position; with no selection the colour becomes
		// Color.BLUE.
		notificationColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				notificationColor = NOTIFICATION_COLORS[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
				notificationColor = Color.BLUE;
			}
		});

		// Restores the fields under the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			id = savedInstanceState.getLong(KEY_ID, id);
			name = savedInstanceState.getString("name");
			enabled = savedInstanceState.getBoolean("enabled");
			timeFrom = (Calendar) savedInstanceState.getSerializable("timeFrom");
			timeTo = (Calendar) savedInstanceState.getSerializable("timeTo");
			proximityFrom = savedInstanceState.getInt("proximityFrom");
			proximityTo = savedInstanceState.getInt("proximityTo");
			strengthFrom = savedInstanceState.getInt("strengthFrom");
			strengthTo = savedInstanceState.getInt("strengthTo");
			areaFrom = savedInstanceState.getFloat("areaFrom");
			areaTo = savedInstanceState.getFloat("areaTo");
			sound = savedInstanceState.getParcelable("sound");
			vibration = savedInstanceState.getInt("vibration");
			notification = savedInstanceState.getBoolean("notification");
			notificationColor = savedInstanceState.getInt("notificationColor");
		} else if (id >= 0) {
			Cursor c = null;

			AlarmsDB ndb = new AlarmsDB(act);

			ndb.open();
			try {
				c = ndb.get(id);
				if (c.moveToFirst()) {
					enabled = c.getInt(2) == 1;
					name = c.getString(1);
					String ft = c.getString(3);
					String tt = c.getString(4);
					// Both time strings must exist and are parsed with the German short time
					// format. A ParseException is swallowed; then at least the end time stays
					// null, and setTime shows not defined.
					if (ft != null && tt != null) {
						try {
							DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);
							Date date = df.parse(ft);
							timeFrom = Calendar.getInstance();
							timeFrom.setTime(date);
							date = df.parse(tt);
							timeTo = Calendar.getInstance();
							timeTo.setTime(date);
						} catch (ParseException e) {
						}
					}
					proximityFrom = c.isNull(5) ? -1 : c.getInt(5);
					proximityTo = c.isNull(6) ? -1 : c.getInt(6);
					strengthFrom = c.isNull(7) ? -1 : c.getInt(7);
					strengthTo = c.isNull(8) ? -1 : c.getInt(8);
					areaFrom = c.isNull(9) ? -1 : c.getFloat(9);
					areaTo = c.isNull(10) ? -1 : c.getFloat(10);
					// The local sound hides the field, so the field is reached through this.sound.
					// A null sound column leaves the field null.
					String sound = c.getString(11);
					if (sound != null) {
						this.sound = Uri.parse(sound);
					}
					vibration = c.isNull(12) ? -1 : c.getInt(12);
					notification = c.isNull(13) ? false : c.getInt(13) == 1;
					notificationColor = c.getInt(14);
				}
			} finally {
				if (c != null) {
					c.close();
				}

				ndb.close();
			}
		}

		// Rows are drawn only after every view and field above is in place, since each setX reads
		// both.
		setEnabled();
		setName();
		setTime();
		setProximity();
		setStrength();
		setArea();
		setSound();
		setVibration();
		setNotification();
		setNotificationColor();

		return view;
	}

	/**
	 * Builds the browser list for parent. Visible folders come first, sorted case-insensitively
	 * and each given a "/" suffix, followed by visible files sorted the same way. Names starting
	 * with a dot are skipped, and a list call that returns null adds nothing. Example: folders B
	 * and a plus file x.mp3 below the root give .., a/, B/, x.mp3.
	 */
	final String[] getFiles(File parent) {
		String[] directories = parent.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				if (new File(dir, filename).isDirectory() && !filename.startsWith(".")) {
					return true;
				} else {
					return false;
				}
			}
		});

		if (directories == null) {
			directories = new String[0];
		} else {
			Arrays.sort(directories, String.CASE_INSENSITIVE_ORDER);
		}

		String[] files = parent.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				if (!new File(dir, filename).isDirectory() && !filename.startsWith(".")) {
					return true;
				} else {
					return false;
				}
			}
		});

		if (files == null) {
			files = new String[0];
		} else {
			Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
		}

		// one leading ".." entry unless at the storage root
		int up = (!parent.equals(externalStorageRoot)) && (parent.getParent() != null) ? 1 : 0;

		// The total length covers the folders, the optional ".." slot and the files. Folders are
		// offset by up, and the files are copied in after them.
		String[] all = new String[directories.length + up + files.length];
		if (up == 1) {
			all[0] = "..";
		}
		for (int k = 0; k < directories.length; k++) {
			all[k + up] = directories[k] + "/";
		}

		System.arraycopy(files, 0, all, directories.length + up, files.length);

		// The latest listing is also kept in parentFiles.
		parentFiles = all;

		return all;
	}

	String[] parentFiles = null;

	/**
	 * OK: a standalone host finishes with RESULT_OK and the save happens in onPause, while an
	 * embedded fragment saves now and closes. Cancel sets cancel so that onPause skips saving.
	 * Delete removes the row first, and its flag makes the later save in onPause return early.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_OK:
			cancel = false;

			if (standAlone) {
				Activity act = getActivity();

				act.setResult(Activity.RESULT_OK);
				act.finish();
			} else {
				save();

				close.close(true, false);
			}
			return true;
		case MENU_ID_CANCEL:
			cancel = true;
			if (standAlone) {
				Activity act = getActivity();

				act.setResult(Activity.RESULT_CANCELED);
				act.finish();
			} else {
				close.close(false, false);
			}
			return true;
		case MENU_ID_DELETE:
			cancel = false;

			delete();

			if (standAlone) {
				Activity act = getActivity();

				act.setResult(Activity.RESULT_OK);
				act.finish();
			} else {
				close.close(true, false);
			}
			return true;
		// Opens the preset dialog that sets strength and area together.
		case MENU_ID_SENSITIVITY:
			Activity act = getActivity();

			act.showDialog(DIALOG_SENSITIVITY);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	Ringtone rt = null;

	/**
	 * Saves only when editing really ends, that is, when the standalone activity is finishing or
	 * the embedded fragment is being removed, and only if Cancel was not chosen. After OK or
	 * Delete the save returns early because of its flags, but an embedded host is still told to
	 * close.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Activity act = getActivity();

		if ((standAlone && act.isFinishing()) || (!standAlone && isRemoving())) {
			if (!cancel) {
				save();

				if (!standAlone) {
					close.close(true, true);
				}
			}
		}
	}

	/**
	 * Uses the same keys that onCreateView reads back. The times are stored as Serializable
	 * Calendars and may be null.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(KEY_ID, id);
		outState.putString("name", name);
		outState.putBoolean("enabled", enabled);
		outState.putSerializable("timeFrom", timeFrom);
		outState.putSerializable("timeTo", timeTo);
		outState.putInt("proximityFrom", proximityFrom);
		outState.putInt("proximityTo", proximityTo);
		outState.putInt("strengthFrom", strengthFrom);
		outState.putInt("strengthTo", strengthTo);
		outState.putFloat("areaFrom", areaFrom);
		outState.putFloat("areaTo", areaTo);
		outState.putParcelable("sound", sound);
		outState.putInt("vibration", vibration);
		outState.putBoolean("notification", notification);
		outState.putInt("notificationColor", notificationColor);
	}

	/**
	 * An embedding host must call this before the menu items or onPause use close.
	 */
	public void setClose(CloseListener close) {
		this.close = close;
	}

	/**
	 * Labels the sound row. SPEECH_URI and the bundled raw resource get fixed labels. Any other
	 * URI is looked up through RingtoneManager and shown by its title, or shown as not defined
	 * with an unticked box when no Ringtone comes back; the sound field itself keeps the URI.
	 */
	void setSound() {
		FragmentActivity ctx = getActivity();

		if (sound == null) {
			soundCB.setChecked(false);
			soundTV.setText(R.string.alarm_notDefined);
		} else if (SPEECH_URI.equals(sound)) {
			soundCB.setChecked(true);
			soundTV.setText(R.string.alarm_sound_variant3);
		} else if (sound.toString().equals("android.resource://" + getActivity().getPackageName() + "/" + R.raw.rainandthunder2)) {
			soundCB.setChecked(true);

			soundTV.setText(R.string.alarm_sound_variant0);
		} else {
			soundCB.setChecked(true);
			Ringtone rt = RingtoneManager.getRingtone(ctx, sound);
			if (rt == null) {
				soundCB.setChecked(false);
				soundTV.setText(R.string.alarm_notDefined);
			} else {
				soundTV.setText(rt.getTitle(ctx));
			}
		}
	}

	/**
	 * Both ends must be set before the row shows a window. They are displayed in the default
	 * locale's short time format.
	 */
	void setTime() {
		if (timeFrom == null || timeTo == null) {
			timeCB.setChecked(false);
			timeTV.setText(R.string.alarm_notDefined);
		} else {
			timeCB.setChecked(true);

			String ft = timeFormat.format(timeFrom.getTime());
			String tt = timeFormat.format(timeTo.getTime());

			timeTV.setText(String.format(getTextSafe(R.string.alarm_timeValue).toString(), ft, tt));
		}
	}

	/**
	 * Both 0 and -1 mean off. Values 1 to 4 pick a pattern label; any other positive value shows a
	 * ticked box with the not-defined label.
	 */
	protected void setVibration() {
		if (vibration == -1 || vibration == 0) {
			vibrationCB.setChecked(false);
			vibrationTV.setText(R.string.alarm_notDefined);
		} else {
			vibrationCB.setChecked(true);

			int text = R.string.alarm_notDefined;

			switch (vibration) {
			case 1:
				text = R.string.alarm_vibrationValueShort;
				break;
			case 2:
				text = R.string.alarm_vibrationValueLong;
				break;
			case 3:
				text = R.string.alarm_vibrationValueShorts;
				break;
			case 4:
				text = R.string.alarm_vibrationValueLongs;
				break;
			default:
				break;
			}

			vibrationTV.setText(text);
		}
	}

	/**
	 * Does nothing once the fragment is detached. If speech is usable, it selects SPEECH_URI as
	 * the sound and starts AlarmService with a sample text built from the fixed values 8.6, 18 and
	 * 23 plus the alarm name. Otherwise it shows DIALOG_NO_TTS.
	 */
	protected void tts(boolean use) {
		Activity act = getActivity();

		if (act != null) {
			if (use) {
				sound = SPEECH_URI;

				setSound();

				String tts = act.getText(R.string.alarm_sound_tts_example).toString();
				String temperature = FLOAT_FORMAT.format(Util.getValue(preferences, 8.6f));
				String strengthVariableString = PERCENTAGE_FORMAT.format(18);
				String strengthConstantString = PERCENTAGE_FORMAT.format(23);

				String speechText = String.format(act.getText(R.string.alarm_speechText).toString(), temperature,
						Util.getUnitLong(act, preferences, temperature),
						strengthVariableString + Util.getUnitLongPercentage(act, preferences, strengthVariableString),
						strengthConstantString + Util.getUnitLongPercentage(act, preferences, strengthConstantString), name);

				// The action alarm_<id> gives each alarm's intent its own action string. The id is
				// narrowed to int for the extra, so a new alarm sends -1.
				Intent alarmService = new Intent("alarm_" + Long.toString(id), null, act, AlarmService.class);
				alarmService.putExtra("widgetId", widgetId);
				alarmService.putExtra(KEY_ID, (int) id);
				alarmService.putExtra("stop", false);
				// Passes the marker URI string and the sample text, which is prefixed with the
				// alarm_sound_tts_example string.
				alarmService.putExtra("soundUri", SPEECH_URI_STRING);
				alarmService.putExtra("speechText", tts + " " + speechText);

				act.startService(alarmService);
			} else {
				act.showDialog(DIALOG_NO_TTS);
			}
		}
	}
}
