package com.selveno.rtklib.enums;

/**
 * Represents the source NMEA sentence to use as the primary location source.
 */
public enum LocationSource {
    /** GGA - GPS Fix Data */
    GGA,
    /** GNS - GNSS Fix Data (multi-constellation) */
    GNS
}
