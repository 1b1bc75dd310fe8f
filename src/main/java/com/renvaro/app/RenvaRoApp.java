/*
 * Sets the application up at start-up in a fixed order. It calls the native safeAntiAttach hook,
 * moves ListenerRegistry to state 2, installs a CrashHandler that wraps the earlier default
 * handler, runs Checks.initializeApp, and copies the tc_debug resource into AppLog.debugEnabled.
 * The native, initialization and resource steps each have their own catch-all, so a failure there
 * does not stop the later steps.
 */
package com.renvaro.app;

import android.app.Application;

import com.renvaro.app.security.Native;
import com.renvaro.app.u183.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import unnamed.AppLog;
import unnamed.Checks;
import unnamed.CrashHandler;
import unnamed.ListenerRegistry;
import unnamed.RegistryListener;
import unnamed.WeakRefIterator;

public final class RenvaRoApp extends Application {
    public static final int initialZero;

    static {
        initialZero = 0;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            Native.instance.safeAntiAttach();
        } catch (Throwable e) {
        }

        // Passa o registro ao estado 2 e aplica isso a cada ouvinte ainda vivo.
        if (ListenerRegistry.state != 2) {
            ListenerRegistry.state = 2;
            Object lock = ListenerRegistry.lock;
            synchronized (lock) {
                Iterator it = ListenerRegistry.listeners.iterator();
                while (it.hasNext()) {
                    // Entries are weak references, so a listener that has already been collected
                    // yields null and is skipped, not removed.
                    ListenerRegistry listener = (ListenerRegistry) ((WeakReference) ((WeakRefIterator) it).next()).get();
                    if (listener != null) {
                        ((RegistryListener) listener).applyState(true, true);
                    }
                }
            }
        }
        // The previous handler has to be read before the set call, because afterwards the default
        // handler is the new CrashHandler, which could no longer chain to the old one.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, previous));
        try {
            Checks.initializeApp(this);
        } catch (Throwable e) {
        }
        try {
            AppLog.debugEnabled = getResources().getBoolean(R.bool.tc_debug);
        } catch (Throwable e) {
        }
    }
}
