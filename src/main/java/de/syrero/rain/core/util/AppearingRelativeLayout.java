/*
 * On touchscreen devices with more than one CPU core, turns setVisibility(VISIBLE) and
 * setVisibility(GONE) into alpha fades: 500 ms in and 50 ms out. Other devices get plain
 * visibility changes. The fade handler starts an animation and posts a delayed message to the
 * disappear handler. That handler runs when the fade ends: it hides the view for a fade-out, then
 * calls clean(). clean() drops all pending messages and rebuilds both animations from the last
 * applied alpha. While the view is disabled, setVisibility does nothing.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import unnamed.DeviceUtil;

public class AppearingRelativeLayout extends RelativeLayout {
    /**
     * Last alpha applied by either fade. clean() starts the new animations from it, so a fade
     * reversed halfway continues from the current opacity instead of jumping.
     */
    float alpha = 0;
    AnimationSet fadeIn, fadeOut;
    /**
     * Target visibility last requested. On animated devices getVisibility reports it, and
     * setVisibility ignores a request equal to it.
     */
    int nextVisibility = View.GONE;
    private boolean touchscreen, multiCore;

    private Handler fade = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                // The view is made VISIBLE as the fade-in starts so the fade shows. A pending "set
                // GONE" from an earlier fade-out is dropped. Message 1 is posted after 500 ms, the
                // fade-in duration, to reset state.
                startAnimation(fadeIn);
                AppearingRelativeLayout.super.setVisibility(View.VISIBLE);
                getDisappearHandler(AppearingRelativeLayout.this).removeMessages(0);
                getDisappearHandler(AppearingRelativeLayout.this).sendEmptyMessageDelayed(1, 500);
            } else {
                // The view stays visible during the 50 ms fade-out. Disappear message 0, posted
                // after the same 50 ms, sets GONE. A pending reset from a fade-in is dropped
                // first.
                startAnimation(fadeOut);
                getDisappearHandler(AppearingRelativeLayout.this).removeMessages(1);
                getDisappearHandler(AppearingRelativeLayout.this).sendEmptyMessageDelayed(0, 50);
            }
            return true;
        }
    });

    public static Handler getDisappearHandler(AppearingRelativeLayout l) {
        return l.disappear;
    }

    private Handler disappear = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 ends a fade-in and only resets. Message 0 ends a fade-out by hiding the
            // view and then resetting. Either way clean() rebuilds the animations from the final
            // alpha, 1 or 0.
            if (msg.what == 1) {
                AppearingRelativeLayout.cleanFromHandler(AppearingRelativeLayout.this);
            } else {
                AppearingRelativeLayout.super.setVisibility(View.GONE);
                AppearingRelativeLayout.cleanFromHandler(AppearingRelativeLayout.this);
            }
            return true;
        }
    });

    public static void cleanFromHandler(AppearingRelativeLayout l) {
        l.clean();
    }

    public AppearingRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public AppearingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AppearingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void clean() {
        disappear.removeMessages(0);
        disappear.removeMessages(1);
        fade.removeMessages(0);
        fade.removeMessages(1);
        try {
            // Running animations are cancelled before being replaced. Any exception is ignored so
            // the rebuild below always happens.
            if ((fadeOut != null) && !fadeOut.hasEnded())
                fadeOut.cancel();
            if ((fadeIn != null) && !fadeIn.hasEnded())
                fadeIn.cancel();
        } catch (Exception e) {
        }
        fadeIn = new AnimationSet(true);
        // The overridden applyTransformation copies each applied alpha back into the field. For
        // example, if a fade-out is cut off at 0.4, the next fadeIn runs from 0.4 to 1 over 500
        // ms.
        fadeIn.addAnimation(new AlphaAnimation(alpha, 1) {

            @Override
            public void applyTransformation(float interpolatedTime,
                    Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                alpha = t.getAlpha();
            }
        });
        fadeIn.setDuration(500);
        fadeOut = new AnimationSet(true);
        fadeOut.addAnimation(new AlphaAnimation(alpha, 0) {

            @Override
            public void applyTransformation(float interpolatedTime,
                    Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                alpha = t.getAlpha();
            }
        });
        fadeOut.setDuration(50);
    }

    private void init(Context context) {
        touchscreen = Utils.isTouchscreen(context);
        multiCore = DeviceUtil.cpuCount() > 1;
        // Starts from the inflated visibility, so a first request for that same value is ignored.
        nextVisibility = super.getVisibility();
    }

    @Override
    public int getVisibility() {
        // During a fade-out this already reports GONE, while the real view is still VISIBLE until
        // the 50 ms delay passes.
        return (touchscreen && multiCore) ? nextVisibility : super.getVisibility();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // Disabling cancels any fade and hides at once, without animation.
            clean();
            nextVisibility = View.GONE;
            super.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (isEnabled()) {
            if (!touchscreen || !multiCore) {
                super.setVisibility(visibility);
            } else if (visibility != nextVisibility) {
                nextVisibility = visibility;
                clean();
                if (visibility == View.VISIBLE) {
                    fade.sendEmptyMessage(1);
                } else if (visibility == View.GONE) {
                    fade.sendEmptyMessage(0);
                } else {
                    super.setVisibility(visibility);
                }
            }
        }
    }
}
