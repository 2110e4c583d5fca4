/*
 * Stores each app-wide setting under its own key in one private preferences file, with a
 * getter/setter pair per setting; a getter falls back to a fixed default until its setter has run
 * once.
 */
package com.selveno.rtk.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the app-wide settings of the settings screen in {@link SharedPreferences}. Nothing is
 * cached: every getter reads the stored value, so a new instance per read always sees the latest
 * change.
 */
public class SettingsStorage {

    /**
     * Renaming this file name or any key below leaves earlier saved values behind, so their
     * getters read the defaults again.
     */
    private static final String PREFS_NAME = "rtk_settings_prefs";
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_AUTO_START_SERVICE = "auto_start_service";
    private static final String KEY_MOCK_LOCATION = "mock_location";
    private static final String KEY_TCP_SERVER = "tcp_server";
    private static final String KEY_TCP_SERVER_PORT = "tcp_server_port";
    private static final String KEY_LOCATION_INTENT = "location_intent";
    private static final String KEY_STATUS_OVERLAY = "status_overlay";
    private static final String KEY_OVERLAY_TAP_ACTION = "overlay_tap_action";

    /** The NMEA-over-TCP port used until another one is saved. */
    public static final int DEFAULT_TCP_SERVER_PORT = 10110;

    private final SharedPreferences prefs;

    public SettingsStorage(Context context) {
        // Only the application context is used and the passed context is not kept, so building
        // this from an activity does not hold on to that activity.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 1 = light, 2 = dark, anything else follows the system. */
    public int getThemeMode() {
        // With nothing saved, 0 is returned, which follows the system.
        return prefs.getInt(KEY_THEME_MODE, 0);
    }

    public void setThemeMode(int themeMode) {
        // apply() makes the new value visible to getters at once but writes it to disk in the
        // background, and reports no write failure; every setter here works the same way.
        prefs.edit().putInt(KEY_THEME_MODE, themeMode).apply();
    }

    public boolean isAutoStartServiceEnabled() {
        return prefs.getBoolean(KEY_AUTO_START_SERVICE, false);
    }

    public void setAutoStartServiceEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_START_SERVICE, enabled).apply();
    }

    public boolean isMockLocationEnabled() {
        return prefs.getBoolean(KEY_MOCK_LOCATION, false);
    }

    public void setMockLocationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_MOCK_LOCATION, enabled).apply();
    }

    public boolean isTcpServerEnabled() {
        return prefs.getBoolean(KEY_TCP_SERVER, false);
    }

    public void setTcpServerEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_TCP_SERVER, enabled).apply();
    }

    public int getTcpServerPort() {
        // No range check: whatever int was saved, even 0 or 70000, is returned as is.
        return prefs.getInt(KEY_TCP_SERVER_PORT, DEFAULT_TCP_SERVER_PORT);
    }

    public void setTcpServerPort(int port) {
        prefs.edit().putInt(KEY_TCP_SERVER_PORT, port).apply();
    }

    public boolean isLocationIntentEnabled() {
        return prefs.getBoolean(KEY_LOCATION_INTENT, false);
    }

    public void setLocationIntentEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_LOCATION_INTENT, enabled).apply();
    }

    public boolean isStatusOverlayEnabled() {
        return prefs.getBoolean(KEY_STATUS_OVERLAY, false);
    }

    public void setStatusOverlayEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_STATUS_OVERLAY, enabled).apply();
    }

    /** Stored by ordinal; an unknown ordinal falls back to {@link OverlayTapAction#OPEN_APP}. */
    public OverlayTapAction getOverlayTapAction() {
        // The saved value is a position in the enum's declaration order, so reordering or
        // inserting constants changes what an old value means; for example, a saved 5 with only 3
        // constants gives OPEN_APP.
        int ordinal = prefs.getInt(KEY_OVERLAY_TAP_ACTION, OverlayTapAction.OPEN_APP.ordinal());
        OverlayTapAction[] actions = OverlayTapAction.values();
        return ordinal >= 0 && ordinal < actions.length ? actions[ordinal] : OverlayTapAction.OPEN_APP;
    }

    public void setOverlayTapAction(OverlayTapAction action) {
        // A null action throws NullPointerException here, before anything is written.
        prefs.edit().putInt(KEY_OVERLAY_TAP_ACTION, action.ordinal()).apply();
    }
}
