package unnamed;

import android.view.View;

/** The bounds being animated for a view; ViewProperty applies them once both corners are set. */
public final class BoundsTracker {
    public final View view;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int topLeftCount;
    public int bottomRightCount;

    public BoundsTracker(View view) {
        this.view = view;
    }
}
