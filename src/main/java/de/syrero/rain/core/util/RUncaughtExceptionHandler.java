/*
 * handles uncaught exceptions. It first stores the throwable in the global preferences under
 * "errorUncaught". It then sorts the innermost cause into disk full, broken database or resources,
 * out of memory, or wrong maps, and stores a matching user message under "clientMessage"; any
 * other cause is reported instead. Last, it hands the exception to the handler that was installed
 * before
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import de.syrero.rain.core.R;

import java.io.FileNotFoundException;
import java.util.Locale;

public class RUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	Context context;
	/**
	 * the constructing thread's previous handler. If that is another instance of this class, its
	 * own predecessor is taken instead, so that wrapping twice does not run this logic twice
	 */
	Thread.UncaughtExceptionHandler before;

	public RUncaughtExceptionHandler(Context context) {
		this.context = context;
		before = Thread.currentThread().getUncaughtExceptionHandler();

		if (before != null && before instanceof RUncaughtExceptionHandler) {
			before = ((RUncaughtExceptionHandler) before).before;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		SharedPreferences.Editor editor;
		SharedPreferences prefs;

		// failures while storing the trace are swallowed, so the classification below still runs
		try {
			prefs = Util.getPreferences(context, -1);
			editor = prefs.edit();

			editor.putString("errorUncaught",
					Loader.toB64(ex).toString());

			Util.commit(editor);
		} catch (Throwable t) {
		}

		// only the innermost cause is classified, but the report below sends the original
		// throwable
		Throwable cause = ex;
		while (cause.getCause() != null)
			cause = cause.getCause();

		// this editor collects clientMessage and, for out of memory, the lowered animationLength.
		// It is committed only when a message was chosen
		prefs = Util.getPreferences(context, -1);
		editor = prefs.edit();

		String clientMessage = null;

		if (cause instanceof SQLiteFullException) {
			CachedLoader.getInstance(context).clearAll();

			clientMessage = context.getText(R.string.main_diskFull)
					.toString();
		} else if ((cause instanceof SQLiteException && cause.getMessage() != null && (cause.getMessage()
				.indexOf("unable to open database file") >= 0
				|| cause.getMessage().indexOf(
						"database disk image is malformed") >= 0
				|| cause.getMessage().indexOf("unsupported file format") >= 0 || cause
				.getMessage().indexOf(
						" file is encrypted or is not a database") >= 0))
				|| cause instanceof Resources.NotFoundException
				|| cause instanceof SQLiteDatabaseCorruptException
				|| cause instanceof SQLiteDiskIOException
				|| cause.getClass().getName().endsWith(
						"SQLiteCantOpenDatabaseException")
				|| (cause instanceof FileNotFoundException && cause.getMessage() != null && cause
						.getMessage().startsWith("res/"))) {
			// this text is inline rather than read from resources, so it is still available when
			// the cause is Resources.NotFoundException
			clientMessage = "You need to uninstall and then reinstall the app as of an internal database error. Sorry for the inconvenience.";

			// English is the default, replaced for a German or Spanish default locale
			if (Locale.getDefault() != null
					&& Locale.getDefault().getLanguage() != null
					&& Locale.getDefault().getLanguage().equals("de")) {
				clientMessage = "Du musst die App leider deinstallieren und wieder neu installieren, da es einen internen Datenbankfehler gab. Danke fuer Dein Verstaendnis.";
			} else if (Locale.getDefault() != null
					&& Locale.getDefault().getLanguage() != null
					&& Locale.getDefault().getLanguage().equals("es")) {
				clientMessage = "Ha ocurrido un error interno en la base de datos. Instale la aplicaci\u00f3n de nuevo para resolver el problema. Disculpas por los inconvenientes.";
			}
		} else if (cause instanceof OutOfMemoryError) {
			clientMessage = context.getText(
					R.string.main_dialogOutOfMemoryBasic).toString();

			// a stored 5 becomes 4 and 4 becomes 3, while 3 or less is left as it is. An absent
			// value reads as 4 and is written as 3
			int v = prefs.getInt("animationLength", 4);
			if (v > 3) {
				v--;

				editor.putInt("animationLength", v);
			}

			// widget settings are lowered only on Plus with instances enabled, and each widget's
			// editor is committed at once
			if (Util.isPlus(context)) {
				if (prefs.getBoolean("instances", false)) {
					int ids[] = WidgetUtil.getWidgetIds(context);

					for (int id : ids) {
						SharedPreferences.Editor editorWidget = Util
								.getPreferences(context, id).edit();

						v = Util.getPreferences(context, id).getInt("animationLength", 4);
						if (v > 3) {
							v--;

							editorWidget.putInt("animationLength", v);

							Util.commit(editorWidget);
						}
					}
				}
			}
		} else if (((cause instanceof IncompatibleClassChangeError && cause.getMessage() != null && cause
				.getMessage().startsWith("interface not implemented")) || (cause instanceof IllegalArgumentException && cause.getMessage() != null && cause
				.getMessage().startsWith("wrong image size")))) {
			clientMessage = context.getText(R.string.main_dialogWrongMaps)
					.toString();
		} else if (prefs.getBoolean("privacyPolicy", false))
			Loader.sendError(context, ex);

		if (clientMessage != null) {
			editor.putString("clientMessage", clientMessage);

			Util.commit(editor);
		}

		// this runs after both preference writes above, so they are already stored when the
		// previous handler takes over
		if (before != null)
			before.uncaughtException(thread, ex);
	}

}
