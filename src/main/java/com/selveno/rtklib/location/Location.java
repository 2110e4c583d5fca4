package com.selveno.rtklib.location;

/**
 * Represents a GNSS position fix with high-precision data support.
 * 
 * <p>This class provides comprehensive location data including position,
 * altitude (MSL and HAE), fix quality, DOP values, and raw NMEA data.
 * It supports RTK corrections detection and provides utility methods
 * for common operations.</p>
 */
public class Location {

    /**
     * Latitude, longitude, altitudeHae, speed, course, accuracies and UTC time stay mutable after
     * build, so whoever holds a Location can change it.
     */
    private double latitude;
    private double longitude;
    private final double altitudeMsl;
    private double altitudeHae;
    private final double geoidHeight;
    private final int fixQuality;
    private final int satellitesUsed;
    private final double hdop;
    private final double pdop;
    private final double vdop;
    /**
     * Null here means the value was never reported, as opposed to a reported zero.
     */
    private Double speed;
    private Double course;
    private Double horizontalAccuracy;
    private Double verticalAccuracy;
    private String utcTime;
    private final String rawGgaSentence;

    private Location(Builder builder) {
        // A missing latitude or longitude becomes 0.0, which cannot be told apart from a real
        // position on the equator or prime meridian. Check Builder.hasPosition() before building.
        this.latitude = builder.latitude != null ? builder.latitude : 0.0;
        this.longitude = builder.longitude != null ? builder.longitude : 0.0;
        this.altitudeMsl = builder.altitudeMsl;
        this.altitudeHae = builder.altitudeHae;
        this.geoidHeight = builder.geoidHeight;
        this.fixQuality = builder.fixQuality;
        this.satellitesUsed = builder.satellitesUsed;
        this.hdop = builder.hdop;
        this.pdop = builder.pdop;
        this.vdop = builder.vdop;
        this.speed = builder.speed;
        this.course = builder.course;
        this.horizontalAccuracy = builder.horizontalAccuracy;
        this.verticalAccuracy = builder.verticalAccuracy;
        this.utcTime = builder.utcTime;
        this.rawGgaSentence = builder.rawGgaSentence;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitudeMsl() { return altitudeMsl; }

    /**
     * Gets the altitude above the WGS84 ellipsoid (Height Above Ellipsoid).
     */
    public double getAltitudeHae() { return altitudeHae; }

    /**
     * Gets the geoid height (difference between WGS84 ellipsoid and MSL).
     */
    public double getGeoidHeight() { return geoidHeight; }

    /**
     * Gets altitude. Returns the MSL altitude.
     * Use {@link #getAltitudeMsl()} or {@link #getAltitudeHae()} for explicit access.
     */
    public double getAltitude() { return altitudeMsl; }

    public int getFixQuality() { return fixQuality; }

    /**
     * Gets a human-readable label for the fix quality.
     */
    public String getFixQualityLabel() {
        // The codes are the GGA fix quality indicator values 0 to 8. Any other value is shown with
        // its number so it is not lost.
        switch (fixQuality) {
            case 0: return "No Fix";
            case 1: return "GPS";
            case 2: return "DGPS";
            case 3: return "PPS";
            case 4: return "RTK Fixed";
            case 5: return "RTK Float";
            case 6: return "Dead Reckoning";
            case 7: return "Manual";
            case 8: return "Simulation";
            default: return "Unknown (" + fixQuality + ")";
        }
    }

    public int getSatellitesUsed() { return satellitesUsed; }
    public double getHdop() { return hdop; }
    public Double getSpeed() { return speed; }
    public Double getCourse() { return course; }
    public Double getHorizontalAccuracy() { return horizontalAccuracy; }
    public Double getVerticalAccuracy() { return verticalAccuracy; }
    public void setHorizontalAccuracy(Double acc) { this.horizontalAccuracy = acc; }
    public void setVerticalAccuracy(Double acc) { this.verticalAccuracy = acc; }
    public String getUtcTime() { return utcTime; }

    /**
     * Gets the raw GGA NMEA sentence that produced this fix.
     */
    public String getRawGgaSentence() { return rawGgaSentence; }

    /**
     * Checks if this location has a valid fix.
     */
    public boolean hasFix() { return fixQuality > 0; }

    /**
     * Gets the Position Dilution of Precision (PDOP).
     */
    public double getPdop() { return pdop; }

    /**
     * Gets the Vertical Dilution of Precision (VDOP).
     */
    public double getVdop() { return vdop; }

    /**
     * Checks if this location has an RTK fixed solution (fix quality = 4).
     * This is the highest accuracy RTK solution.
     */
    public boolean isRtkFixed() { return fixQuality == 4; }

    /**
     * Checks if this location has an RTK float solution (fix quality = 5).
     */
    public boolean isRtkFloat() { return fixQuality == 5; }

    /**
     * Changing the position does not touch rawGgaSentence, so the two may stop matching.
     */
    public void setLatitude(double lat) { this.latitude = lat; }

    public void setLongitude(double lon) { this.longitude = lon; }

    /**
     * Only HAE changes here. altitudeMsl and geoidHeight stay put, so HAE = MSL + geoid height may
     * stop holding.
     */
    public void setAltitudeHae(double hae) { this.altitudeHae = hae; }

    public void setSpeed(Double speed) { this.speed = speed; }

    public void setCourse(Double course) { this.course = course; }

    public void setUtcTime(String utcTime) { this.utcTime = utcTime; }

    @Override
    public String toString() {
        // Speed, course, PDOP, VDOP, UTC time and the raw sentence are left out of this text.
        return "Location{lat=" + latitude + ", lon=" + longitude +
               ", altMSL=" + altitudeMsl + ", altHAE=" + altitudeHae +
               ", geoidHeight=" + geoidHeight +
               ", fixQuality=" + fixQuality + ", satellites=" + satellitesUsed +
               ", hdop=" + hdop + ", hAcc=" + horizontalAccuracy +
               ", vAcc=" + verticalAccuracy + "}";
    }

    /**
     * Builder class for constructing Location instances.
     */
    public static class Builder {
        /**
         * These are boxed so that null can mean "never set", which hasPosition() relies on.
         */
        private Double latitude;
        private Double longitude;
        /**
         * Primitive fields read as 0 until they are set.
         */
        private double altitudeMsl;
        private double altitudeHae;
        private double geoidHeight;
        private int fixQuality;
        private int satellitesUsed;
        private double hdop;
        private double pdop;
        private double vdop;
        private Double speed;
        private Double course;
        private Double horizontalAccuracy;
        private Double verticalAccuracy;
        private String utcTime;
        private String rawGgaSentence;

        /**
         * Sets the UTC time of the fix.
         * @param utcTime the UTC time string from NMEA sentence
         * @return this Builder for method chaining
         */
        public Builder utcTime(String utcTime) {
            this.utcTime = utcTime;
            return this;
        }

        /**
         * Sets the latitude of the location.
         * @param lat the latitude value
         * @return this Builder for method chaining
         */
        public Builder latitude(Double lat) {
            // A null argument is ignored, so an empty coordinate field keeps the previous latitude
            // instead of clearing it.
            if (lat != null) this.latitude = lat;
            return this;
        }

        /**
         * Sets the longitude of the location.
         * @param lon the longitude value
         * @return this Builder for method chaining
         */
        public Builder longitude(Double lon) {
            if (lon != null) this.longitude = lon;
            return this;
        }

        public Builder altitudeMsl(double alt) { this.altitudeMsl = alt; return this; }
        public Builder altitudeHae(double hae) { this.altitudeHae = hae; return this; }
        public Builder geoidHeight(double height) { this.geoidHeight = height; return this; }
        public Builder fixQuality(int fixQuality) { this.fixQuality = fixQuality; return this; }
        public Builder satellitesUsed(int satellitesUsed) { this.satellitesUsed = satellitesUsed; return this; }
        public Builder hdop(double hdop) { this.hdop = hdop; return this; }
        public Builder pdop(double pdop) { this.pdop = pdop; return this; }
        public Builder vdop(double vdop) { this.vdop = vdop; return this; }
        public Builder speed(Double speed) { this.speed = speed; return this; }
        public Builder course(Double course) { this.course = course; return this; }
        public Builder horizontalAccuracy(Double acc) { this.horizontalAccuracy = acc; return this; }
        public Builder verticalAccuracy(Double acc) { this.verticalAccuracy = acc; return this; }
        public Builder rawGgaSentence(String raw) { this.rawGgaSentence = raw; return this; }

        /**
         * Checks whether a valid latitude/longitude position has been set.
         *
         * @return {@code true} if both latitude and longitude have been assigned
         */
        public boolean hasPosition() {
            // Once both are set this stays true, because null arguments never clear them.
            return latitude != null && longitude != null;
        }

        /**
         * Builds the Location instance.
         * @return a new Location object
         */
        public Location build() { return new Location(this); }
    }
}
