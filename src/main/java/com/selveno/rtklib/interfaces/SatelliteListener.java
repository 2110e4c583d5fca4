package com.selveno.rtklib.interfaces;

import com.selveno.rtklib.satellite.SatelliteStatus;

/**
 * Receiver-specific listener for satellite status updates.
 * <p>
 * Provides pure satellite data independent of position fix.
 */
public interface SatelliteListener {

    /**
     * Called when satellite status has changed.
     *
     * @param status current satellite information
     */
    void onSatelliteStatusChanged(SatelliteStatus status);
}
