/*
 * Puts a small status widget in a system overlay window and fills its text from an OverlayStatus
 * snapshot. show inflates and adds the view, update rewrites every field while the widget is
 * shown, and hide removes it. overlayView is the shared state: it is non-null only while the
 * widget is attached, so update and hide do nothing until a show has succeeded. A tap on the
 * widget either toggles the details section or opens MainActivity, chosen by tapAction at the
 * moment of the tap, so setTapAction also affects a widget that is already shown.
 */
package com.selveno.rtk.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows overlay_status_widget over other apps and fills it from {@link OverlayStatus}. The caller
 * checks the overlay permission; show and hide may be called any number of times.
 */
public class StatusOverlayManager {

    private static final String TAG = "StatusOverlayManager";

    /**
     * Used to look up colors and to start MainActivity; it need not be an activity, which is why
     * openApp adds FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private final WindowManager windowManager;
    /**
     * Read on every tap rather than bound when the listener is set, so a change applies without
     * hiding and showing again.
     */
    private OverlayTapAction tapAction = OverlayTapAction.OPEN_APP;
    /**
     * Set only after addView succeeds and cleared in hide, so it is non-null exactly while the
     * widget is in the window.
     */
    private View overlayView;
    /**
     * Cleared together with overlayView in hide.
     */
    private View detailsContainer;

    public StatusOverlayManager(Context context) {
        this.context = context;
        this.windowManager = context.getSystemService(WindowManager.class);
    }

    public void setTapAction(OverlayTapAction tapAction) {
        this.tapAction = tapAction;
    }

    public boolean isShowing() {
        return overlayView != null;
    }

    /** Adds the widget at once, so isShowing is true when this returns; does nothing if shown. */
    public void show() {
        if (overlayView != null) {
            return;
        }
        // The theme wrapper makes the layout's themed attributes resolve against Theme_RTK
        // whatever theme the given context carries; the parent is null because the view becomes a
        // window's root.
        View view = LayoutInflater.from(new ContextThemeWrapper(context, R.style.Theme_RTK))
                .inflate(R.layout.overlay_status_widget, null);
        detailsContainer = view.findViewById(R.id.overlayDetailsContainer);
        // A tap on the widget goes through the tap action, while the open-app button always opens
        // the app.
        view.setOnClickListener(v -> onTap());
        view.findViewById(R.id.overlayOpenAppButton).setOnClickListener(v -> openApp());

        // FLAG_NOT_FOCUSABLE leaves key input and focus with the app underneath; WRAP_CONTENT
        // sizes the window to the widget.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        try {
            // The permission can be revoked between the caller's check and this call.
            windowManager.addView(view, params);
            // Assigned only after a successful add, so a failed add leaves isShowing false and a
            // later show tries again.
            overlayView = view;
        } catch (RuntimeException e) {
            Log.w(TAG, "show: overlay could not be added", e);
        }
    }

    public void hide() {
        if (overlayView == null) {
            return;
        }
        try {
            windowManager.removeView(overlayView);
        } catch (RuntimeException e) {
            Log.w(TAG, "hide: overlay could not be removed", e);
        }
        // Cleared even when removeView failed, so the manager reports hidden and a later show adds
        // a new view.
        overlayView = null;
        detailsContainer = null;
    }

    public void update(OverlayStatus status) {
        if (overlayView == null) {
            return;
        }
        ImageView dot = overlayView.findViewById(R.id.overlayStatusDot);
        dot.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context,
                status.hasFix ? R.color.nordGreen : R.color.nordRed)));

        // For example, fixLabel "RTK Fixed" with accuracy 0.0123 gives "RTK Fixed · 0.01 m";
        // Locale.US keeps the decimal point whatever the device locale.
        String fixText = status.hasFix ? status.fixLabel : "No fix";
        if (status.horizontalAccuracy != null) {
            fixText += String.format(Locale.US, " · %.2f m", status.horizontalAccuracy);
        }
        setText(R.id.overlayFixText, fixText);

        setText(R.id.overlayDetailReceiver, "Receiver: " + orDash(status.receiverName));
        setText(R.id.overlayDetailGnss, "GNSS: " + status.gnssState);
        // A count of -1 prints "-", so 6 used of an unknown number in view reads "Satellites:
        // 6/-".
        setText(R.id.overlayDetailSats, "Satellites: " + count(status.satellitesUsed)
                + "/" + count(status.satellitesInView));
        // A null coordinate prints "-"; otherwise 48.1173 becomes "48.11730000" with eight
        // decimals.
        setText(R.id.overlayDetailLat, "Lat: " + format(status.latitude, "%.8f"));
        setText(R.id.overlayDetailLon, "Lon: " + format(status.longitude, "%.8f"));
        setText(R.id.overlayDetailAlt, "Alt (HAE): " + format(status.altitudeHae, "%.3f m"));
        setText(R.id.overlayDetailMsl, "Alt (MSL): " + format(status.altitudeMsl, "%.3f m"));
        setText(R.id.overlayDetailNtrip, "NTRIP: " + status.ntripState);
        setText(R.id.overlayDetailMountpoint, "Mountpoint: " + orDash(status.mountpoint));
        setText(R.id.overlayDetailBytes, "Corrections: " + status.ntripBytesReceived + " bytes");
        setText(R.id.overlayDetailOutputs, "Outputs: " + outputs(status));
    }

    private void onTap() {
        // Flips the details container between VISIBLE and GONE; every other tap action opens the
        // app.
        if (tapAction == OverlayTapAction.EXPAND_DETAILS) {
            detailsContainer.setVisibility(
                    detailsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else {
            openApp();
        }
    }

    private void openApp() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void setText(int id, String text) {
        ((TextView) overlayView.findViewById(id)).setText(text);
    }

    /**
     * Lists active outputs in the fixed order mock, TCP, intent, joined with ", "; a TCP server on
     * port 2000 with 2 clients reads "TCP :2000 (2)", and no active output reads "none".
     */
    private static String outputs(OverlayStatus status) {
        List<String> outputs = new ArrayList<>();
        if (status.mockLocationActive) outputs.add("Mock location");
        if (status.tcpServerActive) {
            outputs.add("TCP :" + status.tcpPort + " (" + status.tcpClients + ")");
        }
        if (status.locationIntentActive) outputs.add("Location intent");
        return outputs.isEmpty() ? "none" : String.join(", ", outputs);
    }

    /** -1 marks an unknown count. */
    private static String count(int value) {
        return value < 0 ? "-" : String.valueOf(value);
    }

    private static String format(Double value, String pattern) {
        return value == null ? "-" : String.format(Locale.US, pattern, value);
    }

    private static String orDash(String value) {
        return value == null ? "-" : value;
    }
}
