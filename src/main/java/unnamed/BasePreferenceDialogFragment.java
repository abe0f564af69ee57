package unnamed;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Base of the dialogs that edit one preference of the target settings screen, named by the "key"
 * argument.
 */
public abstract class BasePreferenceDialogFragment extends PreferenceDialogFragmentCompat {
}
