/*
 * Converts an incoming Android intent into a list of source URIs, and expands any PDFs among them
 * into one cached JPEG per page. extractUris collects URIs from VIEW, SEND or SEND_MULTIPLE
 * intents and falls back to ClipData. expandForImport then tests each URI with isPdf, renders PDFs
 * through renderPdfPages, writes the bitmaps into the cache's import directory and returns URIs in
 * input order, with each PDF replaced by its pages. The only shared state is that directory, which
 * is created and pruned the first time a page is written. Every step swallows failures, so callers
 * get partial or empty lists rather than exceptions.
 */
package com.lannorel.scanlite;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Turns an incoming share/open {@link Intent} into concrete source URIs, including
 * fanning PDFs out into per-page images for import.
 */
public final class ImportHelper {

    /** Default per-page render size when none is supplied. */
    public static final int DEFAULT_MAX_SIDE = 2600;
    /** Default per-document page cap. */
    public static final int DEFAULT_MAX_PAGES = 100;
    /** Hard ceiling applied to any caller-supplied page cap. */
    private static final int HARD_MAX_PAGES = 500;
    /** Upper bound on the page-to-bitmap scale factor. */
    private static final float MAX_SCALE = 6.0f;

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private ImportHelper() {}

    /** Extract the source URIs from a VIEW/SEND/SEND_MULTIPLE intent (deduplicated). */
    public static List<Uri> extractUris(Intent intent) {
        // LinkedHashSet drops repeated URIs but keeps first-seen order, so the same URI listed
        // twice in EXTRA_STREAM yields one entry.
        LinkedHashSet<Uri> out = new LinkedHashSet<>();
        if (intent == null) return new ArrayList<>();
        try {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                if (intent.getData() != null) {
                    out.add(intent.getData());
                }
            } else if (Intent.ACTION_SEND.equals(action)) {
                Uri u = streamExtra(intent);
                if (u != null) out.add(u);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                try {
                    ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null) {
                        for (Uri u : list) if (u != null) out.add(u);
                    }
                } catch (Throwable ignored) {}
            } else {
                // Any other action returns an empty list without consulting ClipData.
                return new ArrayList<>();
            }
            // ClipData is read only when the action's own source gave nothing, such as a SEND
            // intent whose EXTRA_STREAM is missing or is not a Uri.
            if (out.isEmpty()) {
                ClipData cd = intent.getClipData();
                if (cd != null) {
                    for (int i = 0; i < cd.getItemCount(); i++) {
                        Uri u = cd.getItemAt(i).getUri();
                        if (u != null) out.add(u);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // If anything above throws, the URIs collected before the failure are still returned.
        return new ArrayList<>(out);
    }

    private static Uri streamExtra(Intent intent) {
        try {
            Object o = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // An extra that is present but is not a Uri is treated as absent.
            return (o instanceof Uri) ? (Uri) o : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /** True when {@code uri} is a PDF (by MIME type, else file extension, else magic bytes). */
    public static boolean isPdf(Context context, Uri uri) {
        if (context == null || uri == null) return false;
        String type = null;
        try {
            type = context.getContentResolver().getType(uri);
        } catch (Throwable ignored) {}
        if (type != null) {
            String mime = type.toLowerCase(Locale.US);
            int semi = mime.indexOf(';');
            // Parameters after ';' are dropped, so "application/pdf; charset=binary" still
            // matches.
            if (semi >= 0) mime = mime.substring(0, semi).trim();
            if ("application/pdf".equals(mime) || "application/x-pdf".equals(mime)) return true;
            // generic/unknown types fall through to extension + magic-byte sniffing
            if (!"application/octet-stream".equals(mime) && !"*/*".equals(mime)) {
                return false;
            }
        }
        String lastSeg = uri.getLastPathSegment();
        if (lastSeg != null && lastSeg.toLowerCase(Locale.US).endsWith(".pdf")) return true;
        // last resort: the content starts with "%PDF"
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return false;
            try {
                byte[] hdr = new byte[4];
                int n = 0;
                // read may return fewer bytes than requested, so it loops until four bytes arrive
                // or the stream ends; content shorter than four bytes is not a PDF.
                while (n < 4) {
                    int r = in.read(hdr, n, 4 - n);
                    if (r < 0) break;
                    n += r;
                }
                return n == 4 && hdr[0] == '%' && hdr[1] == 'P' && hdr[2] == 'D' && hdr[3] == 'F';
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Render the pages of a PDF as bitmaps on a white background, handing each to {@code onPage}
     * as soon as it is drawn, so only one page bitmap is held at a time; the receiver recycles it.
     * Pages are rendered at up to {@code maxSide} px on the longest side (defaulting to
     * {@link #DEFAULT_MAX_SIDE}) and capped at {@code maxPages} (defaulting to
     * {@link #DEFAULT_MAX_PAGES}), never more than {@link #HARD_MAX_PAGES}.
     */
    public static void renderPdfPages(Context context, Uri uri, int maxSide, int maxPages, Consumer<Bitmap> onPage) {
        if (context == null || uri == null) return;
        int side = maxSide > 0 ? maxSide : DEFAULT_MAX_SIDE;
        // A non-positive maxPages means DEFAULT_MAX_PAGES (100), and larger requests are clipped
        // to 500.
        int pageCap = maxPages > 0 ? Math.min(maxPages, HARD_MAX_PAGES) : DEFAULT_MAX_PAGES;
        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) return;
            renderer = new PdfRenderer(pfd);
            int n = Math.min(renderer.getPageCount(), pageCap);
            for (int i = 0; i < n; i++) {
                PdfRenderer.Page page = null;
                try {
                    page = renderer.openPage(i);
                    int w = Math.max(1, page.getWidth());
                    int h = Math.max(1, page.getHeight());
                    // The longer page side is fitted to side, but scaling never exceeds MAX_SCALE.
                    // A 612x792 page with side 2600 gives 2600/792 ≈ 3.28 and a 2009x2600 bitmap,
                    // while a 100x100 page would want 26x and is capped at 6x, giving 600x600.
                    float scale = Math.min(MAX_SCALE, (float) side / Math.max(w, h));
                    int bw = Math.max(1, Math.round(w * scale));
                    int bh = Math.max(1, Math.round(h * scale));
                    Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                    // Pages are drawn onto an opaque white fill, so areas the page leaves
                    // unpainted come out white instead of transparent in the JPEG.
                    bmp.eraseColor(Color.WHITE);
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    onPage.accept(bmp);
                } catch (Throwable ignored) {
                    // a failed page contributes nothing
                } finally {
                    // Each page is closed before the next one is opened, because PdfRenderer
                    // allows only one open page at a time.
                    if (page != null) {
                        try { page.close(); } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {
            // the pages handed on so far (or none) are all there is
        } finally {
            // The renderer is closed before the descriptor it reads from.
            if (renderer != null) {
                try { renderer.close(); } catch (Throwable ignored) {}
            }
            if (pfd != null) {
                try { pfd.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Expand an incoming URI list into concrete import URIs.
     * Non-PDF URIs pass through unchanged. Each PDF is rendered to JPEGs in
     * cacheDir/import (quality 92). Stale files older than 24h are pruned first.
     */
    public static List<Uri> expandForImport(Context context, List<Uri> uris, int maxSide, int maxPages) {
        List<Uri> result = new ArrayList<>();
        if (context == null || uris == null) return result;
        File[] importDir = {null};
        // The counter keeps file names unique within one call even when several pages are written
        // in the same millisecond.
        int[] fileCounter = {0};
        for (Uri uri : uris) {
            if (uri == null) continue;
            if (!isPdf(context, uri)) {
                result.add(uri);
                continue;
            }
            // Each page is written as soon as it is rendered.
            renderPdfPages(context, uri, maxSide, maxPages, bmp -> {
                try {
                    // The directory is created and pruned only when the first page is written, so
                    // calls without PDFs never touch the cache.
                    if (importDir[0] == null) {
                        importDir[0] = new File(context.getCacheDir(), "import");
                        importDir[0].mkdirs();
                        pruneOld(importDir[0]);
                    }
                    String name = "pdf_" + System.currentTimeMillis() + "_" + (fileCounter[0]++) + ".jpg";
                    File out = new File(importDir[0], name);
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                    }
                    // A zero-length file means compression wrote nothing, so it is deleted and
                    // that page is dropped.
                    if (out.length() > 0) {
                        result.add(Uri.fromFile(out));
                    } else {
                        out.delete();
                    }
                } catch (Throwable ignored) {
                } finally {
                    // Each bitmap is recycled after its write attempt, whether it succeeded or
                    // not, before the next page is rendered.
                    bmp.recycle();
                }
            });
        }
        return result;
    }

    private static void pruneOld(File dir) {
        try {
            // The cutoff is 86,400,000 ms (24 hours) before now; only plain files last modified
            // before it are deleted, and subdirectories are left alone.
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (f.isFile() && f.lastModified() < cutoff) {
                    f.delete();
                }
            }
        } catch (Throwable ignored) {}
    }
}
