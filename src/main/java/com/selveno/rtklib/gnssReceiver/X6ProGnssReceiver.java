package com.selveno.rtklib.gnssReceiver;

import android.content.Context;
import android.util.Log;

import com.handheldgroup.serialport.SerialPort;
import com.selveno.devtools.device.Device;
import com.selveno.rtklib.enums.LocationSource;
import com.selveno.rtklib.exception.RtkException;
import com.selveno.rtklib.interfaces.GgaListener;
import com.selveno.rtklib.interfaces.LocationListener;
import com.selveno.rtklib.interfaces.NmeaListener;
import com.selveno.rtklib.interfaces.RawDataListener;
import com.selveno.rtklib.interfaces.SatelliteListener;
import com.selveno.rtklib.interfaces.UbxListener;
import com.selveno.rtklib.nmea.NmeaLocationParser;
import com.selveno.rtklib.stream.GnssStreamReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GNSS receiver driver for the X6 Pro handheld device.
 * <p>
 * The receiver is connected via a serial port accessible through the handheld-group SDK.
 * <p>
 * This class provides static, self-contained lifecycle management
 * (power, open, close, read, listen) and delegates stream
 * processing (UBX framing, NMEA extraction, listener dispatch) to
 * {@link GnssStreamReader}.
 */
public class X6ProGnssReceiver {

    private static final String TAG = "X6ProGnssReceiver";

    // --- State ---
    private static Context appContext;
    /**
     * All state is static, so the whole process shares one receiver. A non-null serialPort is the
     * only "port open" marker, and the two streams are set and cleared together with it.
     */
    private static Device device;
    private static SerialPort serialPort;
    private static InputStream inputStream;
    private static OutputStream outputStream;

    // --- Stream handling ---
    private static final GnssStreamReader streamReader = new GnssStreamReader();

    // --- NMEA parsing & location state ---
    private static final NmeaLocationParser locationParser = new NmeaLocationParser();
    /**
     * Set once and never cleared, so the internal parsing listener stays registered for the life
     * of the process, across closePort and reopen.
     */
    private static boolean nmeaParsingWired = false;


    // ----------- Initialization -----------

    /**
     * Initializes the receiver with the application context.
     * Must be called once before any other method.
     *
     * @param context any Android context (application context is extracted automatically)
     */
    public static void init(Context context) {
        // Only the application context is kept, so this static field never holds a shorter-lived
        // context such as an Activity.
        appContext = context.getApplicationContext();
        device = new Device(appContext);
        Log.d(TAG, "init: initialized");
    }


    // ----------- Power Control -----------

    /**
     * Powers the GNSS receiver on or off.
     * <p>
     * Uses both {@link SerialPort#setDevicePower} and {@link Device#setNodePower},
     * the latter writing to a kernel sysfs node.
     *
     * @param enable {@code true} to power on, {@code false} to power off
     * @throws RtkException if the power control operation fails
     */
    public static void power(boolean enable) throws RtkException {
        // Calling this before init fails with the unchecked IllegalStateException, not
        // RtkException.
        checkInitialized();
        Log.d(TAG, "power: setting power to " + enable);
        try {
            // If the first power call throws, the sysfs node is not written. Any exception from
            // either call is rethrown as RtkException.
            SerialPort.setDevicePower(appContext, enable);
            device.setNodePower("sys/devices/platform/soc/soc:pogo-gpios/pin10_en", enable);
            Log.i(TAG, "power: power set to " + enable);
        } catch (Exception e) {
            Log.e(TAG, "power: failed to set power to " + enable, e);
            throw new RtkException("Failed to switch receiver power to " + enable, e);
        }
    }


    // ----------- Port Lifecycle -----------

    /**
     * Opens the serial port at the given baudrate.
     * The receiver should be powered on before calling this method.
     *
     * @param baudrate the baudrate
     * @throws RtkException if the port is already open or cannot be opened
     */
    public static void openPort(int baudrate) throws RtkException {
        checkInitialized();
        // A second open is rejected and the current port, its streams and any running read loop
        // are left as they are.
        if (isPortOpen()) {
            Log.w(TAG, "openPort: port already open, ignoring");
            throw new RtkException("Port is already open. Call closePort() first.");
        }

        Log.d(TAG, "openPort: opening at " + baudrate + " baud");
        try {
            // The device path comes from the SDK rather than a constant held here.
            serialPort = new SerialPort(new File(SerialPort.getSerialPath()), baudrate, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            Log.i(TAG, "openPort: port opened at " + baudrate + " baud");
        } catch (IOException e) {
            Log.e(TAG, "openPort: failed to open port at " + baudrate + " baud", e);
            throw new RtkException("Failed to open serial port at baudrate " + baudrate, e);
        }
    }

    /**
     * Closes the serial port.
     * Stops the background read loop before closing to avoid blocking on {@code read()}.
     *
     * @throws RtkException if closing fails
     */
    public static void closePort() throws RtkException {
        checkInitialized();
        Log.d(TAG, "closePort: closing port");
        // The reader is stopped even when no port is open, so closePort also works as a plain
        // stop.
        streamReader.stop();

        try {
            // Closing an already closed port is allowed and only stops the reader.
            if (serialPort != null) {
                serialPort.close();
            }
            Log.i(TAG, "closePort: port closed");
        } catch (Exception e) {
            Log.e(TAG, "closePort: failed to close port", e);
            throw new RtkException("Failed to close serial port", e);
        } finally {
            // The fields are cleared even when close() throws, so isPortOpen() reports false
            // afterwards and openPort() can be retried.
            serialPort = null;
            inputStream = null;
            outputStream = null;
        }
    }

    /**
     * Returns whether the serial port is currently open.
     *
     * @return true if the port is open
     */
    public static boolean isPortOpen() {
        return serialPort != null;
    }


    // ----------- Stream Access -----------

    /**
     * Returns the raw input stream from the serial port.
     * The port must be open.
     *
     * @return the input stream
     * @throws RtkException if the port is not open
     */
    public static InputStream getInputStream() throws RtkException {
        checkInitialized();
        if (!isPortOpen()) {
            Log.w(TAG, "getInputStream: port not open");
            throw new RtkException("Port is not open. Call openPort() first.");
        }
        // This is the same stream instance that startListening hands to the read loop.
        return inputStream;
    }

    /**
     * Returns the raw output stream from the serial port.
     * The port must be open.
     *
     * @return the output stream
     * @throws RtkException if the port is not open
     */
    public static OutputStream getOutputStream() throws RtkException {
        checkInitialized();
        if (!isPortOpen()) {
            Log.w(TAG, "getOutputStream: port not open");
            throw new RtkException("Port is not open. Call openPort() first.");
        }
        return outputStream;
    }

    /**
     * Writes raw bytes directly to the receiver.
     * The port must be open.
     *
     * @param data the bytes to send
     * @throws RtkException if the port is not open or write fails
     */
    public static void sendRawBytes(byte[] data) throws RtkException {
        checkInitialized();
        if (!isPortOpen()) {
            Log.w(TAG, "sendRawBytes: port not open");
            throw new RtkException("Port is not open. Call openPort() first.");
        }
        // The data is written, then flushed. A failure in either step becomes RtkException.
        try {
            outputStream.write(data);
            outputStream.flush();
            Log.d(TAG, "sendRawBytes: sent " + data.length + " bytes");
        } catch (IOException e) {
            Log.e(TAG, "sendRawBytes: failed", e);
            throw new RtkException("Failed to send raw bytes", e);
        }
    }


    // ----------- Raw Data Streaming -----------

    /**
     * Adds a listener for raw byte data read from the receiver stream.
     * Can be called before or after {@link #startListening}.
     *
     * @param listener the raw data listener to add
     */
    public static void addRawDataListener(RawDataListener listener) {
        // The listener methods skip checkInitialized, so listeners can be registered before init
        // and before the port exists.
        streamReader.addRawDataListener(listener);
    }

    /**
     * Removes a raw data listener.
     *
     * @param listener the listener to remove
     */
    public static void removeRawDataListener(RawDataListener listener) {
        streamReader.removeRawDataListener(listener);
    }


    // ----------- UBX Streaming -----------

    /**
     * Adds a listener for parsed UBX messages.
     * Can be called before or after {@link #startListening}.
     *
     * @param listener the UBX message listener to add
     */
    public static void addUbxListener(UbxListener listener) {
        streamReader.addUbxListener(listener);
    }

    /**
     * Removes a UBX message listener.
     *
     * @param listener the listener to remove
     */
    public static void removeUbxListener(UbxListener listener) {
        streamReader.removeUbxListener(listener);
    }


    // ----------- NMEA Streaming -----------

    /**
     * Adds a listener for complete NMEA sentences.
     *
     * @param listener the NMEA listener to add
     */
    public static void addNmeaListener(NmeaListener listener) {
        streamReader.addNmeaListener(listener);
    }

    /**
     * Removes an NMEA listener.
     *
     * @param listener the listener to remove
     */
    public static void removeNmeaListener(NmeaListener listener) {
        streamReader.removeNmeaListener(listener);
    }

    /**
     * Enables or disables NMEA sentence logging via Logcat.
     *
     * @param enabled true to enable verbose NMEA logging
     */
    public static void setNmeaLoggingEnabled(boolean enabled) {
        streamReader.setNmeaLoggingEnabled(enabled);
    }


    // ----------- Listening -----------

    /**
     * Starts reading from the receiver's input stream.
     * Requires {@link #openPort} to have been called first.
     * Registered raw data, UBX, NMEA, and NMEA-parsing listeners start receiving events.
     *
     * @throws RtkException if the port is not open
     */
    public static void startListening() throws RtkException {
        checkInitialized();
        if (!isPortOpen()) {
            Log.w(TAG, "startListening: port not open");
            throw new RtkException("Port is not open. Call openPort() first.");
        }

        Log.d(TAG, "startListening: starting stream read loop");
        // The reader consumes the stream captured at openPort. After closePort and openPort,
        // startListening must be called again to read the new stream.
        streamReader.start(inputStream);
    }

    /**
     * Stops the read loop.
     * The serial port remains open — call {@link #startListening}
     * to resume streaming.
     */
    public static void stopListening() {
        Log.d(TAG, "stopListening: stopping stream read loop");
        // No init or port check is done here, so calling this while nothing is running is
        // harmless.
        streamReader.stop();
    }


    // ----------- Location / Satellite Listeners -----------

    /**
     * Sets a listener for enriched location updates.
     * <p>
     * Which sentence drives the locations is governed by {@link #setLocationSource}.
     * Internally wires the NMEA parsing pipeline on the first call.
     *
     * @param listener the location listener to set
     */
    public static void setLocationListener(LocationListener listener) {
        // The listener is stored before wiring, so the first sentence parsed already reaches it.
        locationParser.setLocationListener(listener);
        wireNmeaParsingOnce();
    }

    /**
     * Sets a listener for pure satellite status updates.
     * Internally wires the NMEA parsing pipeline on the first call.
     *
     * @param listener the satellite listener to set
     */
    public static void setSatelliteListener(SatelliteListener listener) {
        locationParser.setSatelliteListener(listener);
        wireNmeaParsingOnce();
    }

    /**
     * Sets a listener for raw GGA sentences.
     * Internally wires the NMEA parsing pipeline on the first call.
     *
     * @param listener the GGA listener to set
     */
    public static void setGgaListener(GgaListener listener) {
        locationParser.setGgaListener(listener);
        wireNmeaParsingOnce();
    }

    /**
     * Selects which sentence, GGA or GNS, drives the emitted location events.
     *
     * @param source which sentence should drive parsed location generation
     */
    public static void setLocationSource(LocationSource source) {
        // This does not wire parsing. Without one of the listener setters, no sentences reach the
        // parser.
        locationParser.setLocationSource(source);
    }

    /**
     * Returns which sentence currently drives the emitted locations.
     *
     * @return the active {@link LocationSource}
     */
    public static LocationSource getLocationSource() {
        return locationParser.getLocationSource();
    }

    /**
     * Wires the internal NMEA-to-parser pipeline exactly once per process.
     * Called lazily by the location/satellite/GGA setters.
     */
    private static void wireNmeaParsingOnce() {
        // The flag is set before the listener is added, so later setter calls never register a
        // second parsing listener.
        if (nmeaParsingWired) return;
        nmeaParsingWired = true;
        Log.d(TAG, "wireNmeaParsingOnce: wiring internal NMEA listener");
        addNmeaListener(new NmeaListener() {
            @Override
            public void onNmeaSentence(String sentence) {
                // Every complete sentence from the stream reader goes to the parser. The parser
                // decides which sentence types matter.
                locationParser.parse(sentence);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "internal NmeaListener error", throwable);
            }
        });
    }

    /**
     * Configures the antenna height held on the location parser.
     *
     * @param heightMeters the antenna height, in meters
     */
    public static void setAntennaHeight(double heightMeters) {
        locationParser.setAntennaHeight(heightMeters);
    }

    /**
     * Returns the currently configured antenna height in meters.
     *
     * @return the antenna height
     */
    public static double getAntennaHeight() {
        return locationParser.getAntennaHeight();
    }


    // ----------- Internal -----------

    private static void checkInitialized() {
        // A null appContext is the only "not initialized" marker.
        if (appContext == null) {
            Log.e(TAG, "checkInitialized: X6ProGnssReceiver not initialized");
            throw new IllegalStateException(
                    "X6ProGnssReceiver.init(context) must be called before use.");
        }
    }

}
