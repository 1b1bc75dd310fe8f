package unnamed;

import android.content.Context;

public final class ServiceLocator {
    private ServiceLocator() {
    }

    /** The system service of the given class. */
    public static <T> T getService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
