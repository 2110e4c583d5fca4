/*
 * Robolectric tests of app startup. They check that a launch through AppHost binds the service and
 * shows the empty receiver list, that the crash handler writes one report for an uncaught
 * exception, and that a stored theme mode is applied when the application is created.
 */
package com.selveno.rtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.selveno.rtk.service.SettingsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsReceiverListAndBindsService() {
        // No receiver is stored, so the list shows its empty state.
        MainActivity activity = new AppHost().start();

        assertNotNull(activity.getService());
        assertEquals("v2.1.1", ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());
        TextView empty = activity.findViewById(R.id.emptyStateView);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void uncaughtExceptionLeavesCrashReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The application installed the crash handler at startup; the test only checks its type
        // before replacing it.
        assertTrue(handler instanceof CrashReportHandler);
        // The application of each earlier test in this JVM chained its own handler, and each
        // writes into this test's files, a second apart at times. One handler is kept.
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashReportHandler.install(app);
        handler = Thread.getDefaultUncaughtExceptionHandler();

        // Calls the handler directly on the test thread, so the report is written before the next
        // line runs.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        File[] reports = new File(app.getExternalFilesDir(null), "crash_reports").listFiles();
        // Exactly one file is expected, which holds only because a single handler is installed.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()));
        assertTrue(report.contains("IllegalStateException: boom"));
    }

    @Test
    public void storedThemeIsAppliedAtStart() {
        RtkApplication app = (RtkApplication) RuntimeEnvironment.getApplication();
        // Mode 2 stands for dark in SettingsStorage.
        new SettingsStorage(app).setThemeMode(2);

        // The application was created before the setting was stored, so onCreate runs again to
        // pick it up.
        app.onCreate();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
