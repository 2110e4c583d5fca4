/*
 * Shows satellite status from the shared RtkRepository in several views: a sky plot or a list, a
 * one-line summary of satellites used, satellites in view and fix type, and a row of filter chips.
 * Incoming statuses are throttled to at most one accepted per second. Each accepted status first
 * adds a chip for any constellation not seen before, then pushes the satellites and the current
 * visible set to both the sky plot and the list adapter. Tapping either card swaps between the sky
 * plot and the list.
 */
package com.selveno.rtk.ui.gnss;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.ui.gnss.satellites.SatelliteListAdapter;
import com.selveno.rtk.ui.gnss.satellites.SkyPlotView;
import com.selveno.rtklib.enums.GnssConstellation;
import com.selveno.rtklib.satellite.Satellite;
import com.selveno.rtklib.satellite.SatelliteStatus;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Satellites Fragment
 * <p>
 * This fragment displays satellite information including:
 * - SkyPlot visualization
 * - Constellation filtering
 * - Satellite list
 * - Summary stats (satellites used/in view, fix type)
 */
public class SatellitesFragment extends Fragment {

    private TextView tvSummary;
    private ChipGroup chipGroup;
    private SkyPlotView skyPlotView;
    private RecyclerView recyclerView;
    private CardView cardSkyPlot;
    private CardView cardSatsList;

    private SatelliteListAdapter adapter;

    /**
     * Insertion order keeps chips in the order their constellations were first seen. Membership
     * prevents a second chip for the same constellation.
     */
    private final Set<GnssConstellation> knownConstellations = new LinkedHashSet<>();
    /**
     * Starts with every constellation visible, matching chips being created checked; unchecking a
     * chip removes its constellation here.
     */
    private final Set<GnssConstellation> visibleConstellations = EnumSet.allOf(GnssConstellation.class);

    // Throttle UI updates (min 1 second between updates)
    private long lastUiUpdateTime = 0;
    private static final long UI_UPDATE_INTERVAL_MS = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_satellites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvSummary = view.findViewById(R.id.tvSummary);
        chipGroup = view.findViewById(R.id.chipGroupConstellations);
        // A new view starts with no chips, and its chips are created checked.
        knownConstellations.clear();
        visibleConstellations.addAll(EnumSet.allOf(GnssConstellation.class));
        skyPlotView = view.findViewById(R.id.skyPlotView);
        recyclerView = view.findViewById(R.id.satelliteRecyclerView);
        cardSkyPlot = view.findViewById(R.id.cardSkyPlot);
        cardSatsList = view.findViewById(R.id.cardSatList);

        adapter = new SatelliteListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        setupSatsViewSwitch();

        // Use centralized RTK repository (shared across all fragments)
        RtkRepository.getInstance().getSatelliteStatus()
                .observe(getViewLifecycleOwner(), this::onSatelliteStatus);
    }

    private void setupSatsViewSwitch() {
        // The switch is wired only when both cards exist in the inflated layout.
        if (cardSkyPlot != null && cardSatsList != null) {
            // Each card acts as a toggle: tapping it hides itself, swaps which of the sky plot and
            // the list is shown, and reveals the other card.
            cardSkyPlot.setOnClickListener(v -> {
                cardSkyPlot.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                skyPlotView.setVisibility(View.VISIBLE);
                cardSatsList.setVisibility(View.VISIBLE);
            });

            cardSatsList.setOnClickListener(v -> {
                cardSatsList.setVisibility(View.GONE);
                skyPlotView.setVisibility(View.GONE);
                cardSkyPlot.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            });
        }
    }

    private void onSatelliteStatus(SatelliteStatus st) {
        if (st == null) return;

        // Throttle updates
        long now = System.currentTimeMillis();
        // A status arriving less than 1000 ms after the last accepted one is dropped and not
        // replayed. For example, after an update at 5000 ms, one at 5600 ms is skipped and one at
        // 6000 ms is shown. Because lastUiUpdateTime starts at 0, the first status passes.
        if (now - lastUiUpdateTime < UI_UPDATE_INTERVAL_MS) {
            return;
        }
        lastUiUpdateTime = now;

        // Newly seen constellations are already in the visible set, so their satellites show in
        // this same refresh.
        ensureChipsForConstellations(st);

        // Example: 12 satellites used of 20 in view shows as "12/20 · " followed by the fix type's
        // display label.
        tvSummary.setText(String.format(Locale.US, "%d/%d · %s",
                st.getSatellitesUsed(),
                st.getSatellitesInView(),
                st.getFixType().getDisplayLabel()));

        skyPlotView.setSatellites(st.getSatellites());
        skyPlotView.setVisibleConstellations(visibleConstellations);

        // The adapter receives both the full list and the visible set, so filtering is left to it
        // rather than done here.
        adapter.submitList(st.getSatellites());
        adapter.setVisibleConstellations(visibleConstellations);
    }

    private void ensureChipsForConstellations(SatelliteStatus st) {
        for (Satellite s : st.getSatellites()) {
            GnssConstellation c = s.getConstellation();

            // Chips are only added, never removed, so a constellation that drops out of view keeps
            // its chip and its checked state.
            if (knownConstellations.contains(c)) {
                continue;
            }

            knownConstellations.add(c);
            addChipFor(c);
        }
    }

    private void addChipFor(GnssConstellation c) {
        Chip chip = new Chip(requireContext());

        chip.setText(displayName(c));
        chip.setCheckable(true);
        // The checked state is set before the listener is attached, so creating the chip does not
        // fire it; the constellation is already in the visible set.
        chip.setChecked(true);

        chip.setChipBackgroundColor(
                ColorStateList.valueOf(colorFor(c))
        );

        chip.setTextColor(
                ContextCompat.getColor(requireContext(), android.R.color.white)
        );

        // With the check icon hidden, the background color alone shows the state: the
        // constellation's color when checked, naGray when not.
        chip.setCheckedIconVisible(false);

        chip.setOnCheckedChangeListener((b, checked) -> {
            if (checked)
            {
                visibleConstellations.add(c);
                chip.setChipBackgroundColor(ColorStateList.valueOf(colorFor(c)));
            }
            else
            {
                visibleConstellations.remove(c);
                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.naGray)));
            }
            // The set is pushed to both views after every toggle, so filtering changes without
            // waiting for the next throttled status.
            skyPlotView.setVisibleConstellations(visibleConstellations);
            adapter.setVisibleConstellations(visibleConstellations);
        });

        chipGroup.addView(chip);
    }

    private String displayName(GnssConstellation c) {
        switch (c) {
        case GPS:
            return "GPS";
        case GLONASS:
            return "GLONASS";
        case GALILEO:
            return "Galileo";
        case BEIDOU:
            return "BeiDou";
        case QZSS:
            return "QZSS";
        case IRNSS:
            return "IRNSS";
        case SBAS:
            return "SBAS";
        // Any constellation value not listed above is shown as "Unknown".
        default:
            return "Unknown";
        }
    }

    private int colorFor(GnssConstellation c) {
        int colorRes;

        switch (c) {
        case GPS:
            colorRes = R.color.constellationGps;
            break;
        case GLONASS:
            colorRes = R.color.constellationGlonass;
            break;
        case GALILEO:
            colorRes = R.color.constellationGalileo;
            break;
        case BEIDOU:
            colorRes = R.color.constellationBeidou;
            break;
        case QZSS:
            colorRes = R.color.constellationQzss;
            break;
        case IRNSS:
            colorRes = R.color.constellationIrnss;
            break;
        case SBAS:
            colorRes = R.color.constellationSbas;
            break;
        // Unlisted constellations share the constellationUnknown color.
        default:
            colorRes = R.color.constellationUnknown;
            break;
        }

        return ContextCompat.getColor(requireContext(), colorRes);
    }

}
