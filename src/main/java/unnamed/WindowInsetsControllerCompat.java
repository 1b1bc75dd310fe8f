package unnamed;

import android.view.View;
import android.view.Window;

/** Controls the soft keyboard of a window; target does the work. */
public final class WindowInsetsControllerCompat {
    public final ImeHandles target;

    public WindowInsetsControllerCompat(Window window, View view) {
        this.target = new ImeHandles(window, view);
    }
}
