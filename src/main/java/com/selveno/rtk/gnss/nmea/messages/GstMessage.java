package com.selveno.rtk.gnss.nmea.messages;

/**
 * Keeps the position error deviations from the last GST sentence, used for location accuracy.
 */
public class GstMessage {
    private double stdLat;   // Стандартное отклонение широты (в метрах)
    private double stdLon;   // Стандартное отклонение долготы (в метрах)
    private double stdAlt;   // Стандартное отклонение высоты (в метрах)

    public double getStdLat() {
        return stdLat;
    }

    public double getStdLon() {
        return stdLon;
    }

    public double getStdAlt() {
        return stdAlt;
    }

    /**
     * Возвращает горизонтальную точность в метрах.
     * Формула: sqrt(stdLat^2 + stdLon^2)
     */
    public double getHAcc() {
        // For example, deviations of 0.03 and 0.04 give 0.05 m.
        double latVar = getStdLat() * getStdLat();
        double lonVar = getStdLon() * getStdLon();
        return Math.sqrt(latVar + lonVar);
    }

    /**
     * Возвращает вертикальную точность в метрах.
     */
    public double getVAcc() {
        return getStdAlt();
    }

    /**
     * Обновляет данные из строки NMEA GST.
     * @param nmeaSentence Строка вида: $GPGST,time,rms,smaj,smin,orient,std_lat,std_lon,std_alt*CS
     */
    public void updateFromNmea(String nmeaSentence) {
        if (nmeaSentence == null || !(nmeaSentence.startsWith("$GPGST") || nmeaSentence.startsWith("$GNGST"))) {
            return;
        }

        // The field count is never checked. With fewer than nine fields the parse throws inside
        // the try, and fields already assigned keep their new values.
        String[] parts = nmeaSentence.split(",");
        try {
            this.stdLat = safeParseDouble(parts[6]);
            this.stdLon = safeParseDouble(parts[7]);
            this.stdAlt = safeParseDouble(parts[8].split("\\*")[0]); // Убираем контрольную сумму

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null, empty or unparsable input yields 0.0.
     */
    private double safeParseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0.0;
        }
    }
}
