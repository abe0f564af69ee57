package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the MaterialDesignLibrary's determinate progress bar (not served): a horizontal
 * platform progress bar, whose setMax, setProgress and setVisibility the callers use.
 */
public class ProgressBarDeterminate extends ProgressBar {

	public ProgressBarDeterminate(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}
}
