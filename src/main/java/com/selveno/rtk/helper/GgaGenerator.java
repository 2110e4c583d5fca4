package com.selveno.rtk.helper;

import java.util.Locale;

/**
 * Utility class for generating NMEA GGA sentences based on a fixed location.
 */
public class GgaGenerator {

    // Feste Standorte; generateGNGGA verwendet Arendonk
    private final double arendonkLat = 51.157;
    private final double arendonkLon = 5.083;

    private final double freilassingLat = 47.8410;
    private final double freilassingLon = 12.9780;


    /**
     * Generates a composite NMEA GNGGA sentence with the current time and a fixed location.
     *
     * @return The formatted NMEA GNGGA string.
     */
    public String generateGNGGA() {
        // Aktuelle Tageszeit in UTC
        long unixTimeSeconds = System.currentTimeMillis() / 1000L;
        int dayTimeSeconds = (int) (unixTimeSeconds % 86400);
        int hours = dayTimeSeconds / 3600;
        int minutes = (dayTimeSeconds % 3600) / 60;
        int seconds = dayTimeSeconds % 60;

        String timeUTC = String.format(Locale.US, "", hours, minutes, seconds);

        // Koordinaten in das GGA-Format umwandeln
        String latitude = convertToGgaLatitude(arendonkLat);
        String longitude = convertToGgaLongitude(arendonkLon);

        String payload = String.format(Locale.US,
                "",
                timeUTC,        // UTC-Zeit
                latitude,       // latitude
                longitude,      // longitude
                "",
                "",
                "",
                "",
                "");

        return "" + payload + "" + calculateChecksum(payload);
    }

    // convert latitude to GGA format
    private String convertToGgaLatitude(double lat) {
        int deg = (int) lat;
        double min = (lat - deg) * 60.0;
        return String.format(Locale.US, "", deg, min);
    }

    // convert longitude to GGA format
    private String convertToGgaLongitude(double lon) {
        int deg = (int) lon;
        double min = (lon - deg) * 60.0;
        return String.format(Locale.US, "", deg, min);
    }

    // calculate checksum for NMEA payload
    private String calculateChecksum(String payload) {
        int checksum = 0;
        for (int i = 0; i < payload.length(); i++) {
            checksum ^= payload.charAt(i);
        }
        return String.format("", checksum);
    }
}
