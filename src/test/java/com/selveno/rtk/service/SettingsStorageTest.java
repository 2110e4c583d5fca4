/*
 * Checks SettingsStorage defaults on empty preferences and its fallback when the stored tap action
 * holds an unknown value.
 */
package com.selveno.rtk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshSettingsUseTheNmeaPortAndKeepOutputsOff() {
        SettingsStorage settings = new SettingsStorage(context);

        // 10110 is the expected default server port.
        assertEquals(10110, settings.getTcpServerPort());
        assertEquals(0, settings.getThemeMode());
        assertEquals(OverlayTapAction.OPEN_APP, settings.getOverlayTapAction());
        // One assertion over all flags: it fails if any is on, without saying which.
        assertFalse(settings.isMockLocationEnabled() || settings.isTcpServerEnabled()
                || settings.isLocationIntentEnabled() || settings.isStatusOverlayEnabled()
                || settings.isAutoStartServiceEnabled());
    }

    @Test
    public void unknownStoredTapActionFallsBackToOpenApp() {
        // Written with commit so the value is stored before the storage reads it.
        context.getSharedPreferences("rtk_settings_prefs", Context.MODE_PRIVATE).edit()
                .putInt("overlay_tap_action", 7).commit();

        // An unknown stored number maps to OPEN_APP instead of failing.
        assertEquals(OverlayTapAction.OPEN_APP, new SettingsStorage(context).getOverlayTapAction());
    }
}
