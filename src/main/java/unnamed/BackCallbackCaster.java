package unnamed;

import android.window.OnBackInvokedCallback;

/**
 * Casts an object to {@link OnBackInvokedCallback}.
 */
public final class BackCallbackCaster {
    /**
     * Throws ClassCastException for other types; a null argument returns null.
     */
    public static OnBackInvokedCallback asBackInvokedCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }
}
