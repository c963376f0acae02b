package com.lannorel.scanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** The start as Robolectric launches it: camera screen, photos and shares kept as pages. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the app reads Robolectric's clock, which the photo test sets.
@Config(instrumentedPackages = "com.lannorel.scanlite")
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static View find(View root, String text, int flag) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flag);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private String[] pages() {
        String pages = app.getSharedPreferences("s", Context.MODE_PRIVATE).getString("pages", "");
        return pages.isEmpty() ? new String[0] : pages.split("\n");
    }

    private File page(String line, String suffix) {
        return new File(new File(app.getFilesDir(), "pg"), line.substring(0, line.indexOf('|')) + suffix);
    }

    private File image(String name, byte[] bytes) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void cameraScreenFlashCyclesAndCloseFinishes() {
        MainActivity activity = start(null);
        View root = activity.getWindow().getDecorView();
        TextView label = (TextView) find(root, "Auto", View.FIND_VIEWS_WITH_TEXT);
        View flash = ((ViewGroup) label.getParent()).getChildAt(0);
        flash.performClick();
        assertEquals("On", label.getText().toString());
        flash.performClick();
        assertEquals("Off", label.getText().toString());
        flash.performClick();
        assertEquals("Auto", label.getText().toString());
        find(root, "Import", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        find(root, "Scan", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        find(root, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoBecomesPageWithUniqueTitle() throws Exception {
        long now = 1_780_000_000_000L;
        SystemClock.setCurrentTimeMillis(now);
        MainActivity activity = start(null);
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File photo = image("photo.jpg", jpeg);

        activity.onPhoto(photo);
        activity.onPhoto(photo);
        String[] lines = pages();
        assertEquals(2, lines.length);
        String title = ScanNames.next(now, TimeZone.getDefault(), Collections.emptyList());
        assertTrue(lines[0], lines[0].matches("[a-z0-9]{1,40}\\|" + title));
        assertTrue(lines[1], lines[1].endsWith("|" + title + " (1)"));
        for (String line : lines) {
            assertArrayEquals(jpeg, Files.readAllBytes(page(line, "_o.jpg").toPath()));
            assertArrayEquals(jpeg, Files.readAllBytes(page(line, "_c.jpg").toPath()));
        }
    }

    @Test
    public void sharedImagesBecomePages() throws Exception {
        byte[] first = {1, 1, 1}, second = {2, 2, 2};
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        Uri.fromFile(image("a.jpg", first)), Uri.fromFile(image("b.jpg", second)))));
        start(share);
        String[] lines = pages();
        assertEquals(2, lines.length);
        assertArrayEquals(first, Files.readAllBytes(page(lines[0], "_c.jpg").toPath()));
        assertArrayEquals(second, Files.readAllBytes(page(lines[1], "_c.jpg").toPath()));
    }

    @Test
    public void refusedPermissionShowsMessageNotCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }
}
