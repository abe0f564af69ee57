package unnamed;

import android.app.Dialog;

/**
 * A fragment that builds the managed dialogs (showDialog ids) of the activity hosting it.
 */
public interface CallbackFragmentProvider {
    Dialog createDialog(int id);
}
