package unnamed;

import java.util.WeakHashMap;

/** Per-view state kept without holding the views alive. */
public final class ViewCompat {
    public static final WeakHashMap tagMap = new WeakHashMap();

    private ViewCompat() {
    }
}
