/*
 * Lists the saved NTRIP profiles and lets the user connect, disconnect, edit, delete or toggle
 * auto-connect for each one, sending connect and disconnect requests to the foreground service
 * held by the hosting MainActivity. A tap on a profile marks its mountpoint as pending, starts a
 * ten-second main-thread timeout and asks the service to connect. From then on, the repository's
 * NtripState and active-mountpoint LiveData decide the outcome: CONNECTED pops back, ERROR shows a
 * dialog and DISCONNECTED just clears. The pending mountpoint, the adapter's connecting marker and
 * the repository's navigation-in-progress flag are set together and cleared together by whichever
 * comes first, a matching state change or the timeout.
 */
package com.selveno.rtk.ui.ntrip;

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
import com.selveno.rtk.service.NtripProfile;
import com.selveno.rtk.service.NtripProfileStorage;
import com.selveno.rtk.service.RtkForegroundService;

import java.util.List;

public class NtripListFragment extends Fragment implements NtripAdapter.Listener {

    private NtripProfileStorage storage;
    private NtripAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyStateView;

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread, the same thread as
     * the LiveData observers, and can read and clear the pending fields without locking.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the one scheduled timeout so it can be removed later; it is null when no timeout is
     * scheduled.
     */
    private Runnable connectTimeoutRunnable;
    private static final long CONNECT_TIMEOUT_MS = 10_000;

    /**
     * Mountpoint of the connect attempt this screen is waiting on, or null when none is waiting;
     * while it is set, onProfileClicked ignores further taps.
     */
    private String pendingConnectMountpoint = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ntrip_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storage = new NtripProfileStorage(requireContext());

        recyclerView = view.findViewById(R.id.ntripRecyclerView);
        emptyStateView = view.findViewById(R.id.emptyStateView);
        FloatingActionButton fab = view.findViewById(R.id.fabAddNtrip);

        adapter = new NtripAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        fab.setOnClickListener(v -> {
            Navigation.findNavController(view).navigate(R.id.action_ntripList_to_form);
        });

        FloatingActionButton fabGnss = view.findViewById(R.id.fabGnssReceiver);
        fabGnss.setOnClickListener(v -> {
            Navigation.findNavController(view).navigate(R.id.action_ntripList_to_gnssReceiverList);
        });

        observeRepositoryState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from storage on every resume, so a profile added or edited on the form screen
        // shows up when the user comes back.
        reloadList();
        // Restore connecting state if navigating back while still connecting
        syncPendingConnectingFromRepository();
    }

    @Override
    public void onDestroyView() {
        // The timeout's runnable touches the adapter and can open a dialog, so it must not outlive
        // the view; on return, syncPendingConnectingFromRepository schedules a new one if the
        // repository still reports CONNECTING.
        cancelConnectTimeout();
        super.onDestroyView();
    }

    /**
     * Replaces the adapter contents with every stored profile and shows exactly one of the list or
     * the empty-state view, depending on whether any profiles exist.
     */
    private void reloadList() {
        List<NtripProfile> profiles = storage.getAll();
        adapter.submitList(profiles);
        emptyStateView.setVisibility(profiles.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(profiles.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Restore the pending connecting state if we're navigating back while still connecting.
     */
    private void syncPendingConnectingFromRepository() {
        RtkRepository repo = RtkRepository.getInstance();
        RtkRepository.NtripState state = repo.getNtripState().getValue();
        String mountpoint = repo.getActiveNtripMountpoint().getValue();

        boolean isConnecting = state == RtkRepository.NtripState.CONNECTING;
        // If the state is CONNECTING but the mountpoint is null, the pending value is left as it
        // was. A restored connect gets the timeout that onDestroyView cancelled.
        if (isConnecting && mountpoint != null) {
            pendingConnectMountpoint = mountpoint;
            adapter.setConnectingMountpoint(mountpoint);
            // The restored timeout starts again at the full ten seconds, not at whatever time was
            // left from before.
            startConnectTimeout();
        } else if (!isConnecting) {
            pendingConnectMountpoint = null;
            adapter.setConnectingMountpoint(null);
        }
    }

    /**
     * Observe NTRIP state from RtkRepository and update UI accordingly.
     */
    private void observeRepositoryState() {
        RtkRepository repo = RtkRepository.getInstance();

        // Both observers call updateActiveState, which rereads both values, so the adapter gets a
        // matching mountpoint and connected flag whichever LiveData changed. Only state changes
        // drive handlePendingNavigation.
        repo.getActiveNtripMountpoint().observe(getViewLifecycleOwner(), mountpoint -> {
            updateActiveState();
        });

        repo.getNtripState().observe(getViewLifecycleOwner(), state -> {
            updateActiveState();
            handlePendingNavigation(state);
        });
    }

    private void updateActiveState() {
        RtkRepository repo = RtkRepository.getInstance();
        String activeMountpoint = repo.getActiveNtripMountpoint().getValue();
        RtkRepository.NtripState state = repo.getNtripState().getValue();
        // Only CONNECTED counts as connected; CONNECTING, ERROR, DISCONNECTED and a null state all
        // pass false along with the current mountpoint.
        boolean connected = state == RtkRepository.NtripState.CONNECTED;
        adapter.setActiveState(activeMountpoint, connected);
    }

    /**
     * When waiting for a connection result after user tapped "Connect":
     * - CONNECTED → navigate back
     * - ERROR → show error dialog with details
     * - DISCONNECTED → clear pending state
     */
    private void handlePendingNavigation(RtkRepository.NtripState state) {
        if (pendingConnectMountpoint == null) return;

        RtkRepository repo = RtkRepository.getInstance();
        String activeMountpoint = repo.getActiveNtripMountpoint().getValue();
        // A state change only counts while the active mountpoint equals the pending one. For
        // example, a DISCONNECTED reported while a replaced profile is still the active one leaves
        // the new attempt pending.
        if (!pendingConnectMountpoint.equals(activeMountpoint)) return;

        if (state == RtkRepository.NtripState.CONNECTED) {
            cancelConnectTimeout();
            pendingConnectMountpoint = null;
            adapter.setConnectingMountpoint(null);
            // Pops back only while the fragment is attached; the repository flag is cleared either
            // way.
            if (isAdded()) {
                Navigation.findNavController(requireView()).popBackStack();
            }
            repo.setNtripNavigationInProgress(false);
        } else if (state == RtkRepository.NtripState.ERROR) {
            cancelConnectTimeout();
            // The mountpoint is copied here because the field is reset to null before the posted
            // dialog runs.
            String failedMountpoint = pendingConnectMountpoint;
            pendingConnectMountpoint = null;
            adapter.setConnectingMountpoint(null);
            repo.setNtripNavigationInProgress(false);
            // Read one post later: ERROR can ride on a CONNECTING post queued before the service
            // posted this attempt's error, and the error's post runs before this one.
            requireView().post(() ->
                    showConnectionErrorDialog(failedMountpoint, repo.getLastError().getValue()));
        } else if (state == RtkRepository.NtripState.DISCONNECTED) {
            cancelConnectTimeout();
            pendingConnectMountpoint = null;
            adapter.setConnectingMountpoint(null);
            repo.setNtripNavigationInProgress(false);
        }
    }

    private void showConnectionErrorDialog(String mountpoint, String errorMessage) {
        if (!isAdded()) return;

        // Fallback text for when the repository holds no error message.
        String message = errorMessage != null ? errorMessage : "Connection failed.";

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Connection failed")
                .setMessage(message)
                .setNegativeButton("Close", null)
                .setPositiveButton("Edit", (dialog, which) -> {
                    // Navigate to edit the failed profile
                    NtripProfile profile = storage.getByMountpoint(mountpoint);
                    // If no stored profile has that mountpoint any more, Edit just closes the
                    // dialog.
                    if (profile != null) {
                        Bundle args = new Bundle();
                        args.putString("ntripProfileId", profile.getId());
                        Navigation.findNavController(requireView()).navigate(
                                R.id.action_ntripList_to_form, args);
                    }
                })
                .show();
    }

    @Override
    public void onProfileClicked(NtripProfile profile) {
        if (pendingConnectMountpoint != null) return; // Already connecting

        RtkRepository repo = RtkRepository.getInstance();
        String currentMountpoint = repo.getActiveNtripMountpoint().getValue();
        RtkRepository.NtripState currentState = repo.getNtripState().getValue();

        // Tapping the profile that is already CONNECTED only goes back. A profile that is still
        // CONNECTING does not count as connected, so tapping it starts a fresh attempt.
        boolean isAlreadyConnected = profile.getMountpoint().equals(currentMountpoint)
                && currentState == RtkRepository.NtripState.CONNECTED;

        if (isAlreadyConnected) {
            if (isAdded()) {
                Navigation.findNavController(requireView()).popBackStack();
            }
            return;
        }

        // CONNECTING counts as well, so an attempt already in progress is dropped before the new
        // one starts.
        boolean hadExistingConnection = currentState == RtkRepository.NtripState.CONNECTING
                || currentState == RtkRepository.NtripState.CONNECTED;

        // Set pending state
        pendingConnectMountpoint = profile.getMountpoint();
        adapter.setConnectingMountpoint(profile.getMountpoint());
        // This flag is cleared again on a matching CONNECTED, ERROR or DISCONNECTED, or when the
        // timeout fires.
        repo.setNtripNavigationInProgress(true);

        // Start timeout
        startConnectTimeout();

        // Disconnect existing if needed
        if (hadExistingConnection) {
            // The disconnect is issued before the connect in the same call, so the old link is
            // asked to stop before the new one is requested.
            withService(RtkForegroundService::disconnectNtrip);
        }

        // Initiate connection — auto-navigates back on CONNECTED state
        withService(service -> service.connectNtrip(
                profile.getHost(),
                profile.getPort(),
                profile.getMountpoint(),
                profile.getUsername(),
                profile.getPassword()
        ));
    }

    /**
     * Replaces any scheduled timeout with one that fires after CONNECT_TIMEOUT_MS. If the attempt
     * is still pending at that point, it clears the pending state, stores the error in the
     * repository and shows the failure dialog; it sends nothing to the service.
     */
    private void startConnectTimeout() {
        cancelConnectTimeout();
        connectTimeoutRunnable = () -> {
            String failedMountpoint = pendingConnectMountpoint;
            // Null here means a state change has already settled the attempt, so the timeout has
            // nothing to do.
            if (failedMountpoint == null) return;

            pendingConnectMountpoint = null;
            adapter.setConnectingMountpoint(null);
            RtkRepository.getInstance().setNtripNavigationInProgress(false);
            // The message states the duration in words, so it must be changed together with
            // CONNECT_TIMEOUT_MS.
            RtkRepository.getInstance().setLastError("Connection timed out after 10 seconds");

            showConnectionErrorDialog(failedMountpoint, "Connection timed out after 10 seconds.");
        };
        timeoutHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(connectTimeoutRunnable);
            // Nulling the field makes a second cancel a no-op and lets startConnectTimeout always
            // begin from a clean slate.
            connectTimeoutRunnable = null;
        }
    }

    @Override
    public void onProfileEditClicked(NtripProfile profile) {
        Bundle args = new Bundle();
        args.putString("ntripProfileId", profile.getId());
        Navigation.findNavController(requireView()).navigate(
                R.id.action_ntripList_to_form, args);
    }

    @Override
    public void onProfileDisconnectClicked(NtripProfile profile) {
        RtkRepository repo = RtkRepository.getInstance();
        String activeMountpoint = repo.getActiveNtripMountpoint().getValue();
        // Only the row whose mountpoint is currently active can disconnect; taps on any other row
        // are ignored.
        if (!profile.getMountpoint().equals(activeMountpoint)) return;

        withService(RtkForegroundService::disconnectNtrip);
    }

    @Override
    public void onProfileDeleteClicked(NtripProfile profile) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Delete NTRIP?")
                .setMessage(
                        "Domain: " + profile.getHost() + ":" + profile.getPort() + "\n" +
                        "Mountpoint: " + profile.getMountpoint() + "\n" +
                        "Username: " + profile.getUsername())
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Yes", (dialog, which) -> deleteProfile(profile))
                .show();
    }

    private void deleteProfile(NtripProfile profile) {
        RtkRepository repo = RtkRepository.getInstance();
        String activeMountpoint = repo.getActiveNtripMountpoint().getValue();

        // The active connection is matched by mountpoint and stopped before the profile is
        // removed, so no link keeps running for a profile that is gone from the list.
        if (profile.getMountpoint().equals(activeMountpoint)) {
            withService(RtkForegroundService::disconnectNtrip);
        }

        storage.delete(profile.getId());
        reloadList();
    }

    @Override
    public void onProfileAutoConnectToggled(NtripProfile profile, boolean enabled) {
        // Update and enforce mutual exclusivity
        storage.setAutoConnectExclusive(profile.getId(), enabled);
        // Reload list to reflect changes
        reloadList();
    }

    /**
     * Returns null when the host activity is not MainActivity; callers go through withService,
     * which skips the action in that case.
     */
    private RtkForegroundService getService() {
        if (!(requireActivity() instanceof MainActivity)) return null;
        return ((MainActivity) requireActivity()).getService();
    }

    private interface ServiceAction {
        void run(RtkForegroundService service);
    }

    /**
     * When no service is available the action is silently dropped. After a tap, onProfileClicked's
     * pending state then stays set until the timeout clears it and shows the timeout dialog.
     */
    private void withService(ServiceAction action) {
        RtkForegroundService service = getService();
        if (service != null) action.run(service);
    }
}
