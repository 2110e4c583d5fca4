/*
 * Mutable profile of one configured GNSS receiver: its id, name, receiver type, baud rate, antenna
 * height, location source and auto-connect flag, held in plain fields with getters and setters
 * that do no validation.
 */
package com.selveno.rtk.service;

import com.selveno.rtklib.enums.LocationSource;

import java.util.UUID;

/**
 * A saved GNSS receiver profile that a user has configured;
 * persisted by {@link GnssReceiverStorage}.
 */
public class GnssReceiver {

    /** Per-profile id, randomly generated on creation. */
    private String id = UUID.randomUUID().toString();
    private String name;
    /**
     * Null until set; isInternal then returns false.
     */
    private GnssReceiverType gnssReceiverType;
    private int baudrate;

    private double antennaHeight;
    private LocationSource locationSource;
    private boolean autoConnect;

    public String getId() {
        return id;
    }

    /**
     * Replaces the random id given at construction; GnssReceiverStorage calls this when rebuilding
     * a stored profile, so its id matches the saved one.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GnssReceiverType getGnssReceiverType() {
        return gnssReceiverType;
    }

    public void setGnssReceiverType(GnssReceiverType gnssReceiverType) {
        this.gnssReceiverType = gnssReceiverType;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public double getAntennaHeight() {
        return antennaHeight;
    }

    public void setAntennaHeight(double antennaHeight) {
        this.antennaHeight = antennaHeight;
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    public void setLocationSource(LocationSource locationSource) {
        this.locationSource = locationSource;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * Enum constants are single instances, so == compares the type exactly; a null type gives
     * false.
     */
    public boolean isInternal() {
        return gnssReceiverType == GnssReceiverType.INTERNAL_GNSS_RECEIVER;
    }
}
