/*
 * Lets an activity get the dialog for a numeric id from another object.
 */
package de.syrero.rain.core.widget;

import android.app.Dialog;

public interface DialogCreator {
    public Dialog onCreateDialog(int id);
}
