/*
 * Draws a live osmdroid OpenStreetMap view that moves a marker to each fixed location from the
 * shared RtkRepository. It also extends a polyline through every fix received. The first fix after
 * the view is created jumps the camera there at the default zoom; later fixes pan the camera only
 * while follow mode is on. Dragging the map turns follow mode off, and the center button turns it
 * back on. The fragment's resume and pause are forwarded to the map view.
 */
package com.selveno.rtk.ui.gnss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtklib.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * Map Fragment
 * <p>
 * Displays a live map view showing the current position and track.
 * Uses osmdroid for OpenStreetMap tiles.
 */
public class MapFragment extends Fragment {

    private static final double DEFAULT_ZOOM = 19.0;

    private MapView mapView;
    private Marker positionMarker;
    private Polyline trackLine;
    /**
     * The list belongs to the fragment instance rather than to the view and is never cleared, so a
     * recreated view redraws the earlier path on its next fix.
     */
    private final List<GeoPoint> trackPoints = new ArrayList<>();

    private boolean followMode = true;
    /**
     * Decides whether the next fix jumps straight to the position or animates to it.
     */
    private boolean firstFixReceived = false;

    /**
     * Loads osmdroid's configuration from the app's default shared preferences before inflating
     * the layout that holds the MapView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Configure osmdroid
        Configuration.getInstance().load(requireContext(),
                PreferenceManager.getDefaultSharedPreferences(requireContext()));

        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new map view centers on the next fix and follows it.
        followMode = true;
        firstFixReceived = false;

        FloatingActionButton fabCenter = view.findViewById(R.id.fabCenterOnMe);

        setupMap(view);

        // The button re-enables following before centering, so later fixes keep panning the camera
        // after the jump.
        fabCenter.setOnClickListener(v -> {
            followMode = true;
            centerOnLastPosition();
        });

        // Use centralized RTK repository (shared across all fragments)
        RtkRepository.getInstance().getLocation().observe(getViewLifecycleOwner(), this::onLocation);
    }

    private void setupMap(View view) {
        mapView = view.findViewById(R.id.mapView);

        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(DEFAULT_ZOOM);

        positionMarker = new Marker(mapView);
        // An anchor of (0.5, 0.5) centers the marker icon on the position.
        positionMarker.setAnchor(0.5f, 0.5f);
        positionMarker.setTitle("Current position");
        mapView.getOverlays().add(positionMarker);

        trackLine = new Polyline();
        trackLine.getOutlinePaint().setStrokeWidth(6f);
        mapView.getOverlays().add(trackLine);

        // A drag (ACTION_MOVE) ends follow mode. Returning false leaves the event to the map, so
        // panning and pinch zoom still work.
        mapView.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                followMode = false;
            }
            return false;
        });
    }

    private void onLocation(Location loc) {
        // Locations without a fix are skipped entirely, so they neither move the marker nor add to
        // the track.
        if (loc == null || !loc.hasFix()) {
            return;
        }

        GeoPoint geoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());

        positionMarker.setPosition(geoPoint);

        trackPoints.add(geoPoint);
        // The polyline is given the whole list again on each fix, so this work grows with the
        // length of the track.
        trackLine.setPoints(trackPoints);

        if (!firstFixReceived) {
            firstFixReceived = true;
            mapView.getController().setZoom(DEFAULT_ZOOM);
            mapView.getController().setCenter(geoPoint);
        } else if (followMode) {
            mapView.getController().animateTo(geoPoint);
        }

        mapView.invalidate();
    }

    private void centerOnLastPosition() {
        if (positionMarker.getPosition() != null) {
            mapView.getController().animateTo(positionMarker.getPosition());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment's own pause, mirroring onResume, where it resumes
        // afterwards.
        mapView.onPause();
        super.onPause();
    }

}
