/*
 * Builds a WindowInsetsAnimation.Bounds by pairing a lower Insets bound with an upper Insets bound
 * for an insets animation.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;

public final class InsetsBoundsFactory {

    public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets higherBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, higherBound);
    }

}
