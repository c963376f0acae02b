package com.lannorel.scanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Drive restore, delete backup and disconnect, and the merge checks that they and sync rest on. */
public class DriveRestoreTest extends DriveHarness {

    /**
     * Leaves four page files and meta.txt on Drive; the verifiedAt check makes sure the sync ran
     * all the way through before a test builds on it.
     */
    private void backUpTwoPages() throws IOException {
        connect();
        putPage("p1", "One", 1000);
        putPage("p2", "Two", 2000);
        store().edit().putString("folders", "f1|Receipts\n").commit();
        assertTrue(Backup.runSync(ctx).verifiedAt > 0);
    }

    @Test
    public void restoreBringsBackPagesThenSkipsThem() throws Exception {
        backUpTwoPages();
        byte[] c1 = read(pageFile("p1_c.jpg"));
        byte[] o2 = read(pageFile("p2_o.jpg"));
        // Empties files/pg and the "s" store, so the restore below starts as it would on a new
        // device.
        wipeLocal();

        DriveBackup.Result result = Backup.runRestore(ctx);
        // restored counts pages, not files: two pages come back as four files.
        assertEquals(2, result.restored);
        assertArrayEquals(c1, read(pageFile("p1_c.jpg")));
        assertArrayEquals(o2, read(pageFile("p2_o.jpg")));
        // The pages text is rebuilt in upload order, and the folders text comes back from
        // meta.txt.
        assertEquals("p1|One\np2|Two\n", store().getString("pages", ""));
        assertEquals("f1|Receipts\n", store().getString("folders", ""));

        // When every local file already matches Drive, both pages are skipped, and the folder line
        // is not appended a second time.
        DriveBackup.Result again = Backup.runRestore(ctx);
        assertEquals(0, again.restored);
        assertEquals(2, again.skipped);
        assertEquals("f1|Receipts\n", store().getString("folders", ""));
    }

    @Test
    public void deleteBackupEmptiesDriveAndStatus() throws Exception {
        backUpTwoPages();
        // Besides emptying the Drive folder, the delete also drops the three status keys that sync
        // writes.
        Backup.runDeleteBackup(ctx);
        assertTrue(remote().isEmpty());
        for (String key : new String[]{"last_ok", "last_up", "last_total"}) {
            assertFalse(key, Backup.prefs(ctx).contains(key));
        }
        // With no backup left, restore is expected to throw Fail with code "empty" rather than
        // return zero counts.
        try {
            Backup.runRestore(ctx);
            fail("restored from an empty Drive");
        } catch (DriveBackup.Fail f) {
            assertEquals("empty", f.code);
        }
    }

    @Test
    public void disconnectAndRevokeClearsAndRevokes() throws Exception {
        connect();
        // A job is scheduled first, so the test can see that disconnecting cancels it.
        Backup.schedule(ctx, 24, true);
        Backup.disconnectAndRevoke(ctx);
        assertTrue(Backup.prefs(ctx).getAll().isEmpty());
        assertFalse(Backup.scheduled(ctx));
        assertFalse(Backup.connected(ctx));
        // The revoke runs in the background; the stand-in refuses the token once it arrives.
        for (int i = 0; i < 500; i++) {
            try {
                request("GET", "/drive/v3/about", TOKEN, null, null);
                Thread.sleep(10);
            } catch (IOException refused) {
                assertEquals("http 401", refused.getMessage());
                return;
            }
        }
        fail("token still accepted");
    }

    @Test
    public void bothSidesChangedGiveConflictCopyRemoteOnlyIsLeftAlone() throws Exception {
        backUpTwoPages();
        // Another device restores, edits both pages and syncs them up.
        File other = new File(ctx.getFilesDir(), "other");
        DriveBackup device = new DriveBackup(new GmsAuth(ctx), ACCOUNT);
        String[] merged = new String[2];
        device.restore(other, "", "", merged);
        write(new File(other, "p1_c.jpg"), bytes(11, 900));
        write(new File(other, "p2_c.jpg"), bytes(12, 900));
        // Only the two _c files changed on the other device, so exactly 2 uploads.
        assertEquals(2, device.sync(other, merged[0], merged[1]).uploaded);

        // Locally only p1 is edited. p2 is unchanged here but newer on Drive, so it is reported as
        // remote-newer; p1 changed on both sides, so it gets a conflict copy.
        byte[] edited = bytes(13, 800);
        write(pageFile("p1_c.jpg"), edited);
        DriveBackup.Result result = Backup.runSync(ctx);
        assertTrue(result.problems.contains("remote-newer:p2"));
        String conflict = null;
        for (String p : result.problems) if (p.startsWith("conflict:p1:")) conflict = p;
        assertTrue(result.problems.toString(), conflict != null);
        // The copy's id is the text after "conflict:p1:", and the copy's _c file holds the local
        // edit, while p1 and p2 on Drive keep the other device's bytes.
        String copy = conflict.substring("conflict:p1:".length());
        assertEquals(md5(edited), remote().get(copy + "_c.jpg").get("md5Checksum"));
        assertArrayEquals(bytes(11, 900), download("p1_c.jpg"));
        assertArrayEquals(bytes(12, 900), download("p2_c.jpg"));
    }

    @Test
    public void fileChangedOutsideTheAppIsNeitherOverwrittenNorRestored() throws Exception {
        backUpTwoPages();
        // Another program replaces p1_c.jpg's content without the app's tag.
        String boundary = "b0undary";
        // A hand-built multipart body with empty JSON metadata, so the new content carries none of
        // the metadata that the app's own uploads set.
        byte[] body = ("--" + boundary + "\r\nContent-Type: application/json\r\n\r\n{}\r\n--" + boundary
                + "\r\nContent-Type: image/jpeg\r\n\r\nnot the page\r\n--" + boundary + "--")
                .getBytes(StandardCharsets.UTF_8);
        request("PATCH", "/upload/drive/v3/files/" + remote().get("p1_c.jpg").get("id")
                + "?uploadType=multipart", TOKEN, "multipart/related; boundary=" + boundary, body);

        // Sync reports the file by name and leaves Drive's content as it is.
        assertTrue(Backup.runSync(ctx).problems.contains("corrupt-remote:p1_c.jpg"));
        assertEquals("not the page", new String(download("p1_c.jpg"), StandardCharsets.UTF_8));

        wipeLocal();
        // Restore reports the same damage by page id, and does not write that page's file.
        assertTrue(Backup.runRestore(ctx).problems.contains("corrupt-remote:p1"));
        assertFalse(pageFile("p1_c.jpg").exists());
    }

    @Test
    public void restoreKeepsLocalFileThatDiffers() throws Exception {
        backUpTwoPages();
        wipeLocal();
        // A local file that differs from the backup is reported and kept, never overwritten by
        // restore.
        byte[] mine = bytes(99, 500);
        write(pageFile("p1_c.jpg"), mine);
        assertTrue(Backup.runRestore(ctx).problems.contains("local-file-differs:p1_c.jpg"));
        assertArrayEquals(mine, read(pageFile("p1_c.jpg")));
    }
}
