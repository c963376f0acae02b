/*
 * The launcher. Its content is one FrameLayout in which InAppCamera builds the camera screen, once
 * the camera permission is granted. Every photo, gallery pick and incoming VIEW, SEND or
 * SEND_MULTIPLE share becomes a new page in the page store that Backup reads: the image copied to
 * files/pg/<id>_o.jpg and <id>_c.jpg, and the line <id>|<title> appended to "pages" in the "s"
 * preferences, the title made unique by ScanNames. PDFs are fanned out into page images by
 * ImportHelper first.
 */
package com.lannorel.scanlite;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** Starts the in-app camera and keeps photos and imports as pages. */
public class MainActivity extends Activity implements InAppCamera.Callback {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;

    private FrameLayout root;
    private InAppCamera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);
        // Once per share: a recreated activity keeps the same intent.
        if (savedInstanceState == null) importAll(ImportHelper.extractUris(getIntent()));
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private void showCamera() {
        // The cache's cap/ folder, which FileProvider2 serves.
        File dir = new File(getCacheDir(), "cap");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        camera = new InAppCamera(this, root, new File(dir, "photo.jpg"), this);
        camera.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_CAMERA) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) showCamera();
        else Toast.makeText(this, R.string.dr_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) camera.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera != null) camera.reopen();
    }

    @Override
    public void onPhoto(File file) {
        addPage(Uri.fromFile(file));
    }

    @Override
    public void onGallery() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) return;
        // Several picks come as ClipData, a single one as the data URI.
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        importAll(uris);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onFailed() {
        Toast.makeText(this, R.string.dr_camera_failure, Toast.LENGTH_SHORT).show();
    }

    private void importAll(List<Uri> uris) {
        for (Uri uri : ImportHelper.expandForImport(this, uris, 0, ImportHelper.DEFAULT_MAX_PAGES)) {
            addPage(uri);
        }
    }

    /** Keeps the image as a new page: both page files, then its line in the "s" store. */
    private void addPage(Uri image) {
        String id = UUID.randomUUID().toString().replace("-", "");
        File dir = new File(getFilesDir(), "pg");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        try {
            InputStream in = getContentResolver().openInputStream(image);
            if (in == null) return;
            byte[] data = DriveBackup.readStream(in);
            // There is no crop screen, so the page as shown starts as the original.
            DriveBackup.writeAtomic(new File(dir, id + "_o.jpg"), data);
            DriveBackup.writeAtomic(new File(dir, id + "_c.jpg"), data);
        } catch (IOException e) {
            return;
        }
        SharedPreferences s = getSharedPreferences("s", MODE_PRIVATE);
        String pages = s.getString("pages", "");
        List<String> used = new ArrayList<>();
        for (String line : DriveBackup.lines(pages).values()) {
            String[] fields = line.split("\\|", -1);
            if (fields.length > 1) used.add(ScanNames.key(fields[1]));
        }
        String title = ScanNames.next(System.currentTimeMillis(), TimeZone.getDefault(), used);
        s.edit().putString("pages", pages + id + "|" + title + "\n").apply();
    }
}
