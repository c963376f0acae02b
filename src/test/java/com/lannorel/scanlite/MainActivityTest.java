/*
 * Launches MainActivity under Robolectric and checks the camera screen, pages made from photos and
 * shares, a full shutter capture and the permission refusal. Pages are read back from the "s"
 * preferences key "pages", one "id|title" line per page, with image files under pg in the files
 * directory named by id. The camera test shadows the capture session and image reader so a shutter
 * press yields a JPEG frame. It sets the clock itself, so the app's package is instrumented.
 */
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
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.nio.ByteBuffer;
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

    /**
     * The permission must be granted before setup(), which runs the activity through resume.
     */
    private MainActivity start(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Text and content-description matching is case-insensitive containment, so requiring exactly
     * one match catches a second view whose text contains the word.
     */
    private static View find(View root, String text, int flag) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flag);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private String[] pages() {
        String pages = app.getSharedPreferences("s", Context.MODE_PRIVATE).getString("pages", "");
        // Splitting an empty string would give one empty line, so an empty store means no pages.
        return pages.isEmpty() ? new String[0] : pages.split("\n");
    }

    private File page(String line, String suffix) {
        // The id is the part before the first '|'; a line without '|' throws here.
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
        // Assumes the flash button is the first child of the label's parent.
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
        // JPEG start and end markers around arbitrary bytes.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File photo = image("photo.jpg", jpeg);

        activity.onPhoto(photo);
        // The same photo twice; the second page's title collides, so it gets " (1)".
        activity.onPhoto(photo);
        String[] lines = pages();
        assertEquals(2, lines.length);
        // The expected base title at the fixed clock with no titles taken.
        String title = ScanNames.next(now, TimeZone.getDefault(), Collections.emptyList());
        assertTrue(lines[0], lines[0].matches("[a-z0-9]{1,40}\\|" + title));
        assertTrue(lines[1], lines[1].endsWith("|" + title + " (1)"));
        for (String line : lines) {
            // Both _o and _c copies must equal the photo byte for byte.
            assertArrayEquals(jpeg, Files.readAllBytes(page(line, "_o.jpg").toPath()));
            assertArrayEquals(jpeg, Files.readAllBytes(page(line, "_c.jpg").toPath()));
        }
    }

    @Test
    public void sharedImagesBecomePages() throws Exception {
        byte[] first = {1, 1, 1}, second = {2, 2, 2};
        // Page order follows the order of the stream list.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        Uri.fromFile(image("a.jpg", first)), Uri.fromFile(image("b.jpg", second)))));
        start(share);
        String[] lines = pages();
        assertEquals(2, lines.length);
        assertArrayEquals(first, Files.readAllBytes(page(lines[0], "_c.jpg").toPath()));
        assertArrayEquals(second, Files.readAllBytes(page(lines[1], "_c.jpg").toPath()));
    }

    /** The camera device's side of a still capture: a frame into each target, then completed. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CapturingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Gives the real session to pass to the completion callback.
         */
        @RealObject CameraCaptureSession session;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Posting a canvas to each target queues a frame for that surface's consumer, such as
            // the image reader.
            for (Surface target : request.getTargets()) target.unlockCanvasAndPost(target.lockCanvas(null));
            // Completion is posted to the caller's handler, after the frames.
            handler.post(() -> callback.onCaptureCompleted(session, request, null));
            return 1;
        }
    }

    /** A captured frame whose one plane holds {@link #JPEG}. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // One plane whose buffer wraps the shared JPEG bytes that the page file is compared
            // against.
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(JPEG); }
            }};
        }
    }

    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 7, (byte) 0xFF, (byte) 0xD9};

    @Test
    @Config(shadows = {CapturingSession.class, JpegImage.class})
    public void shutterKeepsPhotoAndReportsFailedWrite() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(back);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* BLOB, the JPEG stream */, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
        // Registers the back camera under id "0" before the activity starts looking for one.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        MainActivity activity = start(null);
        View root = activity.getWindow().getDecorView();
        // The preview's surface, which only a drawing device would make.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Walks content, its first child, then the camera screen's first child; this depends on
        // the layout's child order.
        ViewGroup cameraScreen = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        TextureView preview = (TextureView) cameraScreen.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // Called by hand because no surface is made here; this is what lets the camera start.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        View shutter = find(root, "Scan", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        // The shutter does nothing until the camera's session is configured.
        for (int i = 0; i < 500 && pages().length == 0; i++) clickAndWait(shutter);
        int kept = pages().length;
        assertArrayEquals(JPEG, Files.readAllBytes(page(pages()[0], "_c.jpg").toPath()));

        // The output folder is now a file, so the next photo can't be written.
        File cap = new File(app.getCacheDir(), "cap");
        // Children go first because File.delete fails on a folder that is not empty.
        for (File f : cap.listFiles()) f.delete();
        cap.delete();
        Files.write(cap.toPath(), new byte[0]);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) clickAndWait(shutter);
        // The failed write reports this text, and the page count shows nothing was added.
        assertEquals("The camera could not be started", ShadowToast.getTextOfLatestToast());
        assertEquals(kept, pages().length);
    }

    private static void clickAndWait(View button) throws InterruptedException {
        button.performClick();
        // The sleep gives threads outside the main looper time to work before idle runs what they
        // posted.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedPermissionShowsMessageNotCamera() {
        // Built without granting the permission, so the activity asks for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content root's first child has no children: no camera screen was built.
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }
}
