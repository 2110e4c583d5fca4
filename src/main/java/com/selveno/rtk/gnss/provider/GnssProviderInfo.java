package com.selveno.rtk.gnss.provider;

/**
 * Immutable container holding GNSS receiver "device info".
 */
public class GnssProviderInfo {

    private final String manufacturer;
    private final String hardware;
    private final String firmware;
    private final String protocol;
    private final String module;
    private final String features;
    private final String antennaStatus;
    private final String antennaSupervisor;
    private final String productFamily;

    /**
     * Creates a new immutable receiver-info object.
     *
     * @param manufacturerName receiver manufacturer
     * @param hardwareVersion  hardware revision string
     * @param firmwareVersion  firmware revision string
     * @param protocolVersion  protocol version string
     * @param moduleName       module name
     * @param featureList      feature list
     * @param antennaState     antenna status text
     * @param antennaSupervisor antenna supervisor text
     * @param productSeries    product family
     */
    public GnssProviderInfo(String manufacturerName,
                        String hardwareVersion,
                        String firmwareVersion,
                        String protocolVersion,
                        String moduleName,
                        String featureList,
                        String antennaState,
                        String antennaSupervisor,
                        String productSeries) {

        // Values are stored exactly as passed. An empty string and null stay distinct here.
        this.manufacturer = manufacturerName;
        this.hardware = hardwareVersion;
        this.firmware = firmwareVersion;
        this.protocol = protocolVersion;
        this.module = moduleName;
        this.features = featureList;
        this.antennaStatus = antennaState;
        this.antennaSupervisor = antennaSupervisor;
        this.productFamily = productSeries;
    }

    public String getManufacturer() { return manufacturer; }
    public String getHardware() { return hardware; }
    public String getFirmware() { return firmware; }
    public String getProtocol() { return protocol; }
    public String getModule() { return module; }
    public String getFeatures() { return features; }
    public String getAntennaStatus() { return antennaStatus; }
    public String getAntennaSupervisor() { return antennaSupervisor; }
    public String getProductFamily() { return productFamily; }

    /**
     * Each value is wrapped in single quotes, so a null field prints as 'null'. That cannot be
     * told apart from a field holding the text "null". The prefix is GnssReceiverInfo, not this
     * class's name.
     */
    @Override
    public String toString() {
        return "GnssReceiverInfo{" +
                "manufacturer='" + manufacturer + '\'' +
                ", hardware='" + hardware + '\'' +
                ", firmware='" + firmware + '\'' +
                ", protocol='" + protocol + '\'' +
                ", module='" + module + '\'' +
                ", features='" + features + '\'' +
                ", antennaStatus='" + antennaStatus + '\'' +
                ", antennaSupervisor='" + antennaSupervisor + '\'' +
                ", productFamily='" + productFamily + '\'' +
                '}';
    }
}
