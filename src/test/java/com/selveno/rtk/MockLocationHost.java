package com.selveno.rtk;

import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's mock-location part, which Robolectric leaves out: a test provider's location is
 * delivered as that provider's location. While the app is not the chosen mock-location app, every
 * test-provider call throws, as Android does.
 */
@Implements(LocationManager.class)
public class MockLocationHost extends ShadowLocationManager {

    /** Set by a test; a test that clears it sets it again when it ends. */
    public static boolean mockAppSelected = true;

    private static void check() {
        if (!mockAppSelected) throw new SecurityException("not the mock location app");
    }

    @Implementation
    protected void addTestProvider(String provider, ProviderProperties properties) {
        check();
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        check();
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        check();
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        check();
        simulateLocation(location);
    }
}
