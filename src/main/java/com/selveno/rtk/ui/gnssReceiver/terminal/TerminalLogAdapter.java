package com.selveno.rtk.ui.gnssReceiver.terminal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TerminalLogAdapter extends RecyclerView.Adapter<TerminalLogAdapter.ViewHolder> {

	/*
	Constants
	 */

	private static final int MAX_ENTRIES = 500;

	/*
	Data collection containers
	 */

	// Full scrollback buffer - all entries ever received, capped at MAX_ENTRIES
	private final Deque<TerminalLogEntry> buffer = new ArrayDeque<>();

	// Currently filtered + searched subset of buffer - populated by applyFilter()
	private final List<TerminalLogEntry> visible = new ArrayList<>();

	/*
	Filter flags
	 */

	// Which types to show - controlled by menu toggles
	private boolean showNmea = true;
	private boolean showUbx = true;
	private boolean showRaw = false;

	private boolean paused = false;

	/*
	Used to format timestamps on log entries.
	 */

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

	/*
	Search
	 */

	// Lowercased search query, to avoid repeated toLowerCase() per item
	private String searchQuery = "";

	/**
	 * While paused, entries are discarded rather than queued, so nothing appears after resume.
	 */
	public void addEntry(TerminalLogEntry entry) {
		if (paused) return;

		// Append to buffer and evict oldest entry if cap exceeded
		buffer.addLast(entry);
		// With 501 entries the oldest is removed, so the buffer never holds more than 500.
		while (buffer.size() > MAX_ENTRIES) {
			buffer.removeFirst();
		}

		applyFilter();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setFilters(boolean showNmea, boolean showUbx, boolean showRaw) {
		this.showNmea = showNmea;
		this.showUbx = showUbx;
		this.showRaw = showRaw;
		applyFilter();
	}

	public void clear() {
		buffer.clear();
		visible.clear();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds visible from the whole buffer on every change. This costs up to 500 checks per
	 * incoming entry.
	 */
	private void applyFilter() {
		visible.clear();
		for (TerminalLogEntry entry : buffer) {
			if (matchesFilter(entry) && matchesSearch(entry)) {
				visible.add(entry);
			}
		}
		notifyDataSetChanged();
	}

	/*
	Search
	 */

	public void setSearchQuery(String query) {
		// The query is lowercased once here, and each entry text is lowercased in matchesSearch,
		// which makes the match case-insensitive.
		this.searchQuery = query != null ? query.toLowerCase(Locale.US) : "";
		applyFilter();
	}

	private boolean matchesSearch(TerminalLogEntry entry) {
		if (searchQuery.isEmpty()) return true;
		return entry.getText().toLowerCase(Locale.US).contains(searchQuery);
	}

	private boolean matchesFilter(TerminalLogEntry entry) {
		switch (entry.getType()) {
			case NMEA:
				return showNmea;
			case UBX:
				return showUbx;
			case RAW:
				return showRaw;
			default:
				// SENT and ERROR are always shown
				return true;
		}
	}

	/*
	Export
	 */

	public List<TerminalLogEntry> getEntriesForExport(Set<TerminalLogEntry.Type> types) {
		List<TerminalLogEntry> result = new ArrayList<>();
		// Reads the full buffer, not visible, and returns a new list the caller may use on another
		// thread.
		for (TerminalLogEntry entry : buffer) {
			if (types == null || types.contains(entry.getType())) {
				result.add(entry);
			}
		}
		return result;
	}

	/*
	RecyclerView.Adapter
	 */

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_terminal_log, parent, false);  // Use item_terminal_log layout
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		TerminalLogEntry entry = visible.get(position);  // Bind from visible (filtered+searched)

		// The shared formatter is used only from onBindViewHolder, which runs on the UI thread.
		holder.timestamp.setText(timeFormat.format(entry.getTimestampMs()));
		holder.tag.setText(entry.getType().name());
		holder.text.setText(entry.getText());

		// set different colors depending on type
		int colorRes;
		switch (entry.getType()) {
			case UBX:
				colorRes = R.color.terminalUbxAck;
				break;

			case NMEA:
				colorRes = R.color.terminalNmea;
				break;

			case RAW:
				colorRes = R.color.terminalRaw;
				break;

			case SENT:
				colorRes = R.color.terminalSent;
				break;

			case ERROR:
				colorRes = R.color.terminalUbxNak;
				break;

			default:
				colorRes = android.R.color.white;
				break;
		}
		int color = ContextCompat.getColor(holder.itemView.getContext(), colorRes);
		// Only the tag is colored. The timestamp and text keep their layout colors.
		holder.tag.setTextColor(color);
	}

	@Override
	public int getItemCount() {
		return visible.size();  // Return visible size — not raw buffer count
	}

	/*
	ViewHolder
	 */

	static class ViewHolder extends RecyclerView.ViewHolder {

		TextView timestamp, tag, text;

		ViewHolder(@NonNull View itemView) {
			super(itemView);
			timestamp = itemView.findViewById(R.id.tvTimestamp);
			tag = itemView.findViewById(R.id.tvTag);
			text = itemView.findViewById(R.id.tvText);
		}
	}
}
