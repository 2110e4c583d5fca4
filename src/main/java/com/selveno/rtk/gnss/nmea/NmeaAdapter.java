/*
 * Backs a RecyclerView of NMEA lines with a live text filter. Every added item goes into a full
 * list, and a second list holds those whose message contains the current filter text, ignoring
 * case. Binding and item count read only the second list. addNmea appends rows one at a time,
 * while filter rebuilds the visible list from the full one.
 */
package com.selveno.rtk.gnss.nmea;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.R;

import java.util.ArrayList;
import java.util.List;

public class NmeaAdapter extends RecyclerView.Adapter<NmeaAdapter.NmeaViewHolder> {

    /**
     * Holds every item ever added, matching or not, so widening or clearing the filter brings back
     * earlier hidden lines.
     */
    private final List<NmeaItem> allItems = new ArrayList<>();
    private final List<NmeaItem> filteredItems = new ArrayList<>();
    private String currentFilter = "";

    public void addNmea(NmeaItem item) {
        allItems.add(item);
        // The lower-cased message must contain the filter as a substring, so filter "gga" matches
        // "$GNGGA,..."; only then is a row inserted at the end.
        if (currentFilter.isEmpty() || item.getMessage().toLowerCase().contains(currentFilter.toLowerCase())) {
            filteredItems.add(item);
            notifyItemInserted(filteredItems.size() - 1);
        }
    }

    public void filter(String query) {
        // Null and whitespace-only queries both reset to showing all items, and "  GSV " becomes
        // "gsv".
        currentFilter = query == null ? "" : query.trim().toLowerCase();
        filteredItems.clear();
        if (currentFilter.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            for (NmeaItem item : allItems) {
                if (item.getMessage().toLowerCase().contains(currentFilter)) {
                    filteredItems.add(item);
                }
            }
        }
        // A full refresh is needed because any number of rows may have been removed or added.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NmeaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_nmea, parent, false);
        return new NmeaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NmeaViewHolder holder, int position) {
        NmeaItem item = filteredItems.get(position);
        holder.timestamp.setText(item.getTimestamp());
        holder.message.setText(item.getMessage());
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    static class NmeaViewHolder extends RecyclerView.ViewHolder {

        TextView timestamp;
        TextView message;

        NmeaViewHolder(@NonNull View itemView) {
            super(itemView);
            timestamp = itemView.findViewById(R.id.textTimestamp);
            message = itemView.findViewById(R.id.textNmea);
        }
    }
}
