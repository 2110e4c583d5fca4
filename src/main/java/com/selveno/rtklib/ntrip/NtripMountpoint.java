/*
 * Holds one STR row of an NTRIP sourcetable, built by NtripClient.parseSourceTable with the fields
 * in sourcetable order and read back through getters.
 */
package com.selveno.rtklib.ntrip;

public class NtripMountpoint {

    private final String mountpoint;
    private final String identifier;

    private final String format;
    private final String formatDetails;
    private final String carrier;
    private final String navSystem;

    private final String network;
    private final String countryCode;

    /**
     * Null when the sourcetable field was empty or not a valid number, so callers must check
     * before unboxing.
     */
    private final Double latitude;
    private final Double longitude;
    /**
     * True only when the sourcetable field was exactly "1".
     */
    private final boolean nmeaRequired;

    /**
     * Zero when the field was empty or not an integer, as is bitrate.
     */
    private final int solution;
    private final String generator;
    private final String compressionEncryption;
    private final String authentication;
    /**
     * True unless the sourcetable field was "N" in either case, so an empty field also counts as a
     * fee.
     */
    private final boolean fee;
    private final int bitrate;
    private final String misc;

    /**
     * Stores every value as given, without checks, and all fields are final, so an instance never
     * changes after construction.
     */
    public NtripMountpoint(String mountpoint, String identifier,
                           String format, String formatDetails,
                           String carrier, String navSystem,
                           String network, String countryCode,
                           Double latitude, Double longitude,
                           boolean nmeaRequired,
                           int solution, String generator,
                           String compressionEncryption,
                           String authentication,
                           boolean fee, int bitrate, String misc) {
        this.mountpoint = mountpoint;
        this.identifier = identifier;
        this.format = format;
        this.formatDetails = formatDetails;
        this.carrier = carrier;
        this.navSystem = navSystem;
        this.network = network;
        this.countryCode = countryCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.nmeaRequired = nmeaRequired;
        this.solution = solution;
        this.generator = generator;
        this.compressionEncryption = compressionEncryption;
        this.authentication = authentication;
        this.fee = fee;
        this.bitrate = bitrate;
        this.misc = misc;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFormat() {
        return format;
    }

    public String getFormatDetails() {
        return formatDetails;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getNavSystem() {
        return navSystem;
    }

    public String getNetwork() {
        return network;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isNmeaRequired() {
        return nmeaRequired;
    }

    public int getSolution() {
        return solution;
    }

    public String getGenerator() {
        return generator;
    }

    public String getCompressionEncryption() {
        return compressionEncryption;
    }

    public String getAuthentication() {
        return authentication;
    }

    public boolean isFeeRequired() {
        return fee;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getMisc() {
        return misc;
    }

    @Override
    public String toString() {
        // Shows only mountpoint, format and network, plus the fee flag as the German word
        // "kostenpflichtig" when a fee applies and "kostenlos" otherwise.
        return "NtripMountpoint{"
                + mountpoint + ", " + format
                + ", " + network
                + ", " + (fee ? "kostenpflichtig" : "kostenlos")
                + "}";
    }
}
