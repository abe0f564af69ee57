/*
 * Lets the user pick an alarm sound and converts stored sound URIs. onPrepareDialogBuilder lists
 * five choices from two parallel arrays and preselects the stored one. A tap records the index and
 * closes the dialog as if confirmed, and onDialogClosed then writes the matching value to the
 * preference's SharedPreferences. The static helpers turn an id-form resource URI into the name
 * form for storage and back into an id for playback, and setSoundSummary labels a stored URI.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

/**
 * Choice of an alarm's sound (none, the bundled sound, the default notification or alarm sound, or
 * speech), plus the conversions of stored sound URIs. A bundled sound is stored by name,
 * "android.resource://package/raw/name", so it survives resource id changes between builds.
 */
public class ResourceUris extends BasePreferenceDialogFragment {

    /**
     * Parallel to the item labels built with it. Index 0 is "" for no sound.
     */
    public String[] values;
    /**
     * Stays -1 until an item is tapped, and onDialogClosed then stores nothing.
     */
    public int chosen = -1;

    public static String bundledSound(Context context) {
        return "android.resource://" + context.getPackageName() + "/raw/" + context.getResources().getResourceEntryName(R.raw.rainandthunder2);
    }

    /**
     * An id form "android.resource://package/123" becomes the name form; anything else stays.
     */
    public static String convertResourceUri(Context context, String uri) {
        try {
            int id = Integer.parseInt(Uri.parse(uri).getLastPathSegment());
            Resources res = context.getResources();
            return "android.resource://" + context.getPackageName() + "/" + res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
        } catch (NumberFormatException | Resources.NotFoundException e) {
            return uri;
        }
    }

    /**
     * The URI to play for a stored sound: the name form turns into the current resource id, the
     * others are played as stored. null stays null (silence).
     */
    public static String getSoundUri(Context context, String stored) {
        String prefix = "android.resource://" + context.getPackageName() + "/raw/";
        if (stored != null && stored.startsWith(prefix)) {
            // getIdentifier returns 0 for a name the current build lacks. The stored string is
            // then passed on unchanged.
            int id = context.getResources().getIdentifier(stored.substring(prefix.length()), "raw", context.getPackageName());
            if (id != 0) {
                return "android.resource://" + context.getPackageName() + "/" + id;
            }
        }
        return stored;
    }

    public static void setSoundSummary(Preference preference, String uri) {
        Context context = preference.getContext();
        // Null or empty both mean no sound chosen.
        if (uri == null || uri.length() == 0) {
            preference.setSummary(R.string.alarm_notDefined);
        } else if (uri.equals(AlarmFragment.ttsUri)) {
            preference.setSummary(R.string.alarm_sound_variant3);
        } else if (uri.equals(bundledSound(context))) {
            preference.setSummary(R.string.alarm_sound_variant0);
        } else {
            // Any other URI is resolved through RingtoneManager, and a null ringtone falls back to
            // the not-defined text.
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
            if (ringtone == null) {
                preference.setSummary(R.string.alarm_notDefined);
            } else {
                preference.setSummary(ringtone.getTitle(context));
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        Context context = builder.getContext();
        // values and items must keep the same order, because chosen indexes both.
        values = new String[] { "", bundledSound(context), Settings.System.DEFAULT_NOTIFICATION_URI.toString(), Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), AlarmFragment.ttsUri };
        String[] items = { context.getString(R.string.alarm_notDefined), context.getString(R.string.alarm_sound_variant0), context.getString(R.string.alarm_sound_variant1), context.getString(R.string.alarm_sound_variant2), context.getString(R.string.alarm_sound_variant3) };

        // An absent key reads as "" and so preselects the first choice.
        String current = getPreference().getSharedPreferences().getString(getPreference().getKey(), "");
        int checked = -1;
        // There is no break, so the last match wins. No match leaves -1 and no item is checked.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                checked = i;
            }
        }

        builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosen = which;
                // A tap stands for the positive button, so the dialog closes with positiveResult
                // true and the choice is saved without an OK press.
                ResourceUris.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // No OK button is shown, since a tap already confirms.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && chosen >= 0) {
            Preference preference = getPreference();
            // The change listener can veto, and then nothing is written.
            if (preference.callChangeListener(values[chosen])) {
                SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                // The "none" choice removes the key rather than storing "", so an absent key keeps
                // meaning no sound.
                if (chosen == 0) {
                    editor.remove(preference.getKey());
                } else {
                    editor.putString(preference.getKey(), values[chosen]);
                }
                editor.apply();
            }
        }
    }
}
