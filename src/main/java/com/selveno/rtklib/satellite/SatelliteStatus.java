package com.selveno.rtklib.satellite;

import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of the satellite state and precision metrics from a GNSS receiver.
 * <p>
 * The satellite list is unmodifiable.
 * </p>
 */
public class SatelliteStatus {

    /**
     * GPS fix quality reported by NMEA GSA sentences.
     * <p>
     * {@link #getDisplayLabel()} returns the capitalised label preferred for the UI.
     * </p>
     */
    public enum FixType {
        NO_FIX,
        FIX_2D,
        FIX_3D;

        /** Capitalised label suitable for display in the UI. */
        public String getDisplayLabel() {
            switch (this) {
                case NO_FIX: return "No Fix";
                case FIX_2D: return "2D Fix";
                case FIX_3D: return "3D Fix";
                default: return toString();
            }
        }
    }

    private final List<Satellite> satellites;
    private final FixType fixType;
    /** Position Dilution of Precision — overall accuracy indicator (lower is better). */
    private final Double pdop;
    /** Horizontal Dilution of Precision — horizontal accuracy indicator (lower is better). */
    private final Double hdop;
    /** Vertical Dilution of Precision — altitude accuracy indicator (lower is better). */
    private final Double vdop;

    public SatelliteStatus(List<Satellite> satellites,
                           FixType fixType,
                           Double pdop,
                           Double hdop,
                           Double vdop) {
        this.satellites = Collections.unmodifiableList(satellites);
        this.fixType = fixType;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    /** @return Unmodifiable list of all visible satellites. */
    public List<Satellite> getSatellites() { return satellites; }

    public FixType getFixType() { return fixType; }

    /** @return PDOP, or {@code null} if not available. */
    public Double getPdop() { return pdop; }

    /** @return HDOP, or {@code null} if not available. */
    public Double getHdop() { return hdop; }

    /** @return VDOP, or {@code null} if not available. */
    public Double getVdop() { return vdop; }

    /** @return Number of satellites currently visible. */
    public int getSatellitesInView() { return satellites.size(); }

    /** @return Number of satellites contributing to the current fix solution. */
    public int getSatellitesUsed() {
        int count = 0;
        for (Satellite s : satellites) {
            if (s.isUsedInFix()) count++;
        }
        return count;
    }
}
