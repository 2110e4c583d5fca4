/*
 * Parses a GNS position sentence into a mutable set of fields that each accepted sentence
 * overwrites in place. It works like GGA parsing, with three differences. The fix quality comes
 * from the mode-indicator letters, and the time is kept as a float of the raw HHMMSS.SS number.
 * The MSL altitude is reduced by a user-set vertical offset, read from the default
 * SharedPreferences on every update, which is why a Context must be passed. GnssLocationBuilder
 * takes position, altitude and most extras from this class.
 */
package com.selveno.rtk.gnss.nmea.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class GnsMessage {

        // Основные поля
        private String rawSentence;
        /**
         * Holds the raw HHMMSS.SS number, so 123519.00 becomes 123519.0, not a formatted time.
         */
        private float timeUtc;
        private double latitude;
        private String latHemisphere; // "N" или "S"
        private double longitude;
        private String lonHemisphere; // "E" или "W"
        private int fixQualityIndex;
        private int numSatellites;
        private double hdop;
        private double altitudeMsl; // Средний уровень моря (MSL) в метрах
        private double geoidHeight; // Приблизительное значение геоида
        private float dgpsAge; // Возраст референтной станции
        private String dgpsStationId; // ID референтной станции

        /**
         * Обновляет данные из строки NMEA GNS
         * @param context Контекст для чтения настроек
         * @param nmeaSentence Строка NMEA (например: $GNGNS,...)
         */
        public void updateFromNmea(Context context, String nmeaSentence) {
            // Only GN and GP talkers are accepted; any other sentence leaves all fields as they
            // were.
            if (nmeaSentence == null || !(nmeaSentence.startsWith("$GNGNS") || nmeaSentence.startsWith("$GPGNS"))) {
                return;
            }

            // Stored before the length and content checks, so rawSentence can hold a sentence
            // whose fields were not parsed.
            this.rawSentence = nmeaSentence;

            try {
                String[] parts = nmeaSentence.split(",");
                // split drops trailing empty strings, so a sentence ending in empty fields can
                // fall under 13 parts and be skipped whole. The navigation status field is optional.
                if (parts.length < 13) return;

                // Float.parseFloat throws on an empty or non-numeric time, and the catch below
                // then leaves all later fields at their previous values.
                this.timeUtc = Float.parseFloat(parts[1]);
                this.latitude = parseLatitude(parts[2], parts[3]);
                this.latHemisphere = parts[3];
                this.longitude = parseLongitude(parts[4], parts[5]);
                this.lonHemisphere = parts[5];
                // The mode indicator letters (first one for GPS) map to the GGA quality index.
                this.fixQualityIndex = Math.max(0, "NADPRFEMS".indexOf(parts[6].isEmpty() ? 'N' : parts[6].charAt(0)));
                this.numSatellites = safeParseInt(parts[7]);
                this.hdop = safeParseDouble(parts[8]);

                // Read on every sentence, so a changed offset applies from the next update without
                // creating a new object.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String verticalOffsetRaw = preferences.getString("gnss_vertical_offset", "0");
                // A missing preference defaults to "0", and a non-numeric value also gives 0,
                // which leaves the altitude uncorrected.
                double verticalOffset = safeParseDouble(verticalOffsetRaw);
                // The stored offset is divided by 100 before it is subtracted, so an offset of 150
                // turns an MSL altitude of 100.0 into 98.5. A negative offset raises the altitude.
                this.altitudeMsl = (safeParseDouble(parts[9]) - (verticalOffset/100)); // * Коррекция высоты на значение из настроек
                this.geoidHeight = safeParseDouble(parts[10]);

                // An empty age field gives 0. The station ID may carry the checksum, which is cut off.
                this.dgpsAge = (float) safeParseDouble(parts[11]);
                // When the station field is empty and last, this part holds only the checksum, so
                // the ID becomes an empty string.
                this.dgpsStationId = parts[12].split("\\*")[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the same degrees-and-minutes conversion as GGA, with two degree digits: 4807.038
         * gives 48.1173, negated for S.
         */
        private double parseLatitude(String nmeaLat, String hemisphere) {
            if (nmeaLat == null || nmeaLat.isEmpty()) return 0.0;
            double degrees = Double.parseDouble(nmeaLat.substring(0, 2));
            double minutes = Double.parseDouble(nmeaLat.substring(2));
            double latitude = degrees + (minutes / 60.0);
            return "S".equalsIgnoreCase(hemisphere) ? -latitude : latitude;
        }

        /**
         * Longitude has three degree digits and is negated for W.
         */
        private double parseLongitude(String nmeaLon, String hemisphere) {
            if (nmeaLon == null || nmeaLon.isEmpty()) return 0.0;
            double degrees = Double.parseDouble(nmeaLon.substring(0, 3));
            double minutes = Double.parseDouble(nmeaLon.substring(3));
            double longitude = degrees + (minutes / 60.0);
            return "W".equalsIgnoreCase(hemisphere) ? -longitude : longitude;
        }

        private double safeParseDouble(String value) {
            if (value == null || value.isEmpty()) return 0.0;
            try {
                return Double.parseDouble(value);
            } catch (Exception e) {
                return 0.0;
            }
        }

        private int safeParseInt(String value) {
            if (value == null || value.isEmpty()) return 0;
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return 0;
            }
        }

        // Геттеры

        public float getTimeUtc() {
            return timeUtc;
        }

        public double getLatitude() {
            return latitude;
        }

        public String getLatHemisphere() {
            return latHemisphere;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getLonHemisphere() {
            return lonHemisphere;
        }

        public int getFixQualityIndex() {
            return fixQualityIndex;
        }

        public String getFixQuality() {
            switch (getFixQualityIndex()) {
                case 0: return "No Fix";
                case 1: return "GPS Fix";
                case 2: return "DGPS Fix";
                case 3: return "PPS Fix";
                case 4: return "RTK Fix";
                case 5: return "RTK Float";
                default: return "No Fix";
            }
        }

        public int getNumSatellites() {
            return numSatellites;
        }

        public double getHdop() {
            return hdop;
        }

        /**
         * Writes an info log line on every call.
         */
        public double getAltitudeMSL() {
            Log.i("Altitude MSL", String.valueOf(altitudeMsl));
            return altitudeMsl;
        }

        public double getGeoidHeight() {
            return geoidHeight;
        }


        public float getDgpsAge() {
            return dgpsAge;
        }

        public String getDgpsStationId() {
            return dgpsStationId;
        }

        public String getRawSentence() {
            return rawSentence;
        }

        /**
         * Uses the offset-corrected MSL value, so the configured vertical offset also shifts the
         * ellipsoidal height: 98.5 + 46.9 gives 145.4 m.
         */
        public double getAltitudeHAE() {
            return altitudeMsl + geoidHeight;
        }

        @Override
        public String toString() {
            return "GNGNS[" + timeUtc + ", lat=" + latitude + ", lon=" + longitude +
                    ", alt=" + altitudeMsl + "m, sats=" + numSatellites +
                    ", fix=" + fixQualityIndex + "]";
        }
    }
