package de.syrero.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button whose image shows its state: faded while pressed, fainter while disabled.
 */
public class StateImageButton extends AppCompatImageButton {

	public StateImageButton( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setImageAlpha( !isEnabled() ? 0x4D : isPressed() ? 0x80 : 0xFF );
	}
}
