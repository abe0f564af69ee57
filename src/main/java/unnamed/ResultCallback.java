package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Paints the outcome of a diagnosis task into its item.
 */
public interface ResultCallback {
    void onSuccess(ImageView icon, TextView description, String message);

    void onFailure(ImageView icon, TextView description, String message);
}
