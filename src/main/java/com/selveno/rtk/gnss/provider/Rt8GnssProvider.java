/*
 * Reads NMEA from a USB serial receiver and passes parsed messages, plus locations built from
 * them, to the GnssListener. connect reports CONNECTING and, after 3 s, takes the first serial
 * driver found. If permission is already granted, it opens the first port, sets the line
 * parameters, writes the UBX configuration and starts the NmeaListener thread. That thread splits
 * each bulk transfer into lines and routes them by prefix to reused message objects and the
 * GnssLocationBuilder. After each line it asks the builder for a location. Corrections and
 * commands are written to the same port on the caller's thread.
 */
package com.selveno.rtk.gnss.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.selveno.rtk.gnss.GnssNmeaState;
import com.selveno.rtk.gnss.GnssProvider;
import com.selveno.rtk.gnss.GnssProviderState;
import com.selveno.rtk.gnss.location.GnssLocationBuilder;
import com.selveno.rtk.gnss.nmea.messages.GgaMessage;
import com.selveno.rtk.gnss.nmea.messages.GnsMessage;
import com.selveno.rtk.gnss.nmea.messages.GstMessage;
import com.selveno.rtk.gnss.nmea.messages.gsa.GsaCollector;
import com.selveno.rtk.gnss.nmea.messages.gsa.GsaMessage;
import com.selveno.rtk.gnss.nmea.messages.gsv.GsvCollector;
import com.selveno.rtk.gnss.nmea.messages.gsv.GsvMessage;
import com.selveno.rtk.gnss.parser.TxtParser;
import com.selveno.rtk.gnss.preferences.GnssProviderPreferences;
import com.selveno.rtk.gnss.ubx.UbxCommandHelper;
import com.selveno.rtk.helper.Utils;

import java.io.IOException;
import java.util.List;

public class Rt8GnssProvider extends GnssProvider {
    /**
     * When permission is missing, requestPermission is issued with this action. connectToDevice is
     * not called on that path, so this code only opens the device when permission was already
     * held.
     */
    private static final String ACTION_USB_PERMISSION = "com.selveno.rtk.USB_PERMISSION";
    private UsbDevice device;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    private UsbSerialDriver driver;
    private UsbSerialPort port;

    /**
     * Becomes non-null only after a successful connect. sendCorrectionData and sendCommand treat
     * it as the sign that the port is ready.
     */
    private NmeaListener nmeaListener;

    private UsbManager usbManager;
    private final TxtParser txtParser = new TxtParser();

    private final GgaMessage ggaMessage = new GgaMessage();
    private final GsaMessage gsaMessage = new GsaMessage();
    private final GstMessage gstMessage = new GstMessage();
    private final GnsMessage gnsMessage = new GnsMessage();
    private final GsvCollector gsvCollector = new GsvCollector();
    private final GsaCollector gsaCollector = new GsaCollector();
    /**
     * Holds the latest GGA, GSA, GST, GNS and GSV state, fed by the reader thread. It combines
     * them into a Location.
     */
    private final GnssLocationBuilder locationBuilder;


    public Rt8GnssProvider(GnssListener gnssListener, Context context) {
        super(gnssListener, context);
        this.locationBuilder = new GnssLocationBuilder(context);
    }

    @Override
    public void connect() {
        gnssListener.onGnssProviderState(GnssProviderState.CONNECTING, "Connecting...", null);
        // The Handler uses the calling thread's Looper. If no driver is found after the 3000 ms
        // wait, only a toast is shown, and no further state is reported after CONNECTING.
        new Handler().postDelayed(this::getUsbReceiver, 3000);
    }

    private void getUsbReceiver() {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> listOfDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        if (listOfDrivers.isEmpty()) {
            Toast.makeText(context, "No Selveno RTK Receiver found", Toast.LENGTH_LONG).show();
            return;
        }

        // Only the first driver and, later, its first port are used, even when several are
        // attached.
        driver = listOfDrivers.get(0);
        device = driver.getDevice();
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, permissionIntent);
        } else {
            connectToDevice(device);
        }
    }

    private void connectToDevice(UsbDevice usbDevice) {
        connection = usbManager.openDevice(usbDevice);
        // openDevice can return null, for example without permission. ERROR is then reported and
        // nothing is started.
        if (connection == null) {
            gnssListener.onGnssProviderState(GnssProviderState.ERROR, "No connection to usb device", null);
            return;
        }

        port = driver.getPorts().get(0);
        try {
            port.open(connection);

            // The baud rate comes from the stored preferences; the frame is always 8 data bits, 1
            // stop bit and no parity.
            port.setParameters(new GnssProviderPreferences(context).getBaudrate(), 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            // These UBX commands are written after setParameters, so they go out at the
            // receiver's configured line speed.
            port.write(UbxCommandHelper.enableGNSMessages(), 0);
            // The writes use timeout 0 and happen before the reader starts. The save command is
            // sent last, so the stored configuration includes the three changes before it.
            port.write(UbxCommandHelper.enableGSTMessages(), 0);
            port.write(UbxCommandHelper.setHighPrecision(), 0);
            port.write(UbxCommandHelper.saveUbloxConfig(), 0);
            // The reader thread's bulkTransfer reads from this endpoint on the connection opened
            // above.
            endpoint = port.getReadEndpoint();
            nmeaListener = new NmeaListener();
            nmeaListener.start();
            gnssListener.onGnssProviderState(GnssProviderState.CONNECTED, "Connected", null);
        } catch (IOException | IllegalArgumentException e) {
            // If any step fails, the reader is not started and nmeaListener keeps its previous
            // value.
            gnssListener.onGnssProviderState(GnssProviderState.ERROR, e.getMessage(), null);
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        if (nmeaListener != null) {
            // interrupt only sets the flag that the reader checks between transfers. Because
            // bulkTransfer is called with timeout 0, the thread ends only after the transfer in
            // progress returns.
            nmeaListener.interrupt();
        }

        // DISCONNECTED is reported only when an open port was closed; otherwise nothing is
        // reported.
        if (port != null && port.isOpen()) {
            try {
                port.close();
                gnssListener.onGnssProviderState(GnssProviderState.DISCONNECTED, "Disconnected", null);
            } catch (IOException e) {
                gnssListener.onGnssProviderState(GnssProviderState.ERROR, e.getMessage(), null);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendCorrectionData(byte[] data, int size) {
        // size only gates the write; the whole array is written. An IOException is rethrown
        // unchecked to the caller.
        if (nmeaListener != null && port.isOpen() && size > 0) {
            try {
                port.write(data, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void sendCommand(byte[] command) {
        if (nmeaListener != null && port.isOpen()) {
            try {
                port.write(command, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The thread that owns reading. It keeps its buffer and pending text across transfers so that
     * sentences split between transfers can be rejoined.
     */
    class NmeaListener extends Thread {
        /**
         * This buffer is reused for every transfer.
         */
        byte[] nmeaBuffer = new byte[4096];
        /** Received text after the last complete line. */
        private final StringBuilder pendingText = new StringBuilder();

        @Override
        public void run() {

            while (!isInterrupted()) {
                // The call blocks with no time limit. A zero or negative result, such as a failed
                // transfer, is skipped and the loop reads again.
                int nmeaBufferLength = connection.bulkTransfer(endpoint, nmeaBuffer, nmeaBuffer.length, 0);
                if (nmeaBufferLength > 0) {
                    // A transfer can hold several sentences or part of one. Each complete line is
                    // handled on its own; the rest waits for the next transfer.
                    pendingText.append(new String(nmeaBuffer, 0, nmeaBufferLength));
                    int lineEnd;
                    // For example, pending text "$GNGGA,...\r\n$GNG" gives the line "$GNGGA,..."
                    // (trim removes the \r), and "$GNG" stays for the next transfer.
                    while ((lineEnd = pendingText.indexOf("\n")) >= 0) {
                        String nmeaString = pendingText.substring(0, lineEnd).trim();
                        pendingText.delete(0, lineEnd + 1);
                        if (!nmeaString.isEmpty()){
                            gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_SUCCESS, "Nmea available");
                        }

                        if (nmeaString.startsWith("$")){
                            gnssListener.onNmeaMessage(Utils.getTimeStamp(), nmeaString);
                        }

                        // GGA - Global Positioning System Fix Data
                        if (nmeaString.startsWith("$GPGGA") || nmeaString.startsWith("$GNGGA")) {
                            ggaMessage.updateFromNmea(nmeaString);
                            gnssListener.onGgaMessage(ggaMessage);
                            // The builder receives the same shared instance, which later sentences
                            // overwrite in place.
                            locationBuilder.setGgaMessage(ggaMessage);
                        }

                        // GSA - Overall Satellite data
                        if (nmeaString.startsWith("$GNGSA") || nmeaString.startsWith("$GPGSA") || nmeaString.startsWith("$GLGSA") || nmeaString.startsWith("$GAGSA") || nmeaString.startsWith("$GBGSA")) {
                            gsaMessage.updateFromNmea(nmeaString);
                            gsaCollector.addGsaMessage(gsaMessage);

                            Log.i("GSA", "FixType: " + gsaCollector.getFixType()
                                    + ", Satellites in use: " + gsaCollector.getTotalSatellitesInUse()
                                    + ", Breakdown: " + gsaCollector.getSummary());

                            gsaCollector.logSatellites();

                            gnssListener.onGsaMessage(gsaMessage);
                            locationBuilder.setGsaMessage(gsaMessage);
                        }

                        // GST - Pseudorange Error Statistics
                        if (nmeaString.startsWith("$GPGST") || nmeaString.startsWith("$GNGST")) {
                            gstMessage.updateFromNmea(nmeaString);
                            gnssListener.onGstMessage(gstMessage);
                            locationBuilder.setGstMessage(gstMessage);
                        }

                        // GNS - Fix Data for GNSS
                        if (nmeaString.startsWith("$GNGNS") || nmeaString.startsWith("$GPGNS")) {
                            gnsMessage.updateFromNmea(context, nmeaString);
                            gnssListener.onGnsMessage(gnsMessage);
                            locationBuilder.setGnsMessage(gnsMessage);
                        }

                        // GSV - Satellites Data
                        if (nmeaString.startsWith("$GPGSV") || nmeaString.startsWith("$GAGSV") || nmeaString.startsWith("$GLGSV") || nmeaString.startsWith("$GBGSV")) {
                            // A sentence that GsvMessage.parse cannot read returns null and is
                            // ignored.
                            GsvMessage gsvMessage = GsvMessage.parse(nmeaString);
                            if (gsvMessage != null) {
                                // Message number 1 starts a new GSV group for a constellation.
                                // Clearing it first drops satellites that are no longer reported.
                                if (gsvMessage.getMessageNumber() == 1) {
                                    gsvCollector.removeConstellation(gsvMessage.getConstellation());    //  clear current system satellites
                                }
                                gsvCollector.addGsvMessage(gsvMessage);
                                locationBuilder.setGsvCollector(gsvCollector); // Set GsvCollector to builder

                                // Satellites are reported to the listener only once a full cycle
                                // has been collected, and the cycle is then reset for the next
                                // round.
                                if (gsvCollector.isFullCycleComplete()) {
                                    Log.i("GSV Satellites", "[FULL-CYCLE] " + gsvCollector.getConstellationSummary());
                                    if (gnssListener != null) {
                                        int satellitesInView = gsvCollector.getTotalSatellitesInView();
                                        gnssListener.onGsvMessage(satellitesInView, gsvCollector.getAllSatellites());
                                    }
                                    gsvCollector.resetCycle();
                                }
                            }
                        }

                        if (nmeaString.startsWith("$GNTXT") || nmeaString.startsWith("$GPTXT")) {
                            txtParser.parseLine(nmeaString);

                            if (txtParser.isComplete()) {
                                GnssProviderInfo rt8ProviderInfo = txtParser.toReceiverInfo();
                                gnssListener.onGnssProviderInfo(rt8ProviderInfo);
                                txtParser.reset();
                            }
                        }

                        // A location is attempted after every line, whatever its type. A null
                        // result means the builder cannot produce one yet, and nothing is sent.
                        Location nmeaLocation = locationBuilder.buildLocation();
                        if (nmeaLocation != null) {
                            gnssListener.onGnssLocation(nmeaLocation);
                        }
                    }

                }
            }
        }
    }

}
