/*
 * Shows mountpoints in a RecyclerView, one card per entry with mountpoint name, country and
 * coordinates, and forwards card taps to an AdapterView-style click listener. The list it reads
 * can be replaced wholesale through setFilteredMountpoint. Positions passed to the listener and to
 * getMountpointAt therefore refer to the list currently held, not to any master list.
 */
package com.selveno.rtk.ntrip.mountpoint;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.R;

import java.util.ArrayList;

public class MountpointAdapter extends RecyclerView.Adapter<MountpointAdapter.ViewHolder> {

    public static final int ACTION_SELECT = 0;
    private ArrayList<Mountpoint> mountpointList;
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Stores the given list reference rather than a copy, then redraws every row. Later changes to
     * that list show only after another notify call.
     */
    public void setFilteredMountpoint(ArrayList<Mountpoint> filteredMountpoint) {
        this.mountpointList = filteredMountpoint;
        notifyDataSetChanged();
    }

    public MountpointAdapter(ArrayList<Mountpoint> mountpointList) {
        this.mountpointList = mountpointList;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public MountpointAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mountpoint, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MountpointAdapter.ViewHolder holder, int position) {
        String identifier = mountpointList.get(position).getIdentifier();
        String mountPoint = mountpointList.get(position).getMountPoint();
        String country = mountpointList.get(position).getCountry();
        String latLng = mountpointList.get(position).getLatLng();

        holder.txtMountPoint.setText(mountPoint);
        holder.txtCountry.setText(country);
        holder.txtLatLng.setText(latLng);

        // The card's listener is set again on each bind, replacing the one from the holder's
        // previous row. The lambda captures the position of this bind.
        holder.mountPointItem.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // No parent AdapterView exists here, so null is passed, and the id slot carries
                // ACTION_SELECT instead of a row id.
                onItemClickListener.onItemClick(null, v, position, ACTION_SELECT);
            }
        });

    }

    /**
     * Reads from the current list, which after a search is the filtered subset, so it matches
     * positions reported by the click listener.
     */
    public Mountpoint getMountpointAt(int position) {
        return mountpointList.get(position);
    }

    @Override
    public int getItemCount() {
        return mountpointList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtMountPoint;
        private final TextView txtCountry;
        private final TextView txtLatLng;
        private final CardView mountPointItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txtMountPoint = itemView.findViewById(R.id.txtMountPoint);
            txtCountry = itemView.findViewById(R.id.txtCountry);
            txtLatLng = itemView.findViewById(R.id.txtLatLng);
            mountPointItem = itemView.findViewById(R.id.mountPointItem);
        }
    }

}
