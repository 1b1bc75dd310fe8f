package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

/** Shows the soft keyboard for a view: through its window's insets controller on API 30+. */
public final class ImeHandles {
    public final Window window;
    public final View view;

    public ImeHandles(Window window, View view) {
        this.window = window;
        this.view = view;
    }

    /** A controller for the view's window on API 30+, or null while the view has none. */
    public static WindowInsetsControllerCompat forView(View view) {
        if (Build.VERSION.SDK_INT < 30 || view.getWindowInsetsController() == null) return null;
        return new WindowInsetsControllerCompat(null, view);
    }

    public void show() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = view.getWindowInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.ime());
                return;
            }
        }
        // The keyboard goes to the view when it edits text, else to the window's focused view.
        View target = view.onCheckIsTextEditor() || window == null ? view : window.getCurrentFocus();
        if (target == null) return;
        target.requestFocus();
        ServiceLocator.getService(target.getContext(), InputMethodManager.class).showSoftInput(target, 0);
    }
}
