// Stand-in for the Wearable Support Library's WatchViewStub (not served): inflates the round or the rect
// layout it is given (app:roundLayout / app:rectLayout), by the screen shape of the configuration, once it
// is attached, and then tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}

	private int rectLayout;
	private int roundLayout;
	private OnLayoutInflatedListener listener;
	private boolean inflated;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		rectLayout = layout(context, attrs, "rectLayout");
		roundLayout = layout(context, attrs, "roundLayout");
	}

	private static int layout(Context context, AttributeSet attrs, String name) {
		int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	public void setRectLayout(int layout) {
		rectLayout = layout;
	}

	public void setRoundLayout(int layout) {
		roundLayout = layout;
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		this.listener = listener;
		if (inflated && listener != null)
			listener.onLayoutInflated(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (inflated)
			return;
		int layout = getResources().getConfiguration().isScreenRound() ? roundLayout : rectLayout;
		LayoutInflater.from(getContext()).inflate(layout, this, true);
		inflated = true;
		if (listener != null)
			listener.onLayoutInflated(this);
	}
}
