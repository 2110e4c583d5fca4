/*
 * Outcomes of NMEA data detection, reported with a message through GnssListener.onGnssNmeaState.
 */
package com.selveno.rtk.gnss;

public enum GnssNmeaState {

    NMEA_SEARCHING,

    NMEA_SUCCESS,

    NMEA_FAILED,

    NMEA_EXCEPTION,
}
