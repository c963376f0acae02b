/*
 * Installs, from Application.onCreate, a process-wide default handler that first writes a
 * plain-text report. It then passes the same thread and throwable to whichever handler was
 * installed before it. The report goes to one file in the app's files directory and is replaced on
 * each crash. Any error while reporting is swallowed so the hand-off still happens.
 */
package com.lannorel.scanlite;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash visibility: an UncaughtExceptionHandler that writes the stack and device facts to
 * filesDir/crash.log, then hands the crash on to the previously installed handler.
 */
public class CrashApp extends Application {

    static final String CRASH_FILE = "crash.log";

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    static void install(Context context) {
        // Captured once at install time; the new handler closes over this value and forwards every
        // crash to it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Re-install is a no-op: chaining our handler to itself would recurse on the next
        // uncaught exception.
        if (previous != null
                && previous.getClass().getName().startsWith(CrashApp.class.getName())) {
            // The anonymous handler's class name is CrashApp followed by $ and a number, so the
            // prefix test recognises a handler already installed here.
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    write(context, thread, throwable);
                } catch (Throwable ignored) {
                    // A failed report must not keep the crash from the handler below.
                }
                // Hand on to the previous handler, or end the process ourselves.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    private static void write(Context context, Thread thread, Throwable throwable)
            throws Exception {
        StringWriter stack = new StringWriter();
        // The full stack, including causes, is rendered into a string before the file is opened.
        throwable.printStackTrace(new PrintWriter(stack));
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure while looking up the package info, of whatever kind, yields the
            // placeholder ? instead.
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (Throwable t) {
            version = "?";
        }
        // The timestamp uses a fixed US-locale pattern in the device's time zone, so its digits
        // and layout do not vary with the user's locale.
        String report = "DocuRay crash\n"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + "\nversion: " + version
                + "\npackage: " + context.getPackageName()
                + "\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nthread: " + thread.getName()
                + "\n\n" + stack.toString();
        // Overwrites any earlier report: only the latest crash is kept.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), CRASH_FILE), false);
        try {
            // Encoded as UTF-8 explicitly, so the file does not depend on the platform's default
            // charset.
            out.write(report.getBytes("UTF-8"));
            out.flush();
        } finally {
            // finally closes the stream even when the write fails; that failure then propagates to
            // the catch in the handler.
            out.close();
        }
    }
}
