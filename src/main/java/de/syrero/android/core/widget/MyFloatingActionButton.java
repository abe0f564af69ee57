/*
 * Floating action button that schedules a fresh draw each time its drawable state changes, after
 * the parent class has applied that state.
 */
package de.syrero.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MyFloatingActionButton extends FloatingActionButton {

    public MyFloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawableStateChanged() {
        // The parent must update the drawable states first, so the invalidate below draws the new
        // images.
        super.drawableStateChanged();
        // redraw so state-dependent drawables are shown right away
        invalidate();
    }
}
