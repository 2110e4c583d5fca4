/*
 * Connects the platform GPS location service to the GnssListener. Locations, NMEA sentences and
 * satellite status arrive through three registrations made in connect and removed in disconnect.
 * Each NMEA sentence is routed by its prefix to one reused message object, which is updated and
 * passed on, so listeners get the same instance every time. Outbound bytes (UBX configuration,
 * corrections, commands) go as UDP datagrams to the local host on port 46435, each from its own
 * thread. connect must run before disconnect, because locationManager and gnssStatusCallback are
 * only assigned there.
 */
package com.selveno.rtk.gnss.provider;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.util.Log;

import com.selveno.rtk.gnss.GnssNmeaState;
import com.selveno.rtk.gnss.GnssProvider;
import com.selveno.rtk.gnss.GnssProviderState;
import com.selveno.rtk.gnss.nmea.messages.GgaMessage;
import com.selveno.rtk.gnss.nmea.messages.GnsMessage;
import com.selveno.rtk.gnss.nmea.messages.GstMessage;
import com.selveno.rtk.gnss.nmea.messages.gsa.GsaCollector;
import com.selveno.rtk.gnss.nmea.messages.gsa.GsaMessage;
import com.selveno.rtk.gnss.nmea.messages.gsv.GsvCollector;
import com.selveno.rtk.gnss.nmea.messages.gsv.GsvMessage;
import com.selveno.rtk.gnss.parser.TxtParser;
import com.selveno.rtk.gnss.ubx.UbxCommandHelper;
import com.selveno.rtk.helper.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Rt10GnssProvider extends GnssProvider implements LocationListener, OnNmeaMessageListener {

    private LocationManager locationManager = null;
    private GnssStatus.Callback gnssStatusCallback;
    private final TxtParser txtParser = new TxtParser();

    private final GgaMessage ggaMessage = new GgaMessage();
    private final GsaMessage gsaMessage = new GsaMessage();
    private final GstMessage gstMessage = new GstMessage();
    private final GnsMessage gnsMessage = new GnsMessage();
    private final GsvCollector gsvCollector = new GsvCollector();
    private final GsaCollector gsaCollector = new GsaCollector();

    public Rt10GnssProvider(GnssListener observer, Context context) {
        super(observer, context);
    }

    @Override
    public void connect() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Updates are requested every 200 ms with a minimum distance of 0, so a fix is delivered
        // even when the position has not moved.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 0, this);
        locationManager.addNmeaListener(this);

        // A new list is built on every status change, so listeners never share it with a later
        // callback. The int casts truncate toward zero: an elevation of 45.9 degrees becomes 45.
        // The C/N0 value in dB-Hz is passed as the snr field.
        gnssStatusCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                super.onSatelliteStatusChanged(status);
                int totalSatellites = status.getSatelliteCount();
                List<GsvMessage.SatelliteInfo> satellitesList = new ArrayList<>();

                for (int i = 0; i < totalSatellites; i++) {
                    int prn = status.getSvid(i);
                    int elevation = (int) status.getElevationDegrees(i);
                    int azimuth = (int) status.getAzimuthDegrees(i);
                    int snr = (int) status.getCn0DbHz(i);
                    satellitesList.add(new GsvMessage.SatelliteInfo(prn, elevation, azimuth, snr));
                }

                gnssListener.onGsvMessage(totalSatellites, satellitesList);
            }
        };

        locationManager.registerGnssStatusCallback(gnssStatusCallback); // for satellite status change

        // CONNECTED is reported as soon as the registrations are made, before any fix or NMEA
        // sentence has arrived.
        gnssListener.onGnssProviderState(GnssProviderState.CONNECTED, "Connected", null);

        // The no-argument Handler binds to the calling thread's Looper, so connect must run on a
        // thread that has one. After 750 ms a background thread queues three configuration
        // commands: enable GNS, set high precision, then save.
        new Handler().postDelayed(() -> {
            new Thread(() -> {
                sendDataToUbloxChip(UbxCommandHelper.enableGNSMessages());
                sendDataToUbloxChip(UbxCommandHelper.setHighPrecision());
                sendDataToUbloxChip(UbxCommandHelper.saveUbloxConfig());
            }).start();
        }, 750);
    }

    @Override
    public void disconnect() {
        // Each registration made in connect is undone here with the same listener and callback
        // objects.
        locationManager.removeUpdates(this);
        locationManager.removeNmeaListener(this);
        locationManager.unregisterGnssStatusCallback(gnssStatusCallback);

        gnssListener.onGnssProviderState(GnssProviderState.DISCONNECTED, "Not connected", null);
    }

    @Override
    public void sendCorrectionData(byte[] data, int size) {
        // size only decides whether anything is sent; the datagram carries the whole array. For
        // example, data of length 100 with size 40 sends all 100 bytes.
        if (size > 0) {
            sendDataToUbloxChip(data);
        }
    }

    @Override
    public void sendCommand(byte[] data) {
        sendDataToUbloxChip(data);
        // The send runs on another thread, so this log line can appear before the datagram has
        // gone out.
        Log.i("RT10 Sending Command", "Waiting for response.");
    }

    @Override
    public void onLocationChanged(Location location) {
        gnssListener.onGnssLocation(location);
    }

    @Override
    public void onNmeaMessage(String nmeaMessage, long timestamp) {
        // NMEA_SUCCESS is reported for every non-empty sentence, including types that no branch
        // below handles.
        if (!nmeaMessage.isEmpty()){
            gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_SUCCESS, "Nmea available");
        }

        // The time comes from Utils.getTimeStamp, not from the timestamp parameter supplied with
        // the sentence.
        if (nmeaMessage.startsWith("$")) {
            gnssListener.onNmeaMessage(Utils.getTimeStamp(), nmeaMessage);
        }

        if (nmeaMessage.startsWith("$GPGGA") || nmeaMessage.startsWith("$GNGGA")) {
            ggaMessage.updateFromNmea(nmeaMessage);
            gnssListener.onGgaMessage(ggaMessage);
        }

        // GSA sentences from five talkers all overwrite the same gsaMessage before it is added to
        // the collector, which keeps the per-constellation totals used in the log.
        if (nmeaMessage.startsWith("$GNGSA") || nmeaMessage.startsWith("$GPGSA") || nmeaMessage.startsWith("$GLGSA") || nmeaMessage.startsWith("$GAGSA") || nmeaMessage.startsWith("$GBGSA")) {
            gsaMessage.updateFromNmea(nmeaMessage);
            gsaCollector.addGsaMessage(gsaMessage);

            Log.i("GSA", "FixType: " + gsaCollector.getFixType()
                    + ", Satellites in use: " + gsaCollector.getTotalSatellitesInUse()
                    + ", Breakdown: " + gsaCollector.getSummary());

            // Log individual satellites for debugging
            gsaCollector.logSatellites();
            gnssListener.onGsaMessage(gsaMessage);
        }

        // GST - Pseudorange Error Statistics
        if (nmeaMessage.startsWith("$GPGST") || nmeaMessage.startsWith("$GNGST")) {
            gstMessage.updateFromNmea(nmeaMessage);
            gnssListener.onGstMessage(gstMessage);
        }

        // GNS - Fix Data for GNSS
        if (nmeaMessage.startsWith("$GNGNS") || nmeaMessage.startsWith("$GPGNS")) {
            gnsMessage.updateFromNmea(context, nmeaMessage);
            gnssListener.onGnsMessage(gnsMessage);
        }

        // TXT lines build up inside txtParser until it reports completion. The parser is then
        // reset so the next group of lines starts empty.
        if (nmeaMessage.startsWith("$GNTXT") || nmeaMessage.startsWith("$GPTXT")) {
            txtParser.parseLine(nmeaMessage);

            if (txtParser.isComplete()) {
                GnssProviderInfo info = txtParser.toReceiverInfo();
                gnssListener.onGnssProviderInfo(info);
                txtParser.reset();
            }
        }
    }

    /**
     * Every call opens a new socket on a new thread. A failure passes only the exception message
     * to onGnssCommandResult.
     */
    private void sendDataToUbloxChip(byte[] data) {
        new Thread(() -> {
            try {
                DatagramSocket udpSocket = new DatagramSocket();
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName("localhost"), 46435);
                udpSocket.send(packet);
                udpSocket.close();
            } catch (Exception e) {
                gnssListener.onGnssCommandResult(e.getMessage());
            }
        }).start();
    }

}
