/*
 * Shows the live status of one stored GNSS receiver, chosen by the "gnssReceiverId" argument and
 * loaded from GnssReceiverStorage. When the view is created, the fragment binds its views, wires
 * the click handlers and subscribes to RtkRepository LiveData. It then fills the output tile and
 * receiver type and asks the foreground service to connect unless that link is already up. The
 * observers redraw the connection label, fix quality, throttled satellite counts, the Ntrip card
 * and the correction byte count. A main-looper Handler, the byte observer and the Ntrip card reset
 * share lastNtripBytes to tell whether RTCM data is still arriving.
 */
package com.selveno.rtk.ui.gnssReceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.repository.RtkRepository.NtripState;
import com.selveno.rtk.service.GnssReceiver;
import com.selveno.rtk.service.GnssReceiverStorage;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtk.service.SettingsStorage;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.satellite.SatelliteStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GnssReceiverStatusFragment extends Fragment {

    /**
     * Satellite updates that arrive within this many milliseconds of the last one shown are
     * dropped: with one shown at t=1000, an update at t=2000 is skipped (1000 < 1500) and one at
     * t=2600 is shown.
     */
    private static final long SATELLITE_UI_UPDATE_INTERVAL_MS = 1500L;
    /**
     * After the byte count changes while Ntrip is connected, the indicator falls back to "no
     * correction" if no further change arrives within this delay.
     */
    private static final long STREAMING_STALE_TIMEOUT_MS = 5000L;

    /**
     * Zero makes the first satellite update always pass the throttle, since the current wall-clock
     * time is far above 1500.
     */
    private long lastSatelliteUpdateTime = 0;
    /**
     * -1 means no byte count has been seen since the last reset. updateCorrectionData also reads
     * it, before overwriting it, to pick the text colour.
     */
    private long lastNtripBytes = -1;
    /**
     * Bound to the main looper so the delayed stale check touches views on the UI thread.
     */
    private final Handler streamingStaleHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the one pending stale check, so it can be cancelled or replaced before a new one is
     * posted.
     */
    private Runnable streamingStaleRunnable;

    private GnssReceiverStorage storage;

    /**
     * Stays null when the argument is missing or no stored receiver has that id; the type label,
     * Ntrip visibility and auto-connect are then skipped.
     */
    private GnssReceiver receiver;

    private TextView tvGnssReceiverType;
    private TextView tvFixQuality;
    private TextView tvSatUsed;
    private TextView tvSatInView;
    private TextView tvOutput;

    private LinearLayout cardGnssReceiver;
    private TextView gnssReceiverStatusView;
    private ImageButton itemMoreGnssReceiver;

    private LinearLayout cardNtrip;
    private LinearLayout layoutCardNtrip;
    private TextView tvNoNtripSupport;
    private TextView tvNtripMountpoint;
    private TextView textNtripDomain;
    private ImageButton itemMoreNtrip;

    private LinearLayout layoutCorrectionData;
    private TextView tvRTCMStreaming;
    private TextView tvCorrectionData;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gnss_receiver_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        storage = new GnssReceiverStorage(requireContext());

        // getArguments() can be null when the fragment was created without a bundle, so both cases
        // fall through to a null id.
        String receiverId = getArguments() != null
                ? getArguments().getString("gnssReceiverId")
                : null;
        this.receiver = receiverId != null ? storage.getById(receiverId) : null;

        // Must run before setupClicks and every updater, since they all dereference the view
        // fields it assigns.
        bindViews(view);
        setupClicks(view);

        // Observers are tied to the view lifecycle, so each one receives the repository's current
        // value once the view is started, not only later changes.
        observeState();
        updateOutputText();
        if (receiver != null) {
            tvGnssReceiverType.setText(GnssReceiverAdapter.displayNameFor(requireContext(), receiver.getGnssReceiverType()));
            updateNtripCardVisibility();
            // Runs after the Ntrip visibility is set and only for a resolved receiver, because it
            // reads the receiver's id and baudrate.
            connectIfNeeded();
        }
    }

    /**
     * Hide the Ntrip card when the connected receiver is internal and show the
     * "no Ntrip support" note instead. For all other receiver types the card is
     * shown as normal.
     */
    private void updateNtripCardVisibility() {
        // Without a receiver, both the card and the note keep their layout defaults.
        if (receiver == null) return;

        boolean internal = receiver.isInternal();

        layoutCardNtrip.setVisibility(internal ? View.GONE : View.VISIBLE);
        tvNoNtripSupport.setVisibility(internal ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        // Re-reads the stored output settings on every resume, so the tile matches the settings
        // when the user comes back to this screen.
        updateOutputText();
        super.onResume();
    }

    private void bindViews(View view) {
        cardGnssReceiver = view.findViewById(R.id.cardGnssReceiver);
        tvGnssReceiverType = view.findViewById(R.id.itemName);
        gnssReceiverStatusView = view.findViewById(R.id.gnssReceiverStatusView);
        itemMoreGnssReceiver = view.findViewById(R.id.itemMoreGnssReceiver);

        cardNtrip = view.findViewById(R.id.cardNtrip);
        layoutCardNtrip = view.findViewById(R.id.layoutCardNtrip);
        tvNoNtripSupport = view.findViewById(R.id.tvNoNtripSupport);
        tvNtripMountpoint = view.findViewById(R.id.tvNtripMountpoint);
        textNtripDomain = view.findViewById(R.id.textNtripDomain);
        itemMoreNtrip = view.findViewById(R.id.itemMoreNtrip);

        tvFixQuality = view.findViewById(R.id.tvFixQuality);
        tvSatUsed = view.findViewById(R.id.tvSatUsed);
        tvSatInView = view.findViewById(R.id.tvSatInView);
        layoutCorrectionData = view.findViewById(R.id.layoutCorrectionData);
        tvRTCMStreaming = view.findViewById(R.id.tvRTCMStreaming);
        tvCorrectionData = view.findViewById(R.id.tvCorrectionData);
        tvOutput = view.findViewById(R.id.tvOutput);
    }

    /**
     * Joins the enabled outputs in a fixed order. For example, mock location and TCP enabled gives
     * "Mock Location, TCP", and nothing enabled gives "--". The local variable hides the receiver
     * storage field.
     */
    private void updateOutputText() {
        SettingsStorage storage = new SettingsStorage(requireContext());
        List<String> parts = new ArrayList<>();
        if (storage.isMockLocationEnabled()) parts.add("Mock Location");
        if (storage.isTcpServerEnabled()) parts.add("TCP");
        if (storage.isLocationIntentEnabled()) parts.add("Location Intent");
        tvOutput.setText(parts.isEmpty() ? "--" : String.join(", ", parts));
    }

    private void setupClicks(View view) {
        // Top card: go back
        cardGnssReceiver.setOnClickListener(v ->
                Navigation.findNavController(view).popBackStack()
        );

        // Top card: more button
        itemMoreGnssReceiver.setOnClickListener(anchor -> showGnssReceiverMorePopup(anchor, view));

        // ntrip card: navigate to ntrip screen
        cardNtrip.setOnClickListener(v ->
                Navigation.findNavController(view).navigate(R.id.action_status_to_ntrip)
        );

        // ntrip card more button
        itemMoreNtrip.setOnClickListener(anchor -> showNtripMorePopup(anchor, view));

        // Dashboard tile cards, each navigating to its matching screen when present.
        View cardLocation = view.findViewById(R.id.cardLocation);
        // Each tile is looked up by id and gets a listener only if the layout contains it; a
        // missing tile is simply skipped.
        if (cardLocation != null) {
            cardLocation.setOnClickListener(v ->
                    Navigation.findNavController(view).navigate(R.id.action_status_to_location)
            );
        }
        View cardSatellites = view.findViewById(R.id.cardSatellites);
        if (cardSatellites != null) {
            cardSatellites.setOnClickListener(v ->
                    Navigation.findNavController(view).navigate(R.id.action_status_to_satellites)
            );
        }
        View cardMap = view.findViewById(R.id.cardMap);
        if (cardMap != null) {
            cardMap.setOnClickListener(v ->
                    Navigation.findNavController(view).navigate(R.id.action_status_to_map)
            );
        }
    }

    /**
     * Ask the service to drop the active receiver connection, then pop back.
     * Used by the Disconnect menu entry.
     */
    private void disconnectAndGoBack(View view) {
        // The back navigation happens even when no service is reachable and the stop request is
        // skipped.
        withService(RtkForegroundService::stopGnssReceiverConnection);
        Navigation.findNavController(view).popBackStack();
    }

    /**
     * Builds a fresh popup on every tap of the receiver card's more button. Log and terminal
     * navigate away, while disconnect stops the link and pops back.
     */
    private void showGnssReceiverMorePopup(View anchor, View rootView) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(R.menu.menu_gnss_receiver_status, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            if (id == R.id.action_log) {
                Navigation.findNavController(rootView)
                        .navigate(R.id.action_status_to_log);
                return true;
            }
            if (id == R.id.action_disconnect) {
                disconnectAndGoBack(rootView);
                return true;
            }
            if (id == R.id.action_terminal) {
                Navigation.findNavController(rootView)
                        .navigate(R.id.action_status_to_terminal);
                return true;
            }
            // Unhandled ids return false so the menu's default handling can still run.
            return false;
        });

        popup.show();
    }

    private void showNtripMorePopup(View anchor, View rootView) {
        // The state is read once when the popup opens, so the disconnect entry's visibility does
        // not follow later changes while the menu is showing.
        NtripState state = RtkRepository.getInstance().getNtripState().getValue();
        boolean connected = state == NtripState.CONNECTED;

        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(R.menu.menu_ntrip_status, popup.getMenu());

        // disconnect is only usable when there is an active connection
        popup.getMenu().findItem(R.id.action_disconnect).setVisible(connected);

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            if (id == R.id.action_log) {
                Navigation.findNavController(rootView)
                        .navigate(R.id.action_status_to_ntripLog);
                return true;
            }
            if (id == R.id.action_disconnect) {
                // Stays on this screen; the card redraws through the Ntrip state observer once the
                // service reports the new state.
                withService(RtkForegroundService::disconnectNtrip);
                return true;
            }
            return false;
        });

        popup.show();
    }

    // ---- Live state observation + auto-connect ----

    private void connectIfNeeded() {
        // Needs a resolved receiver, since the comparisons below use its id and baudrate.
        if (receiver == null) return;

        RtkRepository repo = RtkRepository.getInstance();
        String activeId = repo.getActiveGnssReceiverId().getValue();
        Integer activeBaudrate = repo.getActiveBaudrate().getValue();
        RtkRepository.ConnectionState state = repo.getConnectionState().getValue();

        // LISTENING is the connected state, so this counts any live or starting connection.
        boolean connectedOrConnecting = state == RtkRepository.ConnectionState.POWERING_ON
                || state == RtkRepository.ConnectionState.PORT_OPEN
                || state == RtkRepository.ConnectionState.LISTENING;

        boolean sameReceiver = receiver.getId().equals(activeId);
        // The null check is needed because no baudrate is recorded before the first connection.
        boolean sameBaudrate = activeBaudrate != null && activeBaudrate == receiver.getBaudrate();

        // Example: the same receiver in LISTENING at 115200 with 115200 stored returns here. A
        // stored 9600 instead takes the stop-then-connect path below.
        if (sameReceiver && connectedOrConnecting && sameBaudrate) {
            // already connected to this receiver at this baudrate, nothing to do
            return;
        }

        // When the state is DISCONNECTED, ERROR or null, there is nothing to stop and the new
        // connection is requested directly.
        if (connectedOrConnecting) {
            // different baudrate or receiver: tear down the current connection first
            withService(RtkForegroundService::stopGnssReceiverConnection);
        }

        // Like every service call here, this is skipped silently when getService returns null.
        withService(service -> service.connectGnssReceiver(receiver));
    }

    private void observeState() {
        RtkRepository repo = RtkRepository.getInstance();

        // Using the view lifecycle owner removes these observers when the view is destroyed, so
        // they never write to views from an old inflation.
        repo.getConnectionState().observe(getViewLifecycleOwner(), this::updateConnectionStatus);
        repo.getLocation().observe(getViewLifecycleOwner(), this::updateLocation);
        repo.getSatelliteStatus().observe(getViewLifecycleOwner(), this::updateSatellites);
        // The four Ntrip sources ignore their argument, because updateNtripCard re-reads all of
        // them from the repository each time.
        repo.getNtripState().observe(getViewLifecycleOwner(), s -> updateNtripCard());
        repo.getActiveNtripMountpoint().observe(getViewLifecycleOwner(), s -> updateNtripCard());
        repo.getActiveNtripHost().observe(getViewLifecycleOwner(), s -> updateNtripCard());
        repo.getActiveNtripPort().observe(getViewLifecycleOwner(), p -> updateNtripCard());
        // The byte count drives both the size label and the streaming indicator.
        repo.getNtripBytesReceived().observe(getViewLifecycleOwner(), this::updateCorrectionData);
    }

    private void updateConnectionStatus(RtkRepository.ConnectionState state) {
        // For a null state the colour is left as it is and the text becomes "connecting...".
        if (state == RtkRepository.ConnectionState.LISTENING) {
            gnssReceiverStatusView.setTextColor(getResources().getColor(R.color.nordGreen));
        } else if (state == RtkRepository.ConnectionState.DISCONNECTED
                || state == RtkRepository.ConnectionState.ERROR) {
            gnssReceiverStatusView.setTextColor(getResources().getColor(R.color.nordRed));
        }
        // The connecting states keep whatever colour the view already has.
        gnssReceiverStatusView.setText(displayTextFor(state));
    }

    private String displayTextFor(RtkRepository.ConnectionState state) {
        if (state == null) return "connecting...";
        switch (state) {
            case POWERING_ON: return "Power on...";
            case PORT_OPEN: return "Port opened...";
            case LISTENING: return "Connected";
            case DISCONNECTED: return "Disconnected";
            case ERROR: return "Error";
            default: return state.toString();
        }
    }

    /**
     * Besides mapping the label, CONNECTED makes the correction layout visible; the disconnected
     * branch of updateNtripCard hides it again.
     */
    private String displayTextForNtrip(RtkRepository.NtripState state) {
        if (state == null) return "Disconnected";
        switch (state) {
            case CONNECTING: return "Connecting...";
            case CONNECTED:
                layoutCorrectionData.setVisibility(View.VISIBLE);
                return "Connected";
            case DISCONNECTED: return "Disconnected";
            case ERROR: return "Error";
            default: return state.toString();
        }
    }

    private void updateLocation(Location location) {
        if (location == null) return;

        if (location.hasFix()) {
            tvFixQuality.setTextColor(getResources().getColor(R.color.nordGreen));
        } else {
            tvFixQuality.setTextColor(getResources().getColor(R.color.nordRed));
        }

        tvFixQuality.setText(location.getFixQualityLabel());
    }

    private void updateSatellites(SatelliteStatus status) {
        if (status == null) return;
        long now = System.currentTimeMillis();
        // The throttle only drops updates and never replays them later, so the shown counts can
        // lag by up to 1500 ms.
        if (now - lastSatelliteUpdateTime < SATELLITE_UI_UPDATE_INTERVAL_MS) return;
        lastSatelliteUpdateTime = now;
        tvSatUsed.setText(String.valueOf(status.getSatellitesUsed()));
        tvSatInView.setText(String.valueOf(status.getSatellitesInView()));
    }

    private void updateCorrectionData(Long bytes) {
        if (bytes == null) return;

        // The colour follows the previous count, not the incoming one, so the first value after a
        // reset is always amber.
        if (lastNtripBytes > 0) {
            tvCorrectionData.setTextColor(getResources().getColor(R.color.naLightBlue));
        } else {
            tvCorrectionData.setTextColor(getResources().getColor(R.color.nordAmber));
        }
        tvCorrectionData.setText(formatBytes(bytes));

        // while the Ntrip link is not connected, just remember the count and show no correction
        NtripState state = RtkRepository.getInstance().getNtripState().getValue();
        // While not connected, the count is only recorded. Once connected, only a count different
        // from the recorded one marks streaming as active.
        if (state != NtripState.CONNECTED) {
            lastNtripBytes = bytes;
            showStreamingStale();
            return;
        }

        // any change in the received byte count means data is streaming right now
        if (bytes != lastNtripBytes) {
            // Example: 2048 followed by 2048 again does not reschedule, so the pending check fires
            // after five seconds and shows "no correction".
            lastNtripBytes = bytes;
            showStreamingActive();
            scheduleStreamingStaleCheck();
        }
    }

    private void showStreamingActive() {
        tvRTCMStreaming.setText("streaming RTCM");
        tvRTCMStreaming.setTextColor(getResources().getColor(R.color.nordGreen));
    }

    private void showStreamingStale() {
        tvRTCMStreaming.setText("no correction");
        tvRTCMStreaming.setTextColor(getResources().getColor(R.color.nordAmber));
    }

    private void scheduleStreamingStaleCheck() {
        if (streamingStaleRunnable != null) {
            streamingStaleHandler.removeCallbacks(streamingStaleRunnable);
        }
        // Captures the count at posting time; the runnable compares it with the count current when
        // it fires.
        final long bytesAtSchedule = lastNtripBytes;
        streamingStaleRunnable = () -> {
            // Skips the update once the fragment is no longer attached, since the views may no
            // longer be usable.
            if (!isAdded()) return;
            if (lastNtripBytes == bytesAtSchedule) {
                showStreamingStale();
            }
        };
        streamingStaleHandler.postDelayed(streamingStaleRunnable, STREAMING_STALE_TIMEOUT_MS);
    }

    /**
     * Binary units with Locale.US decimal points. For example, 512 gives "512 B", 1536 gives "1.5
     * KB" and 3145728 gives "3.00 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    private void updateNtripCard() {
        RtkRepository repo = RtkRepository.getInstance();
        NtripState state = repo.getNtripState().getValue();
        String mount = repo.getActiveNtripMountpoint().getValue();
        String host = repo.getActiveNtripHost().getValue();
        Integer port = repo.getActiveNtripPort().getValue();

        tvNtripMountpoint.setText(mount != null ? mount : "No mountpoint connected");
        textNtripDomain.setText(mount != null ? mount : "Ntrip");

        // Shows the connected layout only when the link is connecting or connected and both host
        // and port are known. Any other combination resets the card to its idle texts and grey
        // colour.
        if ((state == NtripState.CONNECTED || state == NtripState.CONNECTING)
                && host != null && port != null) {
            textNtripDomain.setText(mount != null
                    ? "Ntrip: " + mount
                    : "");
            tvNtripMountpoint.setText(displayTextForNtrip(state));
            tvNtripMountpoint.setTextColor(getResources().getColor(R.color.naLightBlue));
        } else {
            textNtripDomain.setText("Ntrip");
            tvNtripMountpoint.setText("No Mountpoint connected");
            layoutCorrectionData.setVisibility(View.GONE);
            tvNtripMountpoint.setTextColor(getResources().getColor(R.color.naGray));
        }

        // reset the streaming indicator whenever the link state / mount changes
        lastNtripBytes = -1;
        // Cancels the pending check so a runnable captured before the reset cannot flip the
        // indicator afterwards.
        if (streamingStaleRunnable != null) {
            streamingStaleHandler.removeCallbacks(streamingStaleRunnable);
        }
        showStreamingStale();
    }

    @Override
    public void onDestroyView() {
        // Drops any pending stale check so the Handler does not run it after the views are gone.
        if (streamingStaleRunnable != null) {
            streamingStaleHandler.removeCallbacks(streamingStaleRunnable);
        }
        super.onDestroyView();
    }

    private RtkForegroundService getService() {
        // Returns null when the host activity is not MainActivity; requireActivity throws if the
        // fragment is not attached.
        if (!(requireActivity() instanceof MainActivity)) return null;
        return ((MainActivity) requireActivity()).getService();
    }

    /**
     * Lets callers pass method references such as RtkForegroundService::disconnectNtrip that take
     * the service as their only argument.
     */
    private interface ServiceAction {
        void run(RtkForegroundService service);
    }

    /**
     * Runs the action only when a service is available and otherwise does nothing, so callers
     * never handle a null service.
     */
    private void withService(ServiceAction action) {
        RtkForegroundService service = getService();
        if (service != null) action.run(service);
    }
}
