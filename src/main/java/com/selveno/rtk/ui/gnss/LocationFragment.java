/*
 * Shows a detailed GNSS readout by observing two LiveData streams from the shared RtkRepository
 * singleton. Location updates fill coordinates, altitudes, fix quality, DOP, accuracy, speed,
 * course and UTC time. Satellite-status updates refresh PDOP and VDOP and recompute the accuracy
 * rows against the repository's latest location. Both observers write to the same PDOP, VDOP and
 * accuracy views, so whichever update arrived last decides what those views show. Every number is
 * formatted with Locale.US, so decimals use a dot whatever the device locale.
 */
package com.selveno.rtk.ui.gnss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.satellite.SatelliteStatus;

import java.util.Locale;

/**
 * Location Fragment
 * <p>
 * This fragment displays detailed location information including:
 * - Position (lat/lng)
 * - Altitude (MSL, HAE, geoid height)
 * - Accuracy metrics (HDOP, PDOP, VDOP)
 * - Fix quality
 */
public class LocationFragment extends Fragment {

    /**
     * These are looked up once per view in bindViews and are written only from the two observer
     * callbacks.
     */
    private TextView tvLat, tvLng;
    private TextView tvAltitudeMsl, tvAltitudeHae, tvGeoidHeight;
    private TextView tvFixQuality;
    private TextView tvHdop, tvPdop, tvVdop;
    private TextView tvHorizontalAccuracy, tvVerticalAccuracy;
    private TextView tvSpeed, tvCourse;
    private TextView tvUtcTime;

    // Estimated User Equivalent Range Error
    private static final double ESTIMATED_UERE_METERS = 5.0;

    // Last known DOP values from satellite status
    private Double lastPdop;
    /**
     * Null until the first satellite status arrives; updateAccuracyFields reads it to estimate
     * vertical accuracy when the location reports none.
     */
    private Double lastVdop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before either observer is registered, since both callbacks call
        // setText on these fields.
        bindViews(view);

        // Use centralized RTK repository (shared across all fragments)
        RtkRepository.getInstance().getLocation()
                .observe(getViewLifecycleOwner(), this::updateLocation);
        // Observing with the view lifecycle owner stops delivery once the view is destroyed, so
        // the callbacks never write to views from an old hierarchy.
        RtkRepository.getInstance().getSatelliteStatus()
                .observe(getViewLifecycleOwner(), this::updateSatelliteStatus);
    }

    private void bindViews(View v) {
        tvLat = v.findViewById(R.id.tvLat);
        tvLng = v.findViewById(R.id.tvLng);
        tvAltitudeMsl = v.findViewById(R.id.tvAltitudeMsl);
        tvAltitudeHae = v.findViewById(R.id.tvAltitudeHae);
        tvGeoidHeight = v.findViewById(R.id.tvGeoidHeight);
        tvFixQuality = v.findViewById(R.id.tvFixQuality);
        tvHdop = v.findViewById(R.id.tvHdop);
        tvPdop = v.findViewById(R.id.tvPdop);
        tvVdop = v.findViewById(R.id.tvVdop);
        tvHorizontalAccuracy = v.findViewById(R.id.tvHorizontalAccuracy);
        tvVerticalAccuracy = v.findViewById(R.id.tvVerticalAccuracy);
        tvSpeed = v.findViewById(R.id.tvSpeed);
        tvCourse = v.findViewById(R.id.tvCourse);
        tvUtcTime = v.findViewById(R.id.tvUtcTime);
    }

    /**
     * Update location display from satellite status (includes DOP values)
     */
    private void updateSatelliteStatus(SatelliteStatus status) {
        if (status == null) return;

        // Store DOP values
        lastPdop = status.getPdop();
        lastVdop = status.getVdop();

        // A missing DOP value shows as "--" instead of a number.
        tvPdop.setText(lastPdop != null ? String.format(Locale.US, "%.2f", lastPdop) : "--");
        tvVdop.setText(lastVdop != null ? String.format(Locale.US, "%.2f", lastVdop) : "--");

        // Refresh accuracy fields with the current location
        Location loc = RtkRepository.getInstance().getLocation().getValue();
        // The repository's location is null until one has been posted; in that case the accuracy
        // rows keep their previous text.
        if (loc != null) {
            updateAccuracyFields(loc);
        }
    }

    /**
     * Update horizontal and vertical accuracy from location and DOP values
     */
    private void updateAccuracyFields(Location loc) {
        // Horizontal accuracy: from location or calculated from HDOP
        Double horizontalAccuracy = loc.getHorizontalAccuracy();
        // A reported accuracy takes precedence here; the estimate branch is reached only when the
        // location carries no horizontal accuracy.
        if (horizontalAccuracy != null) {
            tvHorizontalAccuracy.setText(String.format(Locale.US, "%.2f m", horizontalAccuracy));
        } else if (loc.getHdop() > 0) {
            // Estimated horizontal accuracy = HDOP * UERE
            double estimated = loc.getHdop() * ESTIMATED_UERE_METERS;
            // Example: an HDOP of 1.2 gives 1.2 × 5.0 = 6.00, shown as "6.00 m (est.)".
            tvHorizontalAccuracy.setText(String.format(Locale.US, "%.2f m (est.)", estimated));
        } else {
            tvHorizontalAccuracy.setText("-- m");
        }

        // Vertical accuracy: from location or calculated from VDOP
        Double verticalAccuracy = loc.getVerticalAccuracy();
        // Unlike the horizontal case, the vertical estimate uses the VDOP stored from the last
        // satellite status, not the location's own VDOP. With no status yet, or a VDOP of zero or
        // below, the row shows "-- m".
        if (verticalAccuracy != null) {
            tvVerticalAccuracy.setText(String.format(Locale.US, "%.2f m", verticalAccuracy));
        } else if (lastVdop != null && lastVdop > 0) {
            // Estimated vertical accuracy = VDOP * UERE
            double estimated = lastVdop * ESTIMATED_UERE_METERS;
            // Example: a VDOP of 2.0 gives 10.00, shown as "10.00 m (est.)".
            tvVerticalAccuracy.setText(String.format(Locale.US, "%.2f m (est.)", estimated));
        } else {
            tvVerticalAccuracy.setText("-- m");
        }
    }

    /**
     * Update location display from GNSS data
     */
    private void updateLocation(Location loc) {
        if (loc == null) return;

        tvLat.setText(String.format(Locale.US, "%.6f °", loc.getLatitude()));
        tvLng.setText(String.format(Locale.US, "%.6f °", loc.getLongitude()));

        tvAltitudeMsl.setText(String.format(Locale.US, "%.2f m", loc.getAltitudeMsl()));
        tvAltitudeHae.setText(String.format(Locale.US, "%.2f m", loc.getAltitudeHae()));
        tvGeoidHeight.setText(String.format(Locale.US, "%.2f m", loc.getGeoidHeight()));

        tvFixQuality.setText(loc.getFixQualityLabel());

        // These DOP texts come from the location; a later satellite status overwrites PDOP and
        // VDOP with its own values.
        tvHdop.setText(String.format(Locale.US, "%.2f", loc.getHdop()));
        tvPdop.setText(String.format(Locale.US, "%.2f", loc.getPdop()));
        tvVdop.setText(String.format(Locale.US, "%.2f", loc.getVdop()));

        // Update accuracy metrics
        Double hAcc = loc.getHorizontalAccuracy();
        // This path shows only reported accuracies, never an estimate. The HDOP/VDOP estimates
        // appear only when updateSatelliteStatus reruns updateAccuracyFields.
        tvHorizontalAccuracy.setText(hAcc != null ? String.format(Locale.US, "%.2f m", hAcc) : "-- m");

        Double vAcc = loc.getVerticalAccuracy();
        tvVerticalAccuracy.setText(vAcc != null ? String.format(Locale.US, "%.2f m", vAcc) : "-- m");

        Double speed = loc.getSpeed();
        tvSpeed.setText(speed != null ? String.format(Locale.US, "%.2f m/s", speed) : "-- m/s");

        Double course = loc.getCourse();
        // Course is rounded to whole degrees; for example, 123.6 becomes "124°".
        tvCourse.setText(course != null ? String.format(Locale.US, "%.0f°", course) : "--°");

        tvUtcTime.setText(loc.getUtcTime() != null ? loc.getUtcTime() : "--");
    }

}
