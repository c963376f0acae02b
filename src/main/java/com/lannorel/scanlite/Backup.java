/*
 * Static helpers around one private preferences store named drive. connect and disconnect write
 * it, connected and reconnectNeeded read it, and schedule uses those reads to decide whether a
 * periodic job exists at all. Each run gets a DriveBackup through client, which refuses unless the
 * build flag and the connected state allow it. It then persists either the Result counts or the
 * failure code, and a persisted auth-class code in turn cancels the job. The three runs are
 * synchronized on the class, so a manual sync, restore or delete never overlaps the job's sync
 * within one process.
 */
package com.lannorel.scanlite;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.File;
import java.io.IOException;

/**
 * Wiring for Drive backup: the build/connection gates, the "drive" preference store, the
 * sync/restore/delete runs and the backup job's scheduling.
 */
public final class Backup {

    /**
     * One fixed id shared by schedule, cancelSchedule and scheduled, so at most one backup job
     * exists at a time.
     */
    static final int JOB_ID = 4711;
    /** One hour in milliseconds. */
    static final long H = 60L * 60L * 1000L;

    /** Whether this build includes Drive backup. */
    static boolean available(Context context) {
        // Read from a boolean resource, so builds differ by resource value rather than by code.
        return context.getResources().getBoolean(R.bool.drive_backup_available);
    }

    /** The "drive" store: connection, account and last-run status. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("drive", Context.MODE_PRIVATE);
    }

    /** A DriveBackup for the signed-in account; Fail("auth") when there is none. */
    static DriveBackup client(Context context) throws DriveBackup.Fail {
        if (!available(context)) {
            throw new DriveBackup.Fail("setup", "Drive unavailable in this build");
        }
        // A missing id reads as empty and is refused the same way as a false connected flag.
        String accountId = prefs(context).getString("account_id", "");
        if (!connected(context) || accountId.isEmpty()) {
            throw new DriveBackup.Fail("auth", "not connected");
        }
        return new DriveBackup(new GmsAuth(context), accountId);
    }

    static boolean connected(Context context) {
        SharedPreferences prefs = prefs(context);
        // The reconsent gate overrides the stored flag, so for that package connected stays false
        // even when connected was written true.
        if (needsRegularReconsent(context)) return false;
        return prefs.getBoolean("connected", false);
    }

    /**
     * The build with the regular package id counts as disconnected until the reconnect flag is
     * set, so it needs one fresh consent.
     */
    static boolean needsRegularReconsent(Context context) {
        return "com.lannorel.scanlite".equals(context.getPackageName())
                && !prefs(context).getBoolean("drive_reconnect_0425", false);
    }

    /** Auth-class persisted errors need a reconnect before background backups run again. */
    static boolean reconnectNeeded(Context context) {
        String err = prefs(context).getString("last_err", "");
        // Only these three stored codes count; network, server, local or schedule leave background
        // backups allowed.
        return "auth".equals(err) || "consent".equals(err) || "account".equals(err);
    }

    /** Store the account identity (id, e-mail) and reset per-account state when it changed. */
    static void connect(Context context, String[] account) {
        // Precondition: account holds at least two entries, the id first and the e-mail second.
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor edit = prefs.edit()
                .putBoolean("connected", true)
                .putString("account_id", account[0])
                .putString("account_email", account[1])
                // This is the fresh consent that needsRegularReconsent waits for.
                .putBoolean("drive_reconnect_0425", true)
                .remove("last_err");
        // prefs still returns the old stored id here because the edit is not applied yet, so this
        // compares the new id against the previous one.
        if (!account[0].equals(prefs.getString("account_id", ""))) {
            // A different account: drop the previous account's status and interval.
            edit.remove("last_ok").remove("last_up").remove("last_total").putInt("every_h", 0);
        }
        edit.apply();
        // Read after apply, which updates the in-memory values at once: for a new account every_h
        // is 0, so schedule only cancels; for the same account the previous interval and Wi-Fi
        // setting are re-applied.
        schedule(context, prefs.getInt("every_h", 0), prefs.getBoolean("wifi", true));
    }

    /** Clear local backup state and cancel the job; the Drive backup itself is left alone. */
    static void disconnect(Context context) {
        // clear() also removes the connected flag, so connected turns false and a recordError
        // still in flight then skips its write.
        prefs(context).edit().clear().apply();
        cancelSchedule(context);
    }

    /** Clear all local backup state, then revoke the Drive grant in the background. */
    static void disconnectAndRevoke(Context context) {
        // The application context is used so the background thread keeps no reference to the
        // caller's context.
        Context app = context.getApplicationContext();
        disconnect(app);
        new Thread(() -> {
            try {
                GmsAuth.revoke(new GmsAuth(app).token());
            } catch (Exception ignored) {
                // Local state is already cleared; a failed revoke is not reported.
            }
        }).start();
    }

    /** Cancel any pending backup job. */
    static void cancelSchedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            js.cancel(JOB_ID);
        }
    }

    /**
     * Record a failed Drive operation as the persisted last error — unless the app is no longer
     * connected (the operation was in flight while the user disconnected; the write must not
     * resurrect stale state). Auth-class errors also cancel the pending job.
     */
    static void recordError(Context context, DriveBackup.Fail fail) {
        if (!connected(context)) {
            return;
        }
        prefs(context).edit()
                .putString("last_err", fail.code)
                .putLong("last_err_at", System.currentTimeMillis())
                .apply();
        // Checked after the write so the new code decides: storing auth cancels the job, while
        // storing network keeps it.
        if (reconnectNeeded(context)) {
            cancelSchedule(context);
        }
    }

    /** Local directory of the backed-up files. */
    static File dir(Context context) {
        return new File(context.getFilesDir(), "pg");
    }

    /**
     * Persist a Result's counts and problem lines and clear the last error. {@code last_ok} is
     * only updated when the result carries a verification time.
     */
    private static void recordResult(Context context, DriveBackup.Result result) {
        // Problems are joined one per line with no trailing newline, so an empty list stores an
        // empty string.
        StringBuilder lines = new StringBuilder();
        for (String problem : result.problems) {
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(problem);
        }
        // last_err is overwritten with an empty string, which matches none of the reconnect codes.
        SharedPreferences.Editor edit = prefs(context).edit()
                .putInt("last_up", result.uploaded)
                .putInt("last_total", result.total)
                .putInt("last_failed", result.failed)
                .putString("last_problems", lines.toString())
                .putString("last_err", "");
        // A Result with verifiedAt 0 leaves the earlier last_ok timestamp in place.
        if (result.verifiedAt > 0) {
            edit.putLong("last_ok", result.verifiedAt);
        }
        edit.apply();
    }

    /** Synchronous sync of the pages and folders snapshots in the "s" store. */
    static synchronized DriveBackup.Result runSync(Context context) throws IOException {
        // The snapshots are read as currently stored; a missing key is passed on as an empty
        // string.
        SharedPreferences s = context.getSharedPreferences("s", Context.MODE_PRIVATE);
        try {
            DriveBackup.Result result = client(context).sync(
                    dir(context),
                    s.getString("pages", ""),
                    s.getString("folders", ""));
            recordResult(context, result);
            return result;
        } catch (DriveBackup.Fail fail) {
            recordError(context, fail);
            // Rethrown after recording, so callers such as the job still see the typed code.
            throw fail;
        }
    }

    /** Synchronous restore into the pages and folders snapshots in the "s" store. */
    static synchronized DriveBackup.Result runRestore(Context context) throws IOException {
        SharedPreferences s = context.getSharedPreferences("s", Context.MODE_PRIVATE);
        // The merged pages at index 0 and folders at index 1 are written back from this array
        // after restore returns.
        String[] merged = new String[2];
        try {
            DriveBackup.Result result = client(context).restore(dir(context),
                    s.getString("pages", ""), s.getString("folders", ""), merged);
            // commit() rather than apply() makes a failed write known at once; it becomes a local
            // Fail, so the result is never recorded.
            if (!s.edit().putString("pages", merged[0])
                    .putString("folders", merged[1]).commit()) {
                throw new DriveBackup.Fail("local", "save failed");
            }
            recordResult(context, result);
            return result;
        } catch (DriveBackup.Fail fail) {
            recordError(context, fail);
            throw fail;
        }
    }

    /** Delete the backup; its status is cleared only when nothing failed. */
    static synchronized DriveBackup.Result runDeleteBackup(Context context) throws IOException {
        try {
            DriveBackup.Result result = client(context).deleteBackup();
            SharedPreferences.Editor edit = prefs(context).edit()
                    .putInt("last_failed", result.failed)
                    .putString("last_err", "");
            // With any failures the previous counts stay in place, and only last_failed and
            // last_err change.
            if (result.failed == 0) {
                edit.remove("last_ok").remove("last_up").remove("last_total")
                    .remove("last_problems");
            }
            edit.apply();
            return result;
        } catch (DriveBackup.Fail fail) {
            recordError(context, fail);
            throw fail;
        }
    }

    /**
     * Store and apply the automatic backup interval ({@code intervalHours}, 0 = manual only) and
     * the Wi-Fi-only setting. Any previous job is cancelled first; a new one is scheduled only
     * while Drive is available, connected and no reconnect is needed. A failed schedule is
     * recorded as last error "schedule".
     */
    static void schedule(Context context, int intervalHours, boolean wifi) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) {
            return;
        }
        // The cancel comes before the gate checks, so an interval of 0 or a disconnected state
        // leaves no job at all, while the chosen settings are still stored.
        js.cancel(JOB_ID);
        prefs(context).edit().putInt("every_h", intervalHours).putBoolean("wifi", wifi).apply();
        if (intervalHours <= 0 || !available(context) || !connected(context)
                || reconnectNeeded(context)) {
            return;
        }
        // H is a long, so the product is computed in long: intervalHours 24 gives 86,400,000 ms,
        // and the flex window below is always six hours.
        long intervalMillis = intervalHours * H;
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, BackupJob.class))
                .setPeriodic(intervalMillis, 6L * H)
                .setPersisted(true)
                .setRequiresBatteryNotLow(true);
        if (wifi) {
            // Wi-Fi, unmetered, with internet access.
            builder.setRequiredNetwork(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build());
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        // The failure is written here directly rather than through recordError, and schedule is
        // not a reconnect code, so later calls are not blocked by it.
        if (js.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
            prefs(context).edit().putString("last_err", "schedule").apply();
        }
    }

    static boolean scheduled(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // True only while the system still holds a pending job with JOB_ID.
        return js != null && js.getPendingJob(JOB_ID) != null;
    }
}
