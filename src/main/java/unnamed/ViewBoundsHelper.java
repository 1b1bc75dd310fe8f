/*
 * Reads and writes a view's transition alpha through one shared instance, and sets its four layout
 * edges statically.
 */
package unnamed;

import android.os.Build;
import android.view.View;

/** View geometry for transitions: the transition alpha and the layout bounds. */
public final class ViewBoundsHelper {
    public static final ViewBoundsHelper impl = new ViewBoundsHelper();

    public float getFloatValue(View view) {
        return view.getTransitionAlpha();
    }

    public void setFloatValue(View view, float value) {
        view.setTransitionAlpha(value);
    }

    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // From API 29 all four edges are set in one call; earlier releases set each edge with its
        // own setter.
        if (Build.VERSION.SDK_INT >= 29) {
            view.setLeftTopRightBottom(left, top, right, bottom);
            return;
        }
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }
}
