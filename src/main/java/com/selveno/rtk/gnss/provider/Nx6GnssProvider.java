/*
 * Connects to a serial GNSS module and turns the NMEA lines it sends into listener callbacks for
 * raw sentences, parsed messages, satellites in view, receiver info and built locations. connect()
 * loads the baud rate and, depending on Build.MODEL, starts a mount check: either an endless
 * background thread or a main-looper Runnable repeating each second. Each check opens the port
 * when the module reads as present and connectRequested is true, and closes it when absent.
 * Opening starts the NmeaListener reader thread and a three-second timeout Runnable that reports
 * searching or failed states. The reader thread, watchers and main looper share the streams and
 * status flags.
 */
package com.selveno.rtk.gnss.provider;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.handheldgroup.serialport.SerialPort;
import com.selveno.devtools.device.Device;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Nx6GnssProvider extends GnssProvider {
    /**
     * Created only in the "X6 Pro" branch of connect(); checkRunnable reads the mount node through
     * it.
     */
    private Device device;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Read by the watcher thread and the main looper. It is true from connect() until
     * disconnect(), and only while it is true do the watchers reopen the port.
     */
    private volatile boolean connectRequested = false;

    private NmeaListener nmeaListener;
    private TxtParser txtParser;

    /**
     * Overwritten from preferences at every connect(); a port reopened later by a watcher uses
     * whatever value is held here.
     */
    private int baudrate = 38400; // Default baudrate, can be changed later
    private SerialPort serialPort;
    /**
     * Set only after the configuration writes succeed, and cleared by both teardown paths. The
     * watchers use it to choose between opening and closing.
     */
    private volatile boolean isSerialPortOpen = false;
    /**
     * Created once and never cleared, so later connect() calls reuse the running thread.
     */
    private Thread mountWatcher;

    private final Handler nmeaTimeoutHandler = new Handler(Looper.getMainLooper());
    private static final long NMEA_TIMEOUT_MS = 3000;
    /**
     * Set by the reader thread on every line and cleared by the timeout Runnable on every tick, so
     * it means a line arrived in the last three-second window.
     */
    private boolean nmeaDataReceivedRecently = false;
    private boolean firstNmeaReceived = false;
    private int searchingCycles = 0;
    /**
     * Before the first sentence, the first silent window makes searchingCycles 1 and reports
     * SEARCHING, and the second makes it 2 and reports FAILED. After any sentence has arrived, a
     * single silent window reports FAILED at once.
     */
    private static final int MAX_SEARCH_CYCLES = 2;


    // Models
    private final GgaMessage ggaMessage = new GgaMessage();
    /**
     * These models are reused and updated in place for every matching sentence, so listeners and
     * the location builder hold the same instances.
     */
    private final GsaMessage gsaMessage = new GsaMessage();
    private final GstMessage gstMessage = new GstMessage();
    private final GnsMessage gnsMessage = new GnsMessage();
    private final GsvCollector gsvCollector = new GsvCollector();
    private final GsaCollector gsaCollector = new GsaCollector();
    /**
     * Field initializers run after the superclass constructor returns, so context is already set
     * when this builder is created.
     */
    private final GnssLocationBuilder locationBuilder = new GnssLocationBuilder(context);

    // Safe Polling
    private final Runnable nmeaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!nmeaDataReceivedRecently) {
                if (!firstNmeaReceived) {
                    searchingCycles++;

                    if (searchingCycles >= MAX_SEARCH_CYCLES) {
                        gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_FAILED, "Nmea not available - Check connection or baudrate.");
                    } else {
                        gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_SEARCHING, "Searching Nmea...");
                    }
                } else {
                    gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_FAILED, "Nmea not available - Check connection or baudrate.");
                }
            } else {
                // A window that contained data restarts the count of silent windows before the
                // next failure.
                searchingCycles = 0;
            }

            nmeaDataReceivedRecently = false;
            // Reposts itself indefinitely; the chain ends only through removeCallbacks in
            // disconnect() or closeSerialPort().
            nmeaTimeoutHandler.postDelayed(this, NMEA_TIMEOUT_MS);
        }
    };

    public Nx6GnssProvider(GnssListener gnssListener, Context context) {
        super(gnssListener, context);
    }

    @Override
    public void connect() {
        GnssProviderPreferences gnssProviderPrefs = new GnssProviderPreferences(context);
        // Read at each connect, so a changed baud rate takes effect on the next connect rather
        // than on a port that is already open.
        baudrate = gnssProviderPrefs.getBaudrate();

        Log.i("Nx6GnssProvider", "Connecting with baudrate: " + baudrate);
        // Must be set before a watcher starts, because the first check opens the port only when
        // this flag is true.
        connectRequested = true;

        // For any other model neither branch runs, so no port is opened and no state is reported.
        if (Build.MODEL.equals("NAUTIZ_X6P")) {
            checkModuleMountedStateX6P();
        } else if (Build.MODEL.equals("X6 Pro")) {
            device = new Device(context);
            checkModuleMountedStateX6Pro();
            Log.i("Nx6GnssProvider", "checkModule");
        }
    }

    @Override
    public void disconnect() {

        try {
            connectRequested = false;

            if (nmeaListener != null && nmeaListener.isAlive()) {
                nmeaListener.stopListening();
                // Waits at most 500 ms for the reader to exit; the reference is dropped either
                // way.
                nmeaListener.join(500);
                nmeaListener = null;
            }

            // Stop polling
            nmeaTimeoutHandler.removeCallbacks(nmeaTimeoutRunnable);

            // An IOException from any close skips the remaining steps, including the DISCONNECTED
            // report, and reports ERROR instead.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }
            if (gnssListener != null) {
                gnssListener.onGnssProviderState(GnssProviderState.DISCONNECTED, "Not connected", null);
            }
            isSerialPortOpen = false;

        } catch (IOException | InterruptedException e) {
            if (gnssListener != null) {
                gnssListener.onGnssProviderState(GnssProviderState.ERROR, "Disconnect failed: " + e.getMessage(), null);
            }
        }
    }

    private void openSerialPort() {
        try {
            // Opens at the current baudrate field on the path the serial library supplies.
            serialPort = new SerialPort(new File(SerialPort.getSerialPath()), baudrate, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

            // NMEA configuration
            outputStream.write(UbxCommandHelper.enableGSTMessages());
            outputStream.write(UbxCommandHelper.enableGNSMessages());
            outputStream.write(UbxCommandHelper.setHighPrecision());

            gnssListener.onGnssProviderState(GnssProviderState.CONNECTED, "Connected", null);
            // Set only after CONNECTED is reported, so a watcher sees the port as open only once
            // configuration has finished.
            isSerialPortOpen = true;

            // Polling NMEA listener
            startNmeaListener();

        } catch (IOException e) {
            // Because connectRequested stays true and the port is then marked closed, the next
            // watcher pass tries to open it again.
            gnssListener.onGnssProviderState(GnssProviderState.ERROR, "Connect failed: " + e.getMessage(), null);
            // Releases a port that opened before a configuration write failed.
            closeSerialPort();
        }
    }

    /**
     * Same teardown as disconnect, but connectRequested stays true and DISCONNECTED is not
     * reported. This lets the watcher reopen the port once the module is back.
     */
    private void closeSerialPort() {
        try {
            if (nmeaListener != null && nmeaListener.isAlive()) {
                nmeaListener.stopListening();
                nmeaListener.join(500);
                nmeaListener = null;
            }

            // Stop polling
            nmeaTimeoutHandler.removeCallbacks(nmeaTimeoutRunnable);

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }
            isSerialPortOpen = false;
        } catch (IOException | InterruptedException e) {
            gnssListener.onGnssProviderState(GnssProviderState.ERROR, "Close failed: " + e.getMessage(), null);
        }
    }

    private void startNmeaListener() {
        // A fresh TxtParser per session drops any partly collected receiver info from an earlier
        // session.
        txtParser = new TxtParser();
        nmeaListener = new NmeaListener();
        nmeaListener.start();

        // Start polling
        firstNmeaReceived = false;
        nmeaDataReceivedRecently = false;
        searchingCycles = 0;
        // Removing before posting keeps a single timeout chain even if the port is reopened
        // repeatedly.
        nmeaTimeoutHandler.removeCallbacks(nmeaTimeoutRunnable);
        nmeaTimeoutHandler.postDelayed(nmeaTimeoutRunnable, NMEA_TIMEOUT_MS);

        gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_SEARCHING, "Searching Nmea...");
    }

    private void checkModuleMountedStateX6P() {
        // One watcher per provider; it keeps running after disconnect and serves the next connect.
        if (mountWatcher != null) return;
        // Runs for the life of the thread, rereading the node on each pass with no pause; an
        // IOException is printed and the next pass follows.
        mountWatcher = new Thread(() -> {
            while (true) {
                try {
                    String state = SerialPort.readNx6pBackNode("/sys/class/ext_dev/function/irq_state");
                    Log.i("Nx6GnssProvider", state);

                    // Here "0" is treated as not mounted. NOT_MOUNTED is reported on every such
                    // pass, even when the port is already closed.
                    if (state.equals("0")) {
                        gnssListener.onGnssProviderState(GnssProviderState.NOT_MOUNTED, "Not mounted", null);

                        if (isSerialPortOpen) {
                            closeSerialPort();
                        }
                    } else {
                        if (!isSerialPortOpen && connectRequested) {
                            openSerialPort();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        mountWatcher.start();
    }

    /**
     * Main-looper handler, so checkRunnable's port opening and closing run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlike the X6P node, which is tested for "0", this node is tested for "1" as not
            // mounted.
            String state = device.getNodeState("sys/devices/platform/soc/soc:pogo-gpios/irq_state");
            Log.i("Nx6GnssProvider", state);

            // Comparing from the literal means a null state falls through to the mounted branch.
            if ("1".equals(state)) {
                gnssListener.onGnssProviderState(GnssProviderState.NOT_MOUNTED, "Not mounted", null);

                // Unlike the X6P loop, the port is closed here only while connectRequested is true.
                if (isSerialPortOpen && connectRequested) {
                    closeSerialPort();
                }

            } else {
                if (!isSerialPortOpen && connectRequested) {
                    openSerialPort();
                }
            }

            // Reschedules unconditionally; after disconnect() it keeps polling, and with
            // connectRequested false it only reports NOT_MOUNTED.
            handler.postDelayed(this, 1000);
        }
    };

    private void checkModuleMountedStateX6Pro() {
        // Removed before posting so only one check chain ever runs.
        handler.removeCallbacks(checkRunnable);
        handler.post(checkRunnable);
    }

    @Override
    public void sendCorrectionData(byte[] data, int length) {
        // Writes are dropped without any report while no port is open.
        if (outputStream != null) {
            try {
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendCommand(byte[] command) {
        try {
            // A missing port is reported through the same callback as success, carrying the
            // exception message.
            if (outputStream == null) throw new IOException("Port not open");
            outputStream.write(command);
            outputStream.flush();
            gnssListener.onGnssCommandResult("Success");
        } catch (IOException e) {
            gnssListener.onGnssCommandResult(e.getMessage());
        }
    }

    /**
     * Reader thread that collects bytes into a line buffer and, at each newline, dispatches the
     * completed sentence to the models, collectors and listener.
     */
    class NmeaListener extends Thread {
        private volatile boolean running = true;
        byte[] buffer = new byte[4096];
        /**
         * Position of the next byte; it returns to 0 after each newline or when the buffer fills.
         */
        int index = 0;

        @Override
        public void run() {
            while (running && !isInterrupted()) {
                try {
                    if (inputStream == null) {
                        Log.w("NmeaListener", "InputStream is NULL");
                        break;
                    }

                    // Blocks for one byte. stopListening() closes the stream so this call returns
                    // or throws.
                    int value = inputStream.read();

                    if (value == -1) {
                        Log.w("NmeaListener", "End of stream reached");
                        break;
                    }

                    buffer[index] = (byte) value;

                    if (buffer[index] == '\n') {
                        // Takes bytes before the newline, decoding each byte to one char; a
                        // preceding carriage return stays at the end of the string.
                        String nmeaMessage = new String(buffer, 0, index, StandardCharsets.ISO_8859_1);
                        Log.i("NmeaListener", nmeaMessage);

                        // NMEA status
                        nmeaDataReceivedRecently = true;
                        firstNmeaReceived = true;
                        searchingCycles = 0;

                        // NMEA listener
                        if (!nmeaMessage.isEmpty()) {
                            gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_SUCCESS, "Nmea available");
                        }

                        // Pass original NMEA to interface
                        if (nmeaMessage.startsWith("$")) {
                            gnssListener.onNmeaMessage(Utils.getTimeStamp(), nmeaMessage);
                        }

                        // GGA
                        if (nmeaMessage.startsWith("$GPGGA") || nmeaMessage.startsWith("$GNGGA")) {
                            ggaMessage.updateFromNmea(nmeaMessage);
                            gnssListener.onGgaMessage(ggaMessage);
                            locationBuilder.setGgaMessage(ggaMessage);
                        }

                        // GSA
                        if (nmeaMessage.startsWith("$GNGSA") || nmeaMessage.startsWith("$GPGSA") ||
                                nmeaMessage.startsWith("$GLGSA") || nmeaMessage.startsWith("$GAGSA") ||
                                nmeaMessage.startsWith("$GBGSA")) {
                            gsaMessage.updateFromNmea(nmeaMessage);
                            gsaCollector.addGsaMessage(gsaMessage);
                            Log.i("GSA", "FixType: " + gsaCollector.getFixType() +
                                    ", Satellites in use: " + gsaCollector.getTotalSatellitesInUse() +
                                    ", Breakdown: " + gsaCollector.getSummary());
                            gsaCollector.logSatellites();
                            gnssListener.onGsaMessage(gsaMessage);
                            locationBuilder.setGsaMessage(gsaMessage);
                        }

                        // GST
                        if (nmeaMessage.startsWith("$GPGST") || nmeaMessage.startsWith("$GNGST")) {
                            gstMessage.updateFromNmea(nmeaMessage);
                            gnssListener.onGstMessage(gstMessage);
                            locationBuilder.setGstMessage(gstMessage);
                        }

                        // GNS
                        if (nmeaMessage.startsWith("$GNGNS") || nmeaMessage.startsWith("$GPGNS")) {
                            gnsMessage.updateFromNmea(context, nmeaMessage);
                            gnssListener.onGnsMessage(gnsMessage);
                            locationBuilder.setGnsMessage(gnsMessage);
                        }

                        // GSV
                        if (nmeaMessage.startsWith("$GPGSV") || nmeaMessage.startsWith("$GAGSV") ||
                                nmeaMessage.startsWith("$GLGSV") || nmeaMessage.startsWith("$GBGSV")) {
                            GsvMessage gsvMessage = GsvMessage.parse(nmeaMessage);
                            if (gsvMessage != null) {

                                // Message number 1 begins a new sequence for its constellation, so
                                // that constellation's previous satellites are dropped before the
                                // new ones are added.
                                if (gsvMessage.getMessageNumber() == 1) {
                                    gsvCollector.removeConstellation(gsvMessage.getConstellation());
                                }

                                gsvCollector.addGsvMessage(gsvMessage);
                                locationBuilder.setGsvCollector(gsvCollector);

                                // Satellites in view are reported only once the collector reports
                                // a full cycle, and the cycle is then reset for the next one.
                                if (gsvCollector.isFullCycleComplete()) {
                                    Log.i("GSV Satellites", "[FULL-CYCLE] " + gsvCollector.getConstellationSummary());
                                    if (gnssListener != null) {
                                        int totalInView = gsvCollector.getTotalSatellitesInView();
                                        gnssListener.onGsvMessage(totalInView, gsvCollector.getAllSatellites());
                                    }
                                    gsvCollector.resetCycle();
                                }
                            }
                        }

                        // TXT
                        if (nmeaMessage.startsWith("$GNTXT") || nmeaMessage.startsWith("$GPTXT")) {
                            txtParser.parseLine(nmeaMessage);

                            // TXT lines accumulate in the parser until it reports complete; the
                            // parser is then reset so the next set starts empty.
                            if (txtParser.isComplete()) {
                                GnssProviderInfo info = txtParser.toReceiverInfo();
                                gnssListener.onGnssProviderInfo(info);
                                txtParser.reset();
                            }
                        }

                        // Location
                        Location location = locationBuilder.buildLocation();
                        if (location != null) {
                            gnssListener.onGnssLocation(location);
                        }

                        index = 0;
                    } else {
                        index++;
                    }

                    // If 4096 bytes arrive without a newline, index goes from 4095 to 4096 and
                    // back to 0, so the partial line is overwritten.
                    if (index >= buffer.length) {
                        index = 0;
                    }
                } catch (IOException e) {
                    // running is false only after stopListening(), so an exception caused by
                    // closing the stream is not reported.
                    if (running) {
                        gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_EXCEPTION, e.getMessage());
                    }
                    break;
                } catch (Exception e) {
                    Log.e("NmeaListener", "Error in loop: " + e.getMessage(), e);
                    gnssListener.onGnssNmeaState(GnssNmeaState.NMEA_EXCEPTION, e.getMessage());
                    break;
                }
            }

            Log.i("NmeaListener", "Listener stopped");
        }

        /**
         * Besides clearing the flag and interrupting, it closes the stream, because an interrupt
         * alone does not unblock a stream read. It also clears the GSV collector so the next
         * session starts with no satellites.
         */
        public void stopListening() {
            running = false;
            gsvCollector.clear();
            interrupt();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
