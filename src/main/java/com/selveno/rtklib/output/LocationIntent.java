package com.selveno.rtklib.output;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.satellite.SatelliteStatus;

/**
 * Broadcasts RTK location data as an Android {@link Intent} on every
 * position update.
 *
 * <p>Intent action: {@value #ACTION_RTK_LOCATION}.
 *
 * <p>All location fields are included as extras using the
 * {@code EXTRA_*} constants defined in this class.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // Register a receiver anywhere in your app:
 * BroadcastReceiver recv = new BroadcastReceiver() {
 *     public void onReceive(Context ctx, Intent intent) {
 *         double lat   = intent.getDoubleExtra(LocationIntent.EXTRA_LAT, 0);
 *         double lon   = intent.getDoubleExtra(LocationIntent.EXTRA_LON, 0);
 *         int    qual  = intent.getIntExtra(LocationIntent.EXTRA_FIX_QUALITY, 0);
 *         long   ts    = intent.getLongExtra(LocationIntent.EXTRA_LAST_SENT, 0);
 *         ...
 *     }
 * };
 * ContextCompat.registerReceiver(context, recv,
 *         new IntentFilter(LocationIntent.ACTION_RTK_LOCATION),
 *         ContextCompat.RECEIVER_EXPORTED);
 *
 * // Optionally restrict by permission:
 * locationIntent.setRequiredPermission("com.example.PERMISSION");
 * }</pre>
 */
public class LocationIntent {

    private static final String TAG = "LocationIntent";

    /** Intent action broadcast on every location update. */
    public static final String ACTION_RTK_LOCATION = "com.selveno.rtk.RTK_LOCATION";

    // ---- Extra keys -------------------------------------------------------

    /** {@code long} — System.currentTimeMillis() when this intent was sent. */
    public static final String EXTRA_LAST_SENT      = "lastSent";

    /** {@code double} — Latitude. */
    public static final String EXTRA_LAT            = "lat";
    /** {@code double} — Longitude. */
    public static final String EXTRA_LON            = "lon";

    /** {@code double} — Altitude above Mean Sea Level (m). */
    public static final String EXTRA_ALT_MSL        = "altMsl";
    /** {@code double} — Altitude above the ellipsoid / HAE (m). */
    public static final String EXTRA_ALT_HAE        = "altHae";
    /** {@code double} — Geoid undulation (m). */
    public static final String EXTRA_GEOID_HEIGHT   = "geoidHeight";

    /** {@code int} — Fix quality. */
    public static final String EXTRA_FIX_QUALITY    = "fixQuality";
    /** {@code int} — Number of satellites used in the position solution. */
    public static final String EXTRA_SATELLITES_USED= "satellitesUsed";
    /** {@code int} — Number of satellites in view. -1 if not yet received. */
    public static final String EXTRA_SATELLITES_IN_VIEW = "satellitesInView";
    /** {@code double} — Horizontal dilution of precision. */
    public static final String EXTRA_HDOP           = "hdop";

    /** {@code double} — Horizontal accuracy (m); {@link Double#NaN} if unknown. */
    public static final String EXTRA_HORIZONTAL_ACCURACY = "horizontalAccuracy";
    /** {@code double} — Vertical accuracy (m); {@link Double#NaN} if unknown. */
    public static final String EXTRA_VERTICAL_ACCURACY   = "verticalAccuracy";

    /** {@code double} — Ground speed; {@link Double#NaN} if not reported by receiver. */
    public static final String EXTRA_SPEED          = "speed";
    /** {@code double} — Course over ground; {@link Double#NaN} if not reported. */
    public static final String EXTRA_COURSE         = "course";

    /** {@code String} — UTC time of fix. */
    public static final String EXTRA_UTC_TIME       = "utcTime";

    private final Context context;
    /**
     * These fields are volatile so a setter called on one thread is seen by the thread that
     * broadcasts.
     */
    private volatile boolean enabled = true;
    private volatile String requiredPermission;

    /**
     * Satellites in view, as last reported via {@link #updateSatelliteCount}.
     * {@code -1} means not yet received.
     */
    private volatile int lastKnownSatellitesInView = -1;

    public LocationIntent(Context context) {
        // The application context is held so this object never keeps a shorter-lived context, such
        // as an Activity, alive between broadcasts.
        this.context = context.getApplicationContext();
    }

    /**
     * Enables or disables broadcasting. Enabled by default.
     *
     * @param enabled {@code true} to broadcast, {@code false} to suppress.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Returns {@code true} if intents are being broadcast. */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets an optional permission that receivers must hold to receive the
     * broadcast. Pass {@code null} (default) to allow any app.
     *
     * @param permission Android permission string, e.g.
     *                   {@code "com.example.PERMISSION"}, or {@code null}.
     */
    public void setRequiredPermission(String permission) {
        this.requiredPermission = permission;
    }

    /**
     * Updates the known satellites-in-view count so that the next
     * {@link #broadcastLocation(Location)} call carries a fresh value.
     *
     * @param sv Parsed satellite status.
     */
    public void updateSatelliteCount(SatelliteStatus sv) {
        // sv must be non-null. The count stays cached until the next call and is reused by every
        // later broadcastLocation(Location).
        lastKnownSatellitesInView = sv.getSatellitesInView();
    }

    /**
     * Broadcasts an intent with the given location data.
     * Uses the last known satellites-in-view count.
     *
     * @param location Current RTK location.
     */
    public void broadcastLocation(Location location) {
        // Until updateSatelliteCount has been called, this broadcasts -1 as the satellites-in-view
        // extra.
        broadcastLocation(location, lastKnownSatellitesInView);
    }

    /**
     * Broadcasts an intent with the given location data and the
     * satellites-in-view count from the given satellite status.
     *
     * @param location Current RTK location.
     * @param sv       Satellite status supplying the satellites-in-view count.
     */
    public void broadcastLocation(Location location, SatelliteStatus sv) {
        // sv must be non-null. Its count goes into this one intent only and does not replace the
        // cached value.
        broadcastLocation(location, sv.getSatellitesInView());
    }

    // ---- Internal ---------------------------------------------------------

    private void broadcastLocation(Location location, int satellitesInView) {
        // While disabled, updates are dropped rather than queued, so nothing is sent later for
        // them.
        if (!enabled) return;

        Intent intent = new Intent(ACTION_RTK_LOCATION);

        // This is the send time, not the fix time. The fix time travels separately in
        // EXTRA_UTC_TIME.
        intent.putExtra(EXTRA_LAST_SENT,           System.currentTimeMillis());

        intent.putExtra(EXTRA_LAT,                 location.getLatitude());
        intent.putExtra(EXTRA_LON,                 location.getLongitude());
        intent.putExtra(EXTRA_ALT_MSL,             location.getAltitudeMsl());
        intent.putExtra(EXTRA_ALT_HAE,             location.getAltitudeHae());
        intent.putExtra(EXTRA_GEOID_HEIGHT,        location.getGeoidHeight());

        intent.putExtra(EXTRA_FIX_QUALITY,         location.getFixQuality());
        intent.putExtra(EXTRA_SATELLITES_USED,     location.getSatellitesUsed());
        intent.putExtra(EXTRA_SATELLITES_IN_VIEW,  satellitesInView);
        intent.putExtra(EXTRA_HDOP,                location.getHdop());

        // Missing values become NaN so the extra is always a double. A receiver reading it with
        // getDoubleExtra therefore gets NaN, never its own default.
        intent.putExtra(EXTRA_HORIZONTAL_ACCURACY, nullableToDouble(location.getHorizontalAccuracy()));
        intent.putExtra(EXTRA_VERTICAL_ACCURACY,   nullableToDouble(location.getVerticalAccuracy()));

        intent.putExtra(EXTRA_SPEED,               nullableToDouble(location.getSpeed()));
        intent.putExtra(EXTRA_COURSE,              nullableToDouble(location.getCourse()));

        intent.putExtra(EXTRA_UTC_TIME,            location.getUtcTime());

        try {
            // With a permission set, only receivers holding that permission get the intent.
            if (requiredPermission != null) {
                context.sendBroadcast(intent, requiredPermission);
            } else {
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // A failed send is only logged, so callers on the location path never see an
            // exception.
            Log.e(TAG, "broadcastLocation: failed to send broadcast", e);
        }
    }

    /** Converts a nullable Double to a primitive double, returning NaN for null. */
    private double nullableToDouble(Double value) {
        return value != null ? value : Double.NaN;
    }
}
