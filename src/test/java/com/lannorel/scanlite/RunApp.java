package com.lannorel.scanlite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android would: the manifest's launcher activity with
 * CrashApp as the application, the camera permission granted, brought to resumed. It writes the
 * screen to target/screen.png. With -Dshare=<file> the file arrives as another app's ACTION_SEND,
 * and the page store's lines are printed. Not part of the test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String share = System.getProperty("share", "");
        if (!share.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND)
                    .setType(share.toLowerCase().endsWith(".pdf") ? "application/pdf" : "image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(window));
        // On black, as a display shows it: the camera preview has no frames here.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        new Canvas(bitmap).drawBitmap(window, 0, 0, null);
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        if (!share.isEmpty()) {
            System.out.println("pages:\n" + activity.getSharedPreferences("s", Context.MODE_PRIVATE)
                    .getString("pages", ""));
        }
    }
}
