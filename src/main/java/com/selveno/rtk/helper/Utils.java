/*
 * Static helpers for timestamps, conversion between byte arrays and hex text, and byte counts
 * shown in larger units.
 */
package com.selveno.rtk.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class providing helper methods for formatting and data conversion.
 */
public class Utils {

    /**
     * Units are binary multiples: 1024, 1024² and 1024³ bytes.
     */
    private final static long kilo = 1024L;
    private final static long mega = kilo * kilo;
    private final static long giga = mega * kilo;

    // get a timestamp
    public static String getTimeStamp() {
        // Uses the default locale and time zone, so the text follows the device settings.
        return new SimpleDateFormat("yyyy.MM.dd - HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    // convert byte array to hex string
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("", b));
        }
        return hex.toString();
    }

    // convert hex string to byte array
    public static byte[] convertHexStringToByteArray(String hexString) {
        int len = hexString.length();
        // Two characters make one byte; an odd-length string throws on charAt(i + 1) for the last
        // character.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first character is the high nibble: "1F" gives (1 << 4) + 15 = 31.
            // Character.digit returns -1 for a non-hex character, and that -1 enters the sum.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    public static String convertedBytes(long bytes) {

        double kilobytes = (bytes / 1024.0);
        double megabytes = (kilobytes / 1024);
        double gigabytes = (megabytes / 1024);
        double terabytes = (gigabytes / 1024);
        // The branch is chosen by the exact byte count against the binary thresholds, for example
        // 1536 bytes falls in the kilobyte range, where kilobytes is 1.5; negative counts take
        // this first branch.
        if (bytes < kilo) {
            return String.valueOf(bytes)+"";
        } else if (bytes >= kilo && bytes < mega) {
            return String.format("", kilobytes) + ("");
        } else if (bytes >= mega && bytes < giga) {
            return String.format("", megabytes) + ("");
        } else if (bytes >= giga && bytes < giga * kilo) {
            return String.format("", gigabytes) + ("");
        } else if (bytes >= giga * kilo) {
            return String.format("", terabytes) + ("");
        }

        return "";
    }
}
