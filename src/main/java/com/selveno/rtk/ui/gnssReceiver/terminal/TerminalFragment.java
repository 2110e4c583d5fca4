/*
 * Runs a terminal screen for a GNSS receiver: incoming NMEA, UBX and raw byte traffic from the
 * foreground service is shown in a filterable log, and commands can be sent back. onViewCreated
 * builds the views and the adapter, then registers three listeners on the service; onDestroyView
 * removes the same instances. Each listener callback turns its data into a TerminalLogEntry and
 * passes it to onEntry, which moves the work to the UI thread before touching the adapter. The hex
 * and preset UBX dialogs both end in sendBytes, which writes through the service and logs a SENT
 * entry. Saving exports a snapshot of the adapter's buffer and writes it to a text file on a
 * background thread.
 */
package com.selveno.rtk.ui.gnssReceiver.terminal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.service.GnssReceiver;
import com.selveno.rtk.service.GnssReceiverStorage;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtklib.interfaces.NmeaListener;
import com.selveno.rtklib.interfaces.RawDataListener;
import com.selveno.rtklib.interfaces.UbxListener;
import com.selveno.rtklib.ubx.UbxCommands;
import com.selveno.rtklib.ubx.UbxMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * This {@code Fragment} implements the functionality of a simple terminal. Data
 * sent to the receiver is shown as SENT in the log view with a different color.
 * <p>
 * Incoming data is obtained via registered listeners from
 * {@link RtkForegroundService}. To avoid performance issues, the length of the
 * log is limited to 500 lines - after exceeding this limit, older lines are
 * deleted from the log.
 */
public class TerminalFragment extends Fragment {

	private RecyclerView recyclerView;

	private ImageButton btnMenu;

	private TextInputEditText inputSearch;

	private TerminalLogAdapter adapter;

	/**
	 * Set only by applyInternalReceiverRestrictions. When true, the popup hides the UBX, RAW and
	 * send items, and the save menu offers only the NMEA export.
	 */
	private boolean isInternalReceiver = false;

	/**
	 * Read by onEntry after every added entry to decide whether to jump to the newest row.
	 */
	private boolean autoscroll = true;

	/**
	 * These three flags mirror the adapter's type filters and start at the adapter's own defaults.
	 * They are passed in together on every change because setFilters replaces all three at once.
	 */
	private boolean showNmea = true;

	private boolean showUbx = true;

	private boolean showRaw = false;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_terminal, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Order matters: views must be bound before setupLog uses recyclerView, and the adapter
		// must exist before applyInternalReceiverRestrictions calls setFilters on it.
		bindViews(view);
		setupLog();
		setupSearch();
		setupCommands();
		setupMenu();
		applyInternalReceiverRestrictions();

		// If no service is available, no listener is registered and the log only ever shows SENT
		// entries.
		withService(service -> {
			service.addNmeaListener(nmeaListener);
			service.addUbxListener(ubxListener);
			service.addRawDataListener(rawDataListener);
		});
	}

	@Override
	public void onDestroyView() {
		// Listener fields are final, so the removed objects are the same instances that were added
		// in onViewCreated.
		withService(service -> {
			service.removeNmeaListener(nmeaListener);
			service.removeUbxListener(ubxListener);
			service.removeRawDataListener(rawDataListener);
		});
		super.onDestroyView();
	}

	// -------------------------------------------------------------------------
	// Initial Setup
	// -------------------------------------------------------------------------

    /*
	Binds layout input views.
	 */

	private void bindViews(@NonNull View v) {
		recyclerView = v.findViewById(R.id.logRecyclerView);
		btnMenu = v.findViewById(R.id.btnMenu);
		inputSearch = v.findViewById(R.id.inputSearch);
	}

    /*
	Defines:
	- data source: adapter
	- adapter: recyclerView.setAdapter(adapter)
	- layout/orientation: recyclerView.setLayoutManager(new LinearLayoutManager(...))
	 */

	private void setupLog() {
		adapter = new TerminalLogAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setAdapter(adapter);
		// Pushes the fragment's initial flags so both sides agree before any entry arrives.
		adapter.setFilters(showNmea, showUbx, showRaw);
	}

	private void setupSearch() {
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke re-filters the whole buffer, of at most 500 entries, via
				// setSearchQuery.
				adapter.setSearchQuery(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/*
	Prefabricated UBX commands.
	 */

	// Map of command descriptions to their byte payloads.
	// The key is the description of the command, the value is a supplier that provides the byte payload.
	// Used to populate the command input field.
	private final Map<String, Supplier<byte[]>> commandMap = new LinkedHashMap<>();

	/**
	 * The LinkedHashMap keeps insertion order, so the dialog's suggestion list follows this order.
	 * put on an existing key replaces it, so running this again when the view is recreated adds no
	 * duplicates. Each supplier builds its payload only when the command is sent.
	 */
	private void setupCommands() {
		commandMap.put("Poll Receiver Version (UBX-MON-VER)", UbxCommands::buildMonVer);
		commandMap.put("Soft Reset", UbxCommands::buildSoftReset);
		commandMap.put("Cold Start", UbxCommands::buildColdStart);
		commandMap.put("Factory Reset", UbxCommands::buildFactoryReset);
		commandMap.put("Save Config", UbxCommands::buildSaveConfig);
		commandMap.put("SBAS Enable", UbxCommands::enableSbasF9P);
		commandMap.put("SBAS Disable", UbxCommands::disableSbasF9P);
		commandMap.put("Set Baudrate 38400", UbxCommands::setBaudRate38400);
		commandMap.put("Set Baudrate 115200", UbxCommands::setBaudRate115200);
		commandMap.put("Enable GST", UbxCommands::enableGstMessages);
		commandMap.put("Disable GST", UbxCommands::disableGstMessages);
		commandMap.put("Enable GNS", UbxCommands::enableGnsMessages);
		commandMap.put("Disable GNS", UbxCommands::disableGnsMessages);
		commandMap.put("Enable DTM", UbxCommands::enableDtmMessages);
		commandMap.put("Disable DTM", UbxCommands::disableDtmMessages);
		commandMap.put("Enable High Precision NMEA", UbxCommands::enableHighPrecisionNmea);
	}

	// -------------------------------------------------------------------------
	// Popup menu button
	// -------------------------------------------------------------------------

	private void setupMenu() {
		btnMenu.setOnClickListener(this::showMenu);
	}

	private void showMenu(View anchor) {
		PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
		popup.getMenuInflater().inflate(R.menu.menu_terminal, popup.getMenu());

		// sync toggle states
		popup.getMenu().findItem(R.id.action_pause)
				.setTitle(adapter.isPaused() ? "Resume" : "Pause");
		// The popup is rebuilt on every click, so check marks are copied from the fields each
		// time.
		popup.getMenu().findItem(R.id.action_filter_nmea).setChecked(showNmea);
		popup.getMenu().findItem(R.id.action_filter_ubx).setChecked(showUbx);
		popup.getMenu().findItem(R.id.action_filter_raw).setChecked(showRaw);
		popup.getMenu().findItem(R.id.action_filter_autoscroll).setChecked(autoscroll);

		// remove unavailable functions for internal GNSS receiver
		if (isInternalReceiver) {
			// Items are hidden, not removed, so onMenuItemClicked still knows their IDs.
			popup.getMenu().findItem(R.id.action_filter_ubx).setVisible(false);
			popup.getMenu().findItem(R.id.action_filter_raw).setVisible(false);
			popup.getMenu().findItem(R.id.action_send_hex).setVisible(false);
			popup.getMenu().findItem(R.id.action_send_ubx).setVisible(false);
		}

		popup.setOnMenuItemClickListener(this::onMenuItemClicked);
		popup.show();
	}

	private boolean onMenuItemClicked(MenuItem item) {
		int id = item.getItemId();

		// While paused, addEntry returns early and new data is dropped, not queued. Resuming does
		// not restore what arrived in between.
		if (id == R.id.action_pause) {
			boolean newState = !adapter.isPaused();
			adapter.setPaused(newState);
			return true;
		}

		if (id == R.id.action_save) {
			showSaveMenu();
			return true;
		}

		if (id == R.id.action_clear) {
			adapter.clear();
			// The byte and message counters are reset together with the log.
			totalBytes = 0L;
			messageCount = 0L;
			return true;
		}

		if (id == R.id.action_filter_nmea) {
			// The popup does not toggle the check mark itself, so isChecked still holds the state
			// before the click and negating it gives the new state.
			showNmea = !item.isChecked();
			adapter.setFilters(showNmea, showUbx, showRaw);
			return false;
		}

		if (id == R.id.action_filter_ubx) {
			showUbx = !item.isChecked();
			adapter.setFilters(showNmea, showUbx, showRaw);
			return false;
		}

		if (id == R.id.action_filter_raw) {
			showRaw = !item.isChecked();
			adapter.setFilters(showNmea, showUbx, showRaw);
			return false;
		}

		if (id == R.id.action_filter_autoscroll) {
			autoscroll = !item.isChecked();
			return false;
		}

		if (id == R.id.action_send_hex) {
			showHexDialog();
			return true;
		}

		if (id == R.id.action_send_ubx) {
			showUbxCommandDialog();
			return true;
		}

		return false;
	}

	private void showHexDialog() {
		View dialogView = LayoutInflater.from(requireContext())
				.inflate(R.layout.dialog_hex_command, null);

		TextInputEditText input = dialogView.findViewById(R.id.inputHexDialog);

		new MaterialAlertDialogBuilder(requireContext())
				.setTitle("Send Hex Command")
				.setView(dialogView)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Send", (dialog, which) -> {
					// Example: "b5 62 0a 04 00 00" is trimmed and split on runs of whitespace into
					// six tokens, each parsed as base 16. Each value is cast to byte, so only its
					// low 8 bits are kept: "1FF" becomes 0xFF.
					String hex = input.getText().toString().trim();
					if (hex.isEmpty()) return;

					// hex string to bytes
					String[] parts = hex.split("\\s+");
					byte[] bytes = new byte[parts.length];
					try {
						for (int i = 0; i < parts.length; i++) {
							bytes[i] = (byte) Integer.parseInt(parts[i], 16);
						}
					} catch (NumberFormatException e) {
						Toast.makeText(requireContext(), "Invalid hex input",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The uppercased input text becomes the first line of the SENT log entry.
					sendBytes(bytes, hex.toUpperCase());
				})
				.show();
	}

	private void showUbxCommandDialog() {
		View dialogView = LayoutInflater.from(requireContext())
				.inflate(R.layout.dialog_ubx_command, null);

		AutoCompleteTextView input = dialogView.findViewById(R.id.inputCommandDialog);
		// This local adapter only feeds the suggestion dropdown. It shadows the log adapter field
		// inside this method.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				requireContext(),
				android.R.layout.simple_list_item_1,
				new ArrayList<>(commandMap.keySet())
		);
		input.setAdapter(adapter);

		new MaterialAlertDialogBuilder(requireContext())
				.setTitle("Send UBX Command")
				.setView(dialogView)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Send", (dialog, which) -> {
					String selected = input.getText().toString().trim();
					// The trimmed text must match a map key exactly. Typed text that is not one of
					// the preset descriptions gives null and the toast.
					Supplier<byte[]> cmd = commandMap.get(selected);
					if (cmd == null) {
						Toast.makeText(requireContext(), "Select a command first",
								Toast.LENGTH_SHORT).show();
						return;
					}
					sendBytes(cmd.get(), selected);
				})
				.show();
	}

	/*
	Shared send logic for both hex and UBX commands.
	 */
	private void sendBytes(byte[] bytes, String label) {
		// When no service is available, nothing is written, but the entry below is still logged.
		withService(service -> service.sendRawBytes(bytes));

		// add to terminal log - raw part
		StringBuilder hexBuilder = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes two uppercase hex digits followed by a space; a negative byte such
			// as -75 prints as "B5". The trailing space is trimmed below.
			hexBuilder.append(String.format("%02X ", b));
		}
		// The entry text is two lines: the label, then the hex bytes.
		onEntry(new TerminalLogEntry(
				TerminalLogEntry.Type.SENT,
				label + "\n" + hexBuilder.toString().trim()
		));
	}

	// -------------------------------------------------------------------------
	// Save / export
	// -------------------------------------------------------------------------

	private void showSaveMenu() {
		PopupMenu saveMenu = new PopupMenu(requireContext(), btnMenu);

		if (isInternalReceiver) {
			// only NMEA available for internal receiver
			saveMenu.getMenu().add(0, 2, 0, "Save NMEA Log");
		} else {
			// Item IDs 1 to 4 are the values onSaveMenuItemClicked switches on. The
			// internal-receiver menu reuses ID 2, so it maps to the NMEA export.
			saveMenu.getMenu().add(0, 1, 0, "Save All");
			saveMenu.getMenu().add(0, 2, 1, "Save NMEA only");
			saveMenu.getMenu().add(0, 3, 2, "Save UBX only");
			saveMenu.getMenu().add(0, 4, 3, "Save RAW only");
		}

		saveMenu.setOnMenuItemClickListener(this::onSaveMenuItemClicked);
		saveMenu.show();
	}

	private boolean onSaveMenuItemClicked(MenuItem item) {
		Set<TerminalLogEntry.Type> types;
		String label;

		// ID 1 (Save All) falls through to default, which passes a null filter and exports every
		// type, SENT and ERROR included.
		switch (item.getItemId()) {
			case 2:
				types = EnumSet.of(TerminalLogEntry.Type.NMEA);
				label = "nmea";
				break;
			case 3:
				types = EnumSet.of(TerminalLogEntry.Type.UBX);
				label = "ubx";
				break;
			case 4:
				types = EnumSet.of(TerminalLogEntry.Type.RAW);
				label = "raw";
				break;
			default:
				types = null;     // null = all types including SENT
				label = "all";
				break;
		}

		saveToFile(types, label);
		return true;
	}

	private void saveToFile(Set<TerminalLogEntry.Type> typeFilter, String label) {
		// Exports from the full buffer, not the visible list, so search text and display filters
		// do not limit the file; the buffer's 500-entry cap still applies. The adapter returns a
		// new list, so entries added later do not change what the thread writes.
		List<TerminalLogEntry> entries = adapter.getEntriesForExport(typeFilter);
		if (entries.isEmpty()) {
			Toast.makeText(requireContext(), "Nothing to save", Toast.LENGTH_SHORT).show();
			return;
		}

		// Read here, as the fragment may be detached before the writer thread runs.
		File externalDir = requireContext().getExternalFilesDir(null);
		new Thread(() -> {
			// The formatters are created inside the thread, so no instance is shared with the UI
			// thread.
			SimpleDateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
			SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

			File dir = new File(externalDir, "logs");
			// If the directory cannot be created, the FileWriter below throws and the failure is
			// reported through postSaveResult.
			if (!dir.exists()) dir.mkdirs();

			// The name is "terminal_", the label, "_", the current time as yyyyMMdd_HHmmss, and
			// ".txt".
			String filename = "terminal_" + label + "_"
					+ fileFormat.format(new Date()) + ".txt";
			File file = new File(dir, filename);

			try (FileWriter writer = new FileWriter(file)) {
				for (TerminalLogEntry entry : entries) {
					// Each entry is written as "HH:mm:ss.SSS  [TYPE]  text". Multi-line texts such
					// as SENT and UBX entries continue on the next line without a prefix.
					writer.write(logFormat.format(new Date(entry.getTimestampMs())));
					writer.write("  [");
					writer.write(entry.getType().name());
					writer.write("]  ");
					writer.write(entry.getText());
					writer.write("\n");
				}
				postSaveResult(true, file.getAbsolutePath());
			} catch (IOException e) {
				postSaveResult(false, e.getMessage());
			}
		}).start();
	}

	private void postSaveResult(boolean success, String message) {
		// Runs on the writer thread. If the fragment has been detached by then, the result is
		// dropped silently instead of failing in requireActivity.
		if (!isAdded()) return;
		requireActivity().runOnUiThread(() -> {
			if (success) {
				Toast.makeText(requireContext(), "Saved to " + message,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(requireContext(), "Save failed: " + message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	private void applyInternalReceiverRestrictions() {
		// Check if current active receiver is internal
		String activeId = RtkRepository.getInstance().getActiveGnssReceiverId().getValue();
		if (activeId != null) {
			GnssReceiver receiver = new GnssReceiverStorage(requireContext()).getById(activeId);
			if (receiver != null && receiver.isInternal()) {
				isInternalReceiver = true;
				// disable UBX and RAW filters
				showUbx = false;
				showRaw = false;
				// These literals equal the flags just set, so the fragment and the adapter stay in
				// step.
				adapter.setFilters(true, false, false);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Listeners (RTKLIB and GnssReceiver)
	// -------------------------------------------------------------------------

	/*
	 * These listeners are used to receive data from the RtkForegroundService.
	 * They are registered in onViewCreated and unregistered in onDestroyView.
	 */

	// bytes received counter
	private long totalBytes = 0;
	/**
	 * messageCount goes up once per entry in onEntry, while totalBytes is only increased by the
	 * raw listener. Both are reset by the clear action.
	 */
	private long messageCount = 0;

	private final NmeaListener nmeaListener = new NmeaListener() {
		@Override
		public void onNmeaSentence(@NonNull String sentence) {
			onEntry(new TerminalLogEntry(TerminalLogEntry.Type.NMEA, sentence));
		}

		@Override
		public void onError(@NonNull Throwable error) {
			onEntry(new TerminalLogEntry(TerminalLogEntry.Type.ERROR,
					"NMEA error: " + error.getMessage()));
		}
	};

	private final UbxListener ubxListener = new UbxListener() {
		@Override
		public void onUbxMessage(@NonNull UbxMessage message) {
			// Example: a valid message with class 0x05, id 0x01 that reports as an ACK gives
			// "class=0x05 id=0x01 checksum=OK (ACK)". A message that is neither ACK nor NAK gets
			// no suffix.
			String header = String.format(Locale.US,
					"class=0x%02X id=0x%02X checksum=%s%s",
					message.getMessageClass(),
					message.getMessageId(),
					message.isChecksumValid() ? "OK" : "BAD",
					message.isAck() ? " (ACK)" : message.isNak() ? " (NAK)" : "");

			String hex = message.toHexString();
			String text = header + "\n" + hex;

			onEntry(new TerminalLogEntry(TerminalLogEntry.Type.UBX, text));
		}

		@Override
		public void onError(@NonNull Throwable error) {
			onEntry(new TerminalLogEntry(TerminalLogEntry.Type.ERROR,
					"UBX error: " + error.getMessage()));
		}
	};

	private final RawDataListener rawDataListener = new RawDataListener() {
		@Override
		public void onRawData(byte[] data, int length) {
			StringBuilder hex = new StringBuilder();
			// Only the first length bytes are formatted, so a larger reused buffer is handled
			// correctly.
			for (int i = 0; i < length; i++) {
				hex.append(String.format("%02X ", data[i]));
			}
			totalBytes += length;
			onEntry(new TerminalLogEntry(TerminalLogEntry.Type.RAW, hex.toString().trim()));
		}

		@Override
		public void onError(@NonNull Throwable error) {
			onEntry(new TerminalLogEntry(TerminalLogEntry.Type.ERROR,
					"Raw error: " + error.getMessage()));
		}
	};

	/*
	Add a new log entry to the RecyclerView and update the message count.
	Also handle auto-scrolling if enabled.
	 */
	private void onEntry(TerminalLogEntry entry) {
		// Listener callbacks may come from any thread. The isAdded check runs before posting, and
		// the posted block then touches the adapter only on the UI thread.
		if (!isAdded()) return;
		requireActivity().runOnUiThread(() -> {
			adapter.addEntry(entry);
			messageCount++;

			// The count check avoids scrolling to -1 when filters leave nothing visible. The jump
			// targets the last visible row, not the last buffered entry.
			if (autoscroll && adapter.getItemCount() > 0) {
				recyclerView.scrollToPosition(adapter.getItemCount() - 1);
			}
		});
	}

	// -------------------------------------------------------------------------
	// Context Methods
	// -------------------------------------------------------------------------

	/*
	Gets RtkForegroundService from MainActivity.
	Used to register/unregister listeners and send commands.
	If the activity is not an instance of MainActivity, it returns null.
	 */
	private RtkForegroundService getService() {
		// requireActivity throws if the fragment is not attached, so this must only be called
		// while attached.
		if (!(requireActivity() instanceof MainActivity)) return null;
		return ((MainActivity) requireActivity()).getService();
	}

	/*
	Safe delegate for calling methods on RtkForegroundService.
	If the service is null, it does nothing.
	 */
	@FunctionalInterface
	private interface ServiceAction {
		void run(RtkForegroundService service);
	}

	/**
	 * Calls the action only when a service exists; otherwise it does nothing.
	 */
	private void withService(ServiceAction action) {
		RtkForegroundService service = getService();
		if (service != null) action.run(service);
	}
}
