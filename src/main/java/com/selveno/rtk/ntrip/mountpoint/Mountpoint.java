/*
 * Mutable holder for one source-table entry shown in the mountpoint list. All four values are kept
 * as display strings. The dialog builds latLng by joining latitude and longitude with a comma and
 * a space.
 */
package com.selveno.rtk.ntrip.mountpoint;

public class Mountpoint {

    /**
     * The dialog fills this from field index 2 of an STR line and fills mountPoint from index 1,
     * so the two are easy to swap by mistake.
     */
    private String identifier;
    private String mountPoint;
    private String country;
    private String latLng;

    public Mountpoint(String identifier, String mountPoint, String country, String latLng) {
        this.identifier = identifier;
        this.mountPoint = mountPoint;
        this.country = country;
        this.latLng = latLng;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLatLng() {
        return latLng;
    }

    public void setLatLng(String latLng) {
        this.latLng = latLng;
    }
}
