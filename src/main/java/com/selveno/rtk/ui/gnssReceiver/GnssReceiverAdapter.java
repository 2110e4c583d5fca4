/*
 * Shows saved GNSS receivers as rows and routes user actions back through the Listener supplied at
 * construction. Three pieces of state decide how each row looks: the active receiver id, whether
 * it is connected, and the id of a receiver that is currently connecting. Each setter replaces one
 * piece of state and rebinds every row. A row tap reports a click to the listener, while the
 * overflow button opens a popup whose entries map to the remaining callbacks. While any receiver
 * is connecting, the other rows are dimmed and both tap paths are ignored.
 */
package com.selveno.rtk.ui.gnssReceiver;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.R;
import com.selveno.rtk.service.GnssReceiver;
import com.selveno.rtk.service.GnssReceiverType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for GNSS receiver list display.
 * Edit/Info/Delete are offered via popup menu.
 */
public class GnssReceiverAdapter extends RecyclerView.Adapter<GnssReceiverAdapter.ViewHolder> {


    /**
     * Callbacks for row and menu actions; the adapter only reports which receiver was chosen and
     * changes no receiver state itself.
     */
    public interface Listener {
        void onGnssReceiverClicked(GnssReceiver GnssReceiver);
        void onGnssReceiverDeleteClicked(GnssReceiver GnssReceiver);
        void onGnssReceiverEditClicked(GnssReceiver GnssReceiver);
        void onGnssReceiverInfoClicked(GnssReceiver GnssReceiver);
        void onGnssReceiverAutoConnectToggled(GnssReceiver GnssReceiver, boolean isAutoConnect);
        void onGnssReceiverDisconnectClicked(GnssReceiver GnssReceiver);
    }

    private final List<GnssReceiver> gnssReceivers = new ArrayList<>();
    private final Listener listener;
    /**
     * A row counts as active only when its id equals this field and activeIsConnected is true; a
     * matching id with isConnected false shows the grey idle state.
     */
    private String activeGnssReceiverId;
    private boolean activeIsConnected;
    /**
     * Non-null while a connection attempt is shown; null re-enables taps and restores full opacity
     * on every row.
     */
    private String connectingReceiverId;

    public GnssReceiverAdapter(Listener listener) {
        this.listener = listener;
    }



    /**
     * Copies the items into the adapter's own list and rebinds every row; no diffing is done.
     */
    public void submitList(List<GnssReceiver> newList) {
        gnssReceivers.clear();
        gnssReceivers.addAll(newList);
        notifyDataSetChanged();
    }

    public void setActiveState(String id, boolean isConnected) {
        this.activeGnssReceiverId = id;
        this.activeIsConnected = isConnected;
        notifyDataSetChanged();
    }

    public void setConnectingReceiver(String id) {
        this.connectingReceiverId = id;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gnss_receiver, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GnssReceiver gnssReceiver = gnssReceivers.get(position);
        Context ctx = holder.itemView.getContext();

        holder.name.setText(gnssReceiver.getName());
        String subtitle = gnssReceiver.isInternal()
                ? "Internal GNSS"
                : String.format(Locale.US, "%s", displayNameFor(ctx, gnssReceiver.getGnssReceiverType()));
        // Internal receivers get a fixed label; any other receiver shows the localized name of its
        // type from displayNameFor.
        holder.subtitle.setText(subtitle);

        // Auto-connect badge
        holder.autoConnectView.setVisibility(gnssReceiver.isAutoConnect() ? View.VISIBLE : View.GONE);

        // Status indicator (ring + dot)
        boolean isActive = gnssReceiver.getId().equals(activeGnssReceiverId) && activeIsConnected;
        boolean isConnectingThis = gnssReceiver.getId().equals(connectingReceiverId);
        boolean anyConnecting = connectingReceiverId != null;
        // The connecting state wins over the active state: a connecting receiver shows the spinner
        // even if it also matches the active id. Otherwise an active receiver shows a green dot,
        // the connected ring and a chevron, and an inactive one shows a grey dot and the ethernet
        // icon.
        if (isConnectingThis) {
            // In-place connecting spinner
            holder.statusRing.setBackgroundResource(R.drawable.bg_list);
            holder.statusDot.setVisibility(View.GONE);
            holder.progressConnecting.setVisibility(View.VISIBLE);
            holder.trailingIcon.setImageResource(R.drawable.baseline_settings_ethernet_24);
        } else {
            holder.progressConnecting.setVisibility(View.GONE);
            holder.statusDot.setVisibility(View.VISIBLE);
            if (isActive) {
                holder.statusRing.setBackgroundResource(R.drawable.bg_list_connected);
                holder.statusDot.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.nordGreen)));
                holder.trailingIcon.setImageResource(R.drawable.baseline_chevron_right_24);
            } else {
                holder.statusRing.setBackgroundResource(R.drawable.bg_list);
                holder.statusDot.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.naGray)));
                holder.trailingIcon.setImageResource(R.drawable.baseline_settings_ethernet_24);
            }
        }

        // Dim non-connecting rows when a connection is in-flight
        holder.itemView.setAlpha((anyConnecting && !isConnectingThis) ? 0.45f : 1.0f);

        // Click guard: ignore taps while any connecting is in progress.
        // Item body → connect/activate, overflow → popup menu.
        holder.itemView.setOnClickListener(v -> {
            // The guard reads connectingReceiverId when the tap happens, not at bind time, so a
            // row bound before a connection started still ignores taps once one is in progress.
            if (connectingReceiverId != null) return;
            listener.onGnssReceiverClicked(gnssReceiver);
        });
        holder.moreButton.setOnClickListener(v -> {
            if (connectingReceiverId != null) return;
            showPopupMenu(v, gnssReceiver);
        });
    }

    @Override
    public int getItemCount() {
        return gnssReceivers.size();
    }

    /**
     * Looks up the row's views once at inflation so every later bind can reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView subtitle;
        View statusRing;
        ImageView statusDot;
        TextView autoConnectView;
        ImageButton moreButton;
        ImageView trailingIcon;
        ProgressBar progressConnecting;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.itemName);
            subtitle = itemView.findViewById(R.id.itemSubtitle);
            statusRing = itemView.findViewById(R.id.itemStatusRing);
            statusDot = itemView.findViewById(R.id.itemStatusDot);
            autoConnectView = itemView.findViewById(R.id.itemAutoConnect);
            moreButton = itemView.findViewById(R.id.itemMoreGnssReceiver);
            trailingIcon = itemView.findViewById(R.id.itemTrailingIcon);
            progressConnecting = itemView.findViewById(R.id.progressConnecting);
        }
    }

    /**
     * A new popup is built on every tap, so its items reflect the adapter's state at that moment.
     */
    private void showPopupMenu(View anchor, GnssReceiver gnssReceiver) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(R.menu.menu_gnss_receiver_item, popup.getMenu());

        // Hide Disconnect when not the active+connected receiver
        boolean isActive = gnssReceiver.getId().equals(activeGnssReceiverId) && activeIsConnected;
        MenuItem disconnectItem = popup.getMenu().findItem(R.id.action_disconnect);
        // Uses the same active test as the row status, so Disconnect appears only for the active,
        // connected receiver.
        disconnectItem.setVisible(isActive);

        // Set auto-connect checked state
        MenuItem autoConnectItem = popup.getMenu().findItem(R.id.action_auto_connect);
        autoConnectItem.setChecked(gnssReceiver.isAutoConnect());

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_auto_connect) {
                // The item's check was seeded from isAutoConnect, so negating it gives the
                // requested new setting; for example, a receiver with auto-connect on reports
                // false.
                listener.onGnssReceiverAutoConnectToggled(gnssReceiver, !item.isChecked());
                return true;
            } else if (id == R.id.action_disconnect) {
                listener.onGnssReceiverDisconnectClicked(gnssReceiver);
                return true;
            } else if (id == R.id.action_edit) {
                listener.onGnssReceiverEditClicked(gnssReceiver);
                return true;
            } else if (id == R.id.action_info) {
                listener.onGnssReceiverInfoClicked(gnssReceiver);
                return true;
            } else if (id == R.id.action_delete) {
                listener.onGnssReceiverDeleteClicked(gnssReceiver);
                return true;
            }
            // Any other item id is left unhandled by returning false.
            return false;
        });
        popup.show();
    }

    /** Display name lookup from localized entries array. */
    public static String displayNameFor(Context ctx, GnssReceiverType type) {
        // entries and values are parallel arrays: the method returns the entry at the index whose
        // value equals the enum constant's name. If no value matches, the type's toString is used,
        // so a type missing from the arrays still shows some text.
        String[] entries = ctx.getResources().getStringArray(R.array.gnss_receiver_entries);
        String[] values = ctx.getResources().getStringArray(R.array.gnss_receiver_values);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(type.name())) return entries[i];
        }
        return type.toString();
    }
}
