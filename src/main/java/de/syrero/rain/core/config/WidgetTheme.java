/*
 * Lets the user pick a home-screen widget's style (three layout families) and background (four
 * choices), and previews each choice by inflating the widget layouts into the dialog and filling
 * them with fixed sample values. onCreate works out from the launching intent which widget ids to
 * use, and onResume shows dialog 1, which the nested Builder builds. Builder keeps bg and type as
 * shared state: both spinners update it, and the preview and the OK button read it. On OK the
 * choices are stored in preferences, a broadcast is sent and the activity returns RESULT_OK with
 * the widget id. MyRemoteViews applies RemoteViews-style setters by id to an ordinary inflated
 * view tree.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Licensing;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;

import java.util.Arrays;

public class WidgetTheme extends Activity implements RainAConstants {
	/**
	 * Id used to choose the preferences for volume and to address the broadcast; stays -1 when the
	 * intent carries no usable id.
	 */
	private int widgetId = -1;
	/**
	 * Id returned to the caller under EXTRA_APPWIDGET_ID; the theme is read from and written to
	 * its preferences.
	 */
	int realWidgetId = -1;

	/**
	 * Sets the background shape and the message text colour for a bg of 0 to 3; any other bg
	 * leaves both views untouched. Type 2 uses the holo shapes for bg 0 and 1, and every other
	 * type uses the plain shapes. bg 2 and 3 share the transparent shape and differ only in text
	 * colour: bg 0 and 2 get white text, bg 1 and 3 get black.
	 */
	public static void applyWidgetTheme(int type, int bg, MyRemoteViews rv) {
		if (type == 2) {
			if (bg == 0) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape_holo);
				rv.setTextColor(R.id.message, 0xFFFFFFFF);

			} else if (bg == 1) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape_holo_white);
				rv.setTextColor(R.id.message, 0xFF000000);

			} else if (bg == 2) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				rv.setTextColor(R.id.message, 0xFFFFFFFF);

			} else if (bg == 3) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				rv.setTextColor(R.id.message, 0xFF000000);

			}
		} else {
			if (bg == 0) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape);
				rv.setTextColor(R.id.message, 0xFFFFFFFF);

			} else if (bg == 1) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape_white);
				rv.setTextColor(R.id.message, 0xFF000000);

			} else if (bg == 2) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				rv.setTextColor(R.id.message, 0xFFFFFFFF);

			} else if (bg == 3) {

				rv.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				rv.setTextColor(R.id.message, 0xFF000000);

			}
		}
	}

	/**
	 * listView picks the thin layout set and black with type picks the variant inside it. A type
	 * outside 0..2 falls back to classic dark whatever black is. Example: listView=false,
	 * black=false, type=1 gives base_rain_appwidget_gb_bright.
	 */
	public static int getWidgetLayout(boolean listView, boolean black, int type) {
		if (listView) {
			if (black && type == 0) {
				return R.layout.base_rain_appwidget_thin_classic_dark;
			} else if (!black && type == 0) {
				return R.layout.base_rain_appwidget_thin_classic_bright;
			} else if (black && type == 1) {
				return R.layout.base_rain_appwidget_thin_gb_dark;
			} else if (!black && type == 1) {
				return R.layout.base_rain_appwidget_thin_gb_bright;
			} else if (black && type == 2) {
				return R.layout.base_rain_appwidget_thin_holo_dark;
			} else if (!black && type == 2) {
				return R.layout.base_rain_appwidget_thin_holo_bright;
			} else {
				return R.layout.base_rain_appwidget_thin_classic_dark;
			}
		} else {
			if (black && type == 0) {
				return R.layout.base_rain_appwidget_classic_dark;
			} else if (!black && type == 0) {
				return R.layout.base_rain_appwidget_classic_bright;
			} else if (black && type == 1) {
				return R.layout.base_rain_appwidget_gb_dark;
			} else if (!black && type == 1) {
				return R.layout.base_rain_appwidget_gb_bright;
			} else if (black && type == 2) {
				return R.layout.base_rain_appwidget_holo_dark;
			} else if (!black && type == 2) {
				return R.layout.base_rain_appwidget_holo_bright;
			} else {
				return R.layout.base_rain_appwidget_classic_dark;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences fetched for id -1. Their "instances" flag decides below whether the
		// per-widget preferences are used.
		final SharedPreferences preferencesDefault = Util.getPreferences(this, -1);

		final Intent in = getIntent();

		// An intent with "widgetId" sets both ids, and realWidgetId defaults to widgetId. One with
		// "appWidgetId" sets realWidgetId and reuses it as widgetId only when "instances" is on;
		// otherwise widgetId stays -1. With neither extra, both stay -1.
		if (in.hasExtra("widgetId")) {
			widgetId = in.getIntExtra("widgetId", widgetId);
			realWidgetId = in.getIntExtra("realWidgetId", widgetId);
		} else if (in.hasExtra("appWidgetId")) {
			realWidgetId = in.getIntExtra("appWidgetId", realWidgetId);
			widgetId = preferencesDefault.getBoolean("instances", false) ? realWidgetId : -1;
		}
		// Set first, so every exit other than the OK path reports cancellation; only the OK
		// listener replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		// Per-widget preferences only when "instances" is enabled; the volume stream defaults to
		// STREAM_NOTIFICATION.
		final SharedPreferences preferences = preferencesDefault.getBoolean("instances", false) ? Util.getPreferences(this, widgetId) : preferencesDefault;

		setVolumeControlStream(preferences.getInt("volumeStream", AudioManager.STREAM_NOTIFICATION));

		AnalyticsUtil.trackScreenView(preferencesDefault.getBoolean("googleAnalytics", false), this, "Widget Screen");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Plain "not available" alert; its button and cancel listeners do nothing beyond the
		// default dismissal. Builder shows it when no activity can open the store link.
		case 134:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setMessage(R.string.notAvailable).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			dialog = alert.create();
			break;

		case 1:
			// The OK callback runs after Builder has saved the theme and sent its broadcast. It
			// returns realWidgetId and finishes. Cancelling only finishes, so the RESULT_CANCELED
			// set in onCreate stands.
			dialog = new Builder(this, widgetId, realWidgetId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, realWidgetId);
					setResult(RESULT_OK, resultValue);
					finish();
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).createDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Managed dialogs are created once through onCreateDialog and then reused, so repeated
		// resumes show the same dialog instance.
		showDialog(1);
	}

	/**
	 * Builds the theme picker dialog. createDialog loads bg and type, assigns viewx_wide and
	 * viewx_thin, and wires the spinners and the OK button to the shared fields.
	 */
	public static class Builder {

		Activity context;

		int widgetId;
		int realWidgetId;

		SharedPreferences preferences;
		SharedPreferences preferencesRealWidget;

		DialogInterface.OnClickListener ok;
		OnCancelListener cancel;

		/**
		 * Placeholders; createDialog overwrites both from the stored theme before any use.
		 */
		int bg = 0;
		int type = 2;

		Dialog dialog;

		ViewGroup viewx_wide;
		ViewGroup viewx_thin;

		/**
		 * True when realWidgetId is among the wide ids, or when it is in neither list.
		 */
		boolean wide;
		/**
		 * True when realWidgetId is among the thin ids, or when it is in neither list.
		 */
		boolean thin;

		public Builder(Activity context, int widgetId, int realWidgetId, OnClickListener ok, OnCancelListener cancel) {
			this.context = context;
			this.widgetId = widgetId;
			this.realWidgetId = realWidgetId;
			this.ok = ok;
			this.cancel = cancel;

			// Preferences for each id. The preview and the stored theme use preferencesRealWidget.
			preferences = Util.getPreferences(context, widgetId);
			preferencesRealWidget = Util.getPreferences(context, realWidgetId);
		}

		/**
		 * Re-inflates the chosen layout into viewx and fills it with fixed sample readings:
		 * proximity 85, cloud 25, quality 70, and radius from "radiusNew" (default 75). Theme
		 * colours and the background are applied last through applyWidgetTheme, so they follow bg
		 * even where the branches above set colours.
		 */
		final void updateWidgets(Context context, SharedPreferences preferences, ViewGroup viewx, int bg, int type, boolean listView) {

			float radius = preferences.getFloat("radiusNew", 75.0f);
			float proximity = 85;
			float cloud_status = 25;

			int ac = 0;
			// bg 0 and 2 are the choices that applyWidgetTheme gives white text, so they pick the
			// dark layouts and light icons.
			final boolean black = bg == 0 || bg == 2;
			final int layout = getWidgetLayout(listView, black, type);
			MyRemoteViews rv = new MyRemoteViews(context, viewx, layout);

			// Only thin classic previews (listView with type 0) get a single status icon. With
			// proximity 85, above 75, that is widget_thin_100 or its _black twin. In every other
			// case ic stays -1.
			int ic = -1;
			if (listView) {
				if (black && type == 0) {
					if (proximity == (float) 0) {
						ic = R.drawable.widget_thin_0;
					} else if (proximity > 0.0f && proximity <= 25.0f) {
						ic = R.drawable.widget_thin_25;
					} else if (proximity > 25.0f && proximity <= 50.0f) {
						ic = R.drawable.widget_thin_50;
					} else if (proximity > 50.0f && proximity <= 75.0f) {
						ic = R.drawable.widget_thin_75;
					} else if (proximity > 75.0f) {
						ic = R.drawable.widget_thin_100;
					}
				} else if (!black && type == 0) {
					if (ac == -1) {
						ic = R.drawable.widget_connectivity_thin_black;
					} else if (proximity == (float) 0) {
						ic = R.drawable.widget_thin_0_black;
					} else if (proximity > 0.0f && proximity <= 25.0f) {
						ic = R.drawable.widget_thin_25_black;
					} else if (proximity > 25.0f && proximity <= 50.0f) {
						ic = R.drawable.widget_thin_50_black;
					} else if (proximity > 50.0f && proximity <= 75.0f) {
						ic = R.drawable.widget_thin_75_black;
					} else if (proximity > 75.0f) {
						ic = R.drawable.widget_thin_100_black;
					}
				}
			}

			// Icon mode hides the displays panel and shows widget_icon, setting the image on
			// widget_icon2. Otherwise the displays panel is shown. messageParent is hidden in both
			// cases.
			if (ic != -1) {
				rv.setViewVisibility(R.id.messageParent, View.GONE);
				rv.setViewVisibility(R.id.displays, View.GONE);
				rv.setViewVisibility(R.id.widget_icon, View.VISIBLE);
				rv.setImageViewResource(R.id.widget_icon2, ic);
			} else {
				rv.setViewVisibility(R.id.messageParent, View.GONE);
				rv.setViewVisibility(R.id.widget_icon, View.GONE);
				rv.setViewVisibility(R.id.displays, View.VISIBLE);
			}

			int quality = 70;
			// Bars run 0..100. Proximity is rounded up, so 85.0 stays 85.
			rv.setProgressBar(R.id.proximity, 100, (int) FloatMath.ceil(proximity), false);
			rv.setProgressBar(R.id.strength, 100, (int) quality, false);
			rv.setProgressBar(R.id.area, 100, (int) cloud_status, false);

			// The compact layout holds _more and _less copies of each bar. All of them get the
			// same value, so whichever copy the visibility switch below shows is filled.
			if (type == 1) {
				rv.setProgressBar(R.id.proximity_more, 100, (int) FloatMath.ceil(proximity), false);
				rv.setProgressBar(R.id.proximity_less, 100, (int) FloatMath.ceil(proximity), false);
				rv.setProgressBar(R.id.strength_more, 100, (int) quality, false);
				rv.setProgressBar(R.id.strength_less, 100, (int) quality, false);
				rv.setProgressBar(R.id.area_more, 100, (int) cloud_status, false);
				rv.setProgressBar(R.id.area_less, 100, (int) cloud_status, false);
			}

			if (type == 0) {

				if (black) {
					// Trend uses a 0.0001 tolerance around 80: 85 exceeds 80.0001, so the "more"
					// arrow is shown. Cloud 25 is below 35, so the "less" cloud is shown. The
					// strength drop is always the neutral one.
					if (proximity > 80 + 0.0001f) {
						rv.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3more);
					} else if (proximity < 80 - 0.0001f) {
						rv.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3less);
					} else {
						rv.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3);
					}
					rv.setImageViewResource(R.id.strength_drop, R.drawable.drop3);

					if (cloud_status > 35) {
						rv.setImageViewResource(R.id.area_cloud, R.drawable.cloud3more);
					} else if (cloud_status < 35) {
						rv.setImageViewResource(R.id.area_cloud, R.drawable.cloud3less);
					} else {
						rv.setImageViewResource(R.id.area_cloud, R.drawable.cloud3);
					}
				} else {
					if (proximity > 80 + 0.0001f) {
						rv.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3more_black);
					} else if (proximity < 80 - 0.0001f) {
						rv.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3less_black);
					} else {
						rv.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3_black);
					}
					rv.setImageViewResource(R.id.strength_drop, R.drawable.drop3_black);

					if (cloud_status > 35) {
						rv.setImageViewResource(R.id.area_cloud, R.drawable.cloud3more_black);
					} else if (cloud_status < 35) {
						rv.setImageViewResource(R.id.area_cloud, R.drawable.cloud3less_black);
					} else {
						rv.setImageViewResource(R.id.area_cloud, R.drawable.cloud3_black);
					}
				}
			} else if (type == 1) {
				// Exactly one of each group of three stays visible. With the sample values those
				// are proximity_more_x and area_less_x, and strength is always the neutral
				// strength_x.
				if (proximity > 80 + 0.0001f) {
					rv.setViewVisibility(R.id.proximity_x, View.GONE);
					rv.setViewVisibility(R.id.proximity_more_x, View.VISIBLE);
					rv.setViewVisibility(R.id.proximity_less_x, View.GONE);
				} else if (proximity < 80 - 0.0001f) {
					rv.setViewVisibility(R.id.proximity_x, View.GONE);
					rv.setViewVisibility(R.id.proximity_more_x, View.GONE);
					rv.setViewVisibility(R.id.proximity_less_x, View.VISIBLE);
				} else {
					rv.setViewVisibility(R.id.proximity_x, View.VISIBLE);
					rv.setViewVisibility(R.id.proximity_more_x, View.GONE);
					rv.setViewVisibility(R.id.proximity_less_x, View.GONE);
				}
				rv.setViewVisibility(R.id.strength_x, View.VISIBLE);
				rv.setViewVisibility(R.id.strength_more_x, View.GONE);
				rv.setViewVisibility(R.id.strength_less_x, View.GONE);

				if (cloud_status > 35) {
					rv.setViewVisibility(R.id.area_x, View.GONE);
					rv.setViewVisibility(R.id.area_more_x, View.VISIBLE);
					rv.setViewVisibility(R.id.area_less_x, View.GONE);
				} else if (cloud_status < 35) {
					rv.setViewVisibility(R.id.area_x, View.GONE);
					rv.setViewVisibility(R.id.area_more_x, View.GONE);
					rv.setViewVisibility(R.id.area_less_x, View.VISIBLE);
				} else {
					rv.setViewVisibility(R.id.area_x, View.VISIBLE);
					rv.setViewVisibility(R.id.area_more_x, View.GONE);
					rv.setViewVisibility(R.id.area_less_x, View.GONE);
				}
			} else if (type == 2) {
				// Holo: values and labels use the muted icon colour. The text colour (white on
				// black, black otherwise) is kept for the trend marks.
				final int iconColor = context.getResources().getColor(black ? R.color.discrete_light : R.color.discrete_dark);
				final int blueColor = context.getResources().getColor(black ? R.color.holo_blue_light : R.color.holo_blue_dark);
				final int textColor = black ? 0xFFFFFFFF : 0xFF000000;
				int proximityColor = iconColor;
				int proximityTextColor = textColor;
				int strengthColor = iconColor;
				int strengthTextColor = textColor;
				int cloudColor = iconColor;
				int cloudTextColor = textColor;

				// Example: (100 - 85) * 75 / 100 = 11.25, converted by Util.getValue and shown
				// with Util.getUnit after an approximately-equal sign. The text is blank when the
				// distance is 0 or reaches radius.
				float proximity_actual = (100 - proximity) * radius / 100; // approx
				String value, unit;

				value = RainAConstants.FLOAT_FORMAT.format(Util.getValue(preferences, proximity_actual));
				unit = Util.getUnit(context, preferences);
				rv.setTextViewText(R.id.proximityValue, proximity_actual == (float) 0 || proximity_actual >= radius ? "" : String.format("\u2248%1$s%2$s", value, unit));

				rv.setTextColor(R.id.proximityValue, proximityColor);
				rv.setTextColor(R.id.proximityText, proximityColor);

				String trend = "=";
				if (proximity > 80 + 0.0001f) {
					trend = ">";
				} else if (proximity < 80 - 0.0001f) {
					trend = "<";
				}

				rv.setTextViewText(R.id.proximityTrend, trend);
				// Trend is muted when the distance reaches radius, and drawn in the text colour
				// otherwise.
				rv.setTextColor(R.id.proximityTrend, proximity_actual >= radius ? proximityColor : proximityTextColor);

				// Strength is a fixed 70, always with trend "=".
				String strengthText = RainAConstants.PERCENTAGE_FORMAT.format(70) + "%";
				rv.setTextViewText(R.id.strengthValue, strengthText);

				rv.setTextColor(R.id.strengthValue, strengthColor);
				rv.setTextColor(R.id.strengthText, strengthColor);

				trend = "=";
				rv.setTextViewText(R.id.strengthTrend, trend);
				rv.setTextColor(R.id.strengthTrend, strengthTextColor);

				String cloudText = RainAConstants.PERCENTAGE_FORMAT.format(cloud_status) + "%";
				// Cloud text is blank at 0, and its trend mark then uses the muted colour. With 25
				// below 35 the mark is "<".
				rv.setTextViewText(R.id.areaValue, cloud_status == (float) 0 ? "" : cloudText);

				rv.setTextColor(R.id.areaValue, cloudColor);
				rv.setTextColor(R.id.areaText, cloudColor);

				trend = "=";
				if (cloud_status > 35) {
					trend = ">";
				} else if (cloud_status < 35) {
					trend = "<";
				}
				rv.setTextViewText(R.id.areaTrend, trend);
				rv.setTextColor(R.id.areaTrend, cloud_status == (float) 0 ? cloudColor : cloudTextColor);
			}

			applyWidgetTheme(type, bg, rv);
		}

		/**
		 * Arrays.binarySearch needs each id array sorted in ascending order. A negative result
		 * means the id is absent.
		 */
		public Dialog createDialog() {
			int[] widgetIdsThin = WidgetUtil.getWidgetIdsThin(context);
			int[] widgetIdsWide = WidgetUtil.getWidgetIdsWide(context);
			thin = Arrays.binarySearch(widgetIdsThin, realWidgetId) >= 0;
			wide = Arrays.binarySearch(widgetIdsWide, realWidgetId) >= 0;

			// If the id is in neither list (realWidgetId -1, for example), both previews are
			// shown.
			if (!thin && !wide) {
				thin = true;
				wide = true;
			}

			// full hides the upgrade row and enables the background spinner. Without it, only the
			// type can be changed.
			final boolean full = Util.isPlus(context) || !Licensing.getInstance(context).isBasic(context);

			// Defaults 0 and 2 match the field defaults, so an unsaved widget previews as black
			// holo.
			bg = preferencesRealWidget.getInt("widgetTheme_bg", 0);
			type = preferencesRealWidget.getInt("widgetTheme_type", 2);

			final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (li == null) {
				throw new IllegalStateException("li == null");
			}
			View v;

			v = li.inflate(R.layout.widget_theme, null);

			if (v == null) {
				throw new IllegalStateException("v == null");
			}

			final View full_base = v.findViewById(R.id.widgetTheme_full);
			if (full) {
				full_base.setVisibility(View.GONE);

				v.findViewById(R.id.widgetTheme_full_divider).setVisibility(View.GONE);
			} else {
				((TextView) v.findViewById(R.id.widgetTheme_fullName)).setText(Util.getAppNamePlus(context));
				// Opens the store URL. If no activity handles it, dialog 134 is shown on the given
				// activity, which for WidgetTheme is the "not available" alert.
				full_base.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent marketIntent = new Intent("android.intent.action.VIEW");
						marketIntent.setData(Uri.parse(context.getText(Util.getFullUrl(context)).toString()));
						try {
							context.startActivity(marketIntent);
						} catch (ActivityNotFoundException ex) {
							context.showDialog(134);
						}
					}
				});
			}

			final TableLayout t = v.findViewById(R.id.table);

			// Column 1 may shrink to fit but never stretches.
			t.setColumnShrinkable(1, true);
			t.setColumnStretchable(1, false);

			Spinner s = v.findViewById(R.id.type);
			// Entries run in reverse type order, so position = 2 - type: type 2 (holo) is position
			// 0 and type 0 (classic) is position 2.
			CharSequence[] listEntries = new CharSequence[] { context.getText(R.string.widgetTheme_holo), context.getText(R.string.widgetTheme_compact),
					context.getText(R.string.widgetTheme_classic) };
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, listEntries);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);
			s.setSelection(2 - type);
			s.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Updates the shared type and rebuilds each visible preview. viewx_thin and
					// viewx_wide are assigned further down in createDialog and must be set before
					// any selection callback runs.
					type = 2 - position;

					if (thin) {
						updateWidgets(context, preferencesRealWidget, viewx_thin, bg, type, true);
					}

					if (wide) {
						updateWidgets(context, preferencesRealWidget, viewx_wide, bg, type, false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			s = v.findViewById(R.id.bg);
			// Entry order matches bg values 0..3 directly, so position and bg are the same number.
			listEntries = new CharSequence[] { context.getText(R.string.widgetTheme_black), context.getText(R.string.widgetTheme_white),
					context.getText(R.string.widgetTheme_transparentWhite), context.getText(R.string.widgetTheme_transparentBlack) };
			adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, listEntries);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);
			s.setSelection(bg);
			s.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					bg = position;

					if (thin) {
						updateWidgets(context, preferencesRealWidget, viewx_thin, bg, type, true);
					}

					if (wide) {
						updateWidgets(context, preferencesRealWidget, viewx_wide, bg, type, false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// Disabled without the full version, so bg keeps its stored value there.
			s.setEnabled(full);

			viewx_wide = v.findViewById(R.id.viewx_wide);
			// A missing preview is hidden together with the shared separator, so the separator
			// shows only when both previews do.
			if (wide) {
				updateWidgets(context, preferencesRealWidget, viewx_wide, bg, type, false);
			} else {
				viewx_wide.setVisibility(View.GONE);
				v.findViewById(R.id.viewx_seperator).setVisibility(View.GONE);
			}

			viewx_thin = v.findViewById(R.id.viewx_thin);
			if (thin) {
				updateWidgets(context, preferencesRealWidget, viewx_thin, bg, type, true);
			} else {
				viewx_thin.setVisibility(View.GONE);
				v.findViewById(R.id.viewx_seperator).setVisibility(View.GONE);
			}

			final AlertDialog.Builder alert = new AlertDialog.Builder(context);

			// With realWidgetId -1, the theme is written to every widget id from getWidgetIdsApp;
			// otherwise only to realWidgetId. The broadcast is then sent with widgetId, the ok
			// callback runs, and the dialog is dismissed.
			alert.setOnCancelListener(cancel).setTitle(R.string.widgetTheme).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Editor editor;
					if (realWidgetId != -1) {
						editor = preferencesRealWidget.edit();
						editor.putInt("widgetTheme_bg", bg);
						editor.putInt("widgetTheme_type", type);
						Util.commit(editor);
					} else {
						final int[] widgetIds = WidgetUtil.getWidgetIdsApp(context);

						for (int widgetIdN : widgetIds) {
							editor = Util.getPreferences(context, widgetIdN).edit();
							editor.putInt("widgetTheme_bg", bg);
							editor.putInt("widgetTheme_type", type);
							Util.commit(editor);
						}
					}

					Util.alternativeBroadcast(context, widgetId, "WidgetTheme");

					ok.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					dialog.dismiss();
				}
			}).setView(v);

			dialog = alert.create();
			return dialog;
		}
	}

	/**
	 * Each setter finds the view by id under root and casts it. An id missing from the inflated
	 * layout, or a view of another type, throws at that call.
	 */
	static class MyRemoteViews {
		View root;

		public MyRemoteViews(Context context, ViewGroup layout, int layoutId) {
			super();
			this.root = layout;

			// Clearing first makes each call replace the previous preview instead of stacking a
			// second layout in the container.
			layout.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(layoutId, layout);
		}

		public void setImageViewResource(int viewId, int resId) {
			((ImageView) root.findViewById(viewId)).setImageResource(resId);
		}

		public void setProgressBar(int viewId, int max, int progress, boolean indeterminate) {
			ProgressBar bar = ((ProgressBar) root.findViewById(viewId));
			bar.setMax(max);
			bar.setProgress(progress);
			bar.setIndeterminate(indeterminate);
		}

		public void setTextColor(int viewId, int color) {
			((TextView) root.findViewById(viewId)).setTextColor(color);
		}

		public void setTextViewText(int viewId, CharSequence text) {
			((TextView) root.findViewById(viewId)).setText(text);
		}

		public void setTextViewTextSize(int viewId, int unit, float size) {
			((TextView) root.findViewById(viewId)).setTextSize(unit, size);
		}

		public void setViewVisibility(int viewId, int visibility) {
			root.findViewById(viewId).setVisibility(visibility);
		}
	}
}
