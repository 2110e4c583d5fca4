/*
 * Defines the common contract for GNSS receivers and picks a concrete receiver class for the
 * running device. Callers obtain an instance from create and drive it with connect, sendCommand,
 * sendCorrectionData and disconnect. Results come back through the GnssListener passed at
 * creation, which receives raw NMEA lines, parsed GGA, GNS, GSA, GSV and GST data, built Location
 * objects, and provider and NMEA state changes.
 */
package com.selveno.rtk.gnss;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.selveno.rtk.gnss.nmea.messages.GgaMessage;
import com.selveno.rtk.gnss.nmea.messages.GnsMessage;
import com.selveno.rtk.gnss.nmea.messages.GstMessage;
import com.selveno.rtk.gnss.nmea.messages.gsa.GsaMessage;
import com.selveno.rtk.gnss.nmea.messages.gsv.GsvMessage;
import com.selveno.rtk.gnss.provider.GnssProviderInfo;
import com.selveno.rtk.gnss.provider.LocationProvider;
import com.selveno.rtk.gnss.provider.Nx6GnssProvider;
import com.selveno.rtk.gnss.provider.Rt10GnssProvider;
import com.selveno.rtk.gnss.provider.Rt8GnssProvider;

import java.util.List;

public abstract class GnssProvider {

    /**
     * Protected so that subclasses can reach the listener and context given to create.
     */
    protected GnssListener gnssListener;
    protected Context context;

    protected GnssProvider(GnssListener gnssListener, Context context) {
        this.gnssListener = gnssListener;
        this.context = context;
    }

    public static GnssProvider create(GnssListener gnssListener, Context context) {
        String model = Build.MODEL;
        // Build.MODEL is matched exactly and case-sensitively, so two model strings share the Nx6
        // provider; any other model, including another spelling of a listed one, falls back to
        // LocationProvider.
        switch (model) {
            case "X6 Pro":
            case "NAUTIZ_X6P": return new Nx6GnssProvider(gnssListener, context);
            case "ALGIZ_RT10": return new Rt10GnssProvider(gnssListener, context);
            case "ALGIZ_RT8": return new Rt8GnssProvider(gnssListener, context);
            default: return new LocationProvider(gnssListener, context);
        }
    }

    public abstract void connect();
    public abstract void disconnect();
    public abstract void sendCommand(byte[] command);
    public abstract void sendCorrectionData(byte[] data, int length);

    public interface GnssListener {
        void onNmeaMessage(String nmeaLine, String receivedTime);
        void onGnssProviderInfo(GnssProviderInfo gnssProviderInfo);
        void onGnssProviderState(GnssProviderState gnssProviderState, String message, String errorMessage);
        void onGnssLocation(Location location);
        void onGnssNmeaState(GnssNmeaState gnssNmeaState, String message);
        void onGnssCommandResult(String result);
        void onGgaMessage(GgaMessage ggaMessage);
        void onGnsMessage(GnsMessage gnsMessage);
        /**
         * GSV data arrives as one combined satellite list plus the total message count, not as a
         * single message object.
         */
        void onGsvMessage(int totalMessageCount, List<GsvMessage.SatelliteInfo> gsvMessages);
        void onGsaMessage(GsaMessage gsaMessage);
        void onGstMessage(GstMessage gstMessage);
    }
}
