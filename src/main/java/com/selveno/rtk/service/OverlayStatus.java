/*
 * Carries one set of display values as a single object: every field is final and is set once in
 * the constructor, which takes all nineteen values in field order. Boxed Double fields can be
 * null, so a missing value can be told apart from zero, while the int, long and boolean fields
 * always hold a value.
 */
package com.selveno.rtk.service;

/**
 * Immutable snapshot of position, satellite, NTRIP and TCP server state for the overlay.
 */
public final class OverlayStatus {

    // receiver / fix
    public final boolean hasFix;
    public final String fixLabel;
    /**
     * Boxed so that null can mean no value; the constructor stores whatever is passed, including
     * null.
     */
    public final Double horizontalAccuracy;

    // coordinates
    public final Double latitude;
    public final Double longitude;

    // altitude (HAE = ellipsoid height, MSL = mean sea level)
    public final Double altitudeHae;
    public final Double altitudeMsl;

    // satellites
    public final int satellitesUsed;
    public final int satellitesInView;

    public final String receiverName;
    /**
     * A String, not an enum, so any label the caller builds is stored as it is.
     */
    public final String gnssState;

    // NTRIP
    public final String ntripState;
    public final String mountpoint;
    public final long ntripBytesReceived;

    public final boolean mockLocationActive;

    // TCP server
    public final boolean tcpServerActive;
    public final int tcpPort;
    public final int tcpClients;

    public final boolean locationIntentActive;

    /**
     * Arguments are positional and several share a type, such as the five adjacent Doubles from
     * horizontalAccuracy to altitudeMsl, so swapping two of them still compiles.
     */
    public OverlayStatus(
            boolean hasFix,
            String fixLabel,
            Double horizontalAccuracy,
            Double latitude,
            Double longitude,
            Double altitudeHae,
            Double altitudeMsl,
            int satellitesUsed,
            int satellitesInView,
            String receiverName,
            String gnssState,
            String ntripState,
            String mountpoint,
            long ntripBytesReceived,
            boolean mockLocationActive,
            boolean tcpServerActive,
            int tcpPort,
            int tcpClients,
            boolean locationIntentActive
    ) {
        this.hasFix = hasFix;
        this.fixLabel = fixLabel;
        this.horizontalAccuracy = horizontalAccuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitudeHae = altitudeHae;
        this.altitudeMsl = altitudeMsl;
        this.satellitesUsed = satellitesUsed;
        this.satellitesInView = satellitesInView;
        this.receiverName = receiverName;
        this.gnssState = gnssState;
        this.ntripState = ntripState;
        this.mountpoint = mountpoint;
        this.ntripBytesReceived = ntripBytesReceived;
        this.mockLocationActive = mockLocationActive;
        this.tcpServerActive = tcpServerActive;
        this.tcpPort = tcpPort;
        this.tcpClients = tcpClients;
        this.locationIntentActive = locationIntentActive;
    }
}
