/*
 * Fades the layout in when VISIBLE is set and out when GONE is set, on every device, using two
 * animations loaded from resources. Each setVisibility call first clears pending handler messages
 * and resets both animations. Showing makes the view VISIBLE immediately while it fades in. Hiding
 * keeps it visible and lets the disappear handler set GONE 250 ms later. Any other value only
 * cancels pending work.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import unnamed.AnimationIds;

public class FadingLinearLayout extends LinearLayout {
    Animation fadeIn, fadeOut;

    private Handler fade = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                startAnimation(fadeIn);
                FadingLinearLayout.super.setVisibility(View.VISIBLE);
                getDisappearHandler(FadingLinearLayout.this).sendEmptyMessageDelayed(1, 250);
            } else {
                startAnimation(fadeOut);
                // The 250 ms delay leaves room for the fade-out before GONE. A setVisibility call
                // within that time removes this message through clean(), so the view stays.
                getDisappearHandler(FadingLinearLayout.this).sendEmptyMessageDelayed(0, 250);
            }
            return true;
        }
    });

    public static Handler getDisappearHandler(FadingLinearLayout l) {
        return l.disappear;
    }

    private Handler disappear = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != 1) {
                FadingLinearLayout.super.setVisibility(View.GONE);
            }
            return true;
        }
    });

    public FadingLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public FadingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void clean() {
        disappear.removeMessages(0);
        disappear.removeMessages(1);
        fade.removeMessages(0);
        fade.removeMessages(1);

        // Reset so the next startAnimation plays from the beginning.
        fadeOut.reset();
        fadeIn.reset();
    }

    private void init(Context context) {
        fadeIn = AnimationUtils.loadAnimation(context, AnimationIds.fadein_fast);
        fadeOut = AnimationUtils.loadAnimation(context, AnimationIds.fadeout_fast);
    }

    @Override
    public void setVisibility(int visibility) {
        clean();
        if (visibility == VISIBLE)
            fade.sendEmptyMessage(1);
        else if (visibility == GONE) {
            fade.sendEmptyMessage(0);
        }
    }
}
