/*
 * Records uncaught exceptions as text reports and then passes them on. install makes a new handler
 * the process-wide default. The constructor captures whichever default was set before it, so that
 * earlier handler still runs after the report is written. Each report goes into a crash_reports
 * folder under the app's external files directory. It holds the thread name, the app version, the
 * device and the full stack trace.
 */
package com.selveno.rtk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashReportHandler";
    private static final String CRASH_DIR_NAME = "crash_reports";

    private final Context appContext;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Context context) {
        this.appContext = context.getApplicationContext();
        // Captured at construction, so install has to run before anything else replaces the
        // default. Calling install twice chains the second handler to the first, and each writes
        // its own report.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void install(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(context));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while writing is logged and swallowed, so the captured handler below is
        // still reached.
        try {
            writeCrashReport(thread, ex);
        } catch (Exception e) {
            Log.e(TAG, "uncaughtException: failed to write crash report", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeCrashReport(Thread thread, Throwable ex) {
        File crashDir = new File(appContext.getExternalFilesDir(null), CRASH_DIR_NAME);
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The name has one-second resolution. Two crashes in the same second get the same name,
        // and FileWriter truncates, so the later report replaces the earlier one.
        String filename = "crash_" + timestamp + ".txt";
        File crashFile = new File(crashDir, filename);

        StringWriter stringWriter = new StringWriter();
        // The trace, including any causes, is rendered into memory first so it can be written to
        // the file in one call.
        ex.printStackTrace(new PrintWriter(stringWriter));

        try (FileWriter writer = new FileWriter(crashFile)) {
            writer.write("=== Crash Report ===\n");
            writer.write("Timestamp: " + new Date() + "\n");
            writer.write("Thread: " + thread.getName() + "\n");
            writer.write("App Version: " + BuildConfig.VERSION_NAME + "\n");
            writer.write("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            writer.write("\n=== Stack Trace ===\n");
            writer.write(stringWriter.toString());
            Log.i(TAG, "writeCrashReport: saved to " + crashFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "writeCrashReport: failed to write file", e);
        }
    }
}
