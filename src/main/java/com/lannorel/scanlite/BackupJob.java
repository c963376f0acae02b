/*
 * Runs one sync per job start on a new thread and hands the outcome back to the main thread, where
 * the worker field is both read and cleared. onStopJob clears worker and returns its own
 * reschedule decision. A late post from a stopped worker then sees a different field value and
 * never calls jobFinished a second time.
 */
package com.lannorel.scanlite;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

/**
 * The automatic Drive backup job, scheduled and cancelled from {@link Backup#schedule}. It runs
 * Backup.runSync off the main thread and asks for a reschedule only after a network or server
 * failure or a failed verification.
 */
public class BackupJob extends JobService {

    /** The running worker; stale worker callbacks compare against it first. */
    private Thread worker;
    /** Posts the worker's result back to the main thread. */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the system no work is pending, so jobFinished is never expected
        // for this start.
        if (!Backup.available(this)) {
            // No Drive backup in this build.
            return false;
        }
        worker = new Thread(() -> {
            boolean network = false;
            try {
                // The typed failure is recorded by Backup.recordError before it reaches this catch.
                DriveBackup.Result result = Backup.runSync(getApplicationContext());
                for (String problem : result.problems) {
                    // A verify-failed problem line is treated like a network error, so the
                    // scheduler retries the job.
                    if (problem.startsWith("verify-failed:")) {
                        network = true;
                        break;
                    }
                }
            } catch (DriveBackup.Fail e) {
                // Only these two codes ask for a reschedule; auth-class codes have already
                // cancelled the job inside recordError.
                network = e.code.equals("network") || e.code.equals("server");
            } catch (Exception ignored) {
                // Any other failure finishes the job without a reschedule.
            }
            boolean reschedule = network;
            Thread self = Thread.currentThread();
            main.post(() -> {
                if (worker != self) return; // stopped — onStopJob already cleared the worker
                worker = null;
                jobFinished(params, reschedule);
            });
        });
        worker.start();
        // true because the work continues on the worker and ends through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (worker != null) {
            // interrupt only sets a flag; the worker may keep running, and its later post is
            // dropped by the identity check.
            worker.interrupt();
            worker = null;
        }
        // Reschedule only while still connected and no reconnect is needed.
        return Backup.connected(this) && !Backup.reconnectNeeded(this);
    }
}
