/*
 * Checks, under Robolectric, the application that the test runtime builds from the manifest, the
 * compiled resources, and the file provider. The crash test expects CrashApp.install to write a
 * report to files/crash.log and then pass the same exception on to the default handler that was
 * set before install. The provider test writes and reads through the authority named in
 * file_provider_authority, and expects flat files in cap/ to be served, MIME types to come from
 * the file extension, and any path outside a flat cap/ or exp/ name to be refused.
 */
package com.lannorel.scanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The application and provider as the manifest declares them, and the resources aapt compiled. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Robolectric's application instance; crashIsReportedThenHandedOn asserts that its class is
     * CrashApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void resourcesComeFromRes() {
        // Both values can only come from the compiled res/ tables, so a failing lookup here means
        // the resources were not packaged.
        assertTrue(app.getResources().getBoolean(R.bool.drive_backup_available));
        assertEquals("Close", app.getString(R.string.close));
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        assertTrue(app instanceof CrashApp);
        // Restored in the finally block, so the recorder below never outlives this test and later
        // tests in the same JVM see the usual handler.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        RuntimeException boom = new IllegalStateException("boom");
        try {
            // The recorder is set before CrashApp.install, so it is the handler that install finds
            // and, as the last two asserts expect, hands the crash on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            CrashApp.install(app);
            // The lambda throws with nothing to catch it, so the default handler runs on this
            // thread before it ends, and join() returns only after the report has been written.
            Thread worker = new Thread(() -> { throw boom; }, "crash-worker");
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        String report = new String(Files.readAllBytes(
                new File(app.getFilesDir(), "crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        // The stack trace is part of the report, and the throwing lambda is in this class, so its
        // frames name AppTest.
        assertTrue(report, report.contains("at com.lannorel.scanlite.AppTest"));
        assertTrue(report, report.contains("thread: crash-worker"));
        // The version name and code appear together as "name (code)", here 1.0 and 1.
        assertTrue(report, report.contains("version: 1.0 (1)"));
        assertEquals(1, handedOn.size());
        // Exactly one hand-on, and it is the very object thrown, not a wrapper or a copy.
        assertSame(boom, handedOn.get(0));
    }

    @Test
    public void fileProviderServesCapAndExpOnly() throws Exception {
        ContentResolver cr = app.getContentResolver();
        String base = "content://" + app.getString(R.string.file_provider_authority);
        Uri uri = Uri.parse(base + "/cap/x.jpg");
        byte[] bytes = {1, 2, 3, 4, 5};
        // Writing through the provider creates cap/x.jpg, so the query that follows can report a
        // size of 5.
        try (OutputStream out = cr.openOutputStream(uri)) {
            out.write(bytes);
        }
        assertArrayEquals(bytes, DriveBackup.readStream(cr.openInputStream(uri)));
        // The query returns one row with the openable columns: the bare file name and the byte
        // count of the 5 bytes written.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("x.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Types come from the extension alone; exp/a.pdf and exp/a.zip do not need to exist for
        // getType.
        assertEquals("image/jpeg", cr.getType(uri));
        assertEquals("application/pdf", cr.getType(Uri.parse(base + "/exp/a.pdf")));
        assertEquals("application/zip", cr.getType(Uri.parse(base + "/exp/a.zip")));

        // "/files/x.jpg" names a folder the provider does not serve, and "/cap/a/x.jpg" names a
        // subfolder of a served one; each is expected to fail on open and to return null from
        // query.
        for (String bad : new String[]{"/files/x.jpg", "/cap/a/x.jpg"}) {
            try {
                cr.openInputStream(Uri.parse(base + bad));
                fail(bad);
            } catch (FileNotFoundException expected) {
                // refused
            }
            assertNull(cr.query(Uri.parse(base + bad), null, null, null, null));
        }
    }
}
