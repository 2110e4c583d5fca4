/*
 * Parses one GSV sentence into an immutable value: a constellation taken from the talker prefix,
 * the page counters, the in-view count and one SatelliteInfo for each group of four fields.
 * GsvCollector appends each page's satellites and treats a page whose messageNumber equals
 * totalMessages as the end of that constellation.
 */
package com.selveno.rtk.gnss.nmea.messages.gsv;

import java.util.ArrayList;
import java.util.List;

/**
 * GsvMessage - Parser per sentenze NMEA GSV (Satellites in View).
 * Fornisce informazioni sui satelliti visibili per ogni costellazione.
 * <p>
 * Esempio GSV ($GPGSV):
 * $GPGSV,3,1,12,01,81,050,45,02,53,007,40,04,50,101,42,05,28,210,40*79
 * </p>
 */
public class GsvMessage {

    // === CLASSE INTERNA: SatelliteInfo ===
    public static class SatelliteInfo {
        private final int prn;
        private final int elevation;
        private final int azimuth;
        private final int snr;

        /**
         * Values are stored exactly as parsed, so an empty field shows up here as 0.
         */
        public SatelliteInfo(int prn, int elevation, int azimuth, int snr) {
            this.prn = prn;
            this.elevation = elevation;
            this.azimuth = azimuth;
            this.snr = snr;
        }

        public int getPrn() { return prn; }
        public int getElevation() { return elevation; }
        public int getAzimuth() { return azimuth; }
        public int getSnr() { return snr; }
    }

    // === FIELDS DEL MESSAGE ===
    private final String constellation;
    private final int totalMessages;
    private final int messageNumber;
    private final int satellitesInView;
    private final List<SatelliteInfo> satellites;

    /**
     * The satellite list is kept as the reference passed in.
     */
    public GsvMessage(String constellation, int totalMessages, int messageNumber, int satellitesInView, List<SatelliteInfo> satellites) {
        this.constellation = constellation;
        this.totalMessages = totalMessages;
        this.messageNumber = messageNumber;
        this.satellitesInView = satellitesInView;
        this.satellites = satellites;
    }

    // === GETTERS ===
    public String getConstellation() { return constellation; }
    public int getSatellitesInView() { return satellitesInView; }
    public List<SatelliteInfo> getSatellites() { return satellites; }
    public int getTotalMessages() { return totalMessages; }
    public int getMessageNumber() { return messageNumber; }


    // === PARSING HELPERS ===
    public static GsvMessage parse(String nmeaSentence) {
        String[] fields = nmeaSentence.split(",");
        // A sentence with fewer than 4 fields gives null, while a null sentence throws at split.
        if (fields.length < 4) return null;

        // Costellazione
        String constellation = "UNKNOWN";
        // Any other prefix, such as $GNGSV, keeps "UNKNOWN".
        if (nmeaSentence.startsWith("$GPGSV")) constellation = "GPS";
        else if (nmeaSentence.startsWith("$GAGSV")) constellation = "GALILEO";
        else if (nmeaSentence.startsWith("$GLGSV")) constellation = "GLONASS";
        else if (nmeaSentence.startsWith("$GBGSV")) constellation = "BEIDOU";

        // Campi principali
        int totalMessages = safeParseInt(fields[1]);
        int messageNumber = safeParseInt(fields[2]);
        int satellitesInView = safeParseInt(fields[3]);

        // Parsing satelliti
        List<SatelliteInfo> satellites = new ArrayList<>();
        // Each satellite needs indices i to i+3, so the bound keeps i+3 within the array. The
        // sample sentence has 20 fields, so i takes 4, 8, 12 and 16. An incomplete trailing group
        // is skipped.
        for (int i = 4; i <= fields.length - 4; i += 4) {
            try {
                int prn = safeParseInt(fields[i]);
                int elevation = safeParseInt(fields[i + 1]);
                int azimuth = safeParseInt(fields[i + 2]);
                // The last SNR carries the checksum: "45*79" becomes 45, and "*79" becomes 0.
                int snr = safeParseInt(fields[i + 3].split("\\*")[0]); // rimuove checksum

                satellites.add(new SatelliteInfo(prn, elevation, azimuth, snr));
            } catch (Exception ignored) {}
        }

        // satellitesInView is the header count for the whole constellation. It can exceed this
        // page's list, for example 12 against 4.
        return new GsvMessage(constellation, totalMessages, messageNumber, satellitesInView, satellites);
    }

    private static int safeParseInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
}
