/*
 * Shows saved NTRIP profiles in a RecyclerView and passes row taps and popup menu choices to a
 * Listener supplied by the host. The host pushes three kinds of state: the profile list through
 * submitList, the active mountpoint and its connected flag through setActiveState, and the
 * mountpoint being connected through setConnectingMountpoint. Each of these calls rebinds every
 * row. onBindViewHolder turns that shared state into each row's ring, dot, spinner and trailing
 * icon. While any mountpoint is connecting, every other row is dimmed and taps on rows and menu
 * buttons are ignored.
 */
package com.selveno.rtk.ui.ntrip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.R;
import com.selveno.rtk.service.NtripProfile;

import java.util.ArrayList;
import java.util.List;

public class NtripAdapter extends RecyclerView.Adapter<NtripAdapter.ViewHolder> {

    /**
     * Callbacks fired by the adapter, each with the tapped row's profile; the adapter does no
     * storage or connection work itself.
     */
    public interface Listener {
        void onProfileClicked(NtripProfile profile);
        void onProfileEditClicked(NtripProfile profile);
        void onProfileDeleteClicked(NtripProfile profile);
        void onProfileDisconnectClicked(NtripProfile profile);
        void onProfileAutoConnectToggled(NtripProfile profile, boolean isAutoConnect);
    }

    /**
     * The adapter's own copy of the list last given to submitList; RecyclerView positions index
     * into this list.
     */
    private final List<NtripProfile> profiles = new ArrayList<>();
    private final Listener listener;

    /**
     * A row counts as active only when its mountpoint equals this and activeIsConnected is true,
     * so an active but disconnected mountpoint is drawn like any idle row.
     */
    private String activeMountpoint;
    private boolean activeIsConnected;
    /**
     * Non-null while a connection attempt runs. The click handlers read this field at tap time
     * rather than at bind time, so taps are ignored as soon as it is set, even on rows bound
     * earlier.
     */
    private String connectingMountpoint;

    public NtripAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries instead of keeping newList, so later changes to the caller's list don't
     * reach the adapter until the next call.
     */
    public void submitList(List<NtripProfile> newList) {
        profiles.clear();
        profiles.addAll(newList);
        notifyDataSetChanged();
    }

    public void setActiveState(String activeMountpoint, boolean connected) {
        this.activeMountpoint = activeMountpoint;
        this.activeIsConnected = connected;
        notifyDataSetChanged();
    }

    public void setConnectingMountpoint(String mountpoint) {
        this.connectingMountpoint = mountpoint;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ntrip_mountpoint, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NtripProfile profile = profiles.get(position);

        Context ctx = holder.itemView.getContext();

        holder.name.setText(profile.getMountpoint());
        holder.subtitle.setText(profile.getUsername());
        holder.autoConnectIcon.setVisibility(profile.isAutoConnect() ? View.VISIBLE : View.GONE);

        // equals returns false against a null field, so with no state set no row is active or
        // connecting; with activeMountpoint "A" and connected false, row "A" is still idle.
        boolean isActive = profile.getMountpoint().equals(activeMountpoint) && activeIsConnected;
        boolean isConnecting = profile.getMountpoint().equals(connectingMountpoint);
        boolean isAnyConnecting = connectingMountpoint != null;

        // Each branch sets visibility, background and icon on all status views because holders are
        // recycled, otherwise a reused row would keep the previous profile's look; the dot tint is
        // only reset in the branches where the dot is visible again.
        if (isConnecting) {
            holder.statusRing.setBackgroundResource(R.drawable.bg_list);
            holder.statusDot.setVisibility(View.GONE);
            holder.progressConnecting.setVisibility(View.VISIBLE);
            holder.trailingIcon.setImageResource(R.drawable.baseline_swap_vert_24);

        } else {
            holder.progressConnecting.setVisibility(View.GONE);
            holder.statusDot.setVisibility(View.VISIBLE);

            if (isActive) {
                holder.statusRing.setBackgroundResource(R.drawable.bg_list_connected_ntrip);
                holder.statusDot.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.naLightBlue)));
                holder.trailingIcon.setImageResource(R.drawable.baseline_chevron_right_24);
            } else {
                holder.statusRing.setBackgroundResource(R.drawable.bg_list);
                holder.statusDot.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.naGray)));
                holder.trailingIcon.setImageResource(R.drawable.baseline_swap_vert_24);
            }
        }

        // Other rows are dimmed and ignore clicks while a connection attempt is running
        holder.itemView.setAlpha(isAnyConnecting && !isConnecting ? 0.45f : 1.0f);
        // The listeners are replaced on each bind so they capture this row's profile.
        holder.itemView.setOnClickListener(v -> {
            if (connectingMountpoint != null) return;
            listener.onProfileClicked(profile);
        });

        holder.moreButton.setOnClickListener(v -> {
            if (connectingMountpoint != null) return;
            // isActive is the value from this bind; every state setter triggers a full rebind,
            // which refreshes it.
            showPopupMenu(v, profile, isActive);
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    /**
     * A new menu is built for each tap: Disconnect is shown only for the active connected row, and
     * the auto-connect check mirrors the profile.
     */
    private void showPopupMenu(View anchor, NtripProfile profile, boolean isConnected) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(R.menu.menu_ntrip_item, popup.getMenu());

        popup.getMenu().findItem(R.id.action_disconnect).setVisible(isConnected);
        popup.getMenu().findItem(R.id.action_auto_connect).setChecked(profile.isAutoConnect());

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_disconnect) {
                listener.onProfileDisconnectClicked(profile);
                return true;
            } else if (id == R.id.action_auto_connect) {
                // The requested value is the inverse of the check mark set from
                // profile.isAutoConnect() when the menu was built; a profile with auto-connect on
                // shows checked, and tapping sends false.
                boolean isChecked = !item.isChecked();
                listener.onProfileAutoConnectToggled(profile, isChecked);
                return true;
            } else if (id == R.id.action_edit) {
                listener.onProfileEditClicked(profile);
                return true;
            } else if (id == R.id.action_delete) {
                listener.onProfileDeleteClicked(profile);
                return true;
            }
            // Unknown item ids return false, so the click is not consumed.
            return false;
        });
        popup.show();
    }

    /**
     * Looks up the row's views once at creation so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView subtitle;
        TextView autoConnectIcon;
        View statusRing;
        ImageView statusDot;
        ImageView trailingIcon;
        ProgressBar progressConnecting;

        ImageButton moreButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.itemNtripName);
            subtitle = itemView.findViewById(R.id.itemNtripSubtitle);
            autoConnectIcon = itemView.findViewById(R.id.itemNtripAutoConnect);
            statusRing = itemView.findViewById(R.id.itemStatusRingNtrip);
            statusDot = itemView.findViewById(R.id.itemStatusDotNtrip);
            trailingIcon = itemView.findViewById(R.id.itemTrailingIconNtrip);
            progressConnecting = itemView.findViewById(R.id.progressConnectingNtrip);
            moreButton = itemView.findViewById(R.id.itemMoreNtrip);
        }
    }
}
