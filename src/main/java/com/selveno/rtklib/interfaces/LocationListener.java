package com.selveno.rtklib.interfaces;

import com.selveno.rtklib.location.Location;

/**
 * Receiver-specific listener for enriched location updates.
 * <p>
 * Delivers GNSS data as a single {@link Location} object.
 */
public interface LocationListener {

    /**
     * Called when a new enriched location is available.
     *
     * @param location the enriched location with GNSS data
     */
    void onLocationChanged(Location location);
}
