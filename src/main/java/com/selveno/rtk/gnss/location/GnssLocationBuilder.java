/*
 * Merges the most recently stored GGA, GNS, GST, GSA and GSV data into one Android Location for
 * the GPS provider. Callers pass messages to the setters as they are parsed, then call
 * buildLocation. Each reference is kept until it is replaced, so every build reuses the latest of
 * each. Position and altitude come from GNS, accuracy comes from GST, and the remaining values go
 * into the Location extras under fixed string keys.
 */
package com.selveno.rtk.gnss.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.selveno.rtk.gnss.nmea.messages.GgaMessage;
import com.selveno.rtk.gnss.nmea.messages.GnsMessage;
import com.selveno.rtk.gnss.nmea.messages.GstMessage;
import com.selveno.rtk.gnss.nmea.messages.gsa.GsaMessage;
import com.selveno.rtk.gnss.nmea.messages.gsv.GsvCollector;

public class GnssLocationBuilder {

    private final Context context;
    private GgaMessage ggaMessage;
    private GnsMessage gnsMessage;
    private GstMessage gstMessage;
    private GsaMessage gsaMessage;
    private GsvCollector gsvCollector;

    public GnssLocationBuilder(Context context) {
        this.context = context;
    }

    public void setGgaMessage(GgaMessage ggaMessage) {
        this.ggaMessage = ggaMessage;
    }

    public void setGnsMessage(GnsMessage gnsMessage) {
        this.gnsMessage = gnsMessage;
    }

    public void setGstMessage(GstMessage gstMessage) {
        this.gstMessage = gstMessage;
    }

    public void setGsaMessage(GsaMessage gsaMessage) {
        this.gsaMessage = gsaMessage;
    }

    public void setGsvCollector(GsvCollector gsvCollector) {
        this.gsvCollector = gsvCollector;
    }

    public Location buildLocation() {

        try {
            Location location = new Location(LocationManager.GPS_PROVIDER);

            // Timestamps come from the device clocks at build time, not from the sentence UTC
            // time, so they record when the Location was assembled.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setTime(System.currentTimeMillis());

            // Создайте Bundle и заполняйте только те значения, которые не null
            Bundle extras = new Bundle();

            // GGA contributes only the fix quality index; its coordinates are not used here.
            if (ggaMessage != null) {
                extras.putInt("diffStatus", ggaMessage.getFixQualityIndex());
            }
            // Without a GNS message no coordinates are set, so latitude and longitude stay at the
            // Location defaults of 0.
            if (gnsMessage != null) {
                location.setLatitude(gnsMessage.getLatitude());
                location.setLongitude(gnsMessage.getLongitude());
                // Altitude is the ellipsoidal height: the GNS MSL altitude, already reduced by the
                // configured vertical offset, plus the geoid height. The plain MSL value is set
                // only on API 34 and newer.
                location.setAltitude(gnsMessage.getAltitudeHAE());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    location.setMslAltitudeMeters(gnsMessage.getAltitudeMSL());

                extras.putInt("satellitesUse", gnsMessage.getNumSatellites());
                extras.putFloat("utcTime", gnsMessage.getTimeUtc());
                extras.putString("latDirection", gnsMessage.getLatHemisphere());
                extras.putString("longDirection", gnsMessage.getLonHemisphere());
                extras.putFloat("undulation", (float) gnsMessage.getGeoidHeight());
                extras.putFloat("diffAge", gnsMessage.getDgpsAge());
                extras.putString("diffID", gnsMessage.getDgpsStationId());
            }
            if (gsaMessage != null) {
                extras.putFloat("pdop", (float) gsaMessage.getPdop());
                extras.putFloat("hdop", (float) gsaMessage.getHdop());
                extras.putFloat("vdop", (float) gsaMessage.getVdop());
            }
            if (gsvCollector != null) {
                extras.putInt("satellitesView", gsvCollector.getTotalSatellitesInView());
            }
            // Horizontal accuracy is the root-sum-square of the latitude and longitude standard
            // deviations, so 0.03 m and 0.04 m give 0.05 m.
            if (gstMessage != null) {
                location.setAccuracy((float) gstMessage.getHAcc());
                location.setVerticalAccuracyMeters((float) gstMessage.getVAcc());
            }

            // Keys are plain strings, so a reader of the extras must use exactly these spellings;
            // a key is missing when its source message was never set.
            location.setExtras(extras);
            Log.i("GnssLocationBuilder", location.toString());
            return location;

        } catch (Exception e) {
            // Any exception is logged and produces null instead of a partial Location, so callers
            // must handle a null result.
            Log.e("GnssLocationBuilder", "Failed to build location: " + e.getMessage(), e);
            return null;
        }
    }
}
