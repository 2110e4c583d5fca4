/*
 * Lists the saved GNSS receivers and runs the connect flow started by tapping one of them. A tap
 * sets pendingConnectReceiverId, marks the row as connecting, flags navigation in progress, starts
 * a 10 s timeout and asks the foreground service to connect. The repository's connection-state
 * observer then settles the pending connect: LISTENING opens the status screen, ERROR shows a
 * dialog, and DISCONNECTED just clears it. If none of these arrives, the timeout clears it and
 * shows the dialog. All of this state is touched only on the main thread, and onResume rebuilds it
 * from the repository after the view is recreated.
 */
package com.selveno.rtk.ui.gnssReceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.service.GnssReceiver;
import com.selveno.rtk.service.GnssReceiverStorage;
import com.selveno.rtk.service.RtkForegroundService;

import java.util.List;
import java.util.Locale;

public class GnssReceiverListFragment extends Fragment implements GnssReceiverAdapter.Listener {

    /**
     * Ten seconds; the timeout message divides by 1000, so it reads "10 seconds" (integer division
     * would drop any leftover milliseconds).
     */
    private static final long CONNECT_TIMEOUT_MS = 10000;

    private RecyclerView recyclerView;
    private TextView emptyStateView;
    private GnssReceiverAdapter adapter;
    private GnssReceiverStorage storage;
    /**
     * Bound to the main looper, so the timeout runs on the same thread as the LiveData observers
     * and click callbacks and can change the same fields without locking.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * The timeout currently posted, or null; kept so it can be removed once the connect resolves.
     */
    private Runnable connectTimeoutRunnable;
    /**
     * Id of the receiver whose connect result this fragment is waiting for; while it is non-null,
     * row clicks are ignored.
     */
    private String pendingConnectReceiverId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gnss_receiver_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storage = new GnssReceiverStorage(requireContext());
        recyclerView = view.findViewById(R.id.gnssReceiverRecyclerView);
        emptyStateView = view.findViewById(R.id.emptyStateView);
        FloatingActionButton fabAdd = view.findViewById(R.id.fabAddGnssReceiver);
        adapter = new GnssReceiverAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // Opens the form without a gnssReceiverId argument, unlike the edit paths below, which
        // pass one.
        fabAdd.setOnClickListener(v -> Navigation.findNavController(view).navigate(R.id.action_list_to_form));

        FloatingActionButton fabNtrip = view.findViewById(R.id.fabNtrip);
        fabNtrip.setOnClickListener(v -> Navigation.findNavController(view).navigate(
                R.id.action_gnssReceiverList_to_ntripList));

        // The observers use the view lifecycle, so they are dropped in onDestroyView and
        // registered again when the view is recreated.
        observeRepositoryState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here makes changes saved in the form show up when the user returns to this
        // list.
        reloadList();
        syncPendingConnectingFromRepository();
    }

    @Override
    public void onDestroyView() {
        // Removing the timeout stops it from firing against a view that no longer exists.
        cancelConnectTimeout();
        super.onDestroyView();
    }

    private void reloadList() {
        List<GnssReceiver> gnssReceivers = storage.getAll();
        adapter.submitList(gnssReceivers);
        emptyStateView.setVisibility(gnssReceivers.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(gnssReceivers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void syncPendingConnectingFromRepository() {
        RtkRepository repository = RtkRepository.getInstance();
        RtkRepository.ConnectionState state = repository.getConnectionState().getValue();
        String activeId = repository.getActiveGnssReceiverId().getValue();
        // LISTENING is not counted as connecting here, so the else branch clears a pending connect
        // that has already finished.
        boolean isConnecting = state == RtkRepository.ConnectionState.POWERING_ON
                || state == RtkRepository.ConnectionState.PORT_OPEN;
        // If the state is connecting but no active id is known, neither branch runs and the
        // pending state is left unchanged.
        if (isConnecting && activeId != null) {
            pendingConnectReceiverId = activeId;
            adapter.setConnectingReceiver(activeId);
            // onDestroyView cancelled the timeout; it runs again for the restored connect.
            startConnectTimeout();
        } else if (!isConnecting) {
            pendingConnectReceiverId = null;
            adapter.setConnectingReceiver(null);
        }
    }

    private void observeRepositoryState() {
        RtkRepository repository = RtkRepository.getInstance();
        // Either value changing refreshes the row highlighting, but only connection-state changes
        // can settle a pending connect.
        repository.getActiveGnssReceiverId().observe(getViewLifecycleOwner(), id -> updateActiveState());
        repository.getConnectionState().observe(getViewLifecycleOwner(), state -> {
            updateActiveState();
            handlePendingNavigation(state);
        });
    }

    private void updateActiveState() {
        RtkRepository repository = RtkRepository.getInstance();
        String activeGnssReceiverId = repository.getActiveGnssReceiverId().getValue();
        boolean isListening = repository.getConnectionState().getValue() == RtkRepository.ConnectionState.LISTENING;
        adapter.setActiveState(activeGnssReceiverId, isListening);
    }

    /**
     * State events for any receiver other than the pending one are ignored, for example a state
     * reported while an earlier connection is being stopped. Each branch cancels the timeout and
     * clears the pending id before acting, so a later event or the timeout cannot handle the same
     * connect twice.
     */
    private void handlePendingNavigation(RtkRepository.ConnectionState state) {
        if (pendingConnectReceiverId == null) {
            return;
        }

        RtkRepository repository = RtkRepository.getInstance();
        String activeId = repository.getActiveGnssReceiverId().getValue();
        if (!pendingConnectReceiverId.equals(activeId)) {
            return;
        }

        if (state == RtkRepository.ConnectionState.LISTENING) {
            cancelConnectTimeout();
            // The id is copied first because the field is cleared before navigating.
            String navigateId = pendingConnectReceiverId;
            pendingConnectReceiverId = null;
            adapter.setConnectingReceiver(null);
            navigateToStatus(navigateId);
            return;
        }

        if (state == RtkRepository.ConnectionState.ERROR) {
            cancelConnectTimeout();
            String failedId = pendingConnectReceiverId;
            pendingConnectReceiverId = null;
            adapter.setConnectingReceiver(null);
            // The ERROR and DISCONNECTED paths clear the navigation flag here; the LISTENING path
            // clears it inside navigateToStatus after navigating.
            RtkRepository.getInstance().setNavigationInProgress(false);
            // May be null, in which case the dialog shows its default text.
            String errorMessage = repository.getLastError().getValue();
            showConnectionErrorDialog(failedId, errorMessage);
            return;
        }

        if (state == RtkRepository.ConnectionState.DISCONNECTED) {
            cancelConnectTimeout();
            pendingConnectReceiverId = null;
            adapter.setConnectingReceiver(null);
            RtkRepository.getInstance().setNavigationInProgress(false);
        }
    }

    private void showConnectionErrorDialog(String gnssReceiverId, String message) {
        // This is called from observers and the timeout, which may run after the fragment is
        // detached, when requireContext would throw.
        if (!isAdded()) {
            return;
        }
        String errorMessage = message != null ? message : "Connection failed.";
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Connection failed")
                .setMessage(errorMessage)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Edit", (d, w) -> {
                    // Edit opens the form for the failed receiver so its settings can be changed
                    // before retrying.
                    Bundle extras = new Bundle();
                    extras.putString("gnssReceiverId", gnssReceiverId);
                    Navigation.findNavController(requireView()).navigate(
                            R.id.action_list_to_form, extras);
                })
                .show();
    }

    private void navigateToStatus(String gnssReceiverId) {
        // When the fragment is not added, it returns before clearing the navigation-in-progress
        // flag.
        if (!isAdded()) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("gnssReceiverId", gnssReceiverId);
        Navigation.findNavController(requireView()).navigate(
                R.id.action_list_to_status, extras);
        RtkRepository.getInstance().setNavigationInProgress(false);
    }

    @Override
    public void onGnssReceiverClicked(GnssReceiver gnssReceiver) {
        // Only one connect is tracked at a time, so clicks made while one is pending are dropped.
        if (pendingConnectReceiverId != null) {
            return;
        }

        RtkRepository repository = RtkRepository.getInstance();
        String activeId = repository.getActiveGnssReceiverId().getValue();
        Integer activeBaudrate = repository.getActiveBaudrate().getValue();
        RtkRepository.ConnectionState state = repository.getConnectionState().getValue();
        boolean connectedOrConnecting = state == RtkRepository.ConnectionState.POWERING_ON
                || state == RtkRepository.ConnectionState.PORT_OPEN
                || state == RtkRepository.ConnectionState.LISTENING;

        boolean sameReceiver = gnssReceiver.getId().equals(activeId);
        // A null active baudrate counts as a mismatch and forces a reconnect.
        boolean sameBaudrate = activeBaudrate != null && activeBaudrate == gnssReceiver.getBaudrate();
        boolean alreadyListening = state == RtkRepository.ConnectionState.LISTENING;

        // Example: receiver A is LISTENING at 115200 and its saved baudrate is 115200, so the tap
        // just opens status; if the saved value is 9600, the code falls through and reconnects.
        if (sameReceiver && alreadyListening && sameBaudrate) {
            navigateToStatus(gnssReceiver.getId());
            return;
        }

        // Enter connecting state and block further clicks until the connection
        // reaches LISTENING, ERROR, DISCONNECTED or times out.
        pendingConnectReceiverId = gnssReceiver.getId();
        adapter.setConnectingReceiver(gnssReceiver.getId());
        RtkRepository.getInstance().setNavigationInProgress(true);
        startConnectTimeout();

        // Any current or in-progress connection is stopped first, even for the same receiver, so
        // the new receiver and baudrate take effect.
        if (connectedOrConnecting) {
            // Reset service connection to use new gnss receiver and baudrate.
            withService(RtkForegroundService::stopGnssReceiverConnection);
        }
        // If no service is available, nothing connects, and the pending state stays until the
        // timeout clears it ten seconds later.
        withService(service -> service.connectGnssReceiver(gnssReceiver));
    }

    private void startConnectTimeout() {
        // Cancelling first keeps at most one timeout posted.
        cancelConnectTimeout();
        connectTimeoutRunnable = () -> {
            String failedId = pendingConnectReceiverId;
            // If the connect was already settled, the pending id is null and the timeout does
            // nothing.
            if (failedId == null) {
                return;
            }
            pendingConnectReceiverId = null;
            adapter.setConnectingReceiver(null);
            RtkRepository.getInstance().setNavigationInProgress(false);

            String timeoutMessage = "Connection timed out after "
                    + (CONNECT_TIMEOUT_MS / 1000) + " seconds";
            // The message is also stored as the repository's last error, and the dialog shows it
            // with a trailing period.
            RtkRepository.getInstance().setLastError(timeoutMessage);
            showConnectionErrorDialog(failedId, timeoutMessage + ".");
        };
        timeoutHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
    }

    @Override
    public void onGnssReceiverEditClicked(GnssReceiver gnssReceiver) {
        Bundle extras = new Bundle();
        extras.putString("gnssReceiverId", gnssReceiver.getId());
        Navigation.findNavController(requireView()).navigate(R.id.action_list_to_form, extras);
    }

    @Override
    public void onGnssReceiverInfoClicked(GnssReceiver gnssReceiver) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(gnssReceiver.getName())
                .setMessage(buildInfoText(gnssReceiver))
                .setPositiveButton("Close", null)
                .show();
    }

    private String buildInfoText(GnssReceiver gnssReceiver) {
        StringBuilder builder = new StringBuilder();
        builder.append("Type: ").append(
                GnssReceiverAdapter.displayNameFor(requireContext(), gnssReceiver.getGnssReceiverType()));
        // Baudrate is shown only for receivers that are not internal.
        if (!gnssReceiver.isInternal()) {
            builder.append("\nBaudrate: ").append(gnssReceiver.getBaudrate()).append(" baud");
        }
        // Locale.US keeps a decimal point whatever the device locale, so 1.5 shows as "1.50 m".
        builder.append(String.format(Locale.US, "\nAntenna height: %.2f m", gnssReceiver.getAntennaHeight()));
        builder.append("\nLocation source: ").append(gnssReceiver.getLocationSource());
        builder.append("\nAuto Connect: ").append(gnssReceiver.isAutoConnect() ? "Enabled" : "Disabled");
        return builder.toString();
    }

    @Override
    public void onGnssReceiverDeleteClicked(GnssReceiver gnssReceiver) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Delete GNSS receiver?")
                .setMessage("Name: " + gnssReceiver.getName() + "\nType: " +
                        GnssReceiverAdapter.displayNameFor(requireContext(), gnssReceiver.getGnssReceiverType()))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Yes", (dialog, which) -> deleteReceiver(gnssReceiver))
                .show();
    }

    private void deleteReceiver(GnssReceiver gnssReceiver) {
        String activeGnssReceiverId = RtkRepository.getInstance().getActiveGnssReceiverId().getValue();
        // When the deleted receiver is the active one, its connection is stopped and the active id
        // cleared before it leaves storage.
        if (gnssReceiver.getId().equals(activeGnssReceiverId)) {
            withService(RtkForegroundService::stopGnssReceiverConnection);
            RtkRepository.getInstance().setActiveGnssReceiverId(null);
        }
        storage.delete(gnssReceiver.getId());
        reloadList();
    }

    @Override
    public void onGnssReceiverAutoConnectToggled(GnssReceiver gnssReceiver, boolean autoConnect) {
        // Storage decides how the other receivers' flags change, so the whole list is reloaded to
        // show what storage now holds.
        storage.setAutoConnectExclusive(gnssReceiver.getId(), autoConnect);
        reloadList();
    }

    @Override
    public void onGnssReceiverDisconnectClicked(GnssReceiver gnssReceiver) {
        String activeId = RtkRepository.getInstance().getActiveGnssReceiverId().getValue();
        // Only the active receiver can be disconnected; a pending connect is cleared only through
        // the state observer or the timeout.
        if (!gnssReceiver.getId().equals(activeId)) {
            return;
        }
        withService(RtkForegroundService::stopGnssReceiverConnection);
        RtkRepository.getInstance().setActiveGnssReceiverId(null);
    }

    private RtkForegroundService getService() {
        // The service comes from the hosting MainActivity; a null result from either check makes
        // withService skip the action.
        if (!(requireActivity() instanceof MainActivity)) {
            return null;
        }
        return ((MainActivity) requireActivity()).getService();
    }

    private interface ServiceAction {
        void run(RtkForegroundService service);
    }

    /**
     * Runs the action only when a service is available; otherwise it does nothing and reports
     * nothing.
     */
    private void withService(ServiceAction action) {
        RtkForegroundService service = getService();
        if (service != null) {
            action.run(service);
        }
    }
}
