/*
 * Formats a Location or a location Intent into multi-line, human-readable text for display.
 * Numbers use Locale.US so decimals always use a dot. Extras from either source are listed one key
 * per entry, joined by newlines.
 */
package com.selveno.rtk.helper;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class OutputUtils {
    /**
     * A null location yields a fixed placeholder text instead of throwing.
     */
    public static String formatGnssLocation(Location location) {
        if (location == null) return "No location data";

        StringBuilder sb = new StringBuilder();

        // This is the moment of formatting, not the fix time stored in the location.
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("", Locale.getDefault());

        sb.append("Last sent: ").append(sdf.format(timestamp)).append("\n\n");

        sb.append("\ud83d\udccd GNSS Location Info\n--------------------------\n");
        sb.append(String.format(Locale.US, "Latitude:   %.6f\n", location.getLatitude()));
        sb.append(String.format(Locale.US, "Longitude:  %.6f\n", location.getLongitude()));
        sb.append(String.format(Locale.US, "Altitude:   %.2f m\n", location.getAltitude()));
        sb.append(String.format(Locale.US, "", location.getAccuracy()));
        sb.append(String.format(Locale.US, "", location.getVerticalAccuracyMeters()));
        // Integer division turns nanoseconds into whole milliseconds, for example 5,000,000,000 ns
        // gives 5000 ms.
        sb.append(String.format(Locale.US, "Elapsed:    %d ms\n", location.getElapsedRealtimeNanos() / 1_000_000));
        sb.append(String.format(Locale.US, "Provider:   %s\n", location.getProvider()));

        if (location.getExtras() != null) {
            Bundle extras = location.getExtras();
            sb.append("\n\ud83d\udce6 Extras\n--------------------------\n");

            int size = extras.size();
            int count = 0;
            for (String key : extras.keySet()) {
                sb.append(String.format("", key, extras.get(key)));
                // With three extras, newlines follow the first and second entries only, so the
                // text ends without a trailing newline.
                if (++count < size) sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * intent must not be null; a missing action prints the word "null".
     */
    public static String formatLocationIntent(Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append("Action: ").append(intent.getAction() != null ? intent.getAction() : "null");

        Bundle extras = intent.getExtras();
        // Both a null bundle and an empty one produce the "none" line.
        if (extras == null || extras.isEmpty()) {
            sb.append("\n\nExtras: none");
        } else {
            sb.append("\n\n\ud83d\udce6 Extras:\n-----------------------------------\n");
            int size = extras.size();
            int count = 0;
            for (String key : extras.keySet()) {
                sb.append(String.format("", key, extras.get(key)));
                if (++count < size) sb.append("\n");
            }
        }

        return sb.toString();
    }
}
