package com.selveno.rtklib.gnssReceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.handheldgroup.serialport.SerialPort;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.selveno.rtklib.enums.LocationSource;
import com.selveno.rtklib.exception.RtkException;
import com.selveno.rtklib.gnssReceiver.usb_serial.UsbSerialInputStream;
import com.selveno.rtklib.gnssReceiver.usb_serial.UsbSerialOutputStream;
import com.selveno.rtklib.interfaces.GgaListener;
import com.selveno.rtklib.interfaces.LocationListener;
import com.selveno.rtklib.interfaces.NmeaListener;
import com.selveno.rtklib.interfaces.RawDataListener;
import com.selveno.rtklib.interfaces.SatelliteListener;
import com.selveno.rtklib.interfaces.UbxListener;
import com.selveno.rtklib.interfaces.UsbPortListener;
import com.selveno.rtklib.nmea.NmeaLocationParser;
import com.selveno.rtklib.stream.GnssStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The single static facade between the library and the RT8 RTK receiver.
 * Callers never instantiate this — all methods are accessed as {@code RT8GnssReceiver.someMethod(...)}.
 *
 * Call RT8GnssReceiver.init(context) once from Application.onCreate() before use.
 *
 * Typical usage:
 *   RT8GnssReceiver.init(getApplicationContext());
 *   RT8GnssReceiver.power(true);
 *   RT8GnssReceiver.openPort(115200, listener);
 *   RT8GnssReceiver.startListening();
 */
public class RT8GnssReceiver {

    private static final String TAG = "RT8GnssReceiver";
    /**
     * Used both for the PendingIntent and for the receiver's filter. The two must match or the
     * permission result is never delivered.
     */
    private static final String ACTION_USB_PERMISSION = "com.selveno.rtklib.USB_PERMISSION";

    private static Context appContext;
    private static UsbManager usbManager;
    /**
     * A non-null usbPort is what isPortOpen() reports as open. The streams below are only
     * meaningful while it is set.
     */
    private static UsbSerialPort usbPort;
    private static UsbDeviceConnection connection;
    private static InputStream inputStream;
    private static OutputStream outputStream;
    /**
     * Non-null only while a permission request is pending. It is cleared by the receiver itself or
     * by closePort().
     */
    private static BroadcastReceiver usbPermissionReceiver;

    /**
     * Static, so listener registration works before init() and survives closePort().
     */
    private static final GnssStreamReader streamReader = new GnssStreamReader();
    private static final NmeaLocationParser locationParser = new NmeaLocationParser();
    /**
     * Never reset, so the parser feed is added at most once per process and stays attached across
     * port reopens.
     */
    private static boolean nmeaParsingWired = false;

    // -------------------------------------------------------------------------
    // Init
    // -------------------------------------------------------------------------

    /**
     * Binds the library to the given context and acquires the {@link UsbManager} system service.
     * Must be called once before any other method.
     *
     * @param context any context from the process (the application context is held internally to avoid leaking an Activity)
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        Log.d(TAG, "init: initialized");
    }

    // -------------------------------------------------------------------------
    // Power
    // -------------------------------------------------------------------------

    /**
     * Sets the peripheral back-node power state via SerialPort.setDevicePower
     * and setNx6pBackNode (pin11_en = 1 when enabled, 0 otherwise).
     *
     * @param enabled {@code true} to power the receiver (pin11_en = 1), {@code false} otherwise
     * @throws RtkException if any sysfs write fails (wrapped from {@link IOException})
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static void power(boolean enabled) throws RtkException {
        checkInitialized();
        Log.d(TAG, "power: setting power to " + enabled);
        try {
            SerialPort.setDevicePower(appContext, true);
            SerialPort.setNx6pBackNode("/sys/class/ext_dev/function/pin11_en", enabled ? "1" : "0");
            Log.i(TAG, "power: power set to " + enabled);
        } catch (IOException e) {
            Log.e(TAG, "power: failed to set power to " + enabled, e);
            throw new RtkException("Failed to switch device power to " + enabled, e);
        }
    }

    // -------------------------------------------------------------------------
    // Port management
    // -------------------------------------------------------------------------

    /**
     * Finds the first available USB serial device and opens it.
     * Requests USB permission if needed — the result is delivered via {@link UsbPortListener}.
     *
     * @param baudrate the serial baud rate to configure the port with
     * @param listener receives onPortOpened / onError / onPermissionDenied callbacks
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static void openPort(int baudrate, UsbPortListener listener) {
        checkInitialized();
        // openPort() never throws RtkException. This failure and every other one is reported
        // through the listener.
        if (isPortOpen()) {
            listener.onError(new RtkException("Port is already open. Call closePort() first."));
            return;
        }

        // Probes with the library's default driver table. A device it does not recognise is not
        // found here.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            Log.w(TAG, "openPort: no USB serial device found");
            listener.onError(new RtkException("No USB RTK receiver found."));
            return;
        }

        // With several serial devices attached, only the first one found is used.
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();

        // If permission is already granted, the port opens synchronously. Otherwise the result
        // arrives later through the broadcast receiver.
        if (usbManager.hasPermission(device)) {
            openUsbPort(driver, device, baudrate, listener);
        } else {
            Log.d(TAG, "openPort: requesting USB permission");
            requestUsbPermission(driver, device, baudrate, listener);
        }
    }

    private static void requestUsbPermission(UsbSerialDriver driver, UsbDevice device,
                                              int baudrate, UsbPortListener listener) {
        // Android 12 (S) and later require an explicit mutability flag on a PendingIntent. Older
        // versions get no flag. It is mutable so the system can add the grant extra, and a mutable
        // one needs an explicit intent.
        int permFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(appContext.getPackageName()), permFlags);

        // A request still pending is replaced by this one.
        if (usbPermissionReceiver != null) appContext.unregisterReceiver(usbPermissionReceiver);

        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Ignores any broadcast that is not the permission answer.
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                // One-shot: it unregisters on first delivery and clears the field so closePort()
                // does not unregister it again.
                appContext.unregisterReceiver(this);
                usbPermissionReceiver = null;
                // Defaults to false, so a missing extra counts as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.i(TAG, "openPort: USB permission granted");
                    // Runs on the receiver's thread, the main thread by default, after openPort()
                    // has already returned.
                    openUsbPort(driver, device, baudrate, listener);
                } else {
                    Log.w(TAG, "openPort: USB permission denied");
                    listener.onPermissionDenied();
                }
            }
        };

        // The overload with an exported flag exists only from API 33 (TIRAMISU). Earlier versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(
                    usbPermissionReceiver,
                    new IntentFilter(ACTION_USB_PERMISSION),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(usbPermissionReceiver,
                    new IntentFilter(ACTION_USB_PERMISSION));
        }
        // Shows the system dialog. The user's answer comes back as the ACTION_USB_PERMISSION
        // broadcast.
        usbManager.requestPermission(device, permissionIntent);
    }

    private static void openUsbPort(UsbSerialDriver driver, UsbDevice device,
                                     int baudrate, UsbPortListener listener) {
        // openDevice returns null rather than throwing when the device cannot be opened.
        connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "openPort: could not open USB connection");
            listener.onError(new RtkException("Could not open USB connection."));
            return;
        }
        try {
            // Only the driver's first port is used.
            usbPort = driver.getPorts().get(0);
            usbPort.open(connection);
            // Uses 8 data bits, 1 stop bit and no parity (8N1). Only the baud rate can be
            // configured.
            usbPort.setParameters(baudrate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // Both streams wrap this port, so they stop working once it is closed.
            inputStream = new UsbSerialInputStream(usbPort);
            outputStream = new UsbSerialOutputStream(usbPort);
            Log.i(TAG, "openPort: USB port opened at " + baudrate + " baud");
            listener.onPortOpened();
        } catch (IOException e) {
            Log.e(TAG, "openPort: failed to open USB port", e);
            // Released, so isPortOpen() reports false and openPort() can be called again.
            try { closePort(); } catch (RtkException ignored) {}
            listener.onError(new RtkException("Failed to open USB serial port at baudrate " + baudrate, e));
        }
    }

    /**
     * Stops the read loop and closes the port. Safe to call even if the port is already closed.
     *
     * @throws RtkException if the underlying port/connection fails to close (wrapped from {@link IOException})
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static void closePort() throws RtkException {
        checkInitialized();
        Log.d(TAG, "closePort: closing port");
        // Stopping the read loop first keeps it from reading a port that is about to close.
        streamReader.stop();

        // Drops a pending permission request, so a late answer cannot reopen the port after this
        // close.
        if (usbPermissionReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
            // registered; that case is ignored.
            try { appContext.unregisterReceiver(usbPermissionReceiver); }
            catch (IllegalArgumentException ignored) {}
            usbPermissionReceiver = null;
        }
        try {
            // The port is closed before the connection it was opened on.
            if (usbPort != null) usbPort.close();
            if (connection != null) connection.close();
            Log.i(TAG, "closePort: port closed");
        } catch (IOException e) {
            Log.e(TAG, "closePort: failed to close port", e);
            throw new RtkException("Failed to close USB serial port", e);
        } finally {
            // Cleared even when closing throws, so isPortOpen() reports false and openPort() can
            // be called again.
            usbPort = null;
            connection = null;
            inputStream = null;
            outputStream = null;
        }
    }

    /** Whether {@link #openPort(int, UsbPortListener)} has opened the USB serial port. */
    public static boolean isPortOpen() {
        return usbPort != null;
    }

    /**
     * Returns the raw input stream from the open serial port.
     *
     * @return the live input stream
     * @throws RtkException if no port is open
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static InputStream getInputStream() throws RtkException {
        checkInitialized();
        if (!isPortOpen()) throw new RtkException("Port is not open. Call openPort() first.");
        // This is the same instance startListening() hands to the stream reader, so bytes read
        // here are not seen by the reader.
        return inputStream;
    }

    /**
     * Returns the raw output stream from the open serial port.
     *
     * @return the live output stream
     * @throws RtkException if no port is open
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static OutputStream getOutputStream() throws RtkException {
        checkInitialized();
        if (!isPortOpen()) throw new RtkException("Port is not open. Call openPort() first.");
        return outputStream;
    }

    /**
     * Sends a raw byte array to the connected GNSS receiver and flushes it.
     *
     * @param bytes bytes to write
     * @throws RtkException if no port is open or the write fails (wrapped from {@link IOException})
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static void sendRawBytes(byte[] bytes) throws RtkException {
        checkInitialized();
        if (!isPortOpen()) throw new RtkException("Port is not open. Call openPort() first.");
        try {
            outputStream.write(bytes);
            // Flushed immediately so a command is not held back in a buffer.
            outputStream.flush();
            Log.d(TAG, "sendRawBytes: sent " + bytes.length + " bytes");
        } catch (IOException e) {
            Log.e(TAG, "sendRawBytes: failed", e);
            throw new RtkException("Failed to send raw bytes", e);
        }
    }

    // -------------------------------------------------------------------------
    // Listeners
    // -------------------------------------------------------------------------

    /**
     * Registers a listener that receives raw data from the stream reader.
     */
    public static void addRawDataListener(RawDataListener listener) {
        streamReader.addRawDataListener(listener);
    }

    /**
     * Removes a previously registered raw data listener.
     */
    public static void removeRawDataListener(RawDataListener listener) {
        streamReader.removeRawDataListener(listener);
    }

    /**
     * Registers a listener that receives UBX frames parsed from the input stream.
     */
    public static void addUbxListener(UbxListener listener) {
        streamReader.addUbxListener(listener);
    }

    /**
     * Removes a previously registered UBX listener.
     */
    public static void removeUbxListener(UbxListener listener) {
        streamReader.removeUbxListener(listener);
    }

    /**
     * Registers a listener that receives each NMEA sentence read from the input stream,
     * independent of whether the parser uses it.
     *
     * @param listener receives each raw parsed NMEA sentence
     */
    public static void addNmeaListener(NmeaListener listener) {
        streamReader.addNmeaListener(listener);
    }

    /**
     * Removes a previously registered NMEA listener.
     *
     * @param listener the listener previously passed to {@link #addNmeaListener}
     */
    public static void removeNmeaListener(NmeaListener listener) {
        streamReader.removeNmeaListener(listener);
    }

    /**
     * Enables/disables per-sentence logging of raw NMEA output in the stream reader.
     * Does not affect {@link #addNmeaListener}, which receives NMEA regardless of this flag.
     *
     * @param enabled {@code true} to log every raw NMEA sentence
     */
    public static void setNmeaLoggingEnabled(boolean enabled) {
        streamReader.setNmeaLoggingEnabled(enabled);
    }

    /**
     * Starts the {@link GnssStreamReader} on the port's input stream.
     * Listeners registered via {@link #addRawDataListener}, {@link #addUbxListener} or
     * {@link #addNmeaListener} start receiving data after this call.
     *
     * @throws RtkException if no port is open
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static void startListening() throws RtkException {
        checkInitialized();
        if (!isPortOpen()) throw new RtkException("Port is not open. Call openPort() first.");
        Log.d(TAG, "startListening: starting stream read loop");
        // Listeners, including the internal parser feed, receive data only while this reader runs.
        streamReader.start(inputStream);
    }

    /**
     * Stops the stream reader started by {@link #startListening()}.
     * Closing the port is a separate step — see {@link #closePort()}.
     */
    public static void stopListening() {
        // No init check is made here. The reader is static, so stopping works before init() and
        // after closePort().
        Log.d(TAG, "stopListening: stopping stream read loop");
        streamReader.stop();
    }

    // -------------------------------------------------------------------------
    // Location parsing
    // -------------------------------------------------------------------------

    /**
     * Registers a listener that receives each {@link com.selveno.rtklib.location.Location}
     * parsed from the stream. Also ensures NMEA sentences are being fed to
     * {@link com.selveno.rtklib.nmea.NmeaLocationParser} — this happens automatically
     * on the first call to any of {@link #setLocationListener}, {@link #setSatelliteListener}
     * or {@link #setGgaListener}.
     *
     * @param listener receives each parsed location
     */
    public static void setLocationListener(LocationListener listener) {
        locationParser.setLocationListener(listener);
        // Wired after the listener is set, so the parser already has a target when the first
        // sentence arrives.
        wireNmeaParsingOnce();
    }

    /**
     * Registers a listener that receives satellites reported during parsing.
     *
     * @param listener receives each parsed satellite
     */
    public static void setSatelliteListener(SatelliteListener listener) {
        locationParser.setSatelliteListener(listener);
        wireNmeaParsingOnce();
    }

    /**
     * Registers a listener for raw GGA sentences from the parser.
     *
     * @param listener receives each raw GGA sentence
     */
    public static void setGgaListener(GgaListener listener) {
        locationParser.setGgaListener(listener);
        wireNmeaParsingOnce();
    }

    /**
     * Selects which sentence drives {@link com.selveno.rtklib.location.Location} generation.
     *
     * @param locationSource which sentence should drive parsed location generation
     */
    public static void setLocationSource(LocationSource locationSource) {
        locationParser.setLocationSource(locationSource);
        // no wireNmeaParsingOnce() here — the caller must also register at least one listener
        // for the stream to actually be parsed; this call alone doesn't start parsing.
    }

    /**
     * Returns which sentence currently drives location generation.
     *
     * @return the parser's current {@link LocationSource}
     */
    public static LocationSource getLocationSource() {
        return locationParser.getLocationSource();
    }

    private static void wireNmeaParsingOnce() {
        if (nmeaParsingWired) return;
        nmeaParsingWired = true;
        // The feed goes through the stream reader's NMEA listeners, so parsing happens only while
        // startListening() is active. The logging flag does not affect it.
        addNmeaListener(new NmeaListener() {
            @Override
            public void onNmeaSentence(String sentence) {
                locationParser.parse(sentence);
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors are only logged and never reach the caller's listeners.
                Log.e(TAG, "internal NmeaListener error", throwable);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Antenna height
    // -------------------------------------------------------------------------

    /**
     * Height of the antenna above the ground point being logged, in meters, passed on
     * to the parser.
     *
     * @param antennaHeight height above the ground point being logged, in meters
     */
    public static void setAntennaHeight(double antennaHeight) {
        locationParser.setAntennaHeight(antennaHeight);
    }

    /**
     * Returns the antenna height previously supplied via {@link #setAntennaHeight}.
     *
     * @return antenna height above the ground point being logged, in meters
     */
    public static double getAntennaHeight() {
        return locationParser.getAntennaHeight();
    }

    // -------------------------------------------------------------------------

    private static void checkInitialized() {
        // appContext doubles as the initialized marker, because init() sets it together with
        // usbManager.
        if (appContext == null) {
            throw new IllegalStateException(
                    "RT8GnssReceiver.init(context) must be called before use.");
        }
    }
}
