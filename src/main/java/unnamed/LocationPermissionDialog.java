/*
 * Shows an explanation dialog with three choices: OK requests fine and coarse location together,
 * the neutral button hands over to manual choice, and Cancel or dismissing the dialog aborts. The
 * permission result is not handled here; it reaches the parent fragment, or the activity when
 * there is none, under request code 1122. The manual and abort callbacks go to whichever of the
 * two implements the listener.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Explains why the app asks for the location (arguments: "resMotivation" text, "resIcon") and
 * then requests the permission (request code 1122), lets the user choose a location by hand
 * (onManual) or gives up (onAbort). The listener is the parent fragment or else the activity.
 */
public class LocationPermissionDialog extends DialogFragment {

    /**
     * Implemented by the parent fragment or the activity hosting this dialog.
     */
    public interface LocationPermissionListener {
        void onManual();

        void onAbort(boolean dontAskAgain);
    }

    /**
     * The parent fragment wins over the activity; with neither implementing the listener, null is
     * returned and the buttons do nothing beyond closing.
     */
    private LocationPermissionListener getListener() {
        Fragment parent = getParentFragment();
        if (parent instanceof LocationPermissionListener) {
            return (LocationPermissionListener) parent;
        }
        return getActivity() instanceof LocationPermissionListener ? (LocationPermissionListener) getActivity() : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getInt("resMotivation"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION};
                        Fragment parent = getParentFragment();
                        // Requesting through the parent fragment sends the result to that
                        // fragment's onRequestPermissionsResult rather than to the activity.
                        if (parent != null) {
                            parent.requestPermissions(permissions, 1122);
                        } else {
                            ActivityCompat.requestPermissions(requireActivity(), permissions, 1122);
                        }
                    }
                })
                .setNeutralButton(StringRes.config_location_manual, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationPermissionListener listener = getListener();
                        if (listener != null) {
                            listener.onManual();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        abort();
                    }
                });
        // The icon is optional; without the argument the dialog shows only the message.
        if (args.containsKey("resIcon")) {
            builder.setIcon(args.getInt("resIcon"));
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back or a touch outside cancels the dialog, and this treats it the same as the Cancel
        // button. A button press only dismisses, so abort runs once in either case.
        super.onCancel(dialog);
        abort();
    }

    private void abort() {
        LocationPermissionListener listener = getListener();
        if (listener != null) {
            // The dialog never passes true, since it offers no choice to stop asking.
            listener.onAbort(false);
        }
    }
}
