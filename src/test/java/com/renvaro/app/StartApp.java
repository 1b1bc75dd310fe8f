/*
 * Starts the app inside Robolectric the way a launcher would and renders its first screen. The
 * package manager resolves the MAIN/LAUNCHER activity, Robolectric builds and sets it up, and the
 * looper is idled. The decor view is then measured, laid out and drawn into a 720x1280 bitmap
 * saved as a PNG, and the log entries are printed after the file path.
 */
package com.renvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AppLog;

/**
 * The start command (see README): the manifest's Application starts, then the activity that answers
 * the MAIN/LAUNCHER intent; the screen goes to target/screen.png and the app's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first match is used; with no launcher activity, get(0) throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The view is measured and laid out by hand with exact sizes, so draw has a 720 by 1280
        // frame to paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream does not create the
        // target folder, so it must already exist.
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Tela: " + out.getAbsolutePath());
        if (AppLog.entries.isEmpty()) System.out.println("[log] (vazio)");
        // entries is copied under AppLog.lock before printing.
        synchronized (AppLog.lock) {
            for (String line : new ArrayList<>(AppLog.entries)) System.out.println("[log] " + line);
        }
    }
}
