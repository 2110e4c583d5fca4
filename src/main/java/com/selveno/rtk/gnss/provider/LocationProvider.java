/*
 * A GnssProvider subclass whose connect, disconnect, correction-data and command overrides all
 * have empty bodies, so none of these calls has any effect here.
 */
package com.selveno.rtk.gnss.provider;

import android.content.Context;

import com.selveno.rtk.gnss.GnssProvider;

public class LocationProvider extends GnssProvider {

    public LocationProvider(GnssListener gnssListener, Context context) {
        super(gnssListener, context);
    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void sendCorrectionData(byte[] data, int length) {

    }

    @Override
    public void sendCommand(byte[] command) {

    }
}
