package com.selveno.rtklib.gnssReceiver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.selveno.rtklib.enums.LocationSource;
import com.selveno.rtklib.exception.RtkException;
import com.selveno.rtklib.interfaces.GgaListener;
import com.selveno.rtklib.interfaces.NmeaListener;
import com.selveno.rtklib.interfaces.SatelliteListener;
import com.selveno.rtklib.nmea.NmeaLocationParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static entry point for the device's internal GNSS receiver, exposed through Android's
 * {@link android.location.LocationManager}. No permission handling: the caller is
 * responsible for declaring and requesting {@code ACCESS_FINE_LOCATION} before calling
 * {@link #startListening()}.
 *
 * <p>Call {@link #init(Context)} once from {@code Application.onCreate()} before use.
 *
 * <p>Unlike {@link RT8GnssReceiver}, there is no port/stream abstraction: NMEA sentences
 * arrive through {@code OnNmeaMessageListener} callbacks, so no
 * {@link com.selveno.rtklib.stream.GnssStreamReader} is used.
 */
public class InternalGnssReceiver {

    private static final String TAG = "InternalGnssReceiver";

    private static Context appContext;
    private static LocationManager locationManager;

    /**
     * Latest Android-native fix. Only ever published from {@link #gpsActivationListener},
     * not from the NMEA/parser path below. Consumed by
     * {@link #applyAndroidOverrides(com.selveno.rtklib.location.Location)} right before
     * each fix is dispatched to {@link #setLocationListener}.
     */
    private static volatile Location lastAndroidLocation;

    /**
     * One parser shared by every session; its listeners, antenna height and location source
     * survive stopListening().
     */
    private static final NmeaLocationParser locationParser = new NmeaLocationParser();

    /**
     * Whether every raw NMEA sentence is logged. Off by default — toggle with
     * {@link #setNmeaLoggingEnabled(boolean)}.
     */
    private static volatile boolean nmeaLoggingEnabled = false;

    /**
     * LocationManager calls this for each sentence. Raw listeners are served before the parser is
     * handed the sentence.
     */
    private static final OnNmeaMessageListener nmeaMessageListener = (nmeaSentence, timestamp) -> {
        if (nmeaLoggingEnabled) {
            Log.d(TAG, nmeaSentence);
        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener added or removed inside
        // a callback takes effect from the next sentence.
        for (NmeaListener nl : nmeaListenersSnapshot()) {
            nl.onNmeaSentence(nmeaSentence);
        }
        locationParser.parse(nmeaSentence);
    };

    /**
     * Registers for location updates so that Android powers the GPS chip; an
     * {@link OnNmeaMessageListener} alone does not do that. Its only other job is to
     * record the latest Android-native fix in {@link #lastAndroidLocation}.
     */
    private static final LocationListener gpsActivationListener = new LocationListener() {
        // Overwritten on every fix. The volatile write makes it visible to the NMEA callback,
        // which reads it in applyAndroidOverrides().
        @Override public void onLocationChanged(Location locationFromOs) { lastAndroidLocation = locationFromOs; }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private static final List<NmeaListener> nmeaListeners = new CopyOnWriteArrayList<>();
    /**
     * Guards against registering the same callbacks twice with LocationManager.
     */
    private static boolean listening = false;

    /**
     * Binds the library to the given context and acquires the {@link LocationManager}
     * system service. Must be called once before any other method.
     *
     * @param context any context from the process (the application context is held
     *                internally to avoid leaking an Activity)
     */
    public static void init(Context context) {
        // A repeat call rebinds to the new context's application context and fetches the service
        // again.
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Log.d(TAG, "init: initialized");
    }

    /**
     * Whether this device exposes an internal GPS provider at all.
     *
     * @return {@code true} if a "gps" provider is registered on this device
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static boolean isAvailable() {
        checkInitialized();
        // This checks that the provider exists, not that the user has location switched on.
        return locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Enables/disables per-sentence logging of raw NMEA output through {@link #TAG}.
     * Defaults to off. Does not affect {@link #addNmeaListener}, which always receives
     * NMEA regardless of this flag — only the {@code Log.d} line is gated.
     *
     * @param enabled {@code true} to log every raw NMEA sentence
     */
    public static void setNmeaLoggingEnabled(boolean enabled) {
        nmeaLoggingEnabled = enabled;
    }

    /**
     * Requests location updates from the internal GPS provider and registers a raw NMEA
     * message listener. Requires {@code ACCESS_FINE_LOCATION} to already be granted.
     * Does nothing if already listening.
     *
     * <p>A registered {@link OnNmeaMessageListener} alone is not enough: Android only
     * powers the GPS chip while at least one location-update request is active, so
     * {@link #gpsActivationListener} is registered alongside it.
     *
     * @throws RtkException          if {@code ACCESS_FINE_LOCATION} is not granted, no
     *                               internal GPS provider is available, or registering
     *                               fails for lack of permission
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static void startListening() throws RtkException {
        checkInitialized();

        if (listening) {
            Log.w(TAG, "startListening: already listening, ignoring");
            return;
        }

        // Checked up front to give a clear message. The SecurityException catch below still covers
        // a permission revoked between this check and registration.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new RtkException("ACCESS_FINE_LOCATION permission not granted.");
        }
        if (!isAvailable()) {
            throw new RtkException("No internal GPS provider available on this device.");
        }

        try {
            // A null handler delivers callbacks on the calling thread's Looper, so this must run
            // on a thread that has one.
            locationManager.addNmeaListener(nmeaMessageListener, null);
            // Keeps the GPS chip powered while NMEA is being received.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000,   // minTime  (ms)
                    0,      // minDistance (m)
                    gpsActivationListener
            );
            // Reached only when both registrations succeeded, so a failed start leaves
            // isListening() false and a later call tries again.
            listening = true;
            Log.i(TAG, "startListening: NMEA listener registered, GPS chip active");
        } catch (SecurityException e) {
            Log.e(TAG, "startListening: missing permission", e);
            throw new RtkException("Missing location permission to access internal GNSS.", e);
        }
    }

    /**
     * Removes the raw NMEA message listener and releases the GPS provider. No-op if not
     * currently listening.
     *
     * @throws IllegalStateException if {@link #init(Context)} was not called first
     */
    public static void stopListening() {
        checkInitialized();
        if (!listening) return;

        try {
            // Both callbacks are removed so Android can power the chip down. Removing only the
            // NMEA listener would keep it on.
            locationManager.removeNmeaListener(nmeaMessageListener);
            locationManager.removeUpdates(gpsActivationListener);
        } catch (SecurityException ignored) {
            // Permission already validated at startListening(); nothing meaningful to do here.
        }
        // Cleared even if a removal threw, so a later startListening() registers again.
        listening = false;
        // Cleared so the next session does not overlay a stale fix onto parsed locations before
        // Android reports a new one.
        lastAndroidLocation = null;
        Log.d(TAG, "stopListening: NMEA listener removed, GPS chip released");
    }

    /** Whether {@link #startListening()} is currently active (and {@link #stopListening()} hasn't been called since). */
    public static boolean isListening() {
        return listening;
    }

    /**
     * Registers a listener for raw NMEA sentences from the internal GPS provider. Safe to
     * call before {@link #startListening()}.
     *
     * @param listener receives each raw NMEA sentence; not deduplicated
     */
    public static void addNmeaListener(NmeaListener listener) {
        // Works before init() because the list is static. Duplicates are kept, and each
        // registration is called once per sentence.
        nmeaListeners.add(listener);
    }

    /**
     * Removes a previously registered NMEA listener. No-op if not registered.
     *
     * @param listener the listener previously passed to {@link #addNmeaListener}
     */
    public static void removeNmeaListener(NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    /**
     * Returns the live list. Iterating it is still snapshot-based, as CopyOnWriteArrayList
     * guarantees.
     */
    private static List<NmeaListener> nmeaListenersSnapshot() {
        return nmeaListeners;
    }

    /**
     * Registers a listener that receives every {@link com.selveno.rtklib.location.Location}
     * produced by the parser from the incoming NMEA sentences.
     *
     * @param listener receives each parsed location, with Android's own latest
     *                 lat/lon/alt/speed/course/accuracy/time values applied on top
     *                 of the parsed fix's fields
     * @see #applyAndroidOverrides
     */
    public static void setLocationListener(com.selveno.rtklib.interfaces.LocationListener listener) {
        // Each call wraps the given listener so the overrides are applied just before it runs. A
        // null listener fails only when the first location is dispatched.
        locationParser.setLocationListener(location -> {
            applyAndroidOverrides(location);
            listener.onLocationChanged(location);
        });
    }

    /**
     * Overlays Android's latest native fix onto a freshly parsed location right before it
     * is dispatched: coordinates are always replaced, altitude/speed/course/accuracies only
     * where Android reports them, and the UTC time is replaced by Android's fix time.
     * Nothing is written if {@link #lastAndroidLocation} hasn't been set yet — the parsed
     * values then pass through unchanged.
     *
     * @param location freshly parsed location whose fields are overwritten
     */
    private static void applyAndroidOverrides(com.selveno.rtklib.location.Location location) {
        // Reads the volatile field once, so every overlaid value comes from the same Android fix
        // even if a newer one arrives meanwhile.
        Location android = lastAndroidLocation;
        if (android == null) return;

        // Android's Location has no capability flag for latitude and longitude, so they are copied
        // unconditionally.
        location.setLatitude(android.getLatitude());
        location.setLongitude(android.getLongitude());
        if (android.hasAltitude()) location.setAltitudeHae(android.getAltitude());
        if (android.hasSpeed()) location.setSpeed((double) android.getSpeed());
        if (android.hasBearing()) location.setCourse((double) android.getBearing());
        if (android.hasAccuracy()) location.setHorizontalAccuracy((double) android.getAccuracy());

        // Vertical accuracy lives under its own capability flag, independent of hasAccuracy() above.
        if (android.hasVerticalAccuracy()) location.setVerticalAccuracy((double) android.getVerticalAccuracyMeters());

        // Android's fix time, formatted as an NMEA-style UTC time string with hundredths.
        SimpleDateFormat format = new SimpleDateFormat("HHmmss", Locale.US);
        // SimpleDateFormat is not thread-safe, so a fresh instance is built per call. Forcing UTC
        // means a fix at 14:05:09 UTC gives a string starting "140509." whatever the device time
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        location.setUtcTime(format.format(new Date(android.getTime()))
                + String.format(Locale.US, ".%02d", android.getTime() % 1000 / 10));
    }

    /**
     * Registers a listener that receives every satellite reported during parsing.
     *
     * @param listener receives each parsed satellite
     */
    public static void setSatelliteListener(SatelliteListener listener) {
        // Satellites and GGA sentences go straight to the parser; only locations pass through
        // applyAndroidOverrides().
        locationParser.setSatelliteListener(listener);
    }

    /**
     * Registers a listener that receives every raw GGA sentence, regardless of whether it
     * produced a usable fix. Convenience equivalent to {@code parser.setGgaListener(listener)}.
     *
     * @param listener receives each raw GGA sentence
     */
    public static void setGgaListener(GgaListener listener) {
        locationParser.setGgaListener(listener);
    }

    /**
     * Height of the antenna above the ground point being logged, in meters, passed on
     * to the parser.
     *
     * @param antennaHeight height above the ground point being logged, in meters
     * @see #getAntennaHeight()
     */
    public static void setAntennaHeight(double antennaHeight) {
        locationParser.setAntennaHeight(antennaHeight);
    }

    /**
     * Returns the antenna height previously supplied via {@link #setAntennaHeight}.
     *
     * @return antenna height above the ground point being logged, in meters
     * @see #setAntennaHeight
     */
    public static double getAntennaHeight() {
        return locationParser.getAntennaHeight();
    }

    /**
     * Selects which sentence drives {@link com.selveno.rtklib.location.Location} generation
     * in the parser.
     *
     * @param locationSource which sentence should drive parsed location generation
     */
    public static void setLocationSource(LocationSource locationSource) {
        locationParser.setLocationSource(locationSource);
    }

    /**
     * Returns which sentence currently drives location generation.
     *
     * @return the current {@link LocationSource}
     */
    public static LocationSource getLocationSource() {
        return locationParser.getLocationSource();
    }

    private static void checkInitialized() {
        // appContext doubles as the initialized marker, because init() sets it together with
        // locationManager.
        if (appContext == null) {
            throw new IllegalStateException(
                    "InternalGnssReceiver.init(context) must be called before use.");
        }
    }
}
