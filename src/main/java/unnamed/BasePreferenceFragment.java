package unnamed;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the settings screens.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
}
