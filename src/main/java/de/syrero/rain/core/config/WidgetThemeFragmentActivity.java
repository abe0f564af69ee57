/*
 * Hosts a widget configuration screen that picks its fragment by theme and lets a registered
 * callback intercept activity results before the default handling runs.
 */
package de.syrero.rain.core.config;

import android.content.Intent;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.rain.core.util.Utils;

import q.Logger;

import v.AlternativeFragmentProvider;

import unnamed.AlternativeResultHost;
import unnamed.WidgetConfigFragment;

public class WidgetThemeFragmentActivity extends InvisiblePreferenceFragmentActivity implements AlternativeFragmentProvider {
    /**
     * While null, every result goes straight to the superclass handler.
     */
    public AlternativeResultHost.ActivityResultCallback alternativeActivityResult;

    @Override
    public Class getAlternativeFragment() {
        // Only a non-dark theme tries the class looked up by name; dark themes always get
        // WidgetConfigFragment.
        if (!Utils.isDarkTheme(this)) {
            // Fragment class is loaded by name; falls back to the default fragment on failure
            try {
                return Class.forName("w.j");
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }

        return WidgetConfigFragment.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ok;
        if (alternativeActivityResult != null) {
            // A true return means the callback consumed the result, so ok becomes false and the
            // superclass is skipped.
            ok = !alternativeActivityResult.onActivityResult(requestCode, resultCode, data);
        } else
            ok = true;
        if (ok)
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setResult(AlternativeResultHost.ActivityResultCallback result) {
        // Replaces any earlier callback; passing null restores default handling.
        alternativeActivityResult = result;
    }
}
