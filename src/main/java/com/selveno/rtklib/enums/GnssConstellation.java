package com.selveno.rtklib.enums;

/**
 * GNSS constellation types used for satellite classification.
 */
public enum GnssConstellation {
    GPS,        // US GPS
    GLONASS,    // Russian GLONASS
    GALILEO,    // EU Galileo
    BEIDOU,     // Chinese BeiDou
    QZSS,       // Japanese QZSS
    IRNSS,      // Indian NavIC
    /**
     * SBAS augments other systems rather than providing standalone positioning.
     */
    SBAS,       // Satellite-Based Augmentation System
    UNKNOWN
}
