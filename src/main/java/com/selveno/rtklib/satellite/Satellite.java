package com.selveno.rtklib.satellite;

import com.selveno.rtklib.enums.GnssConstellation;

/**
 * Immutable representation of a single GNSS satellite visible to the receiver.
 * <p>
 * {@code elevation}, {@code azimuth} and {@code snr} may be {@code null}
 * when the receiver does not report those fields.
 * </p>
 */
public class Satellite {

    private final int prn;
    private final GnssConstellation constellation;
    /** Elevation in degrees, or {@code null} if not available. */
    private final Integer elevation;
    /** Azimuth in degrees, or {@code null} if not available. */
    private final Integer azimuth;
    /** Signal-to-noise ratio in dB-Hz, or {@code null} if not tracking. */
    private final Integer snr;
    private final boolean usedInFix;

    public Satellite(int prn,
                     GnssConstellation constellation,
                     Integer elevation,
                     Integer azimuth,
                     Integer snr,
                     boolean usedInFix) {
        this.prn = prn;
        this.constellation = constellation;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.snr = snr;
        this.usedInFix = usedInFix;
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public int getPrn() { return prn; }
    public GnssConstellation getConstellation() { return constellation; }
    /** @return Elevation in degrees, or {@code null} if unavailable. */
    public Integer getElevation() { return elevation; }
    /** @return Azimuth in degrees, or {@code null} if unavailable. */
    public Integer getAzimuth() { return azimuth; }
    /** @return SNR in dB-Hz, or {@code null} if not tracking. */
    public Integer getSnr() { return snr; }
    public boolean isUsedInFix() { return usedInFix; }

    @Override
    public String toString() {
        return "Satellite{prn=" + prn
                + ", constellation=" + constellation
                + ", elevation=" + elevation
                + ", azimuth=" + azimuth + "" + snr
                + ", used=" + usedInFix + "}";
    }
}
