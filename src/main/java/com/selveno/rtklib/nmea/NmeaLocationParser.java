/*
 * Turns a stream of NMEA sentences into Location snapshots and SatelliteStatus reports for the
 * registered listeners. parse checks the checksum, splits the fields, takes the talker and message
 * type from the first field, and hands the fields to one handler per type. GGA and GNS each fill
 * their own Location.Builder. GST, RMC and GSA write into both builders, and the locationSource
 * setting picks which builder produces Locations. GSA records the PRNs used per system. Completed
 * GSV series are stored per talker and signal. Each GSA, and each completed GSV series, rebuilds
 * the whole satellite list from this shared state.
 */
package com.selveno.rtklib.nmea;

import com.selveno.rtklib.enums.GnssConstellation;
import com.selveno.rtklib.enums.LocationSource;
import com.selveno.rtklib.interfaces.GgaListener;
import com.selveno.rtklib.interfaces.LocationListener;
import com.selveno.rtklib.interfaces.SatelliteListener;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.satellite.Satellite;
import com.selveno.rtklib.satellite.SatelliteStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateful NMEA parser that assembles GGA-derived locations and GSV-derived
 * satellites independently.
 *
 * <p>GGA, RMC, GST and GNS contribute to the active {@code Location}; GSV merges across
 * talkers; GSA yields fix type and DOP values; other sentence types are ignored.
 *
 * <p>Checksum verification is performed on every sentence; sentences with an
 * invalid or missing checksum are silently discarded.
 */
public class NmeaLocationParser {

    /**
     * These ids key usedPrnsBySystem. GSA's system-id field (field 18) and systemIdFromTalker both
     * produce keys, and isUsed only matches when the two numberings agree.
     */
    private static final int SYS_UNKNOWN  = 0;
    private static final int SYS_GPS      = 1;
    private static final int SYS_GLONASS  = 2;
    private static final int SYS_GALILEO  = 3;
    private static final int SYS_BEIDOU   = 4;
    private static final int SYS_QZSS     = 5;
    private static final int SYS_NAVIC    = 6;

    private GgaListener ggaListener;
    private LocationListener locationListener;
    private SatelliteListener satelliteListener;

    /**
     * The builders keep every value between sentences, so each build() returns a snapshot that
     * mixes the newest GGA/GNS position with the latest GST, RMC and GSA values. Once a position
     * has been set, it stays set.
     */
    private final Location.Builder ggaBuilder = new Location.Builder();
    private final Location.Builder gnsBuilder = new Location.Builder();
    private LocationSource locationSource = LocationSource.GGA;

    /**
     * Both maps are keyed by "talker:signal", for example "GP:1". gsvInProgress holds a series
     * that is still being read, and satellitesBySignal holds the last complete series for each
     * key.
     */
    private final Map<String, List<SatInfo>> gsvInProgress   = new HashMap<>();
    private final Map<String, List<SatInfo>> satellitesBySignal = new HashMap<>();
    /**
     * Keys are SYS_* ids. SYS_UNKNOWN holds the PRNs from GSAs that carry no system id.
     */
    private final Map<Integer, Set<Integer>> usedPrnsBySystem  = new HashMap<>();
    /** The type of the sentence parsed before the current one, e.g. "GSA". */
    private String previousMsgType = "";

    /**
     * These values are overwritten by each GSA and reported with every SatelliteStatus. A null DOP
     * means the GSA field was empty.
     */
    private SatelliteStatus.FixType fixType = SatelliteStatus.FixType.NO_FIX;
    private Double pdop;
    private Double hdop;
    private Double vdop;
    /**
     * This is the only volatile field, so a write from another thread is seen by the next GGA or
     * GNS. The other state has no such guarantee.
     */
    private volatile double antennaHeightMeters = 0.0;

    /** Sets the antenna height correction in metres (default 0.0). */
    public void setAntennaHeight(double heightMeters) {
        this.antennaHeightMeters = heightMeters;
    }

    public double getAntennaHeight() {
        return antennaHeightMeters;
    }

    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

    public void setSatelliteListener(SatelliteListener listener) {
        this.satelliteListener = listener;
    }

    public void setGgaListener(GgaListener listener) {
        this.ggaListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        this.locationSource = source;
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    /**
     * Parses a single NMEA sentence and updates internal state.
     *
     * @param sentence raw NMEA sentence
     */
    public void parse(String sentence) {
        // The checksum check runs on the whole sentence, so a line without "$" or without "*hh" is
        // dropped before any field is read.
        if (sentence == null || sentence.isEmpty()) return;
        if (!isChecksumValid(sentence)) return;

        String data = sentence.contains("*")
                ? sentence.substring(0, sentence.indexOf('*'))
                : sentence;

        // The -1 limit keeps trailing empty fields. This keeps field indexes and counts fixed, and
        // GSV's signal-id detection depends on those counts.
        String[] fields = data.split(",", -1);
        // A first field shorter than six characters cannot hold "$", a two-letter talker and a
        // three-letter type, so it is skipped.
        if (fields.length == 0 || fields[0].length() < 6) return;

        // For "$GNGGA", talker is "GN" and msgType is "GGA".
        String talker  = fields[0].substring(1, 3);
        String msgType = fields[0].substring(3);

        // A number that will not parse in a coordinate throws from parseCoordinate. That aborts
        // the builder chain part-way, after the earlier setters such as utcTime have run, and no
        // Location is emitted.
        try {
            switch (msgType) {
                case "GGA": parseGga(fields, sentence); break;
                case "GST": parseGst(fields); break;
                case "RMC": parseRmc(fields); break;
                case "GNS": parseGns(fields, sentence); break;
                case "GSA": parseGsa(fields, talker); break;
                case "GSV": parseGsv(fields, talker); break;
                default:    break;
            }
        } catch (Exception e) {
            // Ignore malformed sentences
        }
        // This runs for every sentence that passed the checksum, including ignored types and ones
        // that threw. Any sentence between two GSAs therefore ends the accumulation of PRNs that
        // have no system id.
        previousMsgType = msgType;
    }

    // ── GGA ──────────────────────────────────────────────────────────────────

    private void parseGga(String[] fields, String sentence) {
        if (fields.length < 12) return;

        // The raw sentence reaches the GGA listener before any field is parsed, even if parsing
        // fails later.
        if (ggaListener != null) {
            ggaListener.onGgaReceived(sentence);
        }

        double altAboveGeoid   = parseDoubleSafe(fields[9], 0.0);
        double geoidSeparation = parseDoubleSafe(fields[11], 0.0);
        // The antenna height is subtracted before the geoid separation is added. For example,
        // altitude 100.0, antenna 1.5 and separation 47.0 give MSL 98.5 and HAE 145.5.
        double altitudeMsl     = altAboveGeoid - antennaHeightMeters;
        double altitudeHae     = altitudeMsl + geoidSeparation;

        // Location.Builder ignores a null coordinate, so an empty latitude or longitude field
        // leaves the previous position in place.
        ggaBuilder
                .utcTime(fields[1])
                .latitude(parseCoordinate(fields[2], fields[3]))
                .longitude(parseCoordinate(fields[4], fields[5]))
                .fixQuality(parseIntSafe(fields[6], 0))
                .satellitesUsed(parseIntSafe(fields[7], 0))
                .hdop(parseDoubleSafe(fields[8], 0.0))
                .altitudeMsl(altitudeMsl)
                .altitudeHae(altitudeHae)
                .geoidHeight(geoidSeparation)
                .rawGgaSentence(sentence);

        // GGA always updates ggaBuilder, but it only emits when GGA is the selected source.
        if (locationSource == LocationSource.GGA) {
            emitLocationIfReady(ggaBuilder);
        }
    }

    // ── GNS ──────────────────────────────────────────────────────────────────

    private void parseGns(String[] fields, String sentence) {
        if (fields.length < 11) return;

        String modeStr = fields[6];
        // Only the first character of the mode field is used, for example 'R' from "RRN". An empty
        // field counts as 'N' and maps to quality 0.
        char mode = modeStr.isEmpty() ? 'N' : modeStr.charAt(0);

        double altAboveGeoid   = parseDoubleSafe(fields[9], 0.0);
        double geoidSeparation = parseDoubleSafe(fields[10], 0.0);
        double altitudeMsl     = altAboveGeoid - antennaHeightMeters;
        double altitudeHae     = altitudeMsl + geoidSeparation;

        // The GNS builder never receives a raw GGA sentence, so Locations built from it report
        // null for that value.
        gnsBuilder
                .utcTime(fields[1])
                .latitude(parseCoordinate(fields[2], fields[3]))
                .longitude(parseCoordinate(fields[4], fields[5]))
                .fixQuality(mapPosModeToFixQuality(mode))
                .satellitesUsed(parseIntSafe(fields[7], 0))
                .hdop(parseDoubleSafe(fields[8], 0.0))
                .altitudeMsl(altitudeMsl)
                .altitudeHae(altitudeHae)
                .geoidHeight(geoidSeparation);

        if (locationSource == LocationSource.GNS) {
            emitLocationIfReady(gnsBuilder);
        }
    }

    private void parseGst(String[] fields) {
        if (fields.length < 9) return;

        double sdLat = parseDoubleSafe(fields[6], 0.0);
        double sdLon = parseDoubleSafe(fields[7], 0.0);
        double sdAlt = parseDoubleSafe(fields[8], 0.0);

        // Fields 6 to 8 are the latitude, longitude and altitude standard deviations. The
        // horizontal accuracy is their root-sum-square, so 0.03 and 0.04 give 0.05.
        double horizontalAccuracy = Math.sqrt(sdLat * sdLat + sdLon * sdLon);

        ggaBuilder
                .horizontalAccuracy(horizontalAccuracy)
                .verticalAccuracy(sdAlt);
        gnsBuilder
                .horizontalAccuracy(horizontalAccuracy)
                .verticalAccuracy(sdAlt);

        // GST emits from whichever builder is active. With a position known and a location
        // listener set, a listener therefore receives a Location for this sentence as well as for
        // GGA or GNS.
        emitLocationIfReady(activeBuilder());
    }

    private void parseRmc(String[] fields) {
        if (fields.length < 9) return;

        double speedKnots = parseDoubleSafe(fields[7], 0.0);
        double course = parseDoubleSafe(fields[8], 0.0);

        // Knots are converted to metres per second, so 10 knots becomes 5.14444. An empty speed or
        // course field is stored as 0.0 rather than null.
        ggaBuilder
                .speed(speedKnots * 0.514444)
                .course(course);
        gnsBuilder
                .speed(speedKnots * 0.514444)
                .course(course);
        emitLocationIfReady(activeBuilder());
    }

    private Location.Builder activeBuilder() {
        return locationSource == LocationSource.GGA ? ggaBuilder : gnsBuilder;
    }

    /**
     * Nothing is emitted until both coordinates have been set at least once, or while no location
     * listener is set.
     */
    private void emitLocationIfReady(Location.Builder builder) {
        if (builder.hasPosition() && locationListener != null) {
            locationListener.onLocationChanged(builder.build());
        }
    }

    // ── GSA ──────────────────────────────────────────────────────────────────

    private void parseGsa(String[] fields, String talker) {
        if (fields.length < 18) return;

        // An empty or unparsable fix-mode field defaults to 1, which gives NO_FIX.
        int fixDim = parseIntSafe(fields[2], 1);
        switch (fixDim) {
            case 3:  fixType = SatelliteStatus.FixType.FIX_3D;   break;
            case 2:  fixType = SatelliteStatus.FixType.FIX_2D;   break;
            default: fixType = SatelliteStatus.FixType.NO_FIX;   break;
        }

        int system;
        // Field 18 exists only in GSAs that carry a system id. Without it, a talker such as "GN"
        // maps to SYS_UNKNOWN.
        if (fields.length > 18 && !fields[18].isEmpty()) {
            system = parseIntSafe(fields[18], 0);
        } else {
            system = systemIdFromTalker(talker);
        }

        // Fields 3 to 14 are the twelve PRN slots. The set replaces any earlier one for the same
        // system wholesale, except that consecutive GSAs without a system, one per constellation
        // of an epoch, add up.
        Set<Integer> prns = system == SYS_UNKNOWN && "GSA".equals(previousMsgType)
                ? usedPrnsBySystem.getOrDefault(SYS_UNKNOWN, new HashSet<>()) : new HashSet<>();
        // A PRN field that is non-empty but not a number parses to -1 and is skipped.
        for (int i = 3; i <= 14; i++) {
            if (!fields[i].isEmpty()) {
                int prn = parseIntSafe(fields[i], -1);
                if (prn >= 0) prns.add(prn);
            }
        }
        // With a known system, the new set fully replaces the previous PRNs for that system.
        usedPrnsBySystem.put(system, prns);

        pdop = parseDoubleOrNull(fields[15]);
        hdop = parseDoubleOrNull(fields[16]);
        vdop = parseDoubleOrNull(fields[17]);

        // DOP fields are empty without a fix
        double vdopValue = vdop != null ? vdop : 0.0;
        double pdopValue = pdop != null ? pdop : 0.0;
        // Missing DOPs become 0.0 in the builders but stay null in the status fields. Both
        // builders are updated so that switching the source keeps the values.
        ggaBuilder.vdop(vdopValue).pdop(pdopValue);
        gnsBuilder.vdop(vdopValue).pdop(pdopValue);
        emitSatelliteStatus();
    }

    /**
     * A satellite counts as used if its PRN appears in its own system's set, or in the set of GSAs
     * that had no system id.
     */
    private boolean isUsed(int system, int prn) {
        Set<Integer> usedForSystem = usedPrnsBySystem.get(system);
        if (usedForSystem != null && usedForSystem.contains(prn)) return true;
        Set<Integer> usedGeneric = usedPrnsBySystem.get(SYS_UNKNOWN);
        return usedGeneric != null && usedGeneric.contains(prn);
    }

    // ── GSV ──────────────────────────────────────────────────────────────────

    /**
     * Collects the satellite blocks of a GSV message series.
     *
     * <p>After the four header fields each satellite takes four fields
     * (PRN, elevation, azimuth, SNR). One field beyond whole blocks is the
     * NMEA 4.11 signal ID; satellites are grouped per talker and signal.
     * When the last message of a series arrives, the group replaces the
     * previous one and the satellite status is emitted.
     */
    private void parseGsv(String[] fields, String talker) {
        if (fields.length < 4) return;

        int totalMessages = parseIntSafe(fields[1], 1);
        int messageNum    = parseIntSafe(fields[2], 1);
        // One field left over after whole satellite blocks is the signal ID
        boolean isNmea411 = (fields.length - 4) % 4 == 1;
        String signal = isNmea411 ? fields[fields.length - 1] : "";

        String satelliteGroup = talker + ":" + signal;
        List<SatInfo> satellitesInProgress = gsvInProgress.get(satelliteGroup);
        // Message 1 always starts a fresh list. A later message that arrives with no list in
        // progress also starts one, holding only the satellites from that point on.
        if (satellitesInProgress == null || messageNum == 1) {
            satellitesInProgress = new ArrayList<>();
            gsvInProgress.put(satelliteGroup, satellitesInProgress);
        }

        int systemId   = systemIdFromTalker(talker);
        int satBlockEnd = isNmea411 ? fields.length - 1 : fields.length;

        // The condition ensures that all four fields of a block lie before the signal id. A
        // truncated block at the end is skipped.
        for (int blockStart = 4; blockStart + 3 < satBlockEnd; blockStart += 4) {
            if (fields[blockStart].isEmpty()) continue;
            int nmeaPrn = parseIntSafe(fields[blockStart], -1);
            if (nmeaPrn < 0) continue;

            SatInfo satellite = new SatInfo();
            satellite.systemId = systemId;
            satellite.nmeaPrn = nmeaPrn;
            satellite.constellation = resolveConstellation(talker, nmeaPrn);
            satellite.elevation = parseIntOrNull(fields[blockStart + 1]);
            satellite.azimuth = parseIntOrNull(fields[blockStart + 2]);
            satellite.snr = parseIntOrNull(fields[blockStart + 3]);
            satellitesInProgress.add(satellite);
        }

        // Only the last message of a series publishes it, replacing that group's previous list.
        if (messageNum >= totalMessages) {
            satellitesBySignal.put(satelliteGroup, satellitesInProgress);
            gsvInProgress.remove(satelliteGroup);
            emitSatelliteStatus();
        }
    }

    private void emitSatelliteStatus() {
        if (satelliteListener == null) return;

        // LinkedHashMap keeps the order in which satellites are first seen. The groups come from a
        // HashMap, so the order across groups is not fixed.
        Map<Long, SatInfo> displayed = new LinkedHashMap<>();

        for (List<SatInfo> group : satellitesBySignal.values()) {
            for (SatInfo sat : group) {
                // The system id in the key keeps equal PRNs from different constellations apart.
                // GPS 5 gives 1005, and Galileo 5 gives 3005.
                long key = sat.systemId * 1000L + sat.nmeaPrn;
                SatInfo existing = displayed.get(key);
                if (existing == null) {
                    // A copy is stored so that merging the SNR, elevation and azimuth does not
                    // change the lists kept in satellitesBySignal.
                    displayed.put(key, sat.copy());
                    continue;
                }

                // Multi-signal receivers can emit several signal observations for the same
                // satellite. Collapse them to a single visible satellite and keep the
                // strongest SNR while preserving the visible-satellite count.
                if (sat.snr != null && (existing.snr == null || sat.snr > existing.snr)) {
                    existing.snr = sat.snr;
                }
                // Elevation and azimuth keep the first non-null value seen across that satellite's
                // signals.
                if (existing.elevation == null) existing.elevation = sat.elevation;
                if (existing.azimuth == null) existing.azimuth = sat.azimuth;
            }
        }

        List<Satellite> allSatellites = new ArrayList<>(displayed.size());
        for (SatInfo si : displayed.values()) {
            allSatellites.add(new Satellite(
                    displayPrn(si),
                    si.constellation,
                    si.elevation, si.azimuth, si.snr,
                    isUsed(si.systemId, si.nmeaPrn)
            ));
        }

        // The whole list is rebuilt on each call, so a report always holds every satellite from
        // every stored group.
        satelliteListener.onSatelliteStatusChanged(
                new SatelliteStatus(allSatellites, fixType, pdop, hdop, vdop)
        );
    }

    // ── Helper types ─────────────────────────────────────────────────────────

    private static final class SatInfo {
        /**
         * Each satellite record keeps the raw NMEA PRN and the talker-derived system id, which
         * together identify it for merging and for isUsed.
         */
        int systemId;
        int nmeaPrn;
        GnssConstellation constellation;
        Integer elevation;
        Integer azimuth;
        Integer snr;

        SatInfo copy() {
            SatInfo copy = new SatInfo();
            copy.systemId = systemId;
            copy.nmeaPrn = nmeaPrn;
            copy.constellation = constellation;
            copy.elevation = elevation;
            copy.azimuth = azimuth;
            copy.snr = snr;
            return copy;
        }
    }

    private int displayPrn(SatInfo satellite) {
        if (satellite.constellation == GnssConstellation.SBAS) {
            // An SBAS PRN of 33 is reported as 120, and 64 is reported as 151.
            return satellite.nmeaPrn + SBAS_PRN_OFFSET;
        }
        return satellite.nmeaPrn;
    }

    private static final int SBAS_PRN_MIN = 33;
    private static final int SBAS_PRN_MAX = 64;
    private static final int SBAS_PRN_OFFSET = 87;

    private GnssConstellation resolveConstellation(String talker, int nmeaPrn) {
        switch (talker) {
            case "GP": {
                // Only the "GP" talker separates SBAS by PRN range, and the satellite keeps
                // SYS_GPS as its system id.
                if (nmeaPrn >= SBAS_PRN_MIN && nmeaPrn <= SBAS_PRN_MAX) {
                    return GnssConstellation.SBAS;
                }
                return GnssConstellation.GPS;
            }
            case "GL": return GnssConstellation.GLONASS;
            case "GA": return GnssConstellation.GALILEO;
            case "BD":
            case "GB": return GnssConstellation.BEIDOU;
            case "GQ": return GnssConstellation.QZSS;
            case "GI": return GnssConstellation.IRNSS;
            default:   return GnssConstellation.UNKNOWN;
        }
    }

    private int systemIdFromTalker(String talker) {
        switch (talker) {
            case "GP": return SYS_GPS;
            case "GL": return SYS_GLONASS;
            case "GA": return SYS_GALILEO;
            case "BD":
            case "GB": return SYS_BEIDOU;
            case "GQ": return SYS_QZSS;
            case "GI": return SYS_NAVIC;
            default:   return SYS_UNKNOWN;
        }
    }

    // ── Parsing helpers ───────────────────────────────────────────────────────

    private Double parseCoordinate(String value, String direction) {
        if (value == null || value.isEmpty()) return null;
        // The value is ddmm.mmmm. For example, 4807.038 splits into 48 degrees and 7.038 minutes,
        // giving 48.1173. "S" or "W" makes the result negative.
        double raw = Double.parseDouble(value);
        int degrees = (int) (raw / 100);
        double minutes = raw - (degrees * 100);
        double result = degrees + (minutes / 60.0);
        if ("S".equals(direction) || "W".equals(direction)) result = -result;
        return result;
    }

    private int parseIntSafe(String value, int defaultValue) {
        try {
            // Empty or unparsable input returns the given default, so callers choose what a
            // missing field means.
            return (value == null || value.isEmpty()) ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private double parseDoubleSafe(String value, double defaultValue) {
        try {
            return (value == null || value.isEmpty()) ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private Integer parseIntOrNull(String value) {
        if (value == null || value.isEmpty()) return null;
        try { return Integer.parseInt(value); } catch (NumberFormatException e) { return null; }
    }

    private Double parseDoubleOrNull(String value) {
        if (value == null || value.isEmpty()) return null;
        try { return Double.parseDouble(value); } catch (NumberFormatException e) { return null; }
    }

    private boolean isChecksumValid(String sentence) {
        int asterisk = sentence.indexOf('*');
        int dollar   = sentence.indexOf('$');
        // The checksum needs a "$", a "*" and two characters after it. Without all three, the
        // sentence is rejected.
        if (asterisk < 0 || dollar < 0 || asterisk + 2 >= sentence.length()) return false;
        int sum = 0;
        // Each character between "$" and "*" is XORed into the sum, and the result is compared
        // with the two hex digits after "*". For example, "4F" parses to 79.
        for (int i = dollar + 1; i < asterisk; i++) {
            sum ^= sentence.charAt(i);
        }
        try {
            return sum == Integer.parseInt(sentence.substring(asterisk + 1, asterisk + 3), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The GNS mode letter is mapped onto the GGA fix-quality numbers that Location reads, so 'R'
     * gives 4 and isRtkFixed returns true.
     */
    private int mapPosModeToFixQuality(char posMode) {
        switch (posMode) {
            case 'R':         return 4; // RTK integer fixed
            case 'F':         return 5; // RTK float
            case 'D':         return 2; // DGPS
            case 'S':         return 1; // simulator
            case 'A':         // autonomous
            case 'P':         // precise
            case 'M':         return 1; // manual input
            case 'E':         return 6; // estimated / DR
            default:          return 0;
        }
    }

}
