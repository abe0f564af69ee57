package de.syrero.android.core.config;

import de.syrero.android.core.widget.SimpleFragmentActivity;

/**
 * The fragment host for screens that show only their preference dialog; the manifest gives it a
 * translucent theme.
 */
public class InvisiblePreferenceFragmentActivity extends SimpleFragmentActivity {
}
