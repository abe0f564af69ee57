/*
 * Defines a view-backed target that loads data of type T, optionally from cache, with hooks for
 * placeholder, loading state, reset and cancel.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public interface ImageTarget<T> extends BaseTarget {
    View getView();
    void reset();
    void setPlaceholder(Drawable placeholder);

    void load(T data, WeakReference<Context> context, boolean useCache);

    void setLoading(boolean loading);
    void cancel();
}
