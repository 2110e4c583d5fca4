/*
 * Holds a full satellite list and shows a filtered, sorted copy in a RecyclerView. submitList and
 * setVisibleConstellations each replace one input and then rerun applyFilter. applyFilter rebuilds
 * visibleSatellites from allSatellites and the current constellation set, sorts the result and
 * notifies the adapter. Binding and item counts read only visibleSatellites. Either setter can be
 * called first, because the constellation set starts with every constellation enabled.
 */
package com.selveno.rtk.ui.gnss.satellites;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.R;
import com.selveno.rtklib.enums.GnssConstellation;
import com.selveno.rtklib.satellite.Satellite;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * RecyclerView adapter for constellation-filtered satellite list.
 */
public class SatelliteListAdapter extends RecyclerView.Adapter<SatelliteListAdapter.ViewHolder> {

    /**
     * Unfiltered copy of the last submitted list; its elements are copied in, so later changes to
     * the caller's list are not seen until the next submitList.
     */
    private final List<Satellite> allSatellites = new ArrayList<>();
    /**
     * What the RecyclerView shows; bound positions index into this list, which is rebuilt only in
     * applyFilter and always followed by a full notify.
     */
    private final List<Satellite> visibleSatellites = new ArrayList<>();
    /**
     * The caller's set is stored by reference, not copied.
     */
    private Set<GnssConstellation> visibleConstellations = EnumSet.allOf(GnssConstellation.class);

    public void submitList(List<Satellite> newList) {
        allSatellites.clear();
        allSatellites.addAll(newList);
        applyFilter();
    }

    public void setVisibleConstellations(Set<GnssConstellation> constellations) {
        this.visibleConstellations = constellations;
        applyFilter();
    }

    /**
     * Rebuilds the visible list from scratch on every call rather than patching it, then refreshes
     * every row, so the cost grows with the total number of satellites.
     */
    private void applyFilter() {
        visibleSatellites.clear();
        for (Satellite s : allSatellites) {
            if (visibleConstellations.contains(s.getConstellation())) {
                visibleSatellites.add(s);
            }
        }
        // Sort: used-in-fix first, then by elevation descending
        visibleSatellites.sort((a, b) -> {
            if (a.isUsedInFix() != b.isUsedInFix()) {
                return a.isUsedInFix() ? -1 : 1;
            }
            // A missing elevation counts as -1, below any real value, so such satellites sort
            // after horizon ones within their used or unused group. Example: used satellites at
            // 45, null and 10 order as 45, 10, null.
            int elevationA = a.getElevation() != null ? a.getElevation() : -1;
            int elevationB = b.getElevation() != null ? b.getElevation() : -1;
            return Integer.compare(elevationB, elevationA);
        });
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_satellite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every view in the holder is set on each bind, including the used icon's visibility, so a
        // recycled row never keeps a previous satellite's values.
        Satellite sat = visibleSatellites.get(position);

        // Constellation color dot
        int color = colorFor(holder, sat.getConstellation());
        holder.dot.setBackgroundTintList(ColorStateList.valueOf(color));

        // PRN
        holder.prn.setText(String.valueOf(sat.getPrn()));

        // Constellation name
        holder.constellationName.setText(displayName(sat.getConstellation()));

        // Elevation / Azimuth
        String elev = sat.getElevation() != null ? String.valueOf(sat.getElevation()) : "--";
        String az = sat.getAzimuth() != null ? String.valueOf(sat.getAzimuth()) : "--";
        holder.elevAz.setText(String.format(Locale.US, "el %s\u00b0 az %s\u00b0", elev, az));

        // SNR
        int snr = sat.getSnr() != null ? sat.getSnr() : 0;
        holder.snr.setText(sat.getSnr() != null ? snr + " dB" : "-- dB");

        // SNR bar
        holder.snrBar.setProgress(snr);

        // Used in fix icon
        holder.used.setVisibility(sat.isUsedInFix() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return visibleSatellites.size();
    }

    /**
     * Fixed English labels per constellation; any enum value not listed here falls through to
     * "Unknown".
     */
    private String displayName(GnssConstellation c) {
        switch (c) {
            case GPS:       return "GPS";
            case GLONASS:   return "GLONASS";
            case GALILEO:   return "Galileo";
            case BEIDOU:    return "BeiDou";
            case QZSS:      return "QZSS";
            case IRNSS:     return "IRNSS";
            case SBAS:      return "SBAS";
            default:        return "Unknown";
        }
    }

    /**
     * Same constellation palette as the sky plot, so list dots and plot dots match; the colour is
     * resolved against the row's own context.
     */
    private int colorFor(ViewHolder holder, GnssConstellation c) {
        int colorId;
        switch (c) {
            case GPS:      colorId = R.color.constellationGps; break;
            case GLONASS:  colorId = R.color.constellationGlonass; break;
            case GALILEO:  colorId = R.color.constellationGalileo; break;
            case BEIDOU:   colorId = R.color.constellationBeidou; break;
            case QZSS:     colorId = R.color.constellationQzss; break;
            case IRNSS:    colorId = R.color.constellationIrnss; break;
            case SBAS:     colorId = R.color.constellationSbas; break;
            default:       colorId = R.color.constellationUnknown; break;
        }
        return ContextCompat.getColor(holder.itemView.getContext(), colorId);
    }

    /**
     * Looks up each child view once when the row is inflated, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View dot;
        TextView prn;
        TextView constellationName;
        TextView elevAz;
        TextView snr;
        ProgressBar snrBar;
        ImageView used;

        ViewHolder(View itemView) {
            super(itemView);
            dot = itemView.findViewById(R.id.constellationDot);
            prn = itemView.findViewById(R.id.tvPrn);
            constellationName = itemView.findViewById(R.id.tvConstellationName);
            elevAz = itemView.findViewById(R.id.tvElevAz);
            snr = itemView.findViewById(R.id.tvSnr);
            snrBar = itemView.findViewById(R.id.snrBar);
            used = itemView.findViewById(R.id.ivUsed);
        }
    }
}
