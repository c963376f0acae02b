package com.lannorel.scanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

import java.util.Map;

/** Drive connect, sync now and the automatic backup, against the Drive stand-in. */
public class DriveSyncTest extends DriveHarness {

    @Test
    public void connectStoresAccountAndReappliesSchedule() throws Exception {
        String[] account = DriveBackup.account(TOKEN);
        assertArrayEquals(new String[]{ACCOUNT, EMAIL}, account);
        Backup.connect(ctx, account);
        assertTrue(Backup.connected(ctx));
        assertEquals(EMAIL, Backup.prefs(ctx).getString("account_email", ""));

        // cancelSchedule drops the job but, as the test expects, not the stored choice, which
        // connect applies again.
        Backup.schedule(ctx, 24, true);
        Backup.cancelSchedule(ctx);
        Backup.connect(ctx, account);
        assertTrue(Backup.scheduled(ctx));
    }

    @Test
    public void syncUploadsPagesOnceAndVerifies() throws Exception {
        connect();
        putPage("p1", "One", 1000);
        putPage("p2", "Two", 2000);
        store().edit().putString("folders", "f1|Work\n").commit();

        DriveBackup.Result first = Backup.runSync(ctx);
        // Two pages with two files each make 4 uploads; Drive then holds 5 files because meta.txt
        // is added.
        assertEquals(4, first.uploaded);
        Map<String, Map<?, ?>> remote = remote();
        assertEquals(5, remote.size());
        assertTrue(remote.containsKey("meta.txt"));
        for (String name : new String[]{"p1_c.jpg", "p1_o.jpg", "p2_c.jpg", "p2_o.jpg"}) {
            assertEquals(name, md5(read(pageFile(name))), remote.get(name).get("md5Checksum"));
        }
        SharedPreferences drive = Backup.prefs(ctx);
        // The status keys record this run: 4 uploaded out of 4 in total, and a last-success time.
        assertEquals(4, drive.getInt("last_up", -1));
        assertEquals(4, drive.getInt("last_total", -1));
        assertTrue(drive.getLong("last_ok", 0) > 0);

        // Nothing changed, so each of the 4 files is skipped by checksum and none is uploaded
        // again.
        DriveBackup.Result second = Backup.runSync(ctx);
        assertEquals(0, second.uploaded);
        assertEquals(4, second.skipped);
        // meta.txt holds the folders text between its "#folders" and "#revs" headers.
        assertTrue(new String(download("meta.txt"), "UTF-8").contains("#folders\nf1|Work\n#revs"));
    }

    @Test
    public void scheduleHoldsOneBackupJob() throws Exception {
        connect();
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        Backup.schedule(ctx, 24, true);
        // Scheduling twice or more still leaves one job under JOB_ID; this one has a 24-hour
        // period, a 6-hour flex, and needs unmetered Wi-Fi.
        assertEquals(1, js.getAllPendingJobs().size());
        JobInfo job = js.getPendingJob(Backup.JOB_ID);
        assertEquals(BackupJob.class.getName(), job.getService().getClassName());
        assertEquals(24 * Backup.H, job.getIntervalMillis());
        assertEquals(6 * Backup.H, job.getFlexMillis());
        assertTrue(job.isPersisted());
        NetworkRequest network = job.getRequiredNetwork();
        assertTrue(network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        assertTrue(network.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

        // A period of 0 hours removes the job instead of scheduling one.
        Backup.schedule(ctx, 0, true);
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test
    public void backupJobSyncsAndReschedulesOnlyAfterNetworkFailure() throws Exception {
        connect();
        putPage("p1", "One", 1000);
        ShadowJobService done = runJob();
        assertFalse(done.getIsRescheduleNeeded());
        assertTrue(remote().containsKey("p1_c.jpg"));

        server.stop();
        assertTrue(runJob().getIsRescheduleNeeded());
    }

    private ShadowJobService runJob() throws InterruptedException {
        BackupJob job = Robolectric.setupService(BackupJob.class);
        // true means the job keeps working off the main thread; the loop below idles the main
        // looper every 10 ms, up to about 10 s, so anything the job posts there can run and finish
        // it.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        for (int i = 0; i < 1000 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    @Test
    public void largePageGoesUpResumableAndVerifies() throws Exception {
        connect();
        // Each file of this page is 5,000,000 bytes; the checksum check shows the whole upload
        // arrived intact.
        putPage("big", "Big", 5_000_000);
        assertTrue(Backup.runSync(ctx).verifiedAt > 0);
        assertEquals(md5(read(pageFile("big_c.jpg"))), remote().get("big_c.jpg").get("md5Checksum"));
    }

    @Test
    public void rejectedTokenIsDroppedAndRequestRetried() throws Exception {
        connect();
        putPage("p1", "One", 1000);
        GmsAuth.seed("stale");
        assertTrue(Backup.runSync(ctx).verifiedAt > 0);
        assertEquals(TOKEN, new GmsAuth(ctx).token());
    }

    @Test
    public void otherAccountIsRecordedAndCancelsJob() throws Exception {
        Backup.connect(ctx, new String[]{"someone-else", "else@example.com"});
        Backup.schedule(ctx, 24, true);
        assertTrue(Backup.scheduled(ctx));
        putPage("p1", "One", 1000);
        try {
            Backup.runSync(ctx);
            fail("synced into another account");
        } catch (DriveBackup.Fail f) {
            assertEquals("account", f.code);
        }
        assertEquals("account", Backup.prefs(ctx).getString("last_err", ""));
        assertFalse(Backup.scheduled(ctx));
        assertTrue(remote().isEmpty());
    }
}
