package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Tints for icons and the look of body text.
 */
public class ViewStyler {
	/**
	 * Tints a private copy of the drawable, so other users of its constant state keep their colour.
	 */
	public static Drawable tint(Drawable drawable, int color) {
		Drawable tinted = drawable.mutate();
		tinted.setTint(color);
		return tinted;
	}

	public static Drawable tintDrawable(Drawable drawable, int color) {
		return tint(drawable, color);
	}

	/**
	 * Body text gets a fifth more line spacing than titles.
	 */
	public static void style(TextView textView) {
		textView.setLineSpacing(0, 1.2f);
	}
}
