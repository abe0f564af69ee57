/*
 * Backs an Android settings screen that edits one alarm configuration (enabled flag, time window,
 * vibration, sound, notification, sensitivity, location source, units, zoom, dynamic interval and
 * beta) and saves it only when the activity finishes without Cancel. onCreate loads the values
 * from the saved instance state when recreating, otherwise from the preferences and alarm rows 1
 * and 2 of AlarmsDB, and then calls the set* methods to push the fields into the checkboxes and
 * labels. Click handlers and dialogs change the fields and re-sync the views. onPause writes them
 * back to preferences and the database. When the layout has a right-hand pane, the widget options
 * and the upgrade page open there as fragments; otherwise they open as separate activities.
 */
package de.syrero.rain.core.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WebViewFragment;
import de.syrero.rain.core.util.WidgetUtil;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the basic alarm settings activity.
 */
public class RainAlarmBasic extends AppCompatActivity implements RainAConstants
{
	/**
	 * Sensitivity is stored as a strength and area pair; only the exact High, Medium and Low pairs
	 * map to a named level in setSensitivity and the sensitivity dialog.
	 */
	public static final int STRENGTH_HIGH = 0;

	public static final int STRENGTH_MEDIUM = 30;

	public static final int STRENGTH_LOW = 40;

	public static final float AREA_HIGH = 0.5f;

	public static final float AREA_MEDIUM = 2f;

	public static final float AREA_LOW = 10f;

	/**
	 * Menu item ids; OK is added with a lower order value so it is listed before Cancel.
	 */
	private static final int MENU_CANCEL = 7;

	private static final int MENU_OK = 8;

	private static final int REQUEST_CODE_MANUAL_LOCATION = 2;

	/**
	 * Which right-pane fragment is shown. It starts at -1, is saved in onSaveInstanceState and is
	 * restored in onCreate so the matching row can be highlighted again.
	 */
	private static final int FRAGMENT_STATE_DEFAULT = 0;

	private static final int FRAGMENT_STATE_WIDGET = 1;

	private static final int FRAGMENT_STATE_PRO = 2;

	public static final String KEY_ID = "id";

	/**
	 * Holds one of the FRAGMENT_STATE_* values, or -1 before onCreate resolves it.
	 */
	int fragmentState = -1;

	boolean enabled = true;

	private CheckBox enabledCB;

	private TextView enabledTV;

	Calendar timeFrom;

	Calendar timeTo;

	private TextView timeTV;

	CheckBox timeCB;

	/**
	 * -1 and 0 both mean no vibration; switching vibration on from the row stores 3.
	 */
	int vibration = -1;

	/**
	 * Ringtone URI string, or null when no sound is chosen; setSound derives the checkbox from
	 * null or non-null.
	 */
	String sound = null;

	/**
	 * Preview ringtone that is currently playing, kept so that unchecking sound can stop it.
	 */
	Ringtone rt = null;

	boolean notification = false;

	private CheckBox notificationCB;

	private TextView sensitivityValue;

	/**
	 * Pair with areaFrom; written to the widget preferences and to the database in onPause.
	 */
	int strengthFrom;

	float areaFrom;

	private View selectedView;

	CheckBox soundCB;

	CheckBox vibrationCB;

	boolean network;

	CheckBox networkLocationCB;

	private boolean manual;

	CheckBox manualLocationCB;

	SharedPreferences preferences;

	private SharedPreferences preferencesGlobal;

	View inner;

	CheckBox zoomCB;

	private boolean beta = false;

	private CheckBox betaCB;

	private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	private TextView unitsValue;

	private int units = 0;

	View right;

	CheckBox intervalDynamicCB;

	boolean intervalDynamicB = true;

	/**
	 * Set once the user toggles the dynamic interval, so onPause writes the preference only after
	 * an explicit change.
	 */
	boolean intervalDynamicTouched = false;

	boolean zoomButtons = false;

	/**
	 * Set once the user toggles zoom buttons; only then does onPause also write the global "scale"
	 * preference.
	 */
	boolean zoomButtonsTouched = false;

	/**
	 * -1 means the global settings; any other value selects that widget's preferences through
	 * Util.getPreferences.
	 */
	int widgetId = -1;

	int realWidgetId = -1;

	private int[] widgetIds;

	/**
	 * True only after the Cancel menu item; it stops onPause from saving.
	 */
	private boolean cancel = false;

	/**
	 * Display density, read only in two-pane layouts; clearSelected uses it to turn the 10 and 15
	 * dp paddings into pixels.
	 */
	private float density;

	/**
	 * Ids for showDialog and onCreateDialog; 134 is used the same way for the not-available
	 * message.
	 */
	private static final int DIALOG_TIME_FROM = 2;

	private static final int DIALOG_TIME_TO = 3;

	private static final int DIALOG_SENSITIVITY = 6;

	private static final int DIALOG_UNITS = 8;

	/**
	 * Acts only when this screen edits the global settings (widgetId -1) and no widgets exist; it
	 * then passes -1 to RainAppWidgetProvider.disable.
	 */
	private void disable()
	{
		if (widgetId == -1 && widgetIds.length == 0)
		{
			RainAppWidgetProvider.disable(this, widgetId);
		}
	}

	/**
	 * Counterpart of disable, with the same guard; it sends the enable broadcast with widgetId -1.
	 */
	private void enable()
	{
		if (widgetId == -1 && widgetIds.length == 0)
		{
			Util.alternativeBroadcast(this, widgetId, "RainAlarmBasic.enable");
		}
	}

	private void setBeta()
	{
		betaCB.setChecked(beta);
	}

	final void setEnabled()
	{
		enabledCB.setChecked(enabled);

		if (enabled)
		{
			enabledTV.setText(R.string.alarm_enabled);
		}
		else
		{
			enabledTV.setText(R.string.alarm_disabled);
		}
	}

	/**
	 * Manual location and network location are mutually exclusive. Turning manual on clears
	 * network, and setNetwork then sees network false and does not call back. For that reason the
	 * two setters recurse at most one level.
	 */
	private void setManual()
	{
		manualLocationCB.setChecked(manual);
		if (manual)
		{
			network = false;
			setNetwork();
		}
	}

	/**
	 * Mirror of setManual: turning network on clears manual. When both fields start out true, the
	 * setNetwork call in onCreate runs first, so network wins.
	 */
	final void setNetwork()
	{
		networkLocationCB.setChecked(network);
		if (network)
		{
			manual = false;
			setManual();
		}
	}

	final void setNotification()
	{
		notificationCB.setChecked(notification);
	}

	/**
	 * Any pair that is neither the exact Low nor the exact Medium constants shows High. For
	 * example, strength 30 with area 10 matches neither pair and is labelled High.
	 */
	final void setSensitivity()
	{
		int text = R.string.alarm_sensitivityValueHigh;

		if (strengthFrom == STRENGTH_LOW && areaFrom == AREA_LOW)
		{
			text = R.string.alarm_sensitivityValueLow;
		}
		else if (strengthFrom == STRENGTH_MEDIUM && areaFrom == AREA_MEDIUM)
		{
			text = R.string.alarm_sensitivityValueMedium;
		}

		sensitivityValue.setText(text);
	}

	final void setSound()
	{
		if (sound == null)
		{
			soundCB.setChecked(false);
		}
		else
		{
			soundCB.setChecked(true);
		}
	}

	final void setVibration()
	{
		if (vibration == -1 || vibration == 0)
		{
			vibrationCB.setChecked(false);
		}
		else
		{
			vibrationCB.setChecked(true);
		}
	}

	/**
	 * 0 is metric and any other value is imperial. The value also serves as the preselected index
	 * in the units dialog.
	 */
	final void updateUnitsValue(int units)
	{
		this.units = units;
		this.unitsValue.setText(units == 0 ? getText(R.string.config_unitsValue_metric) : getText(R.string.config_unitsValue_imperial));
	}

	/**
	 * Removes whatever fragment occupies the right pane. For a web fragment it first resets the
	 * progress indicators, because removing the fragment would otherwise leave them at the loading
	 * state.
	 */
	void clearFragment()
	{
		FragmentManager fm = getSupportFragmentManager();

		{
			Fragment fragment = fm.findFragmentById(R.id.alarmBasic_right);
			if (fragment != null && fragment.isAdded())
			{
				if (fragment instanceof WebViewFragment)
				{
					setProgress(10000);
					setProgressBarIndeterminateVisibility(false);
				}
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}
	}

	/**
	 * Restores the list-selector background and the padding that setSelected replaced. TextViews
	 * get a larger bottom padding: at density 2 the sides become 20 px and the bottom 30 px.
	 */
	void clearSelected()
	{
		if (selectedView != null)
		{
			selectedView.setBackgroundResource(android.R.drawable.list_selector_background);

			int bottom = (int) (10 * density);

			selectedView.setPadding(bottom, bottom, bottom, selectedView instanceof TextView ? (int) (15 * density) : bottom);

			selectedView = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_MANUAL_LOCATION:
				// A cancelled picker still counts as manual if manual location was already saved,
				// so backing out of the map does not clear an existing choice.
				manual = resultCode == RESULT_OK || preferences.getBoolean("manualLocation", false);

				// Coordinates are stored only when the picker returned both extras; without them
				// any saved coordinates stay as they were.
				if (manual && data != null && data.hasExtra("latitude_new") && data.hasExtra("longitude_new"))
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.putFloat("latitude_new", data.getFloatExtra("latitude_new", 360f));
					editor.putFloat("longitude_new", data.getFloatExtra("longitude_new", 360f));
					Util.commit(editor);
				}

				// Re-syncs the checkbox; if manual is now true this also switches network location
				// off.
				setManual();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.prepareCatcher(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.alarm_basic);

		setProgressBarIndeterminateVisibility(false);

		Intent intent = getIntent();
		if (intent.hasExtra("widgetId"))
		{
			// Without the extra, widgetId stays -1 and the screen edits the global preferences.
			widgetId = intent.getIntExtra("widgetId", widgetId);
		}

		if (intent.hasExtra("realWidgetId"))
		{
			// When only widgetId is supplied, a realWidgetId extra of another type falls back to
			// widgetId here.
			realWidgetId = intent.getIntExtra("realWidgetId", widgetId);
		}

		widgetIds = WidgetUtil.getWidgetIds(this);

		// The default result is OK; only the Cancel menu item changes it to RESULT_CANCELED.
		setResult(RESULT_OK);

		preferences = Util.getPreferences(this, widgetId);
		// With widgetId -1 both names refer to the same preferences object, so global keys and
		// per-widget keys land in one store.
		preferencesGlobal = widgetId == -1 ? preferences : Util.getPreferences(this, -1);

		AnalyticsUtil.trackScreenView(preferencesGlobal.getBoolean("googleAnalytics", false), this, "Settings Screen");

		inner = findViewById(R.id.alarm_inner);

		ScrollView settings = findViewById(R.id.alarm_scroll);
		// Feeds every touch to both the scroll view and the inner content view, then consumes the
		// event. An ArrayIndexOutOfBoundsException thrown while the event is dispatched is
		// swallowed.
		settings.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					v.onTouchEvent(event);
					inner.onTouchEvent(event);
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
				}
				return true;
			}
		});

		findViewById(R.id.alarm_enabled).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enabled = !enabled;

				setEnabled();

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		enabledCB = findViewById(R.id.alarm_enabledCB);
		enabledTV = findViewById(R.id.alarm_enabledTV);

		findViewById(R.id.alarm_time).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(DIALOG_TIME_FROM);

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		timeCB = findViewById(R.id.alarm_timeCB);
		timeCB.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (RainAlarmBasic.this.timeCB.isChecked())
				{
					showDialog(DIALOG_TIME_FROM);
				}
				else
				{
					// Unchecking the time box clears the whole window; setTime then shows the
					// not-defined text.
					timeFrom = null;
					timeTo = null;

					setTime();
				}

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		timeTV = findViewById(R.id.alarm_timeTV);

		View vibrationView = findViewById(R.id.alarm_vibration);
		vibrationView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RainAlarmBasic.this.vibrationCB.setChecked(!RainAlarmBasic.this.vibrationCB.isChecked());

				// The checkbox state was flipped just above, so checked here means vibration was
				// just turned on.
				if (RainAlarmBasic.this.vibrationCB.isChecked())
				{
					vibration = 3;
					setVibration();
				}
				else
				{
					vibration = -1;
					setVibration();
				}

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		vibrationCB = findViewById(R.id.alarm_vibrationCB);

		View soundView = findViewById(R.id.alarm_sound);
		soundView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RainAlarmBasic.this.soundCB.setChecked(!RainAlarmBasic.this.soundCB.isChecked());

				if (RainAlarmBasic.this.soundCB.isChecked())
				{
					// Points at the ringtone bundled in the app's raw resources. A preview is
					// played right away on the stream stored in "volumeStream", which defaults to
					// the notification stream.
					sound = "android.resource://" + getPackageName() + "/" + R.raw.rainandthunder2;
					setSound();

					Uri uri = Uri.parse(sound);
					rt = RingtoneManager.getRingtone(RainAlarmBasic.this, uri);
					if (rt != null)
					{
						rt.setStreamType(preferences.getInt("volumeStream", AudioManager.STREAM_NOTIFICATION));
						rt.play();
					}
				}
				else
				{
					sound = null;
					setSound();

					if (rt != null)
					{
						rt.stop();
						rt = null;
					}
				}

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		soundCB = findViewById(R.id.alarm_soundCB);

		// Shared handler for the upgrade row. In one-pane layouts it opens the URL in an external
		// viewer and falls back to dialog 134 if no app can handle it. In two-pane layouts it
		// loads the URL into a web fragment tagged "Web" in the right pane.
		OnClickListener full = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = getText(Util.getFullUrl(RainAlarmBasic.this)).toString();

				if (right == null)
				{
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setData(Uri.parse(url));
					try
					{
						startActivity(install);
					}
					catch (ActivityNotFoundException e)
					{
						showDialog(134);
					}
				}
				else
				{
					fragmentState = FRAGMENT_STATE_PRO;

					FragmentManager fm = getSupportFragmentManager();

					Fragment fragmentWTF = fm.findFragmentById(R.id.alarmBasic_right);
					// Any other fragment in the pane is removed first; an existing web fragment is
					// reused and only given the new URL.
					if (fragmentWTF == null || !(fragmentWTF instanceof WebViewFragment))
					{
						clearFragment();
					}

					// URLs containing this domain get a dark-theme query and a jump to the top
					// anchor.
					if (url.indexOf("rain-alarm.com") >= 0)
					{
						url += "?theme=dark#top";
					}

					WebViewFragment webViewFragment = (WebViewFragment) fm.findFragmentByTag("Web");
					if (webViewFragment == null)
					{
						FragmentTransaction ft = fm.beginTransaction();

						webViewFragment = new WebViewFragment();
						ft.add(R.id.alarmBasic_right, webViewFragment, "Web");
						ft.commit();
					}
					webViewFragment.loadUrl(url, url.indexOf("google.com") >= 0);
					webViewFragment.setAlpha(1f);

					setSelected(v);
				}
			}
		};

		boolean hasVibrator = true;
		try
		{
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator == null)
			{
				hasVibrator = false;
			}
			else
			{
				// hasVibrator is called through reflection, and any exception leaves hasVibrator
				// true, so the vibration row stays visible unless the service is null or the call
				// returns false.
				hasVibrator = (Boolean) vibrator.getClass().getMethod("hasVibrator").invoke(vibrator);
			}
		}
		catch (Exception e)
		{
		}

		vibrationView.setVisibility(hasVibrator ? View.VISIBLE : View.GONE);

		soundView.setVisibility(View.VISIBLE);

		if (hasVibrator)
		{
			findViewById(R.id.alarm_sound2Sep).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.alarm_notification).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RainAlarmBasic.this.notification = !RainAlarmBasic.this.notification;

				setNotification();

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		notificationCB = findViewById(R.id.alarm_notificationCB);

		findViewById(R.id.config_intervalDynamic).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RainAlarmBasic.this.intervalDynamicTouched = true;
				RainAlarmBasic.this.intervalDynamicB = !RainAlarmBasic.this.intervalDynamicB;
				RainAlarmBasic.this.intervalDynamicCB.setChecked(RainAlarmBasic.this.intervalDynamicB);
			}
		});
		intervalDynamicCB = findViewById(R.id.config_intervalDynamicCB);
		// The box starts checked only when both the old and the new preference key are true;
		// onPause writes both keys together.
		intervalDynamicB = preferences.getBoolean("intervalDynamic", true) && preferences.getBoolean("intervalDynamicNew", true);
		intervalDynamicCB.setChecked(intervalDynamicB);

		View widgetTheme = findViewById(R.id.widgetTheme_full);
		widgetTheme.setOnClickListener(full);

		findViewById(R.id.alarm_sensitivity).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(DIALOG_SENSITIVITY);

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		sensitivityValue = findViewById(R.id.alarm_sensitivityTV);

		View btnWidget = findViewById(R.id.config_widget);
		btnWidget.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (right == null)
				{
					Intent configureIntent = new Intent(RainAlarmBasic.this, SimpleFragmentActivity.class);
					configureIntent.putExtra("widgetId", widgetId);
					configureIntent.putExtra("realWidgetId", realWidgetId);
					configureIntent.putExtra("class", RainConfigureWidgetFragment.class);
					startActivity(configureIntent);
				}
				else
				{
					fragmentState = FRAGMENT_STATE_WIDGET;

					FragmentManager fm = getSupportFragmentManager();
					if (!(fm.findFragmentById(R.id.alarmBasic_right) instanceof RainConfigureWidgetFragment))
					{
						clearFragment();
					}

					RainConfigureWidgetFragment fragment = (RainConfigureWidgetFragment) fm.findFragmentByTag("Widget");
					if (fragment == null)
					{
						FragmentTransaction ft = fm.beginTransaction();

						fragment = new RainConfigureWidgetFragment();
						ft.add(R.id.alarmBasic_right, fragment, "Widget");
						ft.commit();
					}

					setSelected(v);
				}
			}
		});

		// The widget settings row and its separator are shown only while at least one widget
		// exists.
		int visible = WidgetUtil.getWidgetIds(this).length == 0 ? View.GONE : View.VISIBLE;
		btnWidget.setVisibility(visible);

		View sep1 = findViewById(R.id.config_widgetSep);
		sep1.setVisibility(visible);

		right = findViewById(R.id.alarmBasic_right);
		// Only the two-pane layout has the right pane. There the highlight is restored for a web
		// or widget fragment that survived recreation; otherwise (state -1 or 0) the pane is
		// cleared.
		if (right != null)
		{
			density = getResources().getDisplayMetrics().density;

			if (savedInstanceState != null)
			{
				fragmentState = savedInstanceState.getInt("fragmentState", fragmentState);
			}

			switch (fragmentState)
			{
				case FRAGMENT_STATE_WIDGET:
					setSelected(btnWidget);
					break;
				case FRAGMENT_STATE_PRO:
					setSelected(widgetTheme);
					break;
				default:
					showDefaultFragment();
			}
		}

		View networkLocation = findViewById(R.id.config_networkLocation);
		networkLocation.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The row toggles only while the checkbox is enabled, whereas tapping the checkbox
				// itself always takes its new checked state.
				if (RainAlarmBasic.this.networkLocationCB.isEnabled())
				{
					RainAlarmBasic.this.network = !RainAlarmBasic.this.network;
					setNetwork();
				}

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		networkLocationCB = findViewById(R.id.config_networkLocationCB);
		networkLocationCB.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RainAlarmBasic.this.network = RainAlarmBasic.this.networkLocationCB.isChecked();
				setNetwork();

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Network location is hidden when Play services are available or the network provider is
		// off.
		if (Util.isGooglePlayServicesAvailable(getApplication()) || !Util.isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER))
		{
			networkLocation.setVisibility(View.GONE);
			findViewById(R.id.config_networkLocationDivider).setVisibility(View.GONE);
		}

		View manualLocation = findViewById(R.id.config_manualLocation);
		manualLocation.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RainAlarmBasic.this, MyVariant.getInstance(RainAlarmBasic.this).getMapsClass());
				intent.putExtra("widgetId", widgetId);
				startActivityForResult(intent, REQUEST_CODE_MANUAL_LOCATION);
			}
		});

		manualLocationCB = findViewById(R.id.config_manualLocationCB);
		manualLocationCB.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checking the box starts the map picker and leaves manual unchanged until
				// onActivityResult. Unchecking it switches to network location, and setNetwork
				// then clears manual through setManual.
				if (RainAlarmBasic.this.manualLocationCB.isChecked())
				{
					Intent intent = new Intent(RainAlarmBasic.this, MyVariant.getInstance(RainAlarmBasic.this).getMapsClass());
					intent.putExtra("widgetId", widgetId);
					startActivityForResult(intent, REQUEST_CODE_MANUAL_LOCATION);
				}
				else
				{
					network = true;
					setNetwork();
				}
			}
		});

		View unitsView = findViewById(R.id.config_units);
		unitsView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(DIALOG_UNITS);

				if (right != null)
				{
					showDefaultFragment();
				}
			}
		});

		unitsValue = findViewById(R.id.config_unitsValue);

		View zoom = findViewById(R.id.config_zoom);
		zoom.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RainAlarmBasic.this.zoomButtonsTouched = true;
				RainAlarmBasic.this.zoomButtons = !RainAlarmBasic.this.zoomButtons;
				RainAlarmBasic.this.zoomCB.setChecked(RainAlarmBasic.this.zoomButtons);
			}
		});
		zoomCB = findViewById(R.id.config_zoomCB);
		zoomButtons = preferences.getBoolean("zoomButtons", false);
		zoomCB.setChecked(zoomButtons);

		betaCB = findViewById(R.id.beta_enabledCB);

		// On recreation the bundle values win over stored ones; location and units fall back to
		// the preferences, and times and sound to null, if a key is missing.
		if (savedInstanceState != null)
		{
			enabled = savedInstanceState.getBoolean("alarm", true);

			timeFrom = (Calendar) savedInstanceState.getSerializable("timeFrom");
			timeTo = (Calendar) savedInstanceState.getSerializable("timeTo");

			vibration = savedInstanceState.getInt("vibration", -1);
			sound = savedInstanceState.getString("sound");

			notification = savedInstanceState.getBoolean("notification", false);

			strengthFrom = savedInstanceState.getInt("strengthFrom", STRENGTH_HIGH);
			areaFrom = savedInstanceState.getFloat("areaFrom", AREA_HIGH);

			network = savedInstanceState.getBoolean("network", preferences.getBoolean("networkLocation", true));
			manual = savedInstanceState.getBoolean("manual", preferences.getBoolean("manualLocation", false));

			units = savedInstanceState.getInt("units", Util.getDefaultUnits());

			beta = savedInstanceState.getBoolean("beta", false);
		}
		else
		{
			enabled = preferences.getBoolean("alarm", true);

			network = preferences.getBoolean("networkLocation", true);
			manual = preferences.getBoolean("manualLocation", false);

			units = preferences.getInt("units", Util.getDefaultUnits());

			beta = preferencesGlobal.getBoolean("beta", false);

			AlarmsDB db = new AlarmsDB(this);
			db.open();
			Cursor myCursor = null;
			try
			{
				// alarm row 1 holds time, vibration and sensitivity
				myCursor = db.get(1L);
				myCursor.moveToFirst();

				String from = myCursor.getString(3);
				String to = myCursor.getString(4);
				if (from != null && to != null)
				{
					try
					{
						DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);

						Date realTime = df.parse(from);
						timeFrom = Calendar.getInstance();
						timeFrom.setTime(realTime);

						realTime = df.parse(to);
						timeTo = Calendar.getInstance();
						timeTo.setTime(realTime);
					}
					catch (ParseException e)
					{
					}
				}

				// A null column falls back to the same defaults as a fresh install: no vibration
				// and High sensitivity.
				vibration = myCursor.isNull(12) ? -1 : myCursor.getInt(12);

				strengthFrom = myCursor.isNull(7) ? STRENGTH_HIGH : myCursor.getInt(7);
				areaFrom = myCursor.isNull(9) ? AREA_HIGH : myCursor.getFloat(9);

				// The first cursor is closed here because the variable is reused for row 2; the
				// finally block closes only the last cursor.
				myCursor.close();

				// alarm row 2 holds notification and sound
				myCursor = db.get(2L);
				myCursor.moveToFirst();

				// Notification is on only when column 13 is non-null and equals 1.
				notification = !myCursor.isNull(13) && myCursor.getInt(13) == 1;

				sound = myCursor.getString(11);
			}
			finally
			{
				if (myCursor != null)
				{
					myCursor.close();
				}
				db.close();
			}
		}

		// Pushes all loaded fields into the views. setNetwork runs before setManual, so network
		// location wins when both flags were stored as true.
		setEnabled();
		setTime();
		setVibration();
		setNotification();
		setSensitivity();
		setSound();
		setNetwork();
		setManual();
		updateUnitsValue(units);
		setBeta();

		{
			TextView fullName = findViewById(R.id.widgetTheme_fullName);
			fullName.setText(Util.getAppNamePlus(this));
		}

		// The hardware volume keys then control the same stream that the sound preview plays on.
		setVolumeControlStream(preferences.getInt("volumeStream", AudioManager.STREAM_NOTIFICATION));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TIME_FROM:
			{
				int hour = 0;
				int minute = 0;

				if (timeFrom != null)
				{
					hour = timeFrom.get(Calendar.HOUR_OF_DAY);
					minute = timeFrom.get(Calendar.MINUTE);
				}

				// The from-picker chains into the to-picker once a time is set. It uses a 24-hour
				// clock unless the default locale is US English, and starts at 00:00 when no time
				// is set.
				TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute)
					{
						RainAlarmBasic.this.timeFrom = Calendar.getInstance();
						RainAlarmBasic.this.timeFrom.set(Calendar.HOUR_OF_DAY, hourOfDay);
						RainAlarmBasic.this.timeFrom.set(Calendar.MINUTE, minute);

						setTime();

						showDialog(DIALOG_TIME_TO);
					}
				}, hour, minute, !Locale.US.equals(Locale.getDefault()));
				// Dismiss and cancel both re-sync the time row. If the user checked the box and
				// then backed out, setTime unchecks it again because one of the times is still
				// null.
				dlg.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface arg0)
					{
						setTime();
					}
				});
				dlg.setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						setTime();
					}
				});

				dlg.setTitle(R.string.alarm_timeValueFrom);

				dialog = dlg;
			}
				break;

			case DIALOG_TIME_TO:
			{
				int hour = 0;
				int minute = 0;

				if (timeTo != null)
				{
					hour = timeTo.get(Calendar.HOUR_OF_DAY);
					minute = timeTo.get(Calendar.MINUTE);
				}

				TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute)
					{
						RainAlarmBasic.this.timeTo = Calendar.getInstance();
						RainAlarmBasic.this.timeTo.set(Calendar.HOUR_OF_DAY, hourOfDay);
						RainAlarmBasic.this.timeTo.set(Calendar.MINUTE, minute);

						setTime();
					}
				}, hour, minute, !Locale.US.equals(Locale.getDefault()));
				dlg.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface arg0)
					{
						setTime();
					}
				});
				dlg.setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						setTime();
					}
				});

				dlg.setTitle(R.string.alarm_timeValueTo);

				dialog = dlg;
			}
				break;
			case DIALOG_SENSITIVITY:
			{
				// Index 0, 1 and 2 are High, Medium and Low, matching the mapping in the click
				// handler below.
				CharSequence items[] = new CharSequence[] { getText(R.string.alarm_sensitivityValueHigh), getText(R.string.alarm_sensitivityValueMedium),
						getText(R.string.alarm_sensitivityValueLow) };

				int choice = 0;

				if (strengthFrom == STRENGTH_LOW && areaFrom == AREA_LOW)
				{
					choice = 2;
				}
				else if (strengthFrom == STRENGTH_MEDIUM && areaFrom == AREA_MEDIUM)
				{
					choice = 1;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						removeDialog(DIALOG_SENSITIVITY);
					}
				}).setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						removeDialog(DIALOG_SENSITIVITY);
					}
				}).setTitle(R.string.alarm_sensitivity).setSingleChoiceItems(items, choice, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						// Each path removes the dialog instead of only dismissing it, so the next
						// showDialog rebuilds it and preselects the current level.
						removeDialog(DIALOG_SENSITIVITY);

						if (item == 0)
						{
							strengthFrom = STRENGTH_HIGH;
							areaFrom = AREA_HIGH;
						}
						else if (item == 1)
						{
							strengthFrom = STRENGTH_MEDIUM;
							areaFrom = AREA_MEDIUM;
						}
						else if (item == 2)
						{
							strengthFrom = STRENGTH_LOW;
							areaFrom = AREA_LOW;
						}

						setSensitivity();
					}
				});
				dialog = builder.create();
			}
				break;
			case DIALOG_UNITS:
			{
				CharSequence items[] = new CharSequence[] { getText(R.string.config_unitsValue_metric), getText(R.string.config_unitsValue_imperial) };

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						removeDialog(DIALOG_UNITS);
					}
				}).setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						removeDialog(DIALOG_UNITS);
					}
				}).setTitle(R.string.config_units).setSingleChoiceItems(items, units, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						removeDialog(DIALOG_UNITS);

						updateUnitsValue(item);
					}
				});
				dialog = builder.create();
			}
				break;
			case 134:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.notAvailable).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							removeDialog(134);
						}
					}).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							removeDialog(134);
						}
					});
					dialog = builder.create();
				}
				break;
			// Any other id is delegated to the widget settings fragment when it occupies the right
			// pane; otherwise no dialog is created.
			default:
			{
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.alarmBasic_right);
				dialog = (fragment != null && fragment instanceof RainConfigureWidgetFragment) ? ((RainConfigureWidgetFragment) fragment).onCreateDialog(id) : null;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuItem cancel = menu.add(0, MENU_CANCEL, 1, android.R.string.cancel);
		cancel.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		Util.setShowAsAction(cancel, Util.SHOW_AS_ACTION_IF_ROOM);

		MenuItem ok = menu.add(0, MENU_OK, 0, android.R.string.ok);
		ok.setIcon(android.R.drawable.ic_menu_save);
		Util.setShowAsAction(ok, Util.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		// Up navigation finishes without setting cancel, so onPause still saves, just as with OK.
		if (item.getItemId() == Util.HOME)
		{
			finish();
		}
		else
		{
			switch (item.getItemId())
			{
				case MENU_CANCEL:
					cancel = true;
					setResult(RESULT_CANCELED);
					finish();
					break;
				case MENU_OK:
					cancel = false;
					setResult(RESULT_OK);
					finish();
					break;
				default:
					result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving happens only while the activity is finishing and was not cancelled; a plain pause
		// or a configuration change keeps everything in memory and the bundle.
		if (isFinishing() && !cancel)
		{

			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("widgetStrengthFrom", strengthFrom);
			editor.putFloat("widgetAreaFrom", areaFrom);
			// Work happens only when the enabled flag actually changed: the stored enable and
			// disable timestamps are dropped, and the provider is notified through enable or
			// disable.
			if (enabled != preferences.getBoolean("alarm", true))
			{
				editor.putBoolean("alarm", enabled);

				editor.remove("alarmsEnabledTime");
				editor.remove("alarmsDisabledTime");

				if (enabled)
				{
					enable();
				}
				else
				{
					disable();
				}
			}

			// GPS location is stored as the inverse of manual, whatever network is set to.
			editor.putBoolean("gpsLocation", manual ? false : true);
			editor.putBoolean("networkLocation", network);
			editor.putBoolean("manualLocation", manual);

			editor.putInt("units", units);

			if (intervalDynamicTouched)
			{
				editor.putBoolean("intervalDynamic", intervalDynamicB);
				editor.putBoolean("intervalDynamicNew", intervalDynamicB);
			}
			editor.putBoolean("zoomButtons", zoomButtons);
			Util.commit(editor);

			// Beta and the zoom "scale" flag go to the global preferences even when a single
			// widget is being edited.
			editor = preferencesGlobal.edit();
			editor.putBoolean("beta", beta);
			if (zoomButtonsTouched)
			{
				editor.putBoolean("scale", zoomButtons);
			}
			Util.commit(editor);

			AlarmsDB db = new AlarmsDB(this);

			db.open();
			try
			{
				// The time window, vibration, sound, notification and sensitivity are written to
				// the database rather than to preferences, mirroring the rows that onCreate reads.
				db.basic_update(timeFrom, timeTo, vibration, sound, notification, strengthFrom, areaFrom);
			}
			finally
			{
				db.close();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The keys match those read in onCreate, so a recreated activity shows unsaved edits
		// instead of reloading stored values.
		super.onSaveInstanceState(outState);

		outState.putBoolean("alarm", enabled);

		outState.putSerializable("timeFrom", timeFrom);
		outState.putSerializable("timeTo", timeTo);

		outState.putInt("vibration", vibration);
		outState.putString("sound", sound);

		outState.putBoolean("notification", notification);

		outState.putInt("strengthFrom", strengthFrom);
		outState.putFloat("areaFrom", areaFrom);

		outState.putBoolean("network", network);
		outState.putBoolean("manual", manual);

		outState.putInt("units", units);

		outState.putBoolean("beta", beta);

		outState.putInt("fragmentState", fragmentState);
	}

	/**
	 * Clears the old highlight before setting the new one, so at most one row is highlighted;
	 * selectedView records which row clearSelected must restore.
	 */
	void setSelected(View view)
	{
		clearSelected();

		view.setBackgroundColor(Color.argb(255, 0x33, 0x33, 0x39));

		selectedView = view;
	}

	void setTime()
	{
		// A window counts as defined only when both ends are set; the times are shown in the
		// device's short time format.
		if (timeFrom != null && timeTo != null)
		{
			timeCB.setChecked(true);

			String from = this.timeFormat.format(timeFrom.getTime());
			String to = this.timeFormat.format(timeTo.getTime());
			timeTV.setText(String.format(getText(R.string.alarm_timeValue).toString(), from, to));
		}
		else
		{
			timeCB.setChecked(false);
			timeTV.setText(R.string.alarm_notDefined);
		}
	}

	/**
	 * Resets the highlight only when leaving a web or widget state, but always empties the right
	 * pane; every settings row calls this so that the pane closes on other taps.
	 */
	void showDefaultFragment()
	{

		if (fragmentState != FRAGMENT_STATE_DEFAULT)
		{
			fragmentState = FRAGMENT_STATE_DEFAULT;
			clearSelected();
		}

		clearFragment();
	}

}
