/*
 * Builds a full-screen camera screen inside the given FrameLayout and drives a back-facing Camera2
 * device behind it. show() builds the views and waits for the TextureView surface; open() picks
 * the camera, sizes and zoom limit, then opens the device on its own HandlerThread, whose onOpened
 * starts a session holding the preview surface and a JPEG ImageReader. Flash and zoom changes
 * rebuild the repeating preview request, and the shutter sends one still capture whose image the
 * reader writes to outFile before reporting it through the Callback. close() bumps
 * cameraGeneration and tears everything down, so callbacks from an earlier open drop their
 * results; reopen() clears closed and opens again.
 */
package com.lannorel.scanlite;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * An in-app camera built on Camera2: preview with a document frame overlay,
 * flash and zoom controls, and a still capture written as JPEG to the output file.
 */
final class InAppCamera {

    /**
     * Every method of this interface is invoked on the UI thread: onPhoto and onFailed are posted
     * with runOnUiThread, and onClose and onGallery come from click listeners.
     */
    interface Callback {
        void onPhoto(File file);
        void onGallery();
        void onClose();
        void onFailed();
    }

    private final Activity act;
    private final FrameLayout root;
    private final File outFile;
    private final Callback cb;

    private TextureView preview;
    private ImageView flashBtn;
    private TextView flashLbl;
    private SeekBar zoomBar;

    // Camera2 state — touched either on the UI thread or on camThread,
    // with the opening/closed flags guarding the handoffs.
    private volatile CameraDevice device;
    private volatile CameraCaptureSession session;
    private ImageReader reader;
    private HandlerThread camThread;
    private Handler camHandler;
    /**
     * Kept at 90 until open() reads SENSOR_ORIENTATION; it feeds JPEG_ORIENTATION for stills and
     * the width/height swap in configureTransform.
     */
    private int sensorOrientation = 90;
    private Size previewSize, captureSize;
    /**
     * Stays null if the characteristics lack an active array, in which case zoomRect() returns
     * null.
     */
    private Rect activeArray;
    /**
     * Clamped by open() to the range 1 to 8; the slider maps its 0 to 100 progress linearly onto 1
     * to maxZoom.
     */
    private float maxZoom = 1f;
    private float zoom = 1f;
    private int flash = 0; // 0 auto · 1 on · 2 off
    /**
     * Starts true so open() refuses to run until show() or reopen() clears it; every camera
     * callback also checks it before touching state.
     */
    private volatile boolean closed = true;
    /**
     * opening blocks a second open() while openCamera is pending; capturing blocks the shutter
     * until the capture callback reports back.
     */
    private volatile boolean opening, capturing;
    /** Bumped on open()/close() so any in-flight CameraDevice/session callback from a
     *  previous generation self-aborts instead of clobbering the current camera. */
    private volatile int cameraGeneration;
    /** Preview surface created in startSession() and released in close(). */
    private volatile Surface previewSurface;

    /**
     * Only stores the arguments; no views or camera exist until show() is called.
     */
    InAppCamera(Activity act, FrameLayout root, File outFile, Callback cb) {
        this.act = act; this.root = root; this.outFile = outFile; this.cb = cb;
    }

    /**
     * Converts dp to pixels with rounding; for example at density 2.75, dp(14) gives round(38.5) =
     * 39.
     */
    private int dp(int v) { return Math.round(v * act.getResources().getDisplayMetrics().density); }
    private GradientDrawable circle(int c) {
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(c); return g;
    }

    /** Build and show the camera UI, then open Camera2 once the preview surface is ready. */
    void show() {
        // Cleared before any open() below, since open() returns early while closed is true.
        closed = false;
        FrameLayout camRoot = new FrameLayout(act);

        preview = new TextureView(act);
        camRoot.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Document frame overlay with corner marks.
        View crop = new View(act) {
            @Override protected void onDraw(Canvas c) {
                super.onDraw(c);
                int w = getWidth(), h = getHeight();
                // Frame is 78% of the width with height 1.35 times that, shrunk to 62% of the
                // height if taller. For w=1080, h=2000: cropW=842, cropH=1137, under 1240 so kept;
                // with h=1600 the cap is 992, so cropH=992 and cropW=round(734.8)=735.
                int cropW = Math.round(w * 0.78f);
                int cropH = Math.round(cropW * 1.35f);
                if (cropH > h * 0.62f) { cropH = Math.round(h * 0.62f); cropW = Math.round(cropH / 1.35f); }
                // x and y centre the frame; ins pulls each corner mark inward from the rounded
                // outline.
                int x = (w - cropW) / 2, y = (h - cropH) / 2, r = dp(12), len = dp(22), ins = dp(6);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(dp(1) * 1.4f); p.setColor(0x40FFFFFF);
                c.drawRoundRect(new RectF(x, y, x + cropW, y + cropH), r, r, p);
                p.setColor(0xFF4D7CFE); p.setStrokeWidth(dp(3));
                // Each entry is a corner point plus x and y signs that point toward the frame
                // interior, so the inset and both strokes of each L shape grow inward.
                int[][] corners = {{x,y,1,1},{x+cropW,y,-1,1},{x+cropW,y+cropH,-1,-1},{x,y+cropH,1,-1}};
                for (int[] cc : corners) {
                    float cx = cc[0] + cc[2]*ins, cy = cc[1] + cc[3]*ins;
                    c.drawLine(cx, cy, cx + cc[2]*len, cy, p);
                    c.drawLine(cx, cy, cx, cy + cc[3]*len, p);
                }
            }
        };
        camRoot.addView(crop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Top bar (close · flash+label)
        LinearLayout top = new LinearLayout(act); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(14), dp(14), 0);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        ImageView close = new ImageView(act); close.setImageDrawable(new Icons(Icons.CLOSE, 0xFFFFFFFF));
        styleRoundBtn(close);
        close.setContentDescription(act.getString(R.string.close));
        close.setOnClickListener(v -> cb.onClose());
        top.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42)));
        // Zero-width weighted spacer pushes the flash column to the far end of the top bar.
        top.addView(new LinearLayout(act), new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout flashCol = new LinearLayout(act); flashCol.setOrientation(LinearLayout.VERTICAL); flashCol.setGravity(Gravity.CENTER_HORIZONTAL);
        flashBtn = new ImageView(act); flashBtn.setImageDrawable(new Icons(Icons.BOLT, 0xFFFFFFFF));
        styleRoundBtn(flashBtn);
        flashBtn.setOnClickListener(v -> cycleFlash());
        flashCol.addView(flashBtn, new LinearLayout.LayoutParams(dp(42), dp(42)));
        flashLbl = new TextView(act); flashLbl.setTextSize(10.5f); flashLbl.setTextColor(0xCCFFFFFF);
        flashCol.addView(flashLbl);
        top.addView(flashCol);
        // The gallery button is created here but placed in the bottom row, left of the shutter.
        ImageView gal = new ImageView(act); gal.setImageDrawable(new Icons(Icons.IMAGE, 0xFFFFFFFF));
        styleRoundBtn(gal);
        gal.setContentDescription(act.getString(R.string.import_));
        gal.setOnClickListener(v -> cb.onGallery());
        camRoot.addView(top, topLp);

        // Bottom: zoom slider (Camera2 zoom) + shutter row with gallery left
        LinearLayout bottom = new LinearLayout(act); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(dp(20), 0, dp(20), dp(22));
        zoomBar = new SeekBar(act); zoomBar.setMax(100); zoomBar.setProgress(0);
        LinearLayout.LayoutParams zLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        zLp.setMargins(dp(30), 0, dp(30), 0);
        bottom.addView(zoomBar, zLp);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Programmatic progress changes are ignored so only user drags change the zoom.
                if (!fromUser) return;
                // Linear map from progress to zoom; with maxZoom 4 and progress 50, z = 1 + 3 ×
                // 0.5 = 2.5.
                float z = 1f + (maxZoom - 1f) * (p / 100f);
                setZoom(z);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        FrameLayout shutter = new FrameLayout(act);
        GradientDrawable tonal = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF3B61F1, 0xFF6636E7});
        tonal.setShape(GradientDrawable.OVAL);
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x44FFFFFF), tonal, null);
        shutter.setBackground(ripple);
        ImageView shut = new ImageView(act); shut.setImageDrawable(new Icons(Icons.CAMERA, 0xFFFFFFFF));
        shutter.addView(shut, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        shutter.setContentDescription(act.getString(R.string.scan));
        shutter.setOnClickListener(v -> captureStill());
        FrameLayout.LayoutParams shutBtnLp = new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER);
        FrameLayout shutFrame = new FrameLayout(act); shutFrame.addView(shutter, shutBtnLp);
        FrameLayout.LayoutParams galBtnLp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START);
        galBtnLp.setMarginStart(dp(12));
        gal.setBackground(circle(0xCF23283C));
        shutFrame.addView(gal, galBtnLp);
        bottom.addView(shutFrame, new LinearLayout.LayoutParams(MATCH_PARENT, dp(76)));
        camRoot.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        root.addView(camRoot, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Sets the label and icon for the initial auto flash state.
        updateFlashUi();

        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { open(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { configureTransform(); }
            // Returning true lets the TextureView release its SurfaceTexture itself once close()
            // has torn down the camera.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { close(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
        // Handles a surface that was already available before the listener was set; the guards in
        // open() make a second call return early.
        if (preview.isAvailable()) open();
    }

    private void styleRoundBtn(ImageView b) {
        b.setPadding(dp(9), dp(9), dp(9), dp(9));
        b.setBackground(circle(0x59000000));
    }

    private void cycleFlash() {
        flash = (flash + 1) % 3;
        updateFlashUi();
        // The preview request is rebuilt so the torch turns on or off at once; before a session
        // exists this is a no-op and the mode is applied later from onConfigured.
        applyPreviewRequest();
    }
    private void updateFlashUi() {
        if (flashLbl != null) flashLbl.setText(act.getString(
                flash == 0 ? R.string.flash_auto : flash == 1 ? R.string.flash_on : R.string.flash_off));
        // Icon colour follows the mode: dimmed for off, yellow for on, plain white for auto.
        if (flashBtn != null)
            flashBtn.setImageDrawable(new Icons(Icons.BOLT,
                    flash == 2 ? 0x88FFFFFF : flash == 1 ? 0xFFFFD54D : 0xFFFFFFFF));
    }

    private void open() {
        // Returns early while an open is pending, after close(), or when a device is already held,
        // so repeated surface callbacks open at most one camera.
        if (opening || closed || device != null) return;
        opening = true;
        // Each open gets a new generation; the callbacks below compare against it so results from
        // an earlier open are dropped.
        final int gen = ++cameraGeneration;
        CameraManager cm;
        try {
            cm = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
            String chosen = null; CameraCharacteristics cc = null;
            // Takes the first back-facing camera in the list; with none, fail() reports and open()
            // ends without starting a thread.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Integer f = c.get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) { chosen = id; cc = c; break; }
            }
            if (chosen == null) { fail(); return; }
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
            previewSize = choosePreview(previewSizes);
            captureSize = chooseCapture(jpegSizes);
            Integer so = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (so != null) sensorOrientation = so;
            activeArray = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float mz = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Clamp example: a reported 10 gives 8, a reported 0.5 gives 1.
            if (mz != null) maxZoom = Math.max(1f, Math.min(mz, 8f));

            // A fresh thread is started for every open and quit in close(); all camera, session
            // and reader callbacks run on it.
            camThread = new HandlerThread("cam"); camThread.start();
            camHandler = new Handler(camThread.getLooper());
            cm.openCamera(chosen, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice d) {
                    // A device that finishes opening after close() or after a newer open is closed
                    // immediately and not stored.
                    if (closed || gen != cameraGeneration) { d.close(); return; }
                    device = d; opening = false; startSession(gen);
                }
                // Only the current generation clears the device and reports failure; stale
                // callbacks just close their device.
                @Override public void onDisconnected(CameraDevice d) {
                    d.close();
                    if (gen == cameraGeneration) { device = null; opening = false; fail(); }
                }
                @Override public void onError(CameraDevice d, int e) {
                    d.close();
                    if (gen == cameraGeneration) { device = null; opening = false; fail(); }
                }
            }, camHandler);
        } catch (SecurityException se) { opening = false; fail(); }
        catch (Exception e) { opening = false; fail(); }
    }

    /**
     * Starts from the first entry and replaces it with any size within 1920×1440 whose pixel count
     * is larger, using long products. Example {1280×720, 1920×1080, 4032×3024} gives 1920×1080. An
     * empty array throws, which open() catches and reports through fail().
     */
    private Size choosePreview(Size[] sizes) {
        Size best = sizes[0];
        for (Size s : sizes) {
            if (s.getWidth() <= 1920 && s.getHeight() <= 1440 && (long) s.getWidth() * s.getHeight() > (long) best.getWidth() * best.getHeight())
                best = s;
        }
        return best;
    }
    /**
     * Compares long sides against the current best, starting from the first entry; for {1280×960,
     * 2592×1944, 4000×3000} the result is 2592×1944, since 4000 exceeds the limit.
     */
    private Size chooseCapture(Size[] sizes) {
        // Largest JPEG size whose long side is at most 2600 px.
        Size best = sizes[0];
        for (Size s : sizes) {
            int d = Math.max(s.getWidth(), s.getHeight());
            int bd = Math.max(best.getWidth(), best.getHeight());
            if (d <= 2600 && d > bd) best = s;
        }
        return best;
    }

    /**
     * Called from onOpened on the camera thread, with the generation that opened the device.
     */
    private void startSession(final int gen) {
        try {
            SurfaceTexture st = preview.getSurfaceTexture();
            // The buffer size is set before the Surface is made so the camera delivers frames at
            // previewSize rather than the view size.
            st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface s = new Surface(st);
            previewSurface = s;

            // Holds up to two JPEG images at captureSize; only still captures target this reader.
            reader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(r -> {
                // Images arriving after close() or from a previous generation are left unread.
                if (closed || gen != cameraGeneration) return;
                Image img = null;
                // An IllegalStateException from the reader drops this image without writing
                // anything.
                try { img = r.acquireLatestImage(); } catch (IllegalStateException e) { return; }
                if (img == null) return;
                try {
                    ByteBuffer buf = img.getPlanes()[0].getBuffer();
                    // A JPEG Image carries its compressed bytes in a single plane, so the whole
                    // remaining buffer is the file content.
                    byte[] bytes = new byte[buf.remaining()]; buf.get(bytes);
                    // Write the JPEG bytes as they are to the output file.
                    try (FileOutputStream fos = new FileOutputStream(outFile)) { fos.write(bytes); }
                } catch (Exception e) { fail(); return; } // a failed write is reported, not a photo
                finally { img.close(); }
                // Generation and closed are checked again on the UI thread because close() can run
                // between the write and this post.
                act.runOnUiThread(() -> {
                    if (closed || gen != cameraGeneration) return;
                    cb.onPhoto(outFile);
                });
            }, camHandler);

            // The session is built with exactly these two outputs, so every request must target
            // the preview surface, the reader surface, or both.
            device.createCaptureSession(Arrays.asList(s, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession sess) {
                    if (closed || gen != cameraGeneration) { sess.close(); return; }
                    session = sess;
                    // configureTransform touches views, so it is posted to the UI thread, while
                    // the repeating request is issued directly from the camera thread.
                    act.runOnUiThread(() -> {
                        if (closed || gen != cameraGeneration) return;
                        configureTransform();
                    });
                    applyPreviewRequest();
                }
                @Override public void onConfigureFailed(CameraCaptureSession sess) {
                    if (gen == cameraGeneration) fail();
                }
            }, camHandler);
        } catch (Exception e) { fail(); }
    }

    /** Repeating preview request with the current flash and zoom settings. */
    private void applyPreviewRequest() {
        // Returns early until a session and preview surface exist; the flash and zoom fields keep
        // their values and are applied when onConfigured calls this again.
        if (session == null || device == null || preview == null || !preview.isAvailable()) return;
        try {
            Surface s = previewSurface; if (s == null) return;
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(s);
            applyFlash(b, false);
            b.set(CaptureRequest.SCALER_CROP_REGION, zoomRect());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Replaces any earlier repeating request, so the newest flash and zoom settings win.
            session.setRepeatingRequest(b.build(), null, camHandler);
        } catch (Exception ignored) {}
    }

    /** Flash "on" keeps the torch lit in preview and fires a single flash for the still. */
    private void applyFlash(CaptureRequest.Builder b, boolean forCapture) {
        // In auto mode the auto-exposure routine decides when to fire the flash, and FLASH_MODE is
        // left off.
        if (flash == 0) {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else if (flash == 1) {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            b.set(CaptureRequest.FLASH_MODE, forCapture ? CaptureRequest.FLASH_MODE_SINGLE : CaptureRequest.FLASH_MODE_TORCH);
        } else {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
    }

    private Rect zoomRect() {
        // A null crop region leaves the camera's default crop in effect.
        if (activeArray == null) return null;
        float cx = activeArray.exactCenterX(), cy = activeArray.exactCenterY();
        // Half-extents shrink by the zoom factor around the array centre; a 4000×3000 array at
        // zoom 2 gives Rect(1000, 750, 3000, 2250).
        float hw = activeArray.width() / 2f / zoom, hh = activeArray.height() / 2f / zoom;
        return new Rect(Math.round(cx - hw), Math.round(cy - hh),
                        Math.round(cx + hw), Math.round(cy + hh));
    }

    private void setZoom(float z) {
        // Clamps to 1..maxZoom before rebuilding the preview request.
        zoom = Math.max(1f, Math.min(maxZoom, z));
        applyPreviewRequest();
    }

    private void captureStill() {
        // One capture at a time, and only after a session and reader exist.
        if (capturing || session == null || device == null || reader == null) return;
        capturing = true;
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(reader.getSurface());
            applyFlash(b, true);
            b.set(CaptureRequest.SCALER_CROP_REGION, zoomRect());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Adding 360 before the modulo keeps the value in 0..359; the display rotation is not
            // factored in.
            b.set(CaptureRequest.JPEG_ORIENTATION, (sensorOrientation + 360) % 360);
            session.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult res) {
                    // Resets the guard on the camera thread; the file write and onPhoto happen
                    // separately in the reader listener.
                    capturing = false;
                }
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                    capturing = false; act.runOnUiThread(cb::onFailed);
                }
            }, camHandler);
        } catch (Exception e) { capturing = false; fail(); }
    }

    /** Centre-crop fill of the preview: scales via PreviewFit.cover and rotates
     *  against the display rotation. UI-thread only. */
    private void configureTransform() {
        if (preview == null || previewSize == null) return;
        int vw = preview.getWidth(), vh = preview.getHeight();
        // Returns until the view has been laid out with a nonzero size.
        if (vw == 0 || vh == 0) return;
        Matrix m = new Matrix();
        // For 90 or 270 degree sensors, preview width and height are swapped to match the upright
        // frame.
        boolean swap = (sensorOrientation % 180) != 0;
        // Displayed (up-to-orientation) aspect of the sensor frame.
        float bw = swap ? previewSize.getHeight() : previewSize.getWidth();
        float bh = swap ? previewSize.getWidth() : previewSize.getHeight();
        // getDisplay() is null while the view is detached, which is treated as rotation 0.
        int rot = preview.getDisplay() == null ? 0 : preview.getDisplay().getRotation();
        boolean landscape = rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270;
        float[] sxy = PreviewFit.cover(vw, vh, bw, bh, landscape);
        float sx = sxy[0], sy = sxy[1];
        float cx = vw / 2f, cy = vh / 2f;
        m.setScale(sx, sy, cx, cy);
        // Rotates against the display rotation; ROTATION_90 (value 1) turns the image by −90
        // degrees about the centre.
        m.postRotate(-rot * 90f, cx, cy);
        preview.setTransform(m);
    }

    /**
     * Posted to the UI thread and suppressed once closed is set, so teardown never produces a
     * failure report.
     */
    private void fail() { act.runOnUiThread(() -> { if (!closed) cb.onFailed(); }); }

    void close() {
        // Set first so callbacks racing with teardown see closed and back out.
        closed = true;
        // Invalidates every callback captured under the previous generation.
        cameraGeneration++;
        // The session is closed before the device and reader it uses; each close is wrapped so one
        // failure does not stop the rest.
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        session = null;
        try { if (device != null) device.close(); } catch (Exception ignored) {}
        device = null;
        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        reader = null;
        // Read and cleared before release so the surface is released only once.
        Surface ps = previewSurface; previewSurface = null; if (ps != null) ps.release();
        // quitSafely lets queued messages run; they then see closed or a stale generation and
        // return.
        if (camThread != null) { camThread.quitSafely(); camThread = null; }
        camHandler = null;
        capturing = false; opening = false;
    }

    /**
     * True as soon as onOpened stores the device, even before the session is configured.
     */
    boolean isOpen() { return device != null; }

    /** Clears the closed state and reopens the camera if the preview surface is still available. */
    void reopen() {
        closed = false;
        // Opens only when no device is held and the preview surface still exists; otherwise the
        // surface listener opens it later.
        if (device == null && preview != null && preview.isAvailable()) open();
    }
}
