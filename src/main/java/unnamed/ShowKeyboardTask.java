/*
 * Runnable that shows the soft keyboard for a view. The insets-controller path is taken only when
 * its flag is set, which the shown constructor leaves false; it finds a controller for the view
 * and shows the IME through it. Otherwise, or when no controller is found, it asks
 * InputMethodManager to show soft input for the view.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.WeakHashMap;

public final class ShowKeyboardTask implements Runnable {
    public final View view;
    public final boolean viaWindowInsetsControllerCompat;

    public ShowKeyboardTask(View view) {
        this.view = view;
        viaWindowInsetsControllerCompat = false;
    }

    @Override
    public final void run() {
        if (viaWindowInsetsControllerCompat) {
            WeakHashMap weakHashMap = ViewCompat.tagMap;
            WindowInsetsControllerCompat controllerCompat;
            // Below API 30 the controller is built from the hosting activity's window; a context
            // chain with no Activity leaves it null, so the code falls through to
            // InputMethodManager.
            if (Build.VERSION.SDK_INT < 30) {
                // Unwrap the context chain to find the hosting activity.
                Context context = this.view.getContext();
                while (true) {
                    // Any context that is not a ContextWrapper ends the search with null.
                    if (!(context instanceof ContextWrapper)) {
                        context = null;
                        break;
                    }
                    if (context instanceof Activity) {
                        break;
                    }
                    context = ((ContextWrapper) context).getBaseContext();
                }
                Activity activity = (Activity) context;
                Window window = activity != null ? activity.getWindow() : null;
                controllerCompat = window != null
                        ? new WindowInsetsControllerCompat(window, this.view)
                        : null;
            } else {
                controllerCompat = ImeHandles.forView(this.view);
            }

            if (controllerCompat != null) {
                controllerCompat.target.show();
                return;
            }
        }

        View view = this.view;
        Context context = view.getContext();
        InputMethodManager inputMethodManager = ServiceLocator.getService(context, InputMethodManager.class);
        // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
        inputMethodManager.showSoftInput(view, 1);
    }
}
