/*
 * Runs once when the app process starts, installing the crash report handler and then applying the
 * stored theme choice as AppCompat's default night mode.
 */
package com.selveno.rtk;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.selveno.rtk.service.SettingsStorage;

public class RtkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReportHandler.install(this);
        applyThemeMode();
    }

    private void applyThemeMode() {
        SettingsStorage settings = new SettingsStorage(this);
        // Setting this in Application.onCreate puts it in place before any activity is created, so
        // every screen starts in the chosen mode.
        AppCompatDelegate.setDefaultNightMode(resolveNightMode(settings.getThemeMode()));
    }

    // Stored theme mode: 1 = light, 2 = dark, anything else follows the system.
    private int resolveNightMode(int themeMode) {
        switch (themeMode) {
            case 1:
                return AppCompatDelegate.MODE_NIGHT_NO;
            case 2:
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }
}
