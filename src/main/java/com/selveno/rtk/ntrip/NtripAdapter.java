/*
 * Keeps every NtripItem appended and a second list of those whose message contains the current
 * filter text, compared case-insensitively, and the RecyclerView shows only that second list.
 * addNtrip appends to the full list and also to the visible list when the item matches, announcing
 * a single inserted row. filter rebuilds the visible list from the full list and refreshes the
 * whole view.
 */
package com.selveno.rtk.ntrip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.R;

import java.util.ArrayList;
import java.util.List;

public class NtripAdapter extends RecyclerView.Adapter<NtripAdapter.NtripViewHolder> {

    /**
     * Every item ever added, in insertion order; filter rebuilds the visible list from it.
     */
    private final List<NtripItem> allItems = new ArrayList<>();
    /**
     * Items currently shown; the positions passed to onBindViewHolder index into this list.
     */
    private final List<NtripItem> filteredItems = new ArrayList<>();

    /**
     * Stored trimmed and lowercased by filter; empty means every item matches.
     */
    private String currentFilter = "";

    public void addNtrip(NtripItem item) {
        allItems.add(item);

        // Both sides are lowercased, so the filter "rtcm" keeps a message reading "RTCM 1005".
        if (currentFilter.isEmpty() ||
            item.getMessage().toLowerCase().contains(currentFilter.toLowerCase())) {
            filteredItems.add(item);
            // Only the new last row is announced, so rows already shown keep their positions.
            notifyItemInserted(filteredItems.size() - 1);
        }
    }

    public void filter(String query) {
        // A null query is treated as empty, which shows all items.
        currentFilter = query == null ? "" : query.trim().toLowerCase();
        filteredItems.clear();

        if (currentFilter.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            for (NtripItem item : allItems) {
                if (item.getMessage().toLowerCase().contains(currentFilter)) {
                    filteredItems.add(item);
                }
            }
        }

        // Any row may have appeared or vanished, so the whole list is refreshed instead of per-row
        // notifications.
        notifyDataSetChanged();
    }

    @Override
    public NtripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_ntrip, parent, false);
        return new NtripViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NtripViewHolder holder, int position) {
        NtripItem item = filteredItems.get(position);
        holder.timestamp.setText(item.getTimestamp());
        holder.message.setText(item.getMessage());
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    static class NtripViewHolder extends RecyclerView.ViewHolder {
        TextView timestamp;
        TextView message;

        /**
         * Looks up both text views once per inflated row, so binding only sets text.
         */
        NtripViewHolder(View v) {
            super(v);
            timestamp = v.findViewById(R.id.textTimestamp);
            message = v.findViewById(R.id.textNtrip);
        }
    }
}
