/*
 * Holds one GSA sentence, parsed in place by updateFromNmea so a single instance can be reused. A
 * parse needs at least 18 comma fields. It reads the mode and fix type, then puts each nonzero PRN
 * from fields 3 to 14 into a flat list and into a map keyed by getConstellationForPrn, and finally
 * reads PDOP, HDOP and VDOP. The getters return the internal list and map themselves, not copies,
 * so a later parse changes what earlier callers hold.
 */
package com.selveno.rtk.gnss.nmea.messages.gsa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GsaMessage {
    private String mode;                // A = automatic, M = manual
    private int fixType;                // 1=no fix, 2=2D, 3=3D
    private final List<Integer> satellitesInUse = new ArrayList<>();
    private double pdop, hdop, vdop;
    private String rawSentence;
    private final Map<String, List<Integer>> satellitesByConstellation = new HashMap<>();

    public GsaMessage() {
    }

    /**
     * Aggiorna il contenuto dell'oggetto a partire da una sentence NMEA $GNGSA o $GPGSA.
     */
    public void updateFromNmea(String sentence) {
        if (sentence == null || sentence.isEmpty()) return;
        // The raw text is stored before the length check, so a sentence with fewer than 18 fields
        // still replaces it while every parsed field keeps its previous value.
        rawSentence = sentence;

        try {
            String[] parts = sentence.split(",");

            // Verifica minima lunghezza
            if (parts.length < 18) return;

            mode = parts[1];
            // An empty or non-numeric fix field becomes 0, which lies outside the 1–3 range noted
            // on the field.
            fixType = safeParseInt(parts[2]);

            // Pulisci liste prima di aggiornare
            satellitesInUse.clear();
            // Clearing only after the length check means a rejected sentence leaves the previous
            // satellites in place.
            satellitesByConstellation.clear();

            // Fields 3 to 14 are twelve PRN slots, and empty slots parse to 0. For example,
            // "A,3,05,12,,,…" yields PRNs 5 and 12, both under GPS.
            for (int i = 3; i <= 14; i++) {
                int prn = safeParseInt(parts[i]);
                if (prn > 0) {
                    satellitesInUse.add(prn);
                    String constellation = getConstellationForPrn(prn);
                    satellitesByConstellation.computeIfAbsent(constellation, k -> new ArrayList<>()).add(prn);
                }
            }

            pdop = safeParseDouble(parts[15]);
            hdop = safeParseDouble(parts[16]);
            // The last field carries the checksum after '*', so only the text before it is parsed.
            vdop = safeParseDouble(parts[17].split("\\*")[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, List<Integer>> getSatellitesByConstellation() { return satellitesByConstellation; }
    public List<Integer> getSatellitesInUse() { return satellitesInUse; }
    public int getFixType() { return fixType; }
    public String getMode() { return mode; }
    public String getRawSentence() { return rawSentence; }
    public double getPdop() { return pdop; }
    public double getVdop() { return vdop; }
    public double getHdop() { return hdop; }

    // ------------------- Helpers -------------------

    private String getConstellationForPrn(int prn) {
        // The ranges do not overlap, so their order does not matter. PRNs outside them, such as
        // 100, map to "UNKNOWN".
        if (prn >= 1 && prn <= 32) return "GPS";
        if (prn >= 65 && prn <= 96) return "GLONASS";
        if (prn >= 120 && prn <= 158) return "GALILEO";
        if (prn >= 201 && prn <= 237) return "BEIDOU";
        if (prn >= 193 && prn <= 199) return "QZSS";
        if (prn >= 33 && prn <= 64) return "SBAS";
        return "UNKNOWN";
    }

    /**
     * Any text Integer.parseInt rejects, including null or empty, yields 0, which the PRN loop
     * treats as an empty slot.
     */
    private int safeParseInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    private double safeParseDouble(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0.0; }
    }

    @Override
    public String toString() {
        return "GSA[mode=" + mode +
                ", fixType=" + fixType +
                ", satellitesInUse=" + satellitesInUse +
                ", satellitesByConstellation=" + satellitesByConstellation +
                ", PDOP=" + pdop +
                ", HDOP=" + hdop +
                ", VDOP=" + vdop +
                "]";
    }
}
