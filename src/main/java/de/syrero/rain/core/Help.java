/*
 * Shows the help screen as a list of entries that open dialogs, external pages or another
 * activity, or, when the layout has a right-hand detail pane, swap fragments into that pane.
 * onCreate wires each entry's click listener, restores which pane was last shown from the saved
 * state, and inflates a widget preview matching the stored widget theme. fragmentState,
 * selectedView and right are shared by all listeners: each pane listener sets fragmentState,
 * removes an unrelated fragment with clearFragment, reuses or adds a tagged fragment, then
 * highlights its entry with setSelected. onCreateDialog builds each dialog by id, including a
 * four-step how-to chain, and getFeedback assembles a diagnostic report from preferences, the
 * alarms database and system services for the contact mail.
 */
package de.syrero.rain.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import de.syrero.rain.core.help.AboutPrivacyPolicyDisclaimerFragment;
import de.syrero.rain.core.help.HowtoFragment;
import de.syrero.rain.core.help.MapNotificationWidgetFragment;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.HowToOnClick;
import de.syrero.rain.core.util.Licensing;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WebViewFragment;
import de.syrero.rain.core.util.WidgetUtil;
import de.syrero.rain.core.widget.SimpleFragmentActivity;

import unnamed.LegalNoticesFragment;
import unnamed.LocationHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Random;

/**
 * Hosts both the one-pane and the two-pane help layout; which one is active is decided at runtime
 * by whether the inflated layout contains R.id.help_right.
 */
public class Help extends AppCompatActivity implements RainAConstants {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the how-to ids 30 to 33 form a chain
	 * in which each step removes itself and shows the next.
	 */
	private static final int DIALOG_DISCLAIMER = 5;
	private static final int DIALOG_ABOUT = 6;
	private static final int DIALOG_HOWTO = 30;
	private static final int DIALOG_HOWTO2 = 31;
	private static final int DIALOG_HOWTO3 = 32;
	private static final int DIALOG_HOWTO4 = 33;

	/**
	 * Values of fragmentState naming which detail pane is shown in the two-pane layout, with NONE
	 * meaning the pane is empty; on recreation the value is used only to reapply the highlight.
	 */
	private static final int FRAGMENT_STATE_NONE = 0;
	private static final int FRAGMENT_STATE_HOWTO = 2;
	private static final int FRAGMENT_STATE_ADD_WIDGET = 3;
	private static final int FRAGMENT_STATE_ABOUT_PRIVACY_POLICY_DISCLAIMER = 4;
	private static final int FRAGMENT_STATE_NEWS = 5;
	private static final int FRAGMENT_STATE_LEGAL_NOTICES = 6;
	private static final int FRAGMENT_STATE_MAP_NOTIFICATION_WIDGET = 7;

	/**
	 * Set by each pane listener before it touches fragments, and reset to NONE by the contact
	 * entry.
	 */
	int fragmentState = FRAGMENT_STATE_NONE;

	/**
	 * Widget id from the launching intent, or -1; it selects the preferences that supply the
	 * volume stream and is forwarded to the legal notices activity.
	 */
	int widgetId = -1;

	/**
	 * inner receives touches forwarded from the scroll view; right is the detail pane container
	 * and stays null in the one-pane layout, which the listeners check each time they are clicked.
	 */
	View inner, right;

	/**
	 * Mirrors the googleAnalytics preference: read at start and updated by the checkbox in the
	 * privacy dialog.
	 */
	boolean trackingEnabled = false;

	/**
	 * Entry currently highlighted by setSelected, or null; clearSelected restores its normal look
	 * and resets this to null.
	 */
	private View selectedView;

	/**
	 * Screen density used to turn dp amounts into pixels for paddings.
	 */
	private float density;

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the pane id is saved, because the fragment manager restores the added fragments
		// itself.
		outState.putInt("fragmentState", fragmentState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.prepareCatcher(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final Intent intent = getIntent();
		// widgetId keeps -1 unless the intent carries the extra.
		if (intent.hasExtra("widgetId"))
			widgetId = intent.getIntExtra("widgetId", widgetId);

		// realWidgetId picks the preferences for the widget preview theme, separately from
		// widgetId, which picks the volume stream.
		int realWidgetId = -1;
		if (intent.hasExtra("realWidgetId"))
			realWidgetId = intent.getIntExtra("realWidgetId", -1);

		setContentView(R.layout.help);

		// The window spinner starts hidden; clearFragment hides it again whenever a web pane is
		// removed.
		setProgressBarIndeterminateVisibility(false);

		// Preferences for id -1 hold the app-wide settings such as the analytics opt-in.
		SharedPreferences preferences = Util.getPreferences(this, -1);
		trackingEnabled = preferences.getBoolean("googleAnalytics", false);
		// The opt-in flag is passed along with the screen name, so recording depends on the stored
		// preference.
		AnalyticsUtil.trackScreenView(trackingEnabled, this, "Help Screen");

		inner = findViewById(R.id.help_inner);

		// forward touches on the scroll view to the inner content as well
		((ScrollView) findViewById(R.id.help_scroll)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {
				// Because the listener returns true, the scroll view's own onTouchEvent would be
				// skipped, so it is called here explicitly before the same event is forwarded to
				// inner.
				v.onTouchEvent(e);

				inner.onTouchEvent(e);

				return true;
			}
		});

		final View widgetAdd = findViewById(R.id.help_widgetAdd);
		widgetAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Picks the instructions URL: one string for TV devices, another when the current
				// launcher's package equals the checked search-box package, otherwise the default
				// string.
				int resId = R.string.main_widgetInstructions;
				if (Util.isGoogleTV(Help.this))
					resId = R.string.main_widgetInstructionsGtv;
				else {
					final String launcher = Util.getLauncher(Help.this);
					if (launcher != null && launcher.equals("com.google.android.googlequicksearchbox"))
						resId = R.string.main_widgetInstructionsGoogle;
				}

				// One-pane layout: the page opens in an external viewer, and dialog 134 is shown
				// if no app can handle the link.
				if (right == null) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(resId)));
					try {
						startActivity(intent);
					} catch (final ActivityNotFoundException e) {
						showDialog(134);
					}
				} else {
					fragmentState = FRAGMENT_STATE_ADD_WIDGET;

					final FragmentManager fragmentManager = getSupportFragmentManager();

					final Fragment oldRight = fragmentManager.findFragmentById(R.id.help_right);
					// A WebViewFragment already in the pane is kept and only reloaded; any other
					// fragment is removed first. The tag Web is shared with the news entry, so
					// both entries reuse one web fragment.
					if (oldRight == null || !(oldRight instanceof WebViewFragment))
						clearFragment();

					String url = getString(resId);

					// The query and the anchor are appended to the plain URL, so a string U
					// becomes U?theme=dark#top.
					url += "?theme=dark";

					url += "#top";

					// Looking the fragment up by tag first avoids adding a second web fragment
					// when one is already attached.
					WebViewFragment newRight = (WebViewFragment) fragmentManager.findFragmentByTag("Web");

					if (newRight == null) {
						final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						newRight = new WebViewFragment();
						fragmentTransaction.add(R.id.help_right, newRight, "Web");
						fragmentTransaction.commit();
					}

					newRight.loadUrl(url, false);

					setSelected(v);
				}
			}
		});

		// The privacy, disclaimer and about entries exist only in some layouts, hence the null
		// checks; they open dialogs in both layouts.
		final View privacyPolicy = findViewById(R.id.help_privacyPolicy);
		if (privacyPolicy != null)
			privacyPolicy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					showDialog(16);
				}
			});

		final View disclaimer = findViewById(R.id.help_disclaimer);
		if (disclaimer != null)
			disclaimer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					showDialog(DIALOG_DISCLAIMER);
				}
			});

		final View about = findViewById(R.id.help_about);
		if (about != null)
			about.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					showDialog(DIALOG_ABOUT);
				}
			});

		final View howto = findViewById(R.id.help_howto);
		howto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// One-pane layout starts the how-to dialog chain at step one; the two-pane layout
				// shows HowtoFragment in the pane instead.
				if (right == null)
					showDialog(DIALOG_HOWTO);
				else {
					fragmentState = FRAGMENT_STATE_HOWTO;

					final FragmentManager fragmentManager = getSupportFragmentManager();

					final Fragment oldRight = fragmentManager.findFragmentById(R.id.help_right);
					if (!(oldRight instanceof HowtoFragment))
						clearFragment();

					// An existing how-to fragment is found by its tag, so switching back to it
					// does not add a second copy.
					HowtoFragment newRight = (HowtoFragment) fragmentManager.findFragmentByTag("Howto");

					if (newRight == null) {
						final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						newRight = new HowtoFragment();
						fragmentTransaction.add(R.id.help_right, newRight, "Howto");
						fragmentTransaction.commit();
					}

					setSelected(v);
				}
			}
		});

		final View contact = findViewById(R.id.help_contact);
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// In the two-pane layout the pane is emptied and the highlight removed, since
				// contact has no pane of its own.
				if (right != null) {
					clearSelected();
					fragmentState = FRAGMENT_STATE_NONE;
					clearFragment();
				}

				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
				// The subject is the app name followed by the device model in brackets, and the
				// body is the diagnostic report from getFeedback.
				intent.putExtra(Intent.EXTRA_SUBJECT, getText(Util.getAppName(Help.this)) + " (" + Build.MODEL + ")");
				intent.putExtra(Intent.EXTRA_TEXT, getFeedback());
				// Any failure to start the chooser is swallowed and leaves the screen as it was.
				try {
					startActivity(Intent.createChooser(intent, getText(R.string.main_feedback)));
				} catch (final Exception e) {
				}
			}
		});

		// Unlike the entries above, this listener and the map/notification/widget one below do not
		// check right and always work with the pane.
		final View rightPrivacyPolicy = findViewById(R.id.help_about_privacyPolicy_disclaimer);
		if (rightPrivacyPolicy != null)
			rightPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					fragmentState = FRAGMENT_STATE_ABOUT_PRIVACY_POLICY_DISCLAIMER;

					final FragmentManager fragmentManager = getSupportFragmentManager();

					final Fragment oldRight = fragmentManager.findFragmentById(R.id.help_right);
					// instanceof is false for null, so an empty pane also calls clearFragment,
					// which then has nothing to remove.
					if (!(oldRight instanceof AboutPrivacyPolicyDisclaimerFragment))
						clearFragment();

					AboutPrivacyPolicyDisclaimerFragment newRight = (AboutPrivacyPolicyDisclaimerFragment) fragmentManager
							.findFragmentByTag("APPD");

					if (newRight == null) {
						final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						newRight = new AboutPrivacyPolicyDisclaimerFragment();
						fragmentTransaction.add(R.id.help_right, newRight, "APPD");
						fragmentTransaction.commit();
					}

					setSelected(v);
				}
			});

		final View news = findViewById(R.id.help_news);
		news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The news URL is the same in both layouts; only where it opens differs.
				String url = getString(R.string.help_newsUrl);

				if (right == null) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (final ActivityNotFoundException e) {
						showDialog(134);
					}
				} else {
					fragmentState = FRAGMENT_STATE_NEWS;

					final FragmentManager fragmentManager = getSupportFragmentManager();

					final Fragment oldRight = fragmentManager.findFragmentById(R.id.help_right);
					if (oldRight == null || !(oldRight instanceof WebViewFragment))
						clearFragment();

					WebViewFragment newRight = (WebViewFragment) fragmentManager.findFragmentByTag("Web");

					if (newRight == null) {
						final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						newRight = new WebViewFragment();
						fragmentTransaction.add(R.id.help_right, newRight, "Web");
						fragmentTransaction.commit();
					}

					newRight.loadUrl(url, false);

					setSelected(v);
				}
			}
		});

		final View legalNotices = findViewById(R.id.help_legalNotices);
		legalNotices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// One-pane layout opens LegalNoticesFragment inside SimpleFragmentActivity,
				// passing the fragment class and widgetId as extras.
				if (right == null) {
					final Intent intent = new Intent(Help.this, SimpleFragmentActivity.class);
					intent.putExtra("widgetId", widgetId);
					intent.putExtra("class", LegalNoticesFragment.class);
					startActivity(intent);
				} else {
					fragmentState = FRAGMENT_STATE_LEGAL_NOTICES;

					final FragmentManager fragmentManager = getSupportFragmentManager();

					final Fragment oldRight = fragmentManager.findFragmentById(R.id.help_right);
					if (!(oldRight instanceof LegalNoticesFragment))
						clearFragment();

					LegalNoticesFragment newRight = (LegalNoticesFragment) fragmentManager.findFragmentByTag("LN");

					if (newRight == null) {
						final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						newRight = new LegalNoticesFragment();
						fragmentTransaction.add(R.id.help_right, newRight, "LN");
						fragmentTransaction.commit();
					}

					setSelected(v);
				}
			}
		});

		final View mapNotificationWidget = findViewById(R.id.help_map_notification_widget);
		if (mapNotificationWidget != null) {
			mapNotificationWidget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					fragmentState = FRAGMENT_STATE_MAP_NOTIFICATION_WIDGET;

					final FragmentManager fragmentManager = getSupportFragmentManager();

					final Fragment oldRight = fragmentManager.findFragmentById(R.id.help_right);
					if (!(oldRight instanceof MapNotificationWidgetFragment))
						clearFragment();

					MapNotificationWidgetFragment newRight = (MapNotificationWidgetFragment) fragmentManager.findFragmentByTag("MNW");

					if (newRight == null) {
						final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						newRight = new MapNotificationWidgetFragment();
						fragmentTransaction.add(R.id.help_right, newRight, "MNW");
						fragmentTransaction.commit();
					}

					setSelected(v);
				}
			});
		}

		// Inflates a how-to widget preview into the container, choosing the layout from
		// widgetTheme_type of the real widget: 2 (the default) holo, 1 gingerbread, 0 classic.
		final ViewGroup widget = findViewById(R.id.help_howto_widget);
		if (widget != null) {
			final SharedPreferences wPreferences = Util.getPreferences(this, realWidgetId);
			int resId = -1;
			final int theme_type = wPreferences.getInt("widgetTheme_type", 2);
			if (theme_type == 2)
				resId = R.layout.howto_widget_holo;
			else if (theme_type == 1)
				resId = R.layout.howto_widget_gingerbread;
			else if (theme_type == 0)
				resId = R.layout.howto_widget_classic;

			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(resId, widget);
		}

		// Display density scales the dp paddings in clearSelected and in the privacy dialog
		// checkbox.
		density = getResources().getDisplayMetrics().density;

		// right is assigned after the listeners are registered, which works because they read it
		// only when clicked.
		right = findViewById(R.id.help_right);

		final SharedPreferences wPreferences = Util.getPreferences(this, widgetId);
		if (right != null) {
			// On recreation the saved pane id replaces the default NONE; the switch only repaints
			// the highlight, and NONE or any unknown value highlights nothing.
			if (savedInstanceState != null) {
				fragmentState = savedInstanceState.getInt("fragmentState", fragmentState);
			}
			switch (fragmentState) {
			case FRAGMENT_STATE_HOWTO:
				setSelected(howto);
				break;
			case FRAGMENT_STATE_ADD_WIDGET:
				setSelected(widgetAdd);
				break;
			case FRAGMENT_STATE_ABOUT_PRIVACY_POLICY_DISCLAIMER:
				setSelected(rightPrivacyPolicy);
				break;
			case FRAGMENT_STATE_NEWS:
				setSelected(news);
				break;
			case FRAGMENT_STATE_LEGAL_NOTICES:
				setSelected(legalNotices);
				break;
			case FRAGMENT_STATE_MAP_NOTIFICATION_WIDGET:
				setSelected(mapNotificationWidget);
				break;
			}
		}

		// Hardware volume keys adjust the stream stored for widgetId, or stream 5 when none is
		// stored.
		setVolumeControlStream(wPreferences.getInt("volumeStream", 5));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog d = null;

		switch (id) {
		case DIALOG_DISCLAIMER:
			final AlertDialog.Builder disclaimer = new AlertDialog.Builder(this);
			// OK and cancel only dismiss, so the cached dialog is reused on the next showDialog.
			disclaimer.setMessage(R.string.main_disclaimer).setNeutralButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface d, final int which) {
					d.dismiss();
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface d) {
					d.dismiss();
				}
			}).setTitle(R.string.disclaimer).setIcon(android.R.drawable.ic_dialog_info);
			d = disclaimer.create();
			break;

		case DIALOG_ABOUT:
			final AlertDialog.Builder about = new AlertDialog.Builder(this);
			// The title is the app name plus the installed version name, or the app name alone if
			// the package lookup fails.
			String versionString = getText(Util.getAppName(this)).toString();
			try {
				versionString = versionString + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (final NameNotFoundException e) {
				Log.w("RainAlarm", e);
			}

			// The shown id starts as the light device id. Self builds that are not basic-licensed
			// get the full id instead, plus the stored self license code in a new paragraph when
			// one exists; if getDeviceId throws, the light id stays.
			String id_ = Util.getDeviceIdLight(this);

			if (Util.isSelfBuild(this) && !Licensing.getInstance(this).isBasic(this)) {
				try {
					id_ = Util.getDeviceId(this);
				} catch (final Exception e1) {
					// ignore
				}

				final SharedPreferences preferences = Util.getPreferences(this, -1);
				final String selfLicenseCode = preferences.getString("selfLC", null);
				if (selfLicenseCode != null)
					id_ += "\n\n" + getString(R.string.main_dialogSelfLicenseCodeHint) + ": " + selfLicenseCode;
			}

			// The id text built above is formatted into help_aboutText.
			about.setMessage(String.format(getString(R.string.help_aboutText), id_)).setNeutralButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface d, final int which) {
					d.dismiss();
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface d) {
					d.dismiss();
				}
			}).setTitle(versionString).setIcon(android.R.drawable.ic_dialog_info);
			d = about.create();
			break;

		// Privacy dialog: a checkbox bound to the googleAnalytics preference, with a message that
		// differs for licensed plus builds.
		case 16:
			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View l = layoutInflater.inflate(R.layout.privacyhint_layout, null);

			final SharedPreferences preferences = Util.getPreferences(this, -1);

			final CheckBox googleAnalytics = l.findViewById(R.id.checkbox);

			googleAnalytics.setChecked(preferences.getBoolean("googleAnalytics", false));
			// Adds 5 dp to the left padding; at density 2 that is 10 extra pixels.
			googleAnalytics.setPadding(googleAnalytics.getPaddingLeft() + (int) (5 * density), googleAnalytics.getPaddingTop(),
					googleAnalytics.getPaddingRight(), googleAnalytics.getPaddingBottom());

			googleAnalytics.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					// Each toggle is written at once and also updates trackingEnabled for this
					// activity.
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("googleAnalytics", isChecked);
					Util.commit(editor);
					trackingEnabled = isChecked;
				}
			});

			googleAnalytics.setText(R.string.googleAnalyticsHint);

			final AlertDialog.Builder tutorial = new AlertDialog.Builder(this);
			tutorial.setMessage(Util.isPlusAndLicensed(this) ? R.string.main_privacyPolicyHint2_plus : R.string.main_privacyPolicyHint2).setView(l)
					.setNeutralButton(android.R.string.ok, new OnClickListener() {
						@Override
						public void onClick(final DialogInterface d, final int which) {
							d.dismiss();
						}
					}).setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface d) {
							d.dismiss();
						}
					}).setTitle(R.string.main_privacyPolicy).setIcon(android.R.drawable.ic_dialog_info);
			d = tutorial.create();
			break;

		// First how-to step; its Next button removes this dialog and shows step two, while
		// cancelling only removes it.
		case DIALOG_HOWTO:
			final LayoutInflater layoutInflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = layoutInflater2.inflate(R.layout.howto_dialog, null);
			((TextView) layout.findViewById(R.id.hint)).setText(R.string.main_howto1);
			((ImageView) layout.findViewById(R.id.image)).setImageResource(R.drawable.howto_1locate);

			final AlertDialog.Builder hd = new AlertDialog.Builder(this);
			hd.setNeutralButton(R.string.main_howto_next, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface d, final int which) {
					removeDialog(DIALOG_HOWTO);
					showDialog(DIALOG_HOWTO2);
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface d) {
					removeDialog(DIALOG_HOWTO);
				}
			}).setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info).setView(layout);
			d = hd.create();

			// OnShowListener is registered via reflection so older platforms are not affected
			if (Util.getSdk() > 8) {
				// On SDK levels above 8 an OnShowListener is attached through a reflective proxy;
				// when the dialog appears, the proxy replaces the neutral button's click handler
				// with HowToOnClick, taking over from the builder's listener. Any reflection
				// failure leaves the builder's Next behaviour in place.
				try {
					final InvocationHandler ih = new InvocationHandler() {
						@Override
						public Object invoke(final Object proxy, final Method method, final Object[] args) {
							// args[0] is the dialog being shown, the only argument onShow
							// receives.
							final AlertDialog d = (AlertDialog) ((DialogInterface) args[0]);
							d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new HowToOnClick((DialogInterface) args[0]));
							return null;
						}
					};

					final Class<?> listener = Class.forName("android.content.DialogInterface$OnShowListener");

					final Object proxiedListener = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener }, ih);

					// setOnShowListener is looked up on the dialog's runtime class, with the
					// listener interface as parameter type.
					d.getClass().getMethod("setOnShowListener", listener).invoke(d, proxiedListener);
				} catch (final Exception e) {
					// ignore
				}
			}
			break;

		// Steps two and three are built like step one with another text and image, but use a
		// positive Next button and no reflective listener.
		case DIALOG_HOWTO2:
			final LayoutInflater layoutInflater3 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout3 = layoutInflater3.inflate(R.layout.howto_dialog, null);
			((TextView) layout3.findViewById(R.id.hint)).setText(R.string.main_howto2);
			((ImageView) layout3.findViewById(R.id.image)).setImageResource(R.drawable.howto_2wait);

			final AlertDialog.Builder hd2 = new AlertDialog.Builder(this);
			hd2.setPositiveButton(R.string.main_howto_next, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface d, final int which) {
					removeDialog(DIALOG_HOWTO2);
					showDialog(DIALOG_HOWTO3);
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface d) {
					removeDialog(DIALOG_HOWTO2);
				}
			}).setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info).setView(layout3);
			d = hd2.create();
			break;

		case DIALOG_HOWTO3:
			final LayoutInflater layoutInflater4 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout4 = layoutInflater4.inflate(R.layout.howto_dialog, null);
			((TextView) layout4.findViewById(R.id.hint)).setText(R.string.main_howto3);
			((ImageView) layout4.findViewById(R.id.image)).setImageResource(R.drawable.howto_3alarm);

			final AlertDialog.Builder hd3 = new AlertDialog.Builder(this);
			hd3.setPositiveButton(R.string.main_howto_next, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface d, final int which) {
					removeDialog(DIALOG_HOWTO3);
					showDialog(DIALOG_HOWTO4);
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface d) {
					removeDialog(DIALOG_HOWTO3);
				}
			}).setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info).setView(layout4);
			d = hd3.create();

			break;

		// The last step only closes; removeDialog discards it, so the chain starts fresh next
		// time.
		case DIALOG_HOWTO4:
			final LayoutInflater layoutInflater5 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout5 = layoutInflater5.inflate(R.layout.howto_dialog, null);
			((TextView) layout5.findViewById(R.id.hint)).setText(R.string.main_howto4);
			((ImageView) layout5.findViewById(R.id.image)).setImageResource(R.drawable.howto_4see);

			final AlertDialog.Builder hd4 = new AlertDialog.Builder(this);
			hd4.setPositiveButton(R.string.main_howto_close, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface d, final int which) {
					removeDialog(DIALOG_HOWTO4);
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface d) {
					removeDialog(DIALOG_HOWTO4);
				}
			}).setTitle(R.string.main_howto).setIcon(android.R.drawable.ic_dialog_info).setView(layout5);
			d = hd4.create();

			break;

		// Dialog 134 reports that no app could open a link; its handlers are empty because the
		// button closes the dialog by default.
		case 134:
			final AlertDialog.Builder notAvailable = new AlertDialog.Builder(this);
			notAvailable.setMessage(R.string.notAvailable).setNeutralButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface d, final int which) {

				}
			}).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface d) {
				}
			});

			d = notAvailable.create();
			break;
		}

		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = false;

		// Util.HOME identifies the up button enabled in onCreate; pressing it finishes this
		// activity.
		if (item.getItemId() == Util.HOME) {
			finish();
			ret = true;
		} else
			ret = super.onOptionsItemSelected(item);

		return ret;
	}

	/**
	 * Removes whatever fragment is added to the pane. For a web fragment the window progress is
	 * first set to 10000, the top of the window progress range, and the spinner is hidden, so no
	 * loading indicator is left behind.
	 */
	void clearFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment f = fragmentManager.findFragmentById(R.id.help_right);
		if (f != null && f.isAdded()) {
			if (f instanceof WebViewFragment) {
				setProgress(10000);
				setProgressBarIndeterminateVisibility(false);
			}

			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(f);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Restores the selector background and padding: 10 dp on the left, top and right, and at the
	 * bottom 15 dp for TextView entries or 10 dp otherwise; at density 2 that is 20 px and 30 px.
	 * Padding is set again because a drawable background can replace the view's padding.
	 */
	void clearSelected() {
		if (selectedView != null) {
			selectedView.setBackgroundResource(android.R.drawable.list_selector_background);
			final int paddingBig = (int) (10 * density);
			final int paddingSmall = (int) (15 * density);
			selectedView.setPadding(paddingBig, paddingBig, paddingBig, selectedView instanceof TextView ? paddingSmall : paddingBig);
			selectedView = null;
		}
	}

	/**
	 * Builds the diagnostic text for the contact mail as key=value lines framed by the diagnostic
	 * heading and data markers. The alarms database is opened first and closed in finally, so it
	 * is closed even if a lookup throws.
	 */
	final String getFeedback() {
		final StringBuilder sb = new StringBuilder();

		final AlarmsDB alarmsDB = new AlarmsDB(this);
		alarmsDB.open();
		try {
			final String heading = getText(R.string.help_diagnosticMessage).toString();
			final String data = getText(R.string.help_diagnosticData).toString();
			sb.append(heading + "\n\n---------- " + data + " ---\n");
			// lang is the language and the country joined by an underscore, for example de_DE.
			final Locale locale = Locale.getDefault();
			sb.append("lang=").append(locale.getLanguage()).append('_').append(locale.getCountry());
			final String myPackageName = getPackageName();
			Util.isPlus(this);
			final String package_ = Util.getVariantPackageName(this, myPackageName);
			sb.append("\npackage=").append(package_);
			sb.append("\nversion=");
			// version stays unknown if the package lookup fails.
			String version = "unknown";
			try {
				version = getPackageManager().getPackageInfo(myPackageName, 0).versionName;
			} catch (final NameNotFoundException e) {
				// ignore
			}
			sb.append(version);
			sb.append("\nandroid=").append(Build.VERSION.RELEASE);
			sb.append("\nandroid.level=").append(Util.getSdk());
			sb.append("\nmodel=").append(Build.MODEL);
			sb.append("\nmanufacturer=").append(Build.MANUFACTURER);
			sb.append("\nbrand=").append(Build.BRAND);
			// The full device id replaces the light one only for plus builds and only if
			// getDeviceId does not throw; a null id omits the seed line.
			String id = Util.getDeviceIdLight(this);
			if (Util.isPlus(this)) {
				try {
					id = Util.getDeviceId(this);
				} catch (final Exception e) {
					// ignore
				}
			}
			if (id != null)
				sb.append("\nseed=").append(id);

			final SharedPreferences preferences = Util.getPreferences(this, -1);
			sb.append("\nlocationInterval=").append(preferences.getInt("locationInterval", -1));
			sb.append("\nxytime_actual=").append(preferences.getLong("xytime_actual", -1));
			// queryCurrentLocation returns longitude then latitude, and 360 in either counts as no
			// location. hasGoodLocation also needs latitude within 85 degrees, so latitude 86 is
			// real but not good.
			final double[] xy = LocationHelper.queryCurrentLocation(this, null);
			final float lon = (float) xy[0];
			final float lat = (float) xy[1];
			sb.append("\n").append("hasRealLocation").append("=").append(lon != 360 && lat != 360);
			sb.append("\n").append("hasGoodLocation").append("=").append(lon >= -180 && lon <= 180 && lat >= -85 && lat <= 85);
			sb.append("\nclientMessage=").append(preferences.getString("clientMessage", "null"));
			sb.append("\nlastClientMessage=").append(preferences.getString("lastClientMessage", "null"));
			// The default map implementation is 1 when Util.isOSM, otherwise 0.
			sb.append("\nmapsI=").append(preferences.getInt("mapsImpl", Util.isOSM(this) ? 1 : 0));
			sb.append("\nsw2_notification=").append(preferences.getBoolean("sw2_notification", true));

			int[] ids = WidgetUtil.getWidgetIdsApp(this);

			final boolean instances = preferences.getBoolean("instances", false);

			// without separate widget instances only the theme is per widget, everything else is global
			if (!instances) {
				// Each widget's theme lines are printed, skipping ids of -1; ids is then replaced
				// by {-1}, so the loop below dumps the shared settings once under id -1.
				for (final int id2 : ids) {
					if (id2 != -1) {
						sb.append("\nid=").append(id2);
						final SharedPreferences wPreferences = Util.getPreferences(this, id2);
						sb.append("\n").append("widgetTheme_bg").append("=").append(wPreferences.getInt("widgetTheme_bg", 0));
						sb.append("\n").append("widgetTheme_type").append("=").append(wPreferences.getInt("widgetTheme_type", 2));
					}
				}

				ids = new int[] { -1 };
			}

			// With instances on, every widget id gets the full settings block including its theme;
			// with it off, only id -1 is dumped. Each getter default is what appears when the key
			// was never stored.
			for (final int id2 : ids) {
				final SharedPreferences wPreferences = Util.getPreferences(this, id2);

				sb.append("\nid=").append(id2);
				sb.append("\n").append("strength").append("=").append(wPreferences.getInt("strength", 0));
				sb.append("\n").append("strengthBefore").append("=").append(wPreferences.getInt("strengthBefore", 0));
				sb.append("\n").append("state").append("=").append(wPreferences.getInt("state", -1));
				sb.append("\n").append("proximityNew").append("=").append(wPreferences.getFloat("proximityNew", -1f));
				sb.append("\n").append("proximityBeforeNew").append("=").append(wPreferences.getFloat("proximityBeforeNew", -1f));
				sb.append("\n").append("areaNew").append("=").append(wPreferences.getFloat("areaNew", -1f));
				sb.append("\n").append("areaBeforeNew").append("=").append(wPreferences.getFloat("areaBeforeNew", -1f));
				sb.append("\n").append("time").append("=").append(wPreferences.getLong("time", -1L));
				sb.append("\n").append("radiusNew").append("=").append(wPreferences.getFloat("radiusNew", -1f));
				sb.append("\n").append("sectorFrom").append("=").append(wPreferences.getInt("sectorFrom", -1));
				sb.append("\n").append("sectorTo").append("=").append(wPreferences.getInt("sectorTo", -1));
				sb.append("\n").append("animationLength").append("=").append(wPreferences.getInt("animationLength", -1));
				sb.append("\n").append("animationRate").append("=").append(wPreferences.getInt("animationRate", -1));
				sb.append("\n").append("zoomF").append("=").append(wPreferences.getFloat("zoomF", -1f));
				sb.append("\n").append("alarm").append("=").append(wPreferences.getBoolean("alarm", true));
				sb.append("\n").append("backgroundPolicy").append("=").append(wPreferences.getBoolean("backgroundPolicy", true));
				sb.append("\n").append("wifiPolicy").append("=").append(wPreferences.getBoolean("wifiPolicy", false));
				sb.append("\n").append("interval").append("=").append(wPreferences.getInt("interval", -1));
				sb.append("\n").append("intervalDynamic").append("=").append(wPreferences.getBoolean("intervalDynamic", true));
				sb.append("\n").append("intervalDynamicNew").append("=").append(wPreferences.getBoolean("intervalDynamicNew", true));
				sb.append("\n").append("manualLocation").append("=").append(wPreferences.getBoolean("manualLocation", false));
				sb.append("\n").append("gpsLocation").append("=").append(wPreferences.getBoolean("gpsLocation", true));
				sb.append("\n").append("networkLocation").append("=").append(wPreferences.getBoolean("networkLocation", true));
				sb.append("\n").append("viewingDirection").append("=").append(wPreferences.getBoolean("viewingDirection", true));
				sb.append("\n").append("units").append("=").append(wPreferences.getInt("units", Util.getDefaultUnits()));
				sb.append("\n").append("locationByApp").append("=").append(wPreferences.getBoolean("locationByApp", false));
				if (instances) {
					sb.append("\n").append("widgetTheme_bg").append("=").append(wPreferences.getInt("widgetTheme_bg", 0));
					sb.append("\n").append("widgetTheme_type").append("=").append(wPreferences.getInt("widgetTheme_type", 2));
				}
				sb.append("\n").append("widgetText").append("=").append(wPreferences.getBoolean("widgetText", false));
				sb.append("\n").append("widgetStrengthFrom").append("=").append(wPreferences.getInt("widgetStrengthFrom", -1));
				sb.append("\n").append("widgetAreaFrom").append("=").append(wPreferences.getFloat("widgetAreaFrom", 0.5f));
				sb.append("\n").append("widgetNoRain").append("=").append(wPreferences.getBoolean("widgetNoRain", false));
				sb.append("\n").append("map_type").append("=").append(wPreferences.getInt("map_type", 3));
				sb.append("\n").append("timeAgo").append("=").append(wPreferences.getBoolean("timeAgo", false));
				sb.append("\n").append("alarmsEnabledTime").append("=").append(wPreferences.getLong("alarmsEnabledTime", -1L));
				sb.append("\n").append("alarmsDisabledTime").append("=").append(wPreferences.getLong("alarmsDisabledTime", -1L));
				sb.append("\n").append("ignoreAirplane").append("=").append(wPreferences.getBoolean("ignoreAirplane", false));
				sb.append("\n").append("transparency").append("=")
						.append(wPreferences.getInt("transparency", MyVariant.getInstance(this).getDefaultTransparency()));
				sb.append("\n").append("volumeStream").append("=").append(wPreferences.getInt("volumeStream", 5));
				sb.append("\n").append("lastAlarm").append("=").append(wPreferences.getString("lastAlarm", "null"));
				// Alarms of this id are listed only when column 2 equals 1. Columns 0, 1 and 3 to
				// 14 are joined with commas, numeric nulls print as -1 and a null column 13 as
				// false, and each line ends with a trailing comma.
				final Cursor alarmsCursor = alarmsDB.getAll(id2);
				try {
					while (alarmsCursor.moveToNext()) {
						final int enabled = alarmsCursor.getInt(2);
						if (enabled == 1)
							sb.append("\n").append("alarm").append("=").append(alarmsCursor.getInt(0))
									.append(",").append(alarmsCursor.getString(1))
									.append(",").append(alarmsCursor.getString(3))
									.append(",").append(alarmsCursor.getString(4))
									.append(",").append(alarmsCursor.isNull(5) ? -1 : alarmsCursor.getInt(5))
									.append(",").append(alarmsCursor.isNull(6) ? -1 : alarmsCursor.getInt(6))
									.append(",").append(alarmsCursor.isNull(7) ? -1 : alarmsCursor.getInt(7))
									.append(",").append(alarmsCursor.isNull(8) ? -1 : alarmsCursor.getInt(8))
									.append(",").append(alarmsCursor.isNull(9) ? -1f : alarmsCursor.getFloat(9))
									.append(",").append(alarmsCursor.isNull(10) ? -1f : alarmsCursor.getFloat(10))
									.append(",").append(alarmsCursor.getString(11))
									.append(",").append(alarmsCursor.isNull(12) ? -1 : alarmsCursor.getInt(12))
									.append(",").append(alarmsCursor.isNull(13) ? false : alarmsCursor.getInt(13) == 1)
									.append(",").append(alarmsCursor.getInt(14))
									.append(",");
					}
				} finally {
					// The cursor is closed in finally for each id, even if a column read throws.
					alarmsCursor.close();
				}
			}
			// cm is reused further down for the active network.
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			final boolean background = cm.getBackgroundDataSetting();
			sb.append("\nsystem.background=").append(background);
			// Airplane mode counts as on only when the system setting is exactly 1; a missing
			// setting reads as 0.
			final boolean aero = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
			sb.append("\nsystem.airplaneMode=").append(aero);
			sb.append("\nsystem.externalStorage=").append(Util.isOnExternalStorage(this));
			// Failures while listing providers are ignored, leaving no system.location lines.
			try {
				final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				for (final String provider : locationManager.getProviders(false)) {
					sb.append("\nsystem.location.").append(provider).append("=").append(locationManager.isProviderEnabled(provider));
				}
			} catch (Exception e) {
				// ignore
			}
			sb.append("\nsystem.timezone=").append(Time.getCurrentTimezone());
			final String launcher = Util.getLauncher(this);
			sb.append("\nsystem.launcher=").append(launcher);
			sb.append("\nsystem.cores=").append(CachedLoader.getNumCores());
			sb.append("\nsystem.connectivity=");
			// Connectivity is printed as type-subtype of the active network, or as the literal
			// null2 when none is active.
			final NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null)
				sb.append("null2");
			else {
				sb.append(info.getType()).append("-").append(info.getSubtype());
			}
			// system.seed sums 2 when Util.isPiratedRef, 1 when Util.isPiratedSig, 4 when the
			// stored seed string read in base 8 is odd, and 2 to a random power from 3 to 7 (8 to
			// 128). Example: only isPiratedSig true, stored seed 13 (octal, 11, odd), random 0
			// gives 1 + 4 + 8 = 13.
			int seed = (Util.isPiratedRef(this) ? 2 : 0) + (Util.isPiratedSig(this) ? 1 : 0);
			String myId = preferences.getString("seed", null);
			if (myId != null)
				seed += Integer.parseInt(myId, 8) % 2 != 0 ? 4 : 0;
			seed += Math.pow(2, new Random().nextInt(5) + 3);
			sb.append("\nsystem.seed=").append(seed);
			sb.append("\nsystem.density=").append(density);
			sb.append("\nsystem.googleplayservices=").append(Util.isGooglePlayServicesAvailable(this));
			try {

				// Appends the compiled-in Play services client version and the installed package's
				// versionCode; Throwable is caught, so a missing package or class only drops this
				// suffix.
				final int version1 = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
				final int version2 = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
				sb.append("-").append(version1).append(",").append(version2);
			} catch (final Throwable t) {
				// ignore
			}

			String mncmcc = null;

			// Network and SIM operator codes; both print null when there is no telephony manager,
			// because the SIM value starts from the network value.
			final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (tm != null)
				mncmcc = tm.getNetworkOperator();
			sb.append("\nmncmcc_network=").append(mncmcc);
			String mncmcc_sim = mncmcc;
			if (tm != null)
				mncmcc_sim = tm.getSimOperator();
			sb.append("\nmncmcc_sim=").append(mncmcc_sim);

			// Last stored HTTP and uncaught error texts, or null when none are stored.
			sb.append("\nerror.http=").append(preferences.getString("errorHttp", "null"));
			sb.append("\nerror.uncaught=").append(preferences.getString("errorUncaught", "null"));

			if (Util.isSamsungBuild(this))
				sb.append("\nsamsung.until=").append(preferences.getLong("licensingSince", -1L));

			// The closing marker repeats the opening one in reverse order, with the heading last.
			sb.append("\n---------- " + data + " ---\n\n" + heading);
		} finally {
			alarmsDB.close();
		}

		return sb.toString();
	}

	/**
	 * Moves the highlight: the previous entry is restored first, then v gets an opaque dark grey
	 * (51, 51, 57) background and is remembered. v must not be null.
	 */
	void setSelected(final View v) {
		clearSelected();
		v.setBackgroundColor(Color.argb(255, 51, 51, 57));
		selectedView = v;
	}
}
