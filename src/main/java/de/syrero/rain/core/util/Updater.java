/*
 * migrates stored preferences after a version change. Each numbered step runs when the current
 * version equals its number or the last stored version is below it. Global keys go into one editor
 * that is committed at the end, while widget and some global steps commit their own editors at
 * once. After the steps, UpgradeHelper.migrate runs, updateUrl is dropped and lastVersion is
 * updated
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.smartwatch.SWService;

public class Updater implements RainAConstants {

	/**
	 * every step numbered above lastVersionStored runs, including steps above version. For
	 * example, stored 80 and version 90 run the steps from 82 through 159, in order
	 */
	public static void doUpdate(Context context, int version,
			int lastVersionStored) {
		SharedPreferences settings = Util.getPreferences(context, -1);
		SharedPreferences.Editor editor = settings.edit();

		// read once, before any step changes preferences
		boolean isPlusAndLicensed = Util.isPlusAndLicensed(context);

		if (version == 53 || lastVersionStored < 53)
			CachedLoader.getInstance(context).clearAndConvert();

		if (version == 57 || lastVersionStored < 57)
			editor.putBoolean("widgetHintHowto", true);

		if (version == 65 || lastVersionStored < 65)
			editor.putBoolean("firstAlarm", false);

		// forces networkLocation on only when the app is not licensed Plus
		if (version == 68 || lastVersionStored < 68)
			if (!isPlusAndLicensed)
				editor.putBoolean("networkLocation", true);

		// copies the global widgetTheme into each widget, unless the app is licensed Plus with
		// instances enabled
		if (version == 82 || lastVersionStored < 82)
			if (!isPlusAndLicensed || !settings.getBoolean("instances", false)) {

				int widgetTheme = settings.getInt("widgetTheme", 0);

				int[] ids = WidgetUtil.getWidgetIds(context);

				for (int id : ids) {
					SharedPreferences.Editor editorWidget = Util.getPreferences(context, id)
							.edit();

					editorWidget.putInt("widgetTheme", widgetTheme);

					Util.commit(editorWidget);
				}
			}

		if (version == 87 || lastVersionStored < 87) {
			int[] ids = WidgetUtil.getWidgetIdsApp(context);

			for (int id : ids) {
				SharedPreferences settingsWidget = Util.getPreferences(context,
						id);
				SharedPreferences.Editor editorWidget = settingsWidget.edit();

				// the int zoom (default 8) is stored as float zoomF. map_type becomes 4 when
				// mapmode is true and 3 otherwise, and mapmode defaults to true only on a tablet
				// that is not Google TV. The old keys are kept
				editorWidget.putFloat("zoomF",
						settingsWidget.getInt("zoom", 8));
				editorWidget.putInt(
						"map_type",
						settingsWidget.getBoolean("mapmode", Util
								.isTablet(context) && !Util.isGoogleTV(context)) ? 4
								: 3);

				Util.commit(editorWidget);
			}
		}

		if (version == 90 || lastVersionStored < 90) {
			CachedLoader.getInstance(context).clearAll();

			int[] ids = WidgetUtil.getWidgetIdsApp(context);

			for (int id : ids) {
				SharedPreferences settingsWidget = Util.getPreferences(context,
						id);
				SharedPreferences.Editor editorWidget = settingsWidget.edit();

				int widgetTheme = settingsWidget.getInt("widgetTheme", 0);

				// themes 0 to 7 split into bg = theme mod 4 and type = theme / 4; for example 6
				// gives bg 2 and type 1. Any other value gives bg 0 and type 2
				int widgetTheme_bg = 0, widgetTheme_type = 2;

				if (widgetTheme == 0) {
					widgetTheme_bg = 0;
					widgetTheme_type = 0;
				} else if (widgetTheme == 1) {
					widgetTheme_bg = 1;
					widgetTheme_type = 0;
				} else if (widgetTheme == 2) {
					widgetTheme_bg = 2;
					widgetTheme_type = 0;
				} else if (widgetTheme == 3) {
					widgetTheme_bg = 3;
					widgetTheme_type = 0;
				} else if (widgetTheme == 4) {
					widgetTheme_bg = 0;
					widgetTheme_type = 1;
				} else if (widgetTheme == 5) {
					widgetTheme_bg = 1;
					widgetTheme_type = 1;
				} else if (widgetTheme == 6) {
					widgetTheme_bg = 2;
					widgetTheme_type = 1;
				} else if (widgetTheme == 7) {
					widgetTheme_bg = 3;
					widgetTheme_type = 1;
				}

				editorWidget.putInt("widgetTheme_bg", widgetTheme_bg);
				editorWidget.putInt("widgetTheme_type", widgetTheme_type);

				Util.commit(editorWidget);
			}
		}

		if (version == 97 || lastVersionStored < 97) {
			// this separate editor commits at once, ahead of the main editor's commit at the end
			SharedPreferences.Editor editor2 = settings.edit();

			editor2.putString("def", "120");
			Util.commit(editor2);
		}

		if (version == 104 || lastVersionStored < 104) {
			if (SWService.hasSmartWatch2(context)) {
				SharedPreferences.Editor editor2 = settings.edit();

				editor2.putBoolean("sw2update", true);
				Util.commit(editor2);
			}
		}

		if (version == 154 || lastVersionStored < 154) {
			int[] ids = WidgetUtil.getWidgetIdsApp(context);

			for (int id : ids) {
				SharedPreferences.Editor editor2 = Util.getPreferences(context, id).edit();

				editor2.putBoolean("intervalDynamicNew", false);

				Util.commit(editor2);
			}
		}

		if (version == 159 || lastVersionStored < 159) {
			int[] ids = WidgetUtil.getWidgetIdsApp(context);

			for (int id : ids) {
				SharedPreferences settingsWidget = Util.getPreferences(context,
						id);
				SharedPreferences.Editor editorWidget = settingsWidget.edit();

				boolean contains = false;

				if (settingsWidget.contains("interval")) {
					contains = true;

					// only values that are actually stored are doubled; for example an interval of
					// 6 becomes 12
					editorWidget.putInt("interval",
							settingsWidget.getInt("interval", 6) * 2);
				}

				if (settingsWidget.contains("animationRate")) {
					contains = true;

					editorWidget.putInt("animationRate",
							settingsWidget.getInt("animationRate", 6) * 2);
				}

				// the widget is committed only when at least one key changed
				if (contains)
					editorWidget.commit();
			}
		}

		// the newer steps share "lastVersion": they run here too, or a start through MainCore skips them
		UpgradeHelper.migrate(context, version, lastVersionStored);

		// updateUrl is always removed and lastVersion is written only when it differs. Both are
		// committed together with the global puts from the steps above
		editor.remove("updateUrl");

		if (lastVersionStored != version)
			editor.putInt("lastVersion", version);

		Util.commit(editor);
	}

}
