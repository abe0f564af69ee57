/*
 * Fades the layout in and out on touchscreen devices and hides it again on its own; on other
 * devices visibility changes apply directly. setVisibility records the target in nextVisibility
 * and posts to the fade handler, which starts the animation and asks the disappear handler to fade
 * out and later set GONE. clean() drops pending messages and rebuilds both animations before each
 * step.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class DisappearingRelativeLayout extends RelativeLayout {

	/**
	 * Read once at construction; when false, setVisibility applies changes directly with no
	 * animation or timers.
	 */
	private boolean touchscreen;

	/**
	 * When true, no automatic fade-out follows a fade-in, GONE via setVisibility is ignored, and
	 * setVisibilityForce does nothing.
	 */
	private boolean keepVisible = false;
	/**
	 * Starts at -1 so the first request never matches a pending target.
	 */
	int nextVisibility = -1;

	public DisappearingRelativeLayout(Context context) {
		super(context);
		init(context);
	}

	public DisappearingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DisappearingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchscreen = Utils.isTouchscreen(context);
	}

	public boolean isKeepVisible() {
		return keepVisible;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Clearing queued messages here keeps a pending fade-in from showing the disabled view
		// again.
		if (!enabled) {
			nextVisibility = View.GONE;
			clean();
			super.setVisibility(View.GONE);
		}
	}

	public void setKeepVisible(boolean keepVisible) {
		this.keepVisible = keepVisible;
	}

	@Override
	public void setVisibility(int visibility) {
		if (!isEnabled()) {
			return;
		}

		if (touchscreen) {
			// INVISIBLE passes this test but only cancels pending work, since neither branch below
			// starts a fade for it.
			if (visibility != nextVisibility && getVisibility() != visibility) {
				nextVisibility = visibility;
				clean();

				if (visibility == View.VISIBLE) {
					fade.sendEmptyMessage(1);
				} else {
					if (visibility == View.GONE && !keepVisible) {
						fade.sendEmptyMessage(0);
					}
				}
			} else {
				// A call that changes nothing while the view is shown but set to hide restarts the
				// fade-in, and with it the hide timer, unless a fade-in is running.
				if (getVisibility() == View.VISIBLE && nextVisibility == View.GONE) {
					if (fadeIn == null || fadeIn.hasEnded() || !fadeIn.hasStarted()) {
						nextVisibility = View.VISIBLE;
						clean();
						fade.sendEmptyMessage(1);
					}
				}
			}
		} else {
			super.setVisibility(visibility);
		}
	}

	public void setVisibilityForce(int visibility) {
		if (!keepVisible) {
			clean();

			super.setVisibility(visibility);
		}
	}

	private void clean() {
		disappear.removeMessages(0);
		disappear.removeMessages(1);
		fade.removeMessages(0);
		fade.removeMessages(1);

		try {
			if (fadeOut != null && !fadeOut.hasEnded()) {
				fadeOut.cancel();
			}

			if (fadeIn != null && !fadeIn.hasEnded()) {
				fadeIn.cancel();
			}
		} catch (Exception é) {
		}

		// both animations start from the current alpha so an interrupted fade continues smoothly
		fadeIn = new AnimationSet(true);
		fadeIn.addAnimation(new AlphaAnimation(alpha, 1) {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				alpha = t.getAlpha();
			}
		});
		fadeIn.setDuration(500);

		fadeOut = new AnimationSet(true);
		fadeOut.addAnimation(new AlphaAnimation(alpha, 0) {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				alpha = t.getAlpha();
			}
		});
		fadeOut.setDuration(500);
	}

	AnimationSet fadeIn, fadeOut;
	/**
	 * Starts at 0, so the first fade-in begins fully transparent.
	 */
	float alpha = 0;

	// what == 1: fade in, 0: fade out
	private Handler fade = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				startAnimation(fadeIn);
				DisappearingRelativeLayout.super.setVisibility(View.VISIBLE);
				if (!keepVisible) {
					disappear.sendEmptyMessageDelayed(1, 500);
				}
			} else {
				startAnimation(fadeOut);
				disappear.sendEmptyMessageDelayed(0, 500);
			}

			return true;
		}
	});

	// what == 1: schedule the fade out, 0: hide after the fade out has finished
	private Handler disappear = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				nextVisibility = View.GONE;
				clean();
				// Example: a fade-in starting at 0 ms triggers this at 500 ms, the fade-out starts
				// at 1500 ms and the view is GONE at 2000 ms.
				fade.sendEmptyMessageDelayed(0, 1000);
			} else {
				DisappearingRelativeLayout.super.setVisibility(View.GONE);
			}

			return true;
		}
	});
}
