package com.lannorel.scanlite;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Drive jobs' common ground: the Drive stand-in serving on loopback, the setting pointing the
 * app at it, the Play services stand-in signed in, and plain HTTP to look at Drive from outside.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriveHarness {
    static final String TOKEN = "tok";
    static final String ACCOUNT = "perm1";
    static final String EMAIL = "me@example.com";

    final Context ctx = RuntimeEnvironment.getApplication();
    standin.DriveServer server;

    @Before
    public void startDrive() throws IOException {
        server = new standin.DriveServer(0, TOKEN, ACCOUNT, EMAIL);
        System.setProperty("scanlite.google", "http://127.0.0.1:" + server.port());
        System.setProperty("scanlite.gms.token", TOKEN);
        new GmsAuth(ctx).clearCached();
    }

    @After
    public void stopDrive() {
        server.stop();
        System.clearProperty("scanlite.google");
        System.clearProperty("scanlite.gms.token");
        new GmsAuth(ctx).clearCached();
    }

    void connect() throws IOException {
        Backup.connect(ctx, DriveBackup.account(TOKEN));
    }

    SharedPreferences store() {
        return ctx.getSharedPreferences("s", Context.MODE_PRIVATE);
    }

    File pageFile(String name) {
        return new File(Backup.dir(ctx), name);
    }

    /** A page as the app keeps it: both files in files/pg and its line in the "s" store. */
    void putPage(String id, String title, int size) throws IOException {
        Backup.dir(ctx).mkdirs();
        write(pageFile(id + "_c.jpg"), bytes(id.hashCode(), size));
        write(pageFile(id + "_o.jpg"), bytes(id.hashCode() + 1, size));
        store().edit().putString("pages", store().getString("pages", "") + id + "|" + title + "\n").commit();
    }

    static byte[] bytes(long seed, int size) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    static void write(File f, byte[] data) throws IOException {
        Files.write(f.toPath(), data);
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Empties files/pg and the "s" store, as on a new device. */
    void wipeLocal() {
        File[] files = Backup.dir(ctx).listFiles();
        if (files != null) for (File f : files) f.delete();
        store().edit().clear().commit();
    }

    /** The Drive folder as another client sees it: name to {id, md5Checksum, ...}. */
    Map<String, Map<?, ?>> remote() throws Exception {
        Map<String, Map<?, ?>> out = new HashMap<>();
        for (Object o : (List<?>) Json.obj(new String(request("GET", "/drive/v3/files", TOKEN, null, null),
                StandardCharsets.UTF_8)).get("files")) {
            Map<?, ?> f = (Map<?, ?>) o;
            out.put((String) f.get("name"), f);
        }
        return out;
    }

    byte[] download(String name) throws Exception {
        return request("GET", "/drive/v3/files/" + remote().get(name).get("id") + "?alt=media", TOKEN, null, null);
    }

    /** Plain HTTP to the stand-in; the body of a 2xx answer, else an IOException naming the status. */
    byte[] request(String method, String path, String token, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        // As DriveBackup sends it: HttpURLConnection has no PATCH.
        c.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        try {
            if (c.getResponseCode() / 100 != 2) throw new IOException("http " + c.getResponseCode());
            return DriveBackup.readStream(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }
}
