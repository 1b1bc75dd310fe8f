/*
 * Static wrappers that build WindowInsetsAnimation objects and their bounds and set insets on a
 * WindowInsets.Builder, passing every argument straight through to the platform API.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class InsetsApiHelper {
    public static WindowInsetsAnimation.Bounds newBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }

    public static WindowInsetsAnimation newAnimation(int deprecatedTypeMask, Interpolator interpolator,
            long durationMillis) {
        return new WindowInsetsAnimation(deprecatedTypeMask, interpolator, durationMillis);
    }

    public static void noOp() {}

    public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets inset) {
        builder.setInsets(typeMask, inset);
    }
}
