/*
 * Backs up a folder of scanned pages to the Drive appDataFolder and restores them, speaking raw
 * HTTP with bearer tokens supplied by Auth. sync() indexes the remote files by name and reads
 * meta.txt. It compares each local page's combined hash with the remote revision record and with
 * the per-device base from loadState, uploads differing JPEGs through syncFiles, rewrites
 * meta.txt, then lists again to verify. restore() walks the remote page lines, downloads missing
 * files through downloadToFile and seeds the base. Every request passes through http() or
 * downloadToFile, which share checkedToken to pin the account. Failures surface as Fail, whose
 * code decides whether a pass aborts or only one item fails.
 */
package com.lannorel.scanlite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Differential, verified Google Drive backup into the app's appDataFolder.
 *
 * Each page's two JPEGs are stored as separate Drive files (<id>_c.jpg and <id>_o.jpg), so a
 * sync only uploads the files whose MD5 differs from the remote copy. meta.txt holds the page
 * lines, the folder lines and a per-page revision record. A page's revision hash covers both of
 * its file hashes plus the rest of its meta line.
 *
 * Merges are three-way against the last verified sync's per-page base, kept per device in the
 * .drive-state file of the local page folder. A page edited locally while the remote side also
 * changed is written beside the remote page under conflictId() and reported as
 * "conflict:<id>:<newid>"; a remote change to a page that is unchanged since its base is left
 * alone and reported as "remote-newer:<id>".
 *
 * Every upload carries its MD5 in the "tag" app property; a remote file whose checksum no longer
 * matches its tag is treated as changed outside the app. After uploading, the remote layout is
 * listed again and every expected file is checked against its hash.
 *
 * Talks to the Google account only through {@link Auth}, which supplies bearer tokens and
 * drops them when they are rejected.
 */
public class DriveBackup {

    // drive.appdata: access to the app's own hidden appDataFolder only.
    public static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    // Largest remote file a restore will download.
    static final long MAX_REMOTE_FILE = 256L << 20;

    // Per-device file holding the last verified sync's page records.
    static final String STATE_FILE = ".drive-state";

    // Uploads larger than this use a resumable session sent in CHUNK pieces; smaller files use
    // a single multipart request.
    static final long RESUMABLE_THRESHOLD = 4L << 20;
    /**
     * 1 << 20 is 1 MiB. A 5,000,000-byte file is above the 4 MiB threshold, so it goes up in five
     * PUTs; the first carries Content-Range bytes 0-1048575/5000000.
     */
    static final int CHUNK = 1 << 20;

    /**
     * http and downloadToFile call token() before each of their two attempts. They call
     * invalidate() after a 401 or a stale-token account check, so the second attempt runs with
     * whatever fresh token token() then returns.
     */
    public interface Auth {
        /** Current access token. */
        String token() throws IOException;
        /** Drop {@code token} so the next call gets a fresh one. */
        void invalidate(String token);
    }

    /**
     * An IOException, so callers that catch IOException also see it. Codes produced in this class
     * include auth, account, quota, server, http, network, verify, local and empty; hardCode
     * decides which of them end a whole pass.
     */
    public static class Fail extends IOException {
        /**
         * Compared by equals everywhere, so the exact spelling of each code is part of the
         * contract with hardCode and with callers.
         */
        public final String code; // failure category, e.g. auth, quota, network, server, verify
        public Fail(String code, String msg) { super(msg); this.code = code; }
    }

    // Base URL of the Drive API; the system property scanlite.google points it elsewhere.
    public String apiBase = System.getProperty("scanlite.google", "https://www.googleapis.com");

    /**
     * Shared by every request this instance makes.
     */
    private final Auth auth;
    /**
     * Compared with the Drive permissionId, the first element account() returns, not with the
     * email; null turns account pinning off.
     */
    private final String expectedAccount;
    /**
     * Last token that passed ensureAccount. A request using the same token skips the account
     * lookup, and downloadToFile does not retry an auth failure raised under it.
     */
    private String checkedToken;

    public DriveBackup(Auth auth, String expectedAccount) {
        this.auth = auth;
        this.expectedAccount = expectedAccount;
    }

    /**
     * No expected account, so ensureAccount always returns true and no account lookup is made.
     */
    public DriveBackup(Auth auth) { this(auth, null); }

    /** Returns the signed-in Google account as {permissionId, email}. */
    static String[] account(final String token, String apiBase) throws IOException {
        // A throwaway instance whose Auth always returns the given token and ignores invalidate.
        // Its expectedAccount is null, so http() never calls ensureAccount again from inside this
        // lookup, which would otherwise recurse.
        DriveBackup diagnostic = new DriveBackup(new Auth() {
            public String token() { return token; }
            public void invalidate(String t) { }
        });
        diagnostic.apiBase = apiBase;
        String url = apiBase + "/drive/v3/about?fields=" + enc("user(permissionId,emailAddress)");
        // If the token is rejected, http() retries once with the same token. The second 401 comes
        // back as a response, and callBytes turns it into Fail("auth"), which ensureAccount reads
        // as a stale token.
        Map<String, Object> body = Json.obj(diagnostic.call("GET", url, null, null));
        Object userObj = body.get("user");
        // Reported as an auth failure, so a first-attempt caller treats a malformed answer the
        // same as a stale token.
        if (!(userObj instanceof Map)) throw new Fail("auth", "missing Drive account");
        Map<?, ?> user = (Map<?, ?>) userObj;
        Object id = user.get("permissionId");
        if (!(id instanceof String) || ((String) id).isEmpty())
            throw new Fail("auth", "missing Drive account ID");
        Object email = user.get("emailAddress");
        // Only the permissionId is required; a missing or non-string email becomes an empty string
        // rather than failing.
        return new String[]{(String) id, email instanceof String ? (String) email : ""};
    }

    static String[] account(final String token) throws IOException {
        return account(token, System.getProperty("scanlite.google", "https://www.googleapis.com"));
    }

    /** Best-effort revocation of a Google authorisation grant at Google's OAuth2 endpoint. */
    public static void revokeToken(String token) {
        revokeToken(token, System.getProperty("scanlite.google", "https://oauth2.googleapis.com") + "/revoke");
    }

    /** Revocation is fire-and-forget: failures are ignored. */
    public static void revokeToken(String token, String endpoint) {
        // Nothing is sent for a null or empty token.
        if (token == null || token.isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            // Form-encoded body token=<value>, sent with a fixed length so the exact byte count is
            // declared up front.
            byte[] body = ("token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            // Reading the status forces the request to be sent; the status itself is ignored.
            conn.getResponseCode();
        } catch (Exception ignore) {
            // best effort
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ── hashing ───────────────────────────────────────────────────────────────

    static byte[] digest(byte[] data) {
        // MD5 is required on every Java platform, so the checked exception cannot occur and is
        // rethrown as an AssertionError.
        try { return MessageDigest.getInstance("MD5").digest(data); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Two lowercase hex digits per byte, high nibble first. Byte 0xAF gives (b >> 4) & 0xF =
        // 10 and b & 0xF = 15, so "af". The masks undo sign extension of negative bytes. Equality
        // checks against md5Checksum depend on this exact form.
        for (byte b : d) { sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16)); }
        return sb.toString();
    }

    static String hash(byte[] data) { return hex(digest(data)); }

    /** Lowercase hex MD5 of a file, read in a streamed buffer. */
    static String hashFile(File f) throws IOException {
        MessageDigest md;
        try { md = MessageDigest.getInstance("MD5"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        // 64 KiB buffer, so large JPEGs are hashed without being loaded into memory.
        byte[] buf = new byte[1 << 16];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    /** A page's revision hash: both its file hashes PLUS the part of its meta line after the id. */
    static String combinedHash(String cHash, String oHash, String pageLine) {
        // The tail is everything after the first '|'; a null line or one without '|' adds an empty
        // tail. For "p1|Invoice|3" the hashed text is ch|oh|Invoice|3. Because the id is left out,
        // a conflict copy with a new id but the same tail gets the same hash.
        int bar = pageLine == null ? -1 : pageLine.indexOf('|');
        String tail = bar < 0 ? "" : pageLine.substring(bar + 1);
        return hash((cHash + "|" + oHash + "|" + tail).getBytes(StandardCharsets.UTF_8));
    }

    // ── page model ────────────────────────────────────────────────────────────

    static class Rev {
        /**
         * rev is a per-page counter, ts is milliseconds, hash is a combinedHash value and device
         * is the writer's id. Records loaded from the state file have ts 0 and an empty device.
         */
        long rev; long ts; String hash; String device;
        Rev(long r, long t, String h, String d) { rev = r; ts = t; hash = h; device = d; }
    }

    /**
     * Lines before any header count as pages. Each header switches the target section, empty lines
     * are dropped, and any other line, including an unknown #-line, joins the current section. The
     * result is always {pages, folders, revs}, each newline-terminated or empty.
     */
    static String[] splitMeta(String meta) {
        StringBuilder pages = new StringBuilder(), folders = new StringBuilder(), revs = new StringBuilder();
        StringBuilder sect = pages;
        if (meta != null) for (String l : meta.split("\n")) {
            if (l.equals("#pages")) sect = pages;
            else if (l.equals("#folders")) sect = folders;
            else if (l.equals("#revs")) sect = revs;
            else if (!l.isEmpty()) sect.append(l).append('\n');
        }
        return new String[]{pages.toString(), folders.toString(), revs.toString()};
    }

    /** Lines keyed by their first |-field, in file order. */
    static LinkedHashMap<String, String> lines(String text) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        if (text != null) for (String l : text.split("\n")) {
            if (l.trim().isEmpty()) continue;
            // The key is the text before the first '|', or the whole line when there is none. A
            // repeated key replaces the earlier value but keeps the earlier position, as
            // LinkedHashMap.put does for existing keys.
            int bar = l.indexOf('|');
            m.put(bar < 0 ? l : l.substring(0, bar), l);
        }
        return m;
    }

    /** Parses #revs lines of the form id|rev|ts|hash|device. */
    static LinkedHashMap<String, Rev> parseRevs(String text) {
        LinkedHashMap<String, Rev> m = new LinkedHashMap<>();
        if (text == null) return m;
        for (String l : text.split("\n")) {
            // The -1 limit keeps trailing empty fields, so "p1|2|0|h|" parses with an empty
            // device. A line with fewer than four fields or an id outside the pattern is skipped,
            // and one with a non-numeric rev or ts is dropped silently.
            String[] p = l.trim().split("\\|", -1);
            if (p.length < 4 || !p[0].matches("[a-z0-9]{1,40}")) continue;
            try {
                m.put(p[0], new Rev(Long.parseLong(p[1]), Long.parseLong(p[2]), p[3],
                                    p.length > 4 ? p[4] : ""));
            } catch (NumberFormatException ignore) { }
        }
        return m;
    }

    /** #revs only for pages that exist, in page order. */
    static String buildMeta(LinkedHashMap<String, String> pages, LinkedHashMap<String, String> folders,
                            LinkedHashMap<String, Rev> revs) {
        // Sections are always written in the order pages, folders, revs. A revision record is
        // emitted only for an id that still has a page line, so records of removed pages disappear
        // on the next write.
        StringBuilder sb = new StringBuilder("#pages\n");
        for (String l : pages.values()) sb.append(l).append('\n');
        sb.append("#folders\n");
        for (String l : folders.values()) sb.append(l).append('\n');
        sb.append("#revs\n");
        for (String id : pages.keySet()) {
            Rev v = revs.get(id);
            if (v != null) sb.append(id).append('|').append(v.rev).append('|').append(v.ts)
                             .append('|').append(v.hash).append('|').append(v.device == null ? "" : v.device).append('\n');
        }
        return sb.toString();
    }

    /**
     * Folds local page and folder lines over a base meta: base pages survive, local lines
     * replace base lines with the same id, folders are a union, and the base's revision
     * records are kept.
     */
    static String mergeMeta(String base, String localPages, String localFolders) {
        // Base pages keep their order and local-only pages are appended. Folders are keyed by the
        // whole line, so only identical lines collapse. For example, base pages a and b plus local
        // b' and c give a, b', c.
        String[] bm = splitMeta(base);
        LinkedHashMap<String, String> pages = lines(bm[0]);
        pages.putAll(lines(localPages));
        LinkedHashMap<String, String> folders = lines(bm[1]);
        if (localFolders != null) for (String l : localFolders.split("\n"))
            if (!l.trim().isEmpty() && !folders.containsValue(l)) folders.put(l, l);
        return buildMeta(pages, folders, parseRevs(bm[2]));
    }

    // ── remote listing / transport ────────────────────────────────────────────

    /** Every file in the app's appDataFolder, following nextPageToken. */
    private List<Remote> listRemoteRaw() throws IOException {
        // Keeps requesting until the response carries no nextPageToken, up to 1000 entries per
        // page, asking only for the fields later compared by the sync.
        List<Remote> out = new ArrayList<>();
        String pageToken = null;
        do {
            String url = apiBase + "/drive/v3/files?spaces=appDataFolder&pageSize=1000"
                + "&fields=" + enc("nextPageToken,files(id,name,size,md5Checksum,appProperties,modifiedTime)")
                + (pageToken == null ? "" : "&pageToken=" + enc(pageToken));
            Map<String, Object> resp = Json.obj(call("GET", url, null, null));
            Object files = resp.get("files");
            if (files instanceof List) for (Object o : (List<?>) files) {
                Map<?, ?> f = (Map<?, ?>) o;
                Remote r = new Remote();
                // String.valueOf turns a missing value into the text "null" rather than a null
                // reference.
                r.id = String.valueOf(f.get("id"));
                r.name = String.valueOf(f.get("name"));
                r.hash = (String) f.get("md5Checksum");
                // A missing or non-numeric size leaves 0, so the size cap in restore() passes such
                // files; the streamed cap in downloadToFile still applies.
                try { r.size = Long.parseLong(String.valueOf(f.get("size"))); } catch (Exception ignore) { }
                r.modified = parseTime(f.get("modifiedTime"));
                Object ap = f.get("appProperties");
                // tag stays null when the file has no app properties, and tampered() and the sync
                // checks treat a null tag as nothing to compare.
                if (ap instanceof Map) { Object t = ((Map<?, ?>) ap).get("tag"); r.tag = t == null ? null : t.toString(); }
                out.add(r);
            }
            Object next = resp.get("nextPageToken");
            pageToken = next == null ? null : next.toString();
        } while (pageToken != null);
        return out;
    }

    /** Name-indexed listing. Duplicate names are recorded once and the newest
     *  modifiedTime wins. */
    private Map<String, Remote> listRemote(List<String> duplicates) throws IOException {
        // Each duplicate name is reported once, however many copies exist. Among copies the later
        // modifiedTime wins; on a tie the copy listed first stays, so which copy syncs against can
        // depend on listing order.
        Map<String, Remote> m = new HashMap<>();
        for (Remote f : listRemoteRaw()) {
            Remote prior = m.get(f.name);
            if (prior == null) { m.put(f.name, f); continue; }
            String marker = "duplicate:" + f.name;
            if (duplicates != null && !duplicates.contains(marker)) duplicates.add(marker);
            if (f.modified > prior.modified) m.put(f.name, f);
        }
        return m;
    }

    /**
     * The pattern with milliseconds is tried first, then the one without. A value that matches
     * neither, or is not a string, yields 0, which loses every newest-wins comparison in
     * listRemote.
     */
    static long parseTime(Object o) {
        if (!(o instanceof String)) return 0;
        String s = (String) o;
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                // A new SimpleDateFormat per attempt, since instances hold parse state and are not
                // thread-safe.
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (Exception ignore) { }
        }
        return 0;
    }

    // Upload metadata: the file name, its MD5 as the "tag" app property, and the
    // appDataFolder parent when a new file is created.
    private String metaJson(String name, String hash, String fileId) {
        // The tag is the MD5 the caller computed locally. On update (fileId set) the parents entry
        // is left out, so existing files stay where they are.
        return "{\"name\":" + Json.q(name)
            + ",\"appProperties\":{\"tag\":" + Json.q(hash) + "}"
            + (fileId == null ? ",\"parents\":[\"appDataFolder\"]" : "") + "}";
    }

    private void uploadFile(String name, String mime, File src, String hash, String fileId) throws IOException {
        // Strictly greater: a file of exactly 4 MiB still goes as one multipart request.
        if (src.length() > RESUMABLE_THRESHOLD) uploadResumable(name, mime, src, hash, fileId);
        else uploadMultipart(name, mime, src, null, hash, fileId);
    }

    private void uploadBytes(String name, String mime, byte[] data, String hash, String fileId) throws IOException {
        uploadMultipart(name, mime, null, data, hash, fileId);
    }

    /** multipart/related in a single request: metadata part, then the raw file part. */
    private void uploadMultipart(String name, String mime, File src, byte[] body, String hash, String fileId)
            throws IOException {
        // The boundary changes per request. The whole body is head, then the file bytes, then the
        // closing delimiter, and its total length is known before sending so fixed-length
        // streaming works.
        String boundary = "docuray" + Long.toHexString(System.nanoTime());
        byte[] head = ("--" + boundary + "\r\n" + "Content-Type: application/json; charset=UTF-8\r\n\r\n"
                + metaJson(name, hash, fileId) + "\r\n--" + boundary + "\r\n"
                + "Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + boundary + "--").getBytes("UTF-8");
        // The file length is read once here. If the file shrinks before copyFile reads it, the
        // upload fails with an IOException instead of sending a body shorter than declared.
        long srcLen = src != null ? src.length() : body.length;
        String url = apiBase + "/upload/drive/v3/files" + (fileId == null ? "" : "/" + fileId)
            + "?uploadType=multipart&fields=" + enc("id,size");
        // POST creates a new file; PATCH, sent through the method override in open(), replaces the
        // content of fileId.
        Resp r = http(fileId == null ? "POST" : "PATCH", url,
            Collections.singletonMap("Content-Type", "multipart/related; boundary=" + boundary),
            new BodyWriter() {
                public long length() { return head.length + srcLen + tail.length; }
                public void write(OutputStream out) throws IOException {
                    out.write(head);
                    if (src != null) copyFile(src, 0, srcLen, out);
                    else out.write(body);
                    out.write(tail);
                }
            }, 60000);
        checkUploadResp(r);
    }

    /** Resumable upload: an init request opens a session, then the file is sent in CHUNK pieces.
     *  A 308 reply carries the confirmed range, from which the next chunk starts. Each chunk is
     *  retried once after a network error or a 429/5xx reply, and a session that answers 404 is
     *  reopened once. */
    private void uploadResumable(String name, String mime, File src, String hash, String fileId) throws IOException {
        long len = src.length();
        attempts:
        for (int attempt = 0; attempt < 2; attempt++) {
            Map<String, String> initHdr = new LinkedHashMap<>();
            initHdr.put("Content-Type", "application/json; charset=UTF-8");
            initHdr.put("X-Upload-Content-Type", mime);
            initHdr.put("X-Upload-Content-Length", String.valueOf(len));
            byte[] meta = metaJson(name, hash, fileId).getBytes("UTF-8");
            Resp init = http(fileId == null ? "POST" : "PATCH",
                apiBase + "/upload/drive/v3/files" + (fileId == null ? "" : "/" + fileId)
                    + "?uploadType=resumable&fields=" + enc("id,size"),
                initHdr, bytesBody(meta), 60000);
            if (init.code < 200 || init.code >= 300) throw failFor(init);
            // http() lowercases header names, so the session URI is read as "location".
            String session = init.headers.get("location");
            if (session == null) throw new Fail("server", "no resumable session URI");

            long offset = 0;
            while (offset < len) {
                if (Thread.currentThread().isInterrupted()) throw new Fail("network", "cancelled");
                // For len 5,000,000 and offset 4,194,304, chunkLen is 805,696 and the range is
                // bytes 4194304-4999999/5000000. off and chunkLen are final copies for the
                // anonymous writer.
                final long off = offset, chunkLen = Math.min(CHUNK, len - offset);
                Map<String, String> chunkHdr = new LinkedHashMap<>();
                chunkHdr.put("Content-Type", mime);
                chunkHdr.put("Content-Range", "bytes " + off + "-" + (off + chunkLen - 1) + "/" + len);
                Resp resp = null;
                Fail failure = null;
                for (int i = 0; i < 2 && resp == null; i++) { // one retry on a network error or 429/5xx
                    try {
                        Resp got = http("PUT", session, chunkHdr, new BodyWriter() {
                            public long length() { return chunkLen; }
                            public void write(OutputStream out) throws IOException {
                                copyFile(src, off, chunkLen, out);
                            }
                        }, 120000);
                        // A first 429 or 5xx leaves resp null, so the loop sends the same chunk
                        // again; any second reply is taken as it is.
                        if ((got.code == 429 || got.code >= 500) && i == 0) continue;
                        resp = got;
                    } catch (Fail f) {
                        failure = f;
                        // Only a first-try network failure on a thread that is not interrupted
                        // falls through to the retry; every other Fail leaves at once.
                        if (!"network".equals(f.code) || i != 0 || Thread.currentThread().isInterrupted()) throw f;
                    }
                }
                if (resp == null) throw failure != null ? failure : new Fail("server", "chunk upload failed");
                // A 200 or 201 means the last byte was accepted and the file created or updated;
                // the reply must still carry an id.
                if (resp.code == 200 || resp.code == 201) { checkUploadResp(resp); return; }
                if (resp.code != 308) {
                    if (resp.code == 404 && attempt == 0) continue attempts; // session lapsed: open a fresh one
                    throw failFor(resp);
                }
                // The Range header reads like bytes=0-1048575, so the next offset is 1048576. A
                // missing header means no byte was stored, which the check below reports as no
                // progress; an unparsable one is taken to mean the whole chunk was stored.
                String range = resp.headers.get("range");
                if (range != null) {
                    int dash = range.lastIndexOf('-');
                    if (dash >= 0) {
                        try { offset = Long.parseLong(range.substring(dash + 1).trim()) + 1; }
                        catch (NumberFormatException e) { offset = off + chunkLen; }
                    } else offset = off + chunkLen;
                } else offset = 0;
                // Stops an endless loop when the server confirms a range that does not move past
                // the chunk just sent.
                if (offset <= off) throw new Fail("server", "resumable upload made no progress");
            }
            return; // empty file: nothing to send after the session opened
        }
        throw new Fail("server", "resumable upload failed");
    }

    /**
     * Both upload paths request fields=id,size, so a 2xx reply without an id means the server did
     * not report a created file.
     */
    private void checkUploadResp(Resp r) throws IOException {
        if (r.code < 200 || r.code >= 300) throw failFor(r);
        Object id = Json.obj(new String(r.body, "UTF-8")).get("id");
        if (id == null || "null".equals(String.valueOf(id))) throw new Fail("server", "no id in upload response");
    }

    /**
     * Buffers the whole file in memory, so it is used only for meta.txt; page images go through
     * downloadToFile. A null listing hash never matches.
     */
    private byte[] downloadVerified(Remote r) throws IOException {
        byte[] data = download(r.id);
        if (!hash(data).equals(r.hash)) throw new Fail("verify", "download checksum mismatch");
        return data;
    }

    private byte[] download(String fileId) throws IOException {
        return callBytes("GET", apiBase + "/drive/v3/files/" + fileId + "?alt=media", null, null);
    }

    /**
     * Downloads a file straight to disk, verifying its MD5 while streaming. Writes to a .part
     * file and renames it only after the checksum matches, so an interrupted download never
     * leaves a truncated file under its real name. A rejected token is dropped and the download
     * retried once with a fresh one.
     */
    private void downloadToFile(Remote r, File out) throws IOException {
        // The temporary file sits beside the target so the final rename stays inside one folder.
        File part = new File(out.getPath() + ".part");
        for (int attempt = 0; attempt < 2; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new Fail("network", "cancelled");
            HttpURLConnection conn = null;
            String token = null;
            try {
                token = auth.token();
                // A token that fails the account check on the first try is dropped and the loop
                // starts over with a fresh one.
                if (!ensureAccount(token, attempt)) { auth.invalidate(token); continue; }
                conn = open(apiBase + "/drive/v3/files/" + r.id + "?alt=media", "GET", 120000);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                int code = conn.getResponseCode();
                if (code == 401 && attempt == 0) { auth.invalidate(token); continue; }
                if (code < 200 || code >= 300) {
                    String err = "";
                    // The error body is read only to classify the failure in failFor; if it cannot
                    // be read, classification uses an empty body.
                    try { err = new String(readStream(conn.getErrorStream()), "UTF-8"); } catch (Exception ignore) { }
                    throw failFor(code, err);
                }
                MessageDigest md;
                try { md = MessageDigest.getInstance("MD5"); }
                catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
                byte[] buf = new byte[1 << 16];
                long copied = 0;
                try (InputStream in = conn.getInputStream();
                     OutputStream fw = new FileOutputStream(part)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (Thread.currentThread().isInterrupted()) throw new Fail("network", "cancelled");
                        md.update(buf, 0, n);
                        fw.write(buf, 0, n);
                        copied += n;
                        // Enforced while streaming, so the 256 MiB cap holds even when the listed
                        // size was missing or understated.
                        if (copied > MAX_REMOTE_FILE) throw new Fail("verify", "remote file too large");
                    }
                }
                // r.hash comes from the listing taken before the download, so content replaced in
                // between fails here. A null hash never matches.
                if (!hex(md.digest()).equals(r.hash)) {
                    part.delete();
                    throw new Fail("verify", "download checksum mismatch");
                }
                if (!part.renameTo(out)) { part.delete(); throw new Fail("local", "rename failed"); }
                return;
            } catch (Fail f) {
                // An auth failure is retried only on the first attempt and only when the token has
                // not already passed the account check. In every other case the partial file is
                // removed and the failure propagates.
                if (!"auth".equals(f.code) || attempt != 0 || token == null || token.equals(checkedToken)) {
                    part.delete();
                    throw f;
                }
                auth.invalidate(token);
            } catch (IOException e) {
                part.delete();
                throw new Fail("network", String.valueOf(e.getMessage()));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Reached only when both attempts ended in a retry.
        throw new Fail("auth", "unauthorised");
    }

    static BodyWriter bytesBody(final byte[] data) {
        return new BodyWriter() {
            public long length() { return data.length; }
            public void write(OutputStream out) throws IOException { out.write(data); }
        };
    }

    /**
     * Streams length bytes starting at offset. Resumable chunks call it once per chunk, each
     * opening the file afresh and skipping to its own position.
     */
    static void copyFile(File f, long offset, long length, OutputStream out) throws IOException {
        byte[] buf = new byte[1 << 16];
        try (InputStream in = new FileInputStream(f)) {
            // When skip() makes no progress, read a byte instead; end of file stops the skipping
            // and shows up as the short read below.
            long skipped = 0;
            while (skipped < offset) {
                long s = in.skip(offset - skipped);
                if (s <= 0) { if (in.read() < 0) break; s = 1; }
                skipped += s;
            }
            long left = length;
            while (left > 0) {
                // At most one buffer per read. The cast is safe because the value never exceeds
                // 65,536.
                int want = (int) Math.min(buf.length, left);
                int n = in.read(buf, 0, want);
                if (n < 0) throw new IOException("file shrank during upload");
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    // ── requests ──────────────────────────────────────────────────────────────

    interface BodyWriter { long length(); void write(OutputStream out) throws IOException; }

    /**
     * Redirects are not followed, so a 3xx reaches the caller as a plain status code. The connect
     * timeout is fixed at 20 s; only the read timeout varies per call.
     */
    private HttpURLConnection open(String url, String method, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(timeoutMs);
        // HttpURLConnection does not support PATCH, so it is sent as POST with
        // X-HTTP-Method-Override.
        conn.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        return conn;
    }

    // Pinned account: when an expected account is set, each new token is checked once against
    // the account's permissionId, and a different account fails with code "account" before any
    // request is made with it. Returns false for a stale token on the first attempt.
    private boolean ensureAccount(String token, int attempt) throws IOException {
        // The cache key is the exact token string, so each new token costs one about request. A
        // different permissionId fails with code "account", which hardCode treats as aborting the
        // pass.
        if (expectedAccount == null || token.equals(checkedToken)) return true;
        String[] signed;
        try {
            // Goes through the pinning-free instance in account(), so this lookup does not call
            // ensureAccount again.
            signed = account(token, apiBase);
        } catch (Fail f) {
            if (attempt == 0 && "auth".equals(f.code)) return false; // stale token: retry fresh
            throw f;
        }
        if (!expectedAccount.equals(signed[0]))
            throw new Fail("account", "Drive account changed");
        checkedToken = token;
        return true;
    }

    private Resp http(String method, String url, Map<String, String> headers, BodyWriter body,
                      int timeoutMs) throws IOException {
        // Two attempts: the second runs only after a stale token was dropped, either by the
        // account check or by a 401.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new Fail("network", "cancelled");
            HttpURLConnection conn = null;
            try {
                String token = auth.token();
                if (!ensureAccount(token, attempt)) { auth.invalidate(token); continue; }
                if (Thread.currentThread().isInterrupted()) throw new Fail("network", "cancelled");
                conn = open(url, method, timeoutMs);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                if (headers != null) for (Map.Entry<String, String> h : headers.entrySet())
                    conn.setRequestProperty(h.getKey(), h.getValue());
                if (body != null) {
                    conn.setDoOutput(true);
                    // Fixed-length mode must be set before getOutputStream; the declared length
                    // must equal what write() produces, or the send fails.
                    conn.setFixedLengthStreamingMode(body.length());
                    try (OutputStream out = conn.getOutputStream()) { body.write(out); }
                }
                Resp r = new Resp();
                r.code = conn.getResponseCode();
                // Only the first value of each header is kept. The null key, which holds the
                // status line, is skipped.
                for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
                    if (h.getKey() != null && h.getValue() != null && !h.getValue().isEmpty())
                        r.headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
                // A first 401 discards this response and retries with a fresh token. A second 401
                // is returned as a response, and callers turn it into an auth Fail through
                // failFor.
                if (r.code == 401 && attempt == 0) { auth.invalidate(token); continue; }
                // getErrorStream can be null; body then keeps its empty default, so failFor always
                // has bytes to decode.
                InputStream s = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (s != null) r.body = readStream(s);
                return r;
            } catch (Fail e) {
                throw e; // already categorised
            } catch (IOException e) {
                // any other I/O error is a network failure
                throw new Fail("network", String.valueOf(e.getMessage()));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Reached only when both attempts were spent on retries.
        throw new Fail("auth", "unauthorised");
    }

    private Fail failFor(Resp r) {
        return failFor(r.code, new String(r.body, StandardCharsets.UTF_8));
    }

    private Fail failFor(int code, String body) {
        // Order matters: a 403 naming insufficientPermissions is an auth failure even if its body
        // also mentions quota. A 404 falls through to "http" with the body attached, which
        // hardCode does not list, so it fails only one item.
        if (code == 401 || (code == 403 && body.contains("insufficientPermissions")))
            return new Fail("auth", "http " + code);
        if (code == 403 && (body.contains("storageQuota") || body.contains("quota")))
            return new Fail("quota", "http " + code);
        if (code == 429 || code >= 500) return new Fail("server", "http " + code);
        return new Fail("http", "http " + code + " " + body);
    }

    private String call(String method, String url, byte[] body, String contentType) throws IOException {
        return new String(callBytes(method, url, body, contentType), "UTF-8");
    }

    /**
     * Turns every non-2xx status into a Fail and returns the raw body; a null contentType sends no
     * Content-Type header.
     */
    private byte[] callBytes(String method, String url, byte[] body, String contentType) throws IOException {
        Map<String, String> hdr = contentType == null ? null : Collections.singletonMap("Content-Type", contentType);
        Resp r = http(method, url, hdr, body != null ? bytesBody(body) : null, 60000);
        if (r.code < 200 || r.code >= 300) throw failFor(r);
        return r.body;
    }

    /**
     * Closes the stream even when reading fails, so callers hand over ownership of the stream.
     */
    static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        } finally {
            in.close();
        }
        return bo.toByteArray();
    }

    static byte[] readAll(File f) throws IOException { return readStream(new FileInputStream(f)); }

    /**
     * Writes a .part sibling and renames it, so readers never see a half-written file; on a failed
     * rename the temporary file is deleted.
     */
    static void writeAtomic(File f, byte[] data) throws IOException {
        File part = new File(f.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) { out.write(data); }
        if (!part.renameTo(f)) { part.delete(); throw new IOException("rename failed"); }
    }

    static String enc(String s) {
        // Form encoding, so a space becomes '+'. UTF-8 is always supported, so the fallback branch
        // is not taken in practice.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // ── sync state ────────────────────────────────────────────────────────────

    // The last verified sync's per-page base, plus this device's id.
    static class State {
        /**
         * Empty until loadState fills it, either from the file or with a fresh random id.
         */
        String device = "";
        final LinkedHashMap<String, Rev> base = new LinkedHashMap<>();
    }

    /**
     * The format is a "#state1 <device>" line followed by id|rev|hash lines. Anything else,
     * including lines with invalid ids or non-numeric revs, is skipped.
     */
    private State loadState(File root, Result r) {
        State s = new State();
        File f = new File(root, STATE_FILE);
        if (f.isFile()) try {
            String text = new String(readAll(f), "UTF-8");
            for (String l : text.split("\n")) {
                // 8 is the length of "#state1 ", the prefix including its space.
                if (l.startsWith("#state1 ")) { s.device = l.substring(8).trim(); continue; }
                String[] p = l.trim().split("\\|", -1);
                if (p.length < 3 || !p[0].matches("[a-z0-9]{1,40}")) continue;
                try { s.base.put(p[0], new Rev(Long.parseLong(p[1]), 0, p[2], "")); }
                catch (NumberFormatException ignore) { }
            }
        } catch (IOException e) { problem(r, "state-unreadable"); }
        // 12 hex characters from a random UUID. It is only persisted once a saveState succeeds.
        if (s.device.isEmpty()) s.device = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        return s;
    }

    /** Persists the state, keeping only the records whose ids are in {@code alive}
     *  (all records when it is null). */
    private boolean saveState(File root, State s, Set<String> alive) {
        // Records are written without ts or device; loadState reads them back with ts 0 and an
        // empty device.
        StringBuilder sb = new StringBuilder("#state1 ").append(s.device).append('\n');
        for (Map.Entry<String, Rev> e : s.base.entrySet()) {
            if (alive != null && !alive.contains(e.getKey())) continue;
            sb.append(e.getKey()).append('|').append(e.getValue().rev).append('|')
              .append(e.getValue().hash).append('\n');
        }
        // A failure to create the folder or write the file returns false; callers report it as
        // state-save-failed.
        try { root.mkdirs(); writeAtomic(new File(root, STATE_FILE), sb.toString().getBytes("UTF-8")); return true; }
        catch (IOException e) { return false; }
    }

    // ── sync ──────────────────────────────────────────────────────────────────

    public static class Result {
        /**
         * total counts files (two per page) in sync, pages in restore, and successful deletions in
         * deleteBackup.
         */
        public int uploaded, skipped, restored, failed, total;
        /** Problem codes, each listed once, e.g. "conflict:<id>:<newid>" or "verify-failed:<name>". */
        public final List<String> problems = new ArrayList<>();
        /** System.currentTimeMillis() when the pass completed with every check passed; 0 otherwise. */
        public long verifiedAt;
    }

    static void problem(Result res, String code) {
        // Linear scan keeps each code once in first-seen order; repeated reports cost nothing but
        // time.
        if (!res.problems.contains(code)) res.problems.add(code);
    }

    /** Failure codes that abort the whole pass instead of a single file. */
    static boolean hardCode(String code) {
        // Codes not listed, such as verify, http, local and empty, fail only the current item when
        // the callers check with this method.
        return code.equals("auth") || code.equals("account") || code.equals("consent")
            || code.equals("setup") || code.equals("gms") || code.equals("quota") || code.equals("network")
            || code.equals("server");
    }

    /**
     * Uploads changed pages and the merged meta.txt, then lists the remote side again and checks
     * every expected file against its hash. Pages changed on both sides are kept as a new page
     * next to the remote one; the device state is saved only when meta.txt verified.
     */
    public Result sync(File root, String localPages, String localFolders) throws IOException {
        Result res = new Result();
        List<String> duplicates = new ArrayList<>();
        // Duplicate names are reported, but the sync continues against the newest copy of each.
        Map<String, Remote> remote = listRemote(duplicates);
        for (String problem : duplicates) problem(res, problem);
        Remote remoteMetaFile = remote.get("meta.txt");
        String remoteMeta = "";
        if (remoteMetaFile != null) {
            // A tag mismatch on meta.txt aborts before anything is uploaded, so a meta edited
            // outside the app is never overwritten.
            if (remoteMetaFile.tag != null && !remoteMetaFile.tag.equals(remoteMetaFile.hash))
                throw new Fail("verify", "remote meta changed outside the app");
            remoteMeta = new String(downloadVerified(remoteMetaFile), "UTF-8");
        }
        String[] rm = splitMeta(remoteMeta);
        LinkedHashMap<String, String> rpv = lines(rm[0]);
        LinkedHashMap<String, Rev> rrv = parseRevs(rm[2]);
        // Loaded after the remote side is read; its base is only persisted again if the rewritten
        // meta.txt verifies.
        State st = loadState(root, res);

        // Remote file name -> hash expected after this pass.
        Map<String, String> meta = new LinkedHashMap<>();
        // One timestamp shared by every record written in this pass.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, String> e : lines(localPages).entrySet()) {
            String id = e.getKey();
            String pageLine = e.getValue();
            // Counted before validation, so skipped, failed and conflicting pages all add two
            // files to the total.
            res.total += 2;
            // The problem code keeps at most 40 characters of the bad id.
            if (!id.matches("[a-z0-9]{1,40}")) { res.failed++; problem(res, "invalid-id:" + id.substring(0, Math.min(40, id.length()))); continue; }
            File c = new File(root, id + "_c.jpg"), o = new File(root, id + "_o.jpg");
            if (!c.isFile() || !o.isFile()) { res.failed++; problem(res, "missing:" + id); continue; }

            String ch, oh;
            try { ch = hashFile(c); oh = hashFile(o); }
            catch (IOException ex) { res.failed++; problem(res, "unreadable:" + id); continue; }
            String combo = combinedHash(ch, oh, pageLine);
            Rev base = st.base.get(id), prior = rrv.get(id);
            String prevLine = rpv.get(id);
            Remote rc = remote.get(id + "_c.jpg"), ro = remote.get(id + "_o.jpg");

            // Whether the remote side carries anything for this id.
            boolean remoteHas = prevLine != null || rc != null || ro != null;
            // The remote revision hash: from its record, else from its files and line.
            String expect = prior != null ? prior.hash
                          : rc != null && ro != null && prevLine != null ? combinedHash(rc.hash, ro.hash, prevLine) : null;

            // Never true without a base: a page first seen on this device counts as not edited.
            boolean localEdited = base != null && !combo.equals(base.hash);
            // The remote side already holds exactly what we hashed this pass.
            boolean verified = remoteHas && combo.equals(expect)
                && rc != null && ro != null && ch.equals(rc.hash) && oh.equals(ro.hash);

            // Example: base H1, local H1, remote record H2. The local page is unedited and the
            // remote one moved on, so nothing is uploaded and the page counts as failed until a
            // restore brings the remote version in.
            if (remoteHas && !verified && base != null && !localEdited && !combo.equals(expect)) {
                // Local page unchanged since the base but the remote side moved on: leave both.
                res.failed++; problem(res, "remote-newer:" + id); continue;
            }

            // Without a base, any differing remote hash, or just a differing remote line, counts
            // as a clash. With a base, it is a clash only when both sides moved: base H1, local
            // H2, remote H3 clashes, while remote H1 falls through to a plain upload.
            if (remoteHas && !verified && !combo.equals(expect)
                && (base == null ? (expect != null || (prevLine != null && !prevLine.equals(pageLine)))
                                 : (localEdited && expect != null && !expect.equals(base.hash)))) {
                // Keep the remote revision under its id and upload the local edit beside it as a
                // new page.
                String cid = conflictId(id, combo);
                // The line keeps everything after the old id, so combo computed for the original
                // id is also the correct hash for the copy.
                String cpage = cid + pageLine.substring(id.length());
                if (syncFiles(res, root, cid, c, o, ch, oh, remote, meta)) {
                    rpv.put(cid, cpage);
                    // Recorded only when both files of the copy are in place remotely; the copy's
                    // base is not stored on this device.
                    rrv.put(cid, new Rev(1, now, combo, st.device));
                }
                // A conflict counts as failed even when the copy uploaded, and the original page's
                // base is left unchanged.
                res.failed++; problem(res, "conflict:" + id + ":" + cid); continue;
            }

            // An upload error other than a tag mismatch throws out of sync entirely; a false
            // return means a remote file was left alone as corrupt.
            if (!syncFiles(res, root, id, c, o, ch, oh, remote, meta)) { res.failed++; continue; }
            // Verified keeps the remote rev (1 if none). With a remote record, the next rev
            // follows the higher of remote and base, so prior 4 and base 3 give 5. With only a
            // base, an edit bumps it (3 to 4); with neither, 1.
            long rev = verified ? (prior != null ? prior.rev : 1)
                     : prior != null ? Math.max(prior.rev, base != null ? base.rev : 0) + 1
                     : base != null ? (localEdited ? base.rev + 1 : base.rev) : 1;
            rpv.put(id, pageLine);
            // A verified page keeps its remote timestamp, so an unchanged page does not look newer
            // after every pass.
            rrv.put(id, new Rev(rev, verified && prior != null ? prior.ts : now, combo, st.device));
            // Updated in memory before verification; it only reaches disk if meta.txt verifies
            // below.
            st.base.put(id, new Rev(rev, now, combo, st.device));
        }

        // Remote pages without a revision record get one from their remote files.
        for (Map.Entry<String, String> e : rpv.entrySet()) {
            // Backfills a record only where both remote files exist and have hashes. ts comes from
            // meta.txt's modifiedTime, and the device stays empty.
            if (rrv.containsKey(e.getKey())) continue;
            Remote rc = remote.get(e.getKey() + "_c.jpg"), ro = remote.get(e.getKey() + "_o.jpg");
            if (rc == null || ro == null || rc.hash == null || ro.hash == null) continue;
            rrv.put(e.getKey(), new Rev(1, remoteMetaFile != null ? remoteMetaFile.modified : now,
                combinedHash(rc.hash, ro.hash, e.getValue()), ""));
        }

        // Folder lines are unioned by whole line, so a renamed folder line is added rather than
        // replacing the old one. Remote lines are keyed by their first field, so a local line is
        // looked up among the values.
        LinkedHashMap<String, String> folders = lines(rm[1]);
        if (localFolders != null) for (String l : localFolders.split("\n"))
            if (!l.trim().isEmpty() && !folders.containsValue(l)) folders.put(l, l);

        byte[] metaBytes = buildMeta(rpv, folders, rrv).getBytes("UTF-8");
        String metaHash = hash(metaBytes);
        // meta.txt is rewritten only when its bytes changed, and it always goes as a single
        // multipart request.
        if (remoteMetaFile == null || !metaHash.equals(remoteMetaFile.hash)) {
            uploadBytes("meta.txt", "text/plain", metaBytes, metaHash, remoteMetaFile == null ? null : remoteMetaFile.id);
        }
        meta.put("meta.txt", metaHash);

        // Verify the resulting remote layout, not just what we uploaded.
        Map<String, Remote> after = listRemote(res.problems);
        Set<String> damaged = new HashSet<>();
        boolean metaVerified = true;
        for (Map.Entry<String, String> e : meta.entrySet()) {
            Remote r = after.get(e.getKey());
            if (r == null || !e.getValue().equals(r.hash)) {
                problem(res, "verify-failed:" + e.getKey());
                if (e.getKey().equals("meta.txt")) metaVerified = false;
                else damaged.add(e.getKey().replaceFirst("(_c|_o)\\.jpg$", ""));
            }
        }
        res.failed += damaged.size();
        // The state is only saved once meta.txt verified, keeping records for pages in the meta.
        boolean saved = metaVerified && saveState(root, st, rpv.keySet());
        if (!saved && metaVerified) problem(res, "state-save-failed");
        // Set only when no page failed, meta.txt verified and the state was saved.
        if (res.failed == 0 && metaVerified && saved) res.verifiedAt = System.currentTimeMillis();
        return res;
    }

    /**
     * Handles the two images of one page. Every file that ends up matching, skipped or uploaded,
     * is recorded in meta as expected for the later verification. Returns false when either file
     * was left alone as corrupt.
     */
    private boolean syncFiles(Result res, File root, String id, File c, File o, String ch, String oh,
                              Map<String, Remote> remote, Map<String, String> meta) throws IOException {
        boolean ok = true;
        String[] suf = {"_c.jpg", "_o.jpg"};
        File[] src = {c, o};
        String[] hh = {ch, oh};
        for (int i = 0; i < 2; i++) {
            String name = id + suf[i];
            Remote r = remote.get(name);
            // An identical remote copy is not uploaded again.
            if (r != null && hh[i].equals(r.hash)) { res.skipped++; meta.put(name, hh[i]); continue; }
            // A remote file whose bytes no longer match its tag is reported, not overwritten.
            if (r != null && r.tag != null && !r.tag.equals(r.hash)) { problem(res, "corrupt-remote:" + name); ok = false; continue; }
            // r.id makes this an in-place update, so the remote file keeps its id.
            uploadFile(name, "image/jpeg", src[i], hh[i], r == null ? null : r.id);
            res.uploaded++;
            meta.put(name, hh[i]);
        }
        return ok;
    }

    // Id for the local side of a clash: up to 31 chars of the page id, "c", and 8 hash chars.
    static String conflictId(String id, String hash) {
        // At most 31 + 1 + 8 = 40 characters, inside the [a-z0-9]{1,40} id pattern because the
        // hash is lowercase hex. For id "scan42" and a hash starting "0123abcd" the result is
        // "scan42c0123abcd".
        return id.substring(0, Math.min(31, id.length())) + "c" + hash.substring(0, 8);
    }

    /**
     * Restores verified Drive contents into the local folder. Pages already present locally are
     * skipped; missing files are downloaded and verified. The merged page and folder lines are
     * returned in out[0] and out[1].
     */
    public Result restore(File root, String localPages, String localFolders, String[] out) throws IOException {
        // Read-only on Drive: nothing is uploaded, and problems are reported per page.
        Result res = new Result();
        List<String> duplicates = new ArrayList<>();
        Map<String, Remote> remote = listRemote(duplicates);
        for (String problem : duplicates) problem(res, problem);
        Remote metaFile = remote.get("meta.txt");
        // A missing meta.txt ends the restore with code "empty" before anything local changes.
        if (metaFile == null) throw new Fail("empty", "no backup on Drive");
        // A tag mismatch aborts before any download, as in sync.
        if (metaFile.tag != null && !metaFile.tag.equals(metaFile.hash))
            throw new Fail("verify", "remote meta changed outside the app");
        String[] rm = splitMeta(new String(downloadVerified(metaFile), "UTF-8"));

        LinkedHashMap<String, String> lp = lines(localPages);
        LinkedHashMap<String, String> rpv = lines(rm[0]);
        LinkedHashMap<String, Rev> rrv = parseRevs(rm[2]);
        State st = loadState(root, res);
        // Created before the loop so downloadToFile can place its .part files.
        root.mkdirs();

        for (Map.Entry<String, String> rp : rpv.entrySet()) {
            String id = rp.getKey(), pageLine = rp.getValue();
            // Counts pages, not files, unlike sync.
            res.total++;
            if (!id.matches("[a-z0-9]{1,40}")) { res.failed++; problem(res, "invalid-id:" + id.substring(0, Math.min(40, id.length()))); continue; }
            Remote rc = remote.get(id + "_c.jpg"), ro = remote.get(id + "_o.jpg");
            File c = new File(root, id + "_c.jpg"), o = new File(root, id + "_o.jpg");
            // Present counts as listed locally and the _c file existing. Such pages are never
            // downloaded over; they may only gain a base or a remote-newer report.
            if (lp.containsKey(id) && c.exists()) { res.skipped++; noteBaseIfEqual(st, id, pageLine, rc, ro, c, o, rrv.get(id), res); continue; }
            if (rc == null || ro == null) { res.failed++; problem(res, "incomplete-remote:" + id); continue; }
            if (tampered(rc) || tampered(ro)) { res.failed++; problem(res, "corrupt-remote:" + id); continue; }
            // Uses the listed sizes; a missing size parses as 0 and passes, leaving the streamed
            // cap in downloadToFile to stop it.
            if (rc.size > MAX_REMOTE_FILE || ro.size > MAX_REMOTE_FILE) {
                res.failed++;
                problem(res, "too-large:" + id);
                continue;
            }
            // Local files that already exist must match the remote ones; only missing files
            // are downloaded.
            File[] targets = {c, o};
            Remote[] remoteFiles = {rc, ro};
            boolean localConflict = false;
            // Stops at the first mismatch. An unreadable local file counts as differing, so it is
            // never overwritten.
            for (int i = 0; i < targets.length && !localConflict; i++) if (targets[i].exists()) {
                String localHash = null;
                try { localHash = hashFile(targets[i]); } catch (IOException ignore) { }
                if (localHash == null || !localHash.equals(remoteFiles[i].hash)) {
                    problem(res, "local-file-differs:" + targets[i].getName());
                    localConflict = true;
                }
            }
            if (localConflict) { res.failed++; continue; }
            try {
                // Only missing files are fetched. If the second download fails, the first stays on
                // disk and the page is reported as corrupt-download.
                for (int i = 0; i < targets.length; i++) if (!targets[i].exists()) downloadToFile(remoteFiles[i], targets[i]);
            } catch (Fail e) {
                // Auth, account, network and other hard failures end the restore; verify or http
                // failures fail only this page.
                if (hardCode(e.code)) throw e;
                res.failed++;
                problem(res, "corrupt-download:" + id);
                continue;
            }
            // An existing local line for the id wins over the remote one.
            if (!lp.containsKey(id)) lp.put(id, pageLine);
            // Seed the base from the remote record and the remote file hashes.
            Rev rr = rrv.get(id);
            String rh = combinedHash(rc.hash, ro.hash, pageLine);
            // The base hash is rebuilt from the remote file hashes and the remote line, not copied
            // from the remote record, while the rev comes from the record (1 when there is none).
            st.base.put(id, new Rev(rr != null ? rr.rev : 1, System.currentTimeMillis(), rh, st.device));
            res.restored++;
        }

        LinkedHashMap<String, String> lf = lines(localFolders);
        for (String l : rm[1].split("\n")) if (!l.trim().isEmpty() && !lf.containsValue(l)) lf.put(l, l);

        StringBuilder pj = new StringBuilder(), fj = new StringBuilder();
        for (String l : lp.values()) pj.append(l).append('\n');
        for (String l : lf.values()) fj.append(l).append('\n');
        // out must have room for two elements; callers replace their page and folder text with
        // these.
        out[0] = pj.toString();
        out[1] = fj.toString();
        // null keeps every record, including bases of pages not in this backup.
        if (!saveState(root, st, null)) problem(res, "state-save-failed");
        // Unlike sync, a failed state save does not prevent verifiedAt from being set.
        if (res.failed == 0) res.verifiedAt = System.currentTimeMillis();
        return res;
    }

    /**
     * For a page already present locally: records a base when the local content matches the
     * remote record, and reports "remote-newer" when the local content still equals an older
     * base.
     */
    private void noteBaseIfEqual(State st, String id, String localLine, Remote rc, Remote ro,
                                 File c, File o, Rev rr, Result res) {
        // Nothing is recorded unless both remote files and both hashes exist and the local _o file
        // is present.
        if (rc == null || ro == null || !o.exists() || rc.hash == null || ro.hash == null) return;
        try {
            String localHash = combinedHash(hashFile(c), hashFile(o), localLine);
            // The remote record wins when present; otherwise the remote file hashes are combined
            // with the local line, so only image differences count.
            String remoteHash = rr != null ? rr.hash : combinedHash(rc.hash, ro.hash, localLine);
            if (localHash.equals(remoteHash)) {
                st.base.put(id, new Rev(rr != null ? rr.rev : 1,
                    System.currentTimeMillis(), remoteHash, st.device));
                return;
            }
            Rev prior = st.base.get(id);
            // Reports only when the local page still equals this device's base and the remote rev
            // is higher; any other mismatch is left silent.
            if (prior != null && localHash.equals(prior.hash) && rr != null && rr.rev > prior.rev)
                problem(res, "remote-newer:" + id);
        } catch (IOException ignore) { }
    }

    /** True when the remote file's checksum no longer matches the tag stamped at upload. */
    static boolean tampered(Remote f) { return f.tag != null && !f.tag.equals(f.hash); }

    /** Deletes every file in the app's appDataFolder, then lists again and counts whatever
     *  remains as failed. Auth, network and other hard failures abort the pass. */
    public Result deleteBackup() throws IOException {
        // Each deletion is a separate request; the relist afterwards is what proves the folder is
        // empty.
        Result res = new Result();
        List<Remote> files = listRemoteRaw();
        for (Remote f : files) {
            // Checked between files so a cancelled thread stops before the next request.
            if (Thread.currentThread().isInterrupted()) throw new Fail("network", "cancelled");
            // total counts only successful deletions.
            try { callBytes("DELETE", apiBase + "/drive/v3/files/" + f.id, null, null); res.total++; }
            catch (Fail e) {
                if (hardCode(e.code)) throw e;
                res.failed++;
                problem(res, "delete-failed:" + f.name + ":" + e.code);
            }
        }
        // A second full listing: anything still present, whether a failed delete or a file added
        // meanwhile, counts as failed.
        int left = listRemoteRaw().size();
        if (left > 0) {
            res.failed += left;
            problem(res, "delete-remaining:" + left);
        }
        if (res.failed == 0) res.verifiedAt = System.currentTimeMillis();
        return res;
    }

    /**
     * size and modified stay 0 when the listing lacks or cannot parse them.
     */
    static class Remote { String id, name, hash, tag; long size, modified; }

    static class Resp {
        /**
         * body defaults to an empty array, so failFor can always decode it even when no stream was
         * available.
         */
        int code; Map<String, String> headers = new HashMap<>(); byte[] body = new byte[0];
    }
}
