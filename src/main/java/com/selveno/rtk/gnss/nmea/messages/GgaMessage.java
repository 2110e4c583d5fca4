/*
 * Parses a GGA position sentence into a mutable set of fields that each accepted sentence
 * overwrites in place. updateFromNmea splits the comma-separated text and converts
 * degrees-and-minutes coordinates into signed decimal degrees. Empty or non-numeric number fields
 * fall back to 0. The getters expose the last parsed values plus a fix-quality label and an
 * ellipsoidal altitude derived from them, and a rejected or failed sentence leaves earlier values
 * in place.
 */
package com.selveno.rtk.gnss.nmea.messages;

public class GgaMessage {

        // Основные поля
        private String rawSentence;
        private String timeUtc;
        private double latitude;
        private String latHemisphere; // "N" или "S"
        private double longitude;
        private String lonHemisphere; // "E" или "W"
        private int fixQualityIndex;
        private int numSatellites;
        private double hdop;
        private double altitude; // Средний уровень моря (MSL) в метрах
        private String altitudeUnit; // Обычно "M"
        private double geoidHeight; // Приблизительное значение геоида
        private String geoidUnit; // Обычно "M"
        /**
         * Kept as the raw field text, so an empty age stays an empty string rather than 0.
         */
        private String dgpsAge; // Возраст референтной станции
        private String dgpsStationId; // ID референтной станции

        /**
         * Обновляет данные из строки NMEA GGA
         * @param nmeaSentence Строка NMEA (например: $GPGGA,...)
         */
        public void updateFromNmea(String nmeaSentence) {
            // Only GP and GN talker prefixes are accepted; any other sentence, such as one
            // starting with $GLGGA, leaves every field unchanged.
            if (nmeaSentence == null || !(nmeaSentence.startsWith("$GPGGA") || nmeaSentence.startsWith("$GNGGA"))) {
                return;
            }

            // Stored before the length check, so a sentence that is too short still replaces
            // rawSentence while the parsed fields keep their previous values.
            this.rawSentence = nmeaSentence;

            try {
                String[] parts = nmeaSentence.split(",");
                // A complete GGA sentence splits into 15 parts. At least 14 are needed to reach
                // the age field, and the station field is optional.
                if (parts.length < 14) return;

                this.timeUtc = parseTime(parts[1]);
                this.latitude = parseLatitude(parts[2], parts[3]);
                this.latHemisphere = parts[3];
                this.longitude = parseLongitude(parts[4], parts[5]);
                this.lonHemisphere = parts[5];
                this.fixQualityIndex = safeParseInt(parts[6]);
                this.numSatellites = safeParseInt(parts[7]);
                this.hdop = safeParseDouble(parts[8]);
                this.altitude = safeParseDouble(parts[9]);
                this.altitudeUnit = parts[10];
                this.geoidHeight = safeParseDouble(parts[11]);
                this.geoidUnit = parts[12];
                this.dgpsAge = parts[13];
                // The station ID shares its field with the checksum, so everything from the
                // asterisk on is dropped. With only 14 parts the ID defaults to an empty string.
                this.dgpsStationId = parts.length > 14 ? parts[14].split("\\*")[0] : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Takes the first six characters as HHMMSS, so 123519.00 becomes 12:35:19 UTC. Fractional
         * seconds are dropped, and input shorter than six characters gives an empty string.
         */
        private String parseTime(String nmeaTime) {
            if (nmeaTime == null || nmeaTime.length() < 6) return "";
            return nmeaTime.substring(0, 2) + ":" + nmeaTime.substring(2, 4) + ":" + nmeaTime.substring(4, 6) + " UTC";
        }

        /**
         * Two degree digits come before the minutes, so 4807.038 gives 48 + 7.038/60 = 48.1173. An
         * S hemisphere, in either letter case, makes the result negative.
         */
        private double parseLatitude(String nmeaLat, String hemisphere) {
            if (nmeaLat == null || nmeaLat.isEmpty()) return 0.0;
            double degrees = Double.parseDouble(nmeaLat.substring(0, 2));
            double minutes = Double.parseDouble(nmeaLat.substring(2));
            double latitude = degrees + (minutes / 60.0);
            return "S".equalsIgnoreCase(hemisphere) ? -latitude : latitude;
        }

        /**
         * Three degree digits are used here, so 01131.000 gives 11 + 31/60 = 11.5167, negated for
         * W.
         */
        private double parseLongitude(String nmeaLon, String hemisphere) {
            if (nmeaLon == null || nmeaLon.isEmpty()) return 0.0;
            double degrees = Double.parseDouble(nmeaLon.substring(0, 3));
            double minutes = Double.parseDouble(nmeaLon.substring(3));
            double longitude = degrees + (minutes / 60.0);
            return "W".equalsIgnoreCase(hemisphere) ? -longitude : longitude;
        }

        /**
         * A null, empty or unparsable value becomes 0.0, which callers cannot tell apart from a
         * real zero.
         */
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

        public String getTimeUtc() {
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

        /**
         * Only indices 0 to 5 have labels; any other value, such as 6, gives "No Fix".
         */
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

        public double getAltitudeMSL() {
            return altitude;
        }

        public String getAltitudeUnit() {
            return altitudeUnit;
        }

        public double getGeoidHeight() {
            return geoidHeight;
        }

        public String getGeoidUnit() {
            return geoidUnit;
        }

        public String getDgpsAge() {
            return dgpsAge;
        }

        public String getDgpsStationId() {
            return dgpsStationId;
        }

        public String getRawSentence() {
            return rawSentence;
        }

        /**
         * Ellipsoidal height is the MSL altitude plus the geoid separation, so 545.4 + 46.9 gives
         * 592.3 m.
         */
        public double getAltitudeHAE() {
            return altitude + geoidHeight;
        }

        @Override
        public String toString() {
            return "GGA[" + timeUtc + ", lat=" + latitude + ", lon=" + longitude +
                    ", alt=" + altitude + "m, sats=" + numSatellites +
                    ", fix=" + fixQualityIndex + "]";
        }
    }
