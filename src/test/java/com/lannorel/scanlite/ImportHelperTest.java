/*
 * Checks ImportHelper.isPdf and extractUris. isPdf judges a URI by its resolved MIME type, then by
 * a case-insensitive .pdf name, then by a leading %PDF signature. extractUris reads the data of
 * VIEW, the stream extra or clip data of SEND, and the stream list of SEND_MULTIPLE without
 * duplicates, and nothing for other actions.
 */
package com.lannorel.scanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** ImportHelper's rules: which sources are PDFs, and which URIs an incoming intent carries. */
@RunWith(RobolectricTestRunner.class)
public class ImportHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Uri file(String name, String content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        // US-ASCII so the file holds exactly the given characters.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return Uri.fromFile(f);
    }

    @Test
    public void isPdfByTypeThenSuffixThenBytes() throws Exception {
        String provider = "content://" + app.getString(R.string.file_provider_authority);
        Uri typedJpeg = Uri.parse(provider + "/cap/x.jpg");
        try (OutputStream out = app.getContentResolver().openOutputStream(typedJpeg)) {
            // A .jpg whose bytes carry the PDF signature; isPdf returning false shows the type is
            // decided before the bytes are read.
            out.write("%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        }
        // Nothing is written at a.pdf, so true comes from the type alone.
        assertTrue(ImportHelper.isPdf(app, Uri.parse(provider + "/exp/a.pdf")));
        assertFalse(ImportHelper.isPdf(app, typedJpeg));
        // Empty file: only the upper-case suffix can make it a PDF.
        assertTrue(ImportHelper.isPdf(app, file("scan.PDF", "")));
        assertTrue(ImportHelper.isPdf(app, file("blob", "%PDF-1.7 ...")));
        assertFalse(ImportHelper.isPdf(app, file("photo", "JFIF")));
        // Three bytes, shorter than the four-byte %PDF signature.
        assertFalse(ImportHelper.isPdf(app, file("short", "%PD")));
    }

    @Test
    public void extractUrisByAction() {
        Uri a = Uri.parse("content://x/a"), b = Uri.parse("content://x/b");
        assertEquals(Collections.singletonList(a),
                ImportHelper.extractUris(new Intent(Intent.ACTION_VIEW, a)));
        assertEquals(Collections.singletonList(a),
                ImportHelper.extractUris(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a)));
        // The list a, b, a gives a, b: duplicates are dropped and first-seen order kept.
        assertEquals(Arrays.asList(a, b), ImportHelper.extractUris(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b, a)))));

        Intent clipOnly = new Intent(Intent.ACTION_SEND);
        // No stream extra at all, so the URI can only come from the clip data.
        clipOnly.setClipData(ClipData.newRawUri("", b));
        assertEquals(Collections.singletonList(b), ImportHelper.extractUris(clipOnly));

        Intent other = new Intent(Intent.ACTION_EDIT, a);
        other.setClipData(ClipData.newRawUri("", b));
        // Both data and clip data are present, yet EDIT yields nothing.
        assertTrue(ImportHelper.extractUris(other).isEmpty());
    }
}
