package com.selveno.rtk.service;

/**
 * The supported external GNSS receivers, plus the device's own built-in GNSS chip
 * ({@link #INTERNAL_GNSS_RECEIVER}).
 */
public enum GnssReceiverType {
    /**
     * Stored receiver profiles keep these names; renaming a constant breaks loading them.
     */
    X6_PRO_GNSS_RECEIVER,
    RT8_GNSS_RECEIVER,
    INTERNAL_GNSS_RECEIVER
}
