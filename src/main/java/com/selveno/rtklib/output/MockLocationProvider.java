package com.selveno.rtklib.output;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.selveno.rtklib.exception.RtkException;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.satellite.SatelliteStatus;

/**
 * Feeds RTK position data into Android as a mock GPS location, making the
 * rover visible to all standard location-based apps.
 *
 * <p><b>Requirements:</b>
 * <ol>
 *   <li>The host app must be set as the mock-location app in Developer Options.</li>
 *   <li>{@code android.permission.ACCESS_MOCK_LOCATION} must be declared in the
 *       manifest.</li>
 * </ol>
 *
 * <p>Usage:
 * <pre>{@code
 * MockLocationProvider mock = new MockLocationProvider(context);
 * mock.start();                         // registers the test provider
 * mock.setReceiverModel("Unicorecomm UM980");
 *
 * // Include satellite counts from SatelliteStatus:
 * mock.pushLocation(location, satelliteStatus);
 * // or:
 * mock.pushLocation(location);
 *
 * mock.stop();                          // unregisters the test provider
 * }</pre>
 */
public class MockLocationProvider {

    private static final String TAG = "MockLocationProvider";
    /**
     * This name appears only in the mockProvider extra. The provider actually registered is always
     * GPS_PROVIDER.
     */
    private static final String MOCK_PROVIDER_NAME = "SelvenoRTK";

    /** If no correction has been received for this long, the correction age is not used. */
    private static final long MAX_CORRECTION_AGE_MS = 60_000L; // 60 s

    /**
     * If we have no GGA for longer than this, do NOT publish the
     * GGA-derived diff-age / station-id.
     */
    private static final long MAX_GGA_AGE_MS = 3_000L; // 3 s

    // -----------------------------------------------------------------------
    // Extra bundle keys — canonical names
    // -----------------------------------------------------------------------
    public static final String EXTRA_SATELLITES_USED   = "satellitesUsed";
    public static final String EXTRA_HDOP              = "hdop";
    public static final String EXTRA_VDOP              = "vdop";
    public static final String EXTRA_PDOP              = "pdop";
    public static final String EXTRA_FIX_QUALITY       = "fixQuality";
    public static final String EXTRA_SATELLITES        = "satellites";
    public static final String EXTRA_SATELLITES_IN_VIEW= "satellitesInView";

    // -----------------------------------------------------------------------
    // Extra bundle keys — aliases
    // Values are published under several alternate names so that
    // any third-party app that scans the extras bundle can find them.
    // -----------------------------------------------------------------------
    private static final String[] KEYS_SATELLITES_USED    = {"satellites", "satellitesInUse", "satellitesCount", "usedsatellites"};
    private static final String[] KEYS_SATELLITES_IN_VIEW = {"satellitesView", "totalSatInView", "trackedsatellites"};
    /** Keys for correction age in seconds (Float). */
    private static final String[] KEYS_DIFF_AGE           = {"diffAge", "age", "diffcorrectionage"};
    /** Keys for differential reference station ID (String). */
    private static final String[] KEYS_DIFF_STATION_ID    = {"diffID", "diffStationId", "referenceStationId"};
    private static final String[] KEYS_GEOID_SEPARATION   = {"undulation", "geoidalSeparation"};

    private static final String EXTRA_DIFF_STATUS   = "diffStatus";
    private static final String EXTRA_HRMS          = "hrms";
    private static final String EXTRA_VRMS          = "vrms";
    private static final String EXTRA_MSL_HEIGHT    = "mslHeight";
    private static final String EXTRA_UTC_TIME      = "utcTime";
    public static final String EXTRA_UTC_TIME_STRING= "utcTimeString";
    private static final String EXTRA_MOCK_PROVIDER = "mockProvider";
    private static final String EXTRA_RECEIVER_MODEL= "receiverModel";
    public static final String EXTRA_ALT_MSL        = "altMsl";
    public static final String EXTRA_ALT_HAE        = "altHae";
    public static final String EXTRA_GEOID_HEIGHT   = "geoidHeight";

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------
    private final Context context;
    private final LocationManager locationManager;
    /**
     * This is set only after the provider is both added and enabled, and it gates every push.
     */
    private boolean providerRegistered = false;

    /**
     * Satellites in view from the last {@link #updateSatelliteCount} call.
     * {@code -1} means no value has been received yet.
     */
    private volatile int lastKnownSatellitesInView = -1;

    /**
     * Satellites used from the last {@link #updateSatelliteCount} call.
     * {@code -1} means no value has been received yet.
     */
    private volatile int lastKnownSatellitesUsed = -1;

    /** Timestamp of the most recently received RTCM correction frame.
     *  {@code 0} = none received yet. */
    private volatile long lastCorrectionElapsedMs = 0L;

    /** elapsedRealtime() at which the most recent GGA was parsed. */
    private volatile long lastGgaElapsedMs = 0L;

    /** Diff-age taken directly from the GGA age field (seconds), used in preference
     *  to the wall-clock computation when available.  {@code null} = not yet
     *  seen (or fix_quality dropped below 2 which invalidates diff fields). */
    private volatile Float ggaDiffAgeSeconds = null;

    /** Differential station ID from the GGA station field.  {@code null} when not
     *  reported by the GGA stream or when fix_quality < 2. */
    private volatile String ggaStationId = null;

    /** Optional receiver model string. */
    private volatile String receiverModel;

    public MockLocationProvider(Context context) {
        // The application context is held so a long-running provider never keeps an Activity
        // alive.
        this.context         = context.getApplicationContext();
        this.locationManager = (LocationManager)
                this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Updates the cached satellite counts so that subsequent
     * {@link #pushLocation} calls embed them.
     *
     * @param sv Parsed satellite status; ignored if {@code null}.
     */
    public void updateSatelliteCount(SatelliteStatus sv) {
        // A null status leaves the previous counts in place rather than resetting them to -1.
        if (sv != null) {
            lastKnownSatellitesInView = sv.getSatellitesInView();
            lastKnownSatellitesUsed = sv.getSatellitesUsed();
        }
    }

    // -----------------------------------------------------------------------
    // GGA diff-age / station-id
    // -----------------------------------------------------------------------

    /**
     * Parses fix quality, diff-age, and diff station ID from a raw GGA sentence.
     *
     * <p>The parsed values are retained in volatile fields and included as extras
     * on the next {@link #pushLocation} call — but only while
     * {@link #isGgaFresh()} returns {@code true}.
     *
     * <p>When fix quality drops below 2 (no differential), the cached values
     * are cleared.
     *
     * @param gga Raw GGA sentence, e.g.
     *            {@code "$GPGGA,060000.00,4737.1234,N,01131.5678,E,5,32,0.8,545.4,M,46.9,M,1.4,0183*6D"}
     */
    public void updateFromGga(String gga) {
        // The '$' check runs before trim, so a sentence with leading whitespace is rejected.
        if (gga == null || gga.length() < 7 || gga.charAt(0) != '$') return;
        String body = gga.trim();
        int star = body.indexOf('*');
        // The checksum is removed but never verified.
        if (star >= 0) body = body.substring(0, star); // strip checksum
        // Characters 3 to 5 hold the sentence type for any two-letter talker, e.g. "$GNGGA" and
        // "$GPGGA" both give "GGA".
        if (body.length() < 6 || !"GGA".equals(body.substring(3, 6))) return;

        // A limit of -1 keeps trailing empty fields, so "...,M,,*" still yields empty f[13] and
        // f[14] and passes the length check.
        String[] f = body.split(",", -1);
        // Index 14, the station ID, is the highest field read.
        if (f.length < 15) return;

        // An unparsable quality counts as 0 and so clears the differential values.
        int fixQuality = parseInt(f[6], 0);
        // This is stamped before the quality check, so a non-differential GGA still counts as
        // fresh. With the cached age cleared, buildExtras then falls back to the
        // correction-receipt age.
        lastGgaElapsedMs = SystemClock.elapsedRealtime();
        if (fixQuality < 2) {
            // No differential — diff fields are meaningless; clear stale values.
            ggaDiffAgeSeconds = null;
            ggaStationId      = null;
            return;
        }

        // An empty age field stores null, which also triggers the correction-age fallback.
        ggaDiffAgeSeconds = parseFloat(f[13]);
        String id         = f[14].trim();
        // An empty station field becomes null, so no station extras are written.
        ggaStationId      = id.isEmpty() ? null : id;
    }

    /**
     * Marks that an RTCM correction frame has just arrived.
     * The timestamp is used as a fallback for the {@code diffAge} extra.
     */
    public void markCorrectionReceived() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot distort the computed age.
        lastCorrectionElapsedMs = SystemClock.elapsedRealtime();
    }

    /**
     * Discards all cached correction-age state.
     */
    public void resetCorrectionAge() {
        // 0 is the "none received" sentinel checked by currentCorrectionAgeSeconds.
        // lastGgaElapsedMs is left as is.
        lastCorrectionElapsedMs = 0L;
        ggaDiffAgeSeconds       = null;
        ggaStationId            = null;
    }

    /**
     * Sets the receiver model string forwarded as the {@code receiverModel}
     * extra.
     *
     * @param model Human-readable model string, or {@code null} to clear.
     */
    public void setReceiverModel(String model) {
        this.receiverModel = model;
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    /**
     * Returns {@code true} if the app is currently set as the mock location app.
     * Registers the test provider and immediately removes it again — do not call
     * while a session is active.
     */
    public boolean isMockLocationAllowed() {
        try {
            // addTestProvider throws SecurityException when not allowed.
            registerTestProvider();
            // This always removes the GPS test provider and does not touch providerRegistered.
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Registers a test GPS provider with Android LocationManager.
     *
     * @throws RtkException if the app is not the selected mock-location app.
     */
    public void start() throws RtkException {
        // Repeated start calls are harmless no-ops.
        if (providerRegistered) {
            Log.w(TAG, "start: already registered, ignoring");
            return;
        }
        Log.d(TAG, "start: registering mock provider (SDK " + Build.VERSION.SDK_INT + ")");
        try {
            registerTestProvider();
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // The flag is set only after both calls succeed, so a failed start leaves it false and
            // start can be retried.
            providerRegistered = true;
            Log.i(TAG, "start: mock provider registered and enabled");
        } catch (SecurityException e) {
            Log.e(TAG, "start: app is not allowed as mock location app", e);
            // The SecurityException is kept as the cause of the RtkException.
            throw new RtkException(
                "App is not set as mock location app. " +
                "Enable via Developer Options or ADB (appops set <package> android:mock_location allow).",
                e);
        }
    }

    /**
     * Registers the GPS test provider using the API appropriate for the
     * running Android version.
     */
    @SuppressWarnings("deprecation")
    private void registerTestProvider() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ (Android 12): ProviderProperties.Builder
            ProviderProperties properties = new ProviderProperties.Builder()
                    .setHasNetworkRequirement(false)
                    .setHasSatelliteRequirement(true)
                    .setHasCellRequirement(false)
                    .setHasMonetaryCost(false)
                    .setHasAltitudeSupport(true)
                    .setHasSpeedSupport(true)
                    .setHasBearingSupport(true)
                    .setPowerUsage(ProviderProperties.POWER_USAGE_HIGH)
                    .setAccuracy(ProviderProperties.ACCURACY_FINE)
                    .build();
            // Both branches declare the same capabilities: satellite-based, with altitude, speed
            // and bearing, high power and fine accuracy.
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, properties);
        } else {
            // Older API levels: deprecated 10-parameter overload.
            locationManager.addTestProvider(
                    LocationManager.GPS_PROVIDER,
                    false, // requiresNetwork
                    true,  // requiresSatellite
                    false, // requiresCell
                    false, // hasMonetaryCost
                    true,  // supportsAltitude
                    true,  // supportsSpeed
                    true,  // supportsBearing
                    Criteria.POWER_HIGH,
                    Criteria.ACCURACY_FINE);
        }
    }

    /**
     * Unregisters the test provider and releases the mock location slot.
     */
    public void stop() {
        if (!providerRegistered) {
            Log.w(TAG, "stop: not registered, ignoring");
            return;
        }
        Log.d(TAG, "stop: removing mock provider");
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            Log.i(TAG, "stop: mock provider removed");
        } catch (Exception e) {
            Log.w(TAG, "stop: failed to remove mock provider", e);
        } finally {
            // The flag is cleared even when removal fails, so a later start will try to register
            // again.
            providerRegistered = false;
        }
    }

    /** Returns {@code true} if the test provider is currently registered. */
    public boolean isRunning() {
        return providerRegistered;
    }

    // -----------------------------------------------------------------------
    // Location injection
    // -----------------------------------------------------------------------

    /**
     * Injects a fix using the cached satellite counts.
     *
     * <p>If no satellite-used count has been cached, the count inside the
     * {@link Location} object is used.
     *
     * @param location RTK fix from the serial receiver.
     * @see #pushLocation(Location, SatelliteStatus)
     */
    public void pushLocation(Location location) {
        pushLocationInternal(location);
    }

    /**
     * Injects a fix together with the current satellite-tracking status.
     *
     * <p>Updates the cached satellite counts before building the
     * {@link android.location.Location} object.
     *
     * @param location RTK fix from the serial receiver.
     * @param sv       Satellite status.
     */
    public void pushLocation(Location location, SatelliteStatus sv) {
        updateSatelliteCount(sv);
        pushLocationInternal(location);
    }

    // -----------------------------------------------------------------------
    // Internal injection
    // -----------------------------------------------------------------------

    private void pushLocationInternal(Location location) {
        // Fixes pushed before start, or after stop, are discarded.
        if (!providerRegistered) {
            Log.w(TAG, "pushLocation: provider not started, ignoring");
            return;
        }

        android.location.Location loc =
                new android.location.Location(LocationManager.GPS_PROVIDER);

        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        loc.setAltitude(location.getAltitudeHae());                    // HAE for android.location

        Double hAcc = location.getHorizontalAccuracy();
        Double vAcc = location.getVerticalAccuracy();
        // Accuracy, time and elapsed-realtime are always set because setTestProviderLocation
        // rejects an incomplete location. When the horizontal accuracy is unknown, 5 m is
        // reported.
        loc.setAccuracy(hAcc != null ? hAcc.floatValue() : 5.0f);

        if (vAcc != null) loc.setVerticalAccuracyMeters(vAcc.floatValue());

        // setMslAltitudeMeters exists only from API 34. Older devices get MSL height through the
        // extras only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            loc.setMslAltitudeMeters(location.getAltitudeMsl());
            // The vertical accuracy is also used as the accuracy of the MSL altitude.
            if (vAcc != null) loc.setMslAltitudeAccuracyMeters(vAcc.floatValue());
        }

        // This is the time of injection, not the receiver's UTC fix time.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        if (location.getSpeed() != null) loc.setSpeed(location.getSpeed().floatValue());
        if (location.getCourse() != null) loc.setBearing(location.getCourse().floatValue());

        loc.setExtras(buildExtras(location));

        // setMock is available only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            loc.setMock(true);
        }

        try {
            // Failures are only logged and the provider stays marked as registered.
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, loc);
        } catch (SecurityException e) {
            Log.e(TAG, "pushLocation: lost mock location permission", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "pushLocation: test provider not available", e);
        }
    }

    /**
     * Builds the extras {@link Bundle} for a mock location update.
     *
     * <p>Cached satellite counts take priority over the count embedded in
     * the {@link Location}.
     *
     * <p>Several values are published under alternate key names (see
     * {@code KEYS_*}) so that third-party GPS apps using different naming
     * conventions can find them.
     *
     * @param location RTK location to encode.
     * @return Bundle of extras for the mock {@link android.location.Location}.
     */
    private Bundle buildExtras(Location location) {
        Bundle extras = new Bundle();

        // Satellites used (same value under all known key names)
        int usedReported = location.getSatellitesUsed();
        // Any cached count of 0 or more wins, e.g. cached 12 and location 10 publishes 12. Until
        // updateSatelliteCount supplies a value, the location's own count is used.
        int used         = lastKnownSatellitesUsed >= 0
                            ? lastKnownSatellitesUsed : usedReported;
        extras.putInt(EXTRA_SATELLITES_USED, used);
        for (String key : KEYS_SATELLITES_USED) {
            extras.putInt(key, used);
        }

        // Satellites in view — only when a value has been received
        if (lastKnownSatellitesInView >= 0) {
            // The key is omitted, not set to -1, until a count has been received.
            int iv = lastKnownSatellitesInView;
            extras.putInt(EXTRA_SATELLITES_IN_VIEW, iv);
            for (String key : KEYS_SATELLITES_IN_VIEW) {
                extras.putInt(key, iv);
            }
        }

        // Fix quality, also published as the differential status.
        int fixQuality = location.getFixQuality();
        extras.putInt(EXTRA_FIX_QUALITY,    fixQuality);
        // diffStatus always equals the fix quality.
        extras.putInt(EXTRA_DIFF_STATUS,    fixQuality);

        // Correction age and station ID. GGA-derived values are only used
        // while the GGA is fresh (within MAX_GGA_AGE_MS); otherwise the
        // diff-age falls back to the age of the last correction receipt.
        if (fixQuality >= 2) {
            // The quality gating this block comes from the Location, not from the last GGA.
            boolean ggaFresh = isGgaFresh();
            // For example, a GGA 1 s old with age 1.4 publishes 1.4. If the GGA is 5 s old, it
            // falls back to the RTCM receipt, e.g. 2500 ms ago publishes 2.5.
            Float diffAge = ggaFresh ? ggaDiffAgeSeconds : null;
            if (diffAge == null) {
                diffAge = currentCorrectionAgeSeconds();
            }
            if (diffAge != null) {
                for (String key : KEYS_DIFF_AGE) extras.putFloat(key, diffAge);
            }
            // The station ID has no fallback and is omitted once the GGA is stale.
            String stationId = ggaFresh ? ggaStationId : null;
            if (stationId != null) {
                for (String key : KEYS_DIFF_STATION_ID) extras.putString(key, stationId);
            }
        }

        // DOP values — forwarded for apps that display signal quality.
        putFloatIfPresent(extras, EXTRA_HDOP, location.getHdop());
        putFloatIfPresent(extras, EXTRA_VDOP, location.getVdop());
        putFloatIfPresent(extras, EXTRA_PDOP, location.getPdop());

        // NMEA accuracy helpers (hrms/vrms) for apps that read NMEA-style extras.
        putFloatIfPresent(extras, EXTRA_HRMS, location.getHorizontalAccuracy());
        putFloatIfPresent(extras, EXTRA_VRMS, location.getVerticalAccuracy());

        // MSL height and geoid separation under all alternate key names.
        putFloatIfPresent(extras, EXTRA_MSL_HEIGHT, location.getAltitudeMsl());
        // The same geoid value is written as a float under each alias.
        for (String key : KEYS_GEOID_SEPARATION) putFloatIfPresent(extras, key, location.getGeoidHeight());

        // Canonical altitude keys.
        putDoubleIfPresent(extras, EXTRA_ALT_MSL,     location.getAltitudeMsl());
        putDoubleIfPresent(extras, EXTRA_ALT_HAE,     location.getAltitudeHae());
        putDoubleIfPresent(extras, EXTRA_GEOID_HEIGHT, location.getGeoidHeight());

        // UTC time of fix — both as String and, when numeric, packed as Float.
        String utcTime = location.getUtcTime();
        if (utcTime != null && !utcTime.isEmpty()) {
            extras.putString(EXTRA_UTC_TIME_STRING, utcTime);
            // A float keeps about 7 significant digits, so "123519.37" is stored only to within
            // about 0.008 s.
            Float encoded = parseUtcAsFloat(utcTime);
            if (encoded != null) extras.putFloat(EXTRA_UTC_TIME, encoded);
        }

        // Identify this as a mock-location provider for app developers.
        extras.putString(EXTRA_MOCK_PROVIDER, MOCK_PROVIDER_NAME);

        // Forward the receiver model so apps can display it in their UI.
        String model = receiverModel;
        if (model != null && !model.isEmpty()) {
            extras.putString(EXTRA_RECEIVER_MODEL, model);
        }

        return extras;
    }

    /** Returns {@code true} when a GGA was received within {@link #MAX_GGA_AGE_MS}. */
    private boolean isGgaFresh() {
        long last = lastGgaElapsedMs;
        // last > 0 excludes the case where no GGA was seen. A GGA exactly 3000 ms old still counts
        // as fresh.
        return last > 0L
                && (SystemClock.elapsedRealtime() - last) <= MAX_GGA_AGE_MS;
    }

    /**
     * Returns the number of seconds since the last RTCM correction was
     * received, or {@code null} if:
     * <ul>
     *   <li>no correction has been received yet, or</li>
     *   <li>the last correction is older than {@link #MAX_CORRECTION_AGE_MS}.</li>
     * </ul>
     */
    private Float currentCorrectionAgeSeconds() {
        long last = lastCorrectionElapsedMs;
        if (last <= 0L) return null;
        long ageMs = SystemClock.elapsedRealtime() - last;
        // 1500 ms gives 1.5f, while 60001 ms gives null and the age extras are omitted. A negative
        // age also returns null.
        if (ageMs < 0 || ageMs > MAX_CORRECTION_AGE_MS) return null;
        return ageMs / 1000.0f;
    }

    // -----------------------------------------------------------------------
    // Static helpers
    // -----------------------------------------------------------------------

    /**
     * Parses a UTC time string (e.g. HHMMSS.SS) and returns it as a
     * Float in the NMEA packed format.
     *
     * @param utc UTC time string (e.g. {@code "123519.00"}).
     * @return Float value, or {@code null} if {@code utc} is not numeric.
     */
    private static Float parseUtcAsFloat(String utc) {
        try {
            // Strip colons if present (e.g. "12:35:19.00" → "123519.00")
            String clean = utc.replace(":", "").trim();
            // Only colons are removed, so any other separator makes this return null.
            return Float.parseFloat(clean);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseInt(String s, int defaultValue) {
        // Only NumberFormatException is caught. A field from split is never null.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return defaultValue; }
    }

    private static Float parseFloat(String s) {
        // Blank input returns null rather than throwing.
        if (s == null || s.trim().isEmpty()) return null;
        try { return Float.parseFloat(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** Stores {@code value} in the bundle under {@code key} if it is finite. */
    private static void putFloatIfPresent(Bundle extras, String key, Double value) {
        // NaN or infinite values leave the key absent rather than storing them.
        if (value != null && !value.isNaN() && !value.isInfinite()) {
            // The value is narrowed to float, so altitudes lose precision beyond about 7
            // significant digits.
            extras.putFloat(key, value.floatValue());
        }
    }

    /** Stores {@code value} in the bundle under {@code key} if it is finite. */
    private static void putDoubleIfPresent(Bundle extras, String key, Double value) {
        if (value != null && !value.isNaN() && !value.isInfinite()) {
            extras.putDouble(key, value);
        }
    }
}
