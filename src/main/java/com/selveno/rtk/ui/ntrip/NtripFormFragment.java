/*
 * Lets the user create or edit an NTRIP profile (host, port, mountpoint, username and password),
 * with the mountpoint optionally picked from a source table fetched from the server. An
 * ntripProfileId argument switches the form to edit mode, where the stored profile is prefilled
 * and can be overwritten or deleted. Loading mountpoints is a round trip: the button asks the
 * foreground service to fetch the source table, and the result or an error comes back through
 * RtkRepository LiveData observed for the view's lifetime, while the button's "Loading..." label
 * marks a pending request. Saving or deleting the profile whose mountpoint is active first asks
 * the service to disconnect NTRIP.
 */
package com.selveno.rtk.ui.ntrip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.service.NtripProfile;
import com.selveno.rtk.service.NtripProfileStorage;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtklib.ntrip.NtripMountpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for adding or editing an NTRIP profile.
 */
public class NtripFormFragment extends Fragment {

    private TextInputLayout hostLayout;
    private TextInputEditText inputHost;
    private TextInputEditText inputPort;
    private TextInputLayout mountpointLayout;
    private AutoCompleteTextView inputMountpoint;
    private TextInputEditText inputUsername;
    private TextInputEditText inputPassword;
    private MaterialButton btnLoadMountpoints;

    private MaterialButton buttonCancelNtrip;
    private MaterialButton buttonDeleteNtrip;
    private MaterialButton buttonSaveNtrip;

    /**
     * Null in add mode; otherwise it holds the stored profile's id from the ntripProfileId
     * argument.
     */
    private String editingProfileId;
    private NtripProfileStorage storage;

    /**
     * The last source table delivered, in the same order as the names shown in the mountpoint
     * dropdown.
     */
    private final List<NtripMountpoint> loadedMountpoints = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ntrip_form, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        storage = new NtripProfileStorage(requireContext());
        editingProfileId = getArguments() != null
                ? getArguments().getString("ntripProfileId") : null;

        // Views must be bound before prefilling and wiring the buttons, since both use these
        // fields; storage is created earlier because prefill reads from it.
        bindViews(view);
        prefillIfEditing();
        setupButtons(view);
        observeSourceTable();
    }

    private void bindViews(@NonNull View view) {
        hostLayout = view.findViewById(R.id.hostLayout);
        inputHost = view.findViewById(R.id.inputHost);
        inputPort = view.findViewById(R.id.inputPort);
        mountpointLayout = view.findViewById(R.id.mountpointLayout);
        inputMountpoint = view.findViewById(R.id.inputMountpoint);
        inputUsername = view.findViewById(R.id.inputUsername);
        inputPassword = view.findViewById(R.id.inputPassword);
        btnLoadMountpoints = view.findViewById(R.id.btnLoadMountpoints);

        buttonCancelNtrip = view.findViewById(R.id.buttonCancelNtrip);
        buttonDeleteNtrip = view.findViewById(R.id.buttonDeleteNtrip);
        buttonSaveNtrip = view.findViewById(R.id.buttonSaveNtrip);
    }

    /**
     * In add mode only Cancel is made visible; in edit mode the fields are filled and Delete is
     * shown. If the id no longer resolves, the fields stay empty and Delete keeps its layout
     * visibility.
     */
    private void prefillIfEditing() {
        if (editingProfileId == null) {
            buttonCancelNtrip.setVisibility(View.VISIBLE);
            return;
        }
        NtripProfile profile = storage.getById(editingProfileId);
        if (profile == null) return;

        inputHost.setText(profile.getHost());
        inputPort.setText(String.valueOf(profile.getPort()));
        inputMountpoint.setText(profile.getMountpoint());
        inputUsername.setText(profile.getUsername());
        inputPassword.setText(profile.getPassword());

        buttonDeleteNtrip.setVisibility(View.VISIBLE);
    }

    /**
     * For example, 1 gives "1 mountpoint loaded" and 3 gives "3 mountpoints loaded"; 0 is shown as
     * an error dialog instead.
     */
    private void showMountpointStatus(int mountpointCount) {
        if (mountpointCount > 0) {
            String message = mountpointCount + " mountpoint" +
                    (mountpointCount == 1 ? "" : "s") + " loaded";
            showMountpointDialog("Mountpoints loaded", message, false);

        } else {
            showMountpointError("No mountpoints found");
        }
    }

    private void showMountpointError(String error) {
        showMountpointDialog("Failed to load mountpoints", error, true);
    }

    private void showMountpointDialog(String title, String message, boolean isError) {
        // Results arrive asynchronously, and requireContext would throw once the fragment is
        // detached, so the dialog is dropped instead.
        if (!isAdded()) return;

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setIcon(isError ? R.drawable.baseline_close_24 : R.drawable.baseline_check_24)
                .setPositiveButton("OK", null)
                .show();
    }

    private void setupButtons(@NonNull View view) {

        btnLoadMountpoints.setOnClickListener(v -> loadMountpoints());

        buttonCancelNtrip.setOnClickListener(v -> Navigation.findNavController(view).popBackStack());

        buttonSaveNtrip.setOnClickListener(v -> {
            // Validation stops at the first empty required field, checking host before mountpoint,
            // and marks that field and focuses it; a field that passes has any earlier error
            // cleared.
            String host = inputHost.getText().toString().trim();
            if (host.isEmpty()) {
                hostLayout.setError("Host is required");
                inputHost.requestFocus();
                return;
            }
            hostLayout.setError(null);

            String mountpoint = inputMountpoint.getText().toString().trim();
            if (mountpoint.isEmpty()) {
                mountpointLayout.setError("Mountpoint is required");
                inputMountpoint.requestFocus();
                return;
            }
            mountpointLayout.setError(null);

            // An id that no longer resolves falls back to a new profile, so saving then adds a
            // profile instead of updating one.
            NtripProfile profile = editingProfileId != null
                    ? storage.getById(editingProfileId) : new NtripProfile();
            if (profile == null) profile = new NtripProfile();

            // This runs before the setters so it compares the stored mountpoint, not the edited
            // one; a profile that is active and CONNECTED is disconnected before its settings
            // change.
            if (editingProfileId != null
                    && profile.getMountpoint() != null
                    && profile.getMountpoint().equals(
                    RtkRepository.getInstance().getActiveNtripMountpoint().getValue())
                    && RtkRepository.getInstance().getNtripState().getValue() == RtkRepository.NtripState.CONNECTED) {
                withService(RtkForegroundService::disconnectNtrip);
            }

            profile.setHost(host);
            profile.setPort(parsePortSafe());
            profile.setMountpoint(mountpoint);
            // The username is trimmed but the password is kept exactly as typed, including leading
            // or trailing spaces.
            profile.setUsername(inputUsername.getText().toString().trim());
            profile.setPassword(inputPassword.getText().toString());

            storage.save(profile);
            Navigation.findNavController(view).popBackStack();
        });

        buttonDeleteNtrip.setOnClickListener(v -> {
            if (editingProfileId != null) {
                // Disconnect if deleting the active profile
                NtripProfile profile = storage.getById(editingProfileId);
                if (profile != null
                        && profile.getMountpoint().equals(
                        RtkRepository.getInstance().getActiveNtripMountpoint().getValue())) {
                    withService(RtkForegroundService::disconnectNtrip);
                }
                // Runs whether or not the id still resolved to a stored profile.
                storage.delete(editingProfileId);
            }
            // Returns to the list screen and keeps it on the stack; in add mode it only navigates,
            // since nothing is deleted.
            Navigation.findNavController(view)
                    .popBackStack(R.id.ntripListFragment, false);
        });
    }

    private void loadMountpoints() {
        String host = inputHost.getText().toString().trim();
        if (host.isEmpty()) {
            hostLayout.setError("Enter a host first");
            return;
        }
        hostLayout.setError(null);
        int port = parsePortSafe();
        // Without a service no result or error would come back to end the load.
        if (getService() == null) return;
        // The "Loading..." label doubles as the pending-request flag checked by the lastError
        // observer, so this text and that check must stay identical.
        btnLoadMountpoints.setEnabled(false);
        btnLoadMountpoints.setText("Loading...");
        // No result is returned here; it arrives through the repository's source table LiveData
        // observed below.
        withService(svc -> svc.fetchSourceTable(host, port));
    }

    private void observeSourceTable() {
        RtkRepository repo = RtkRepository.getInstance();

        // Both observers are tied to the view lifecycle and stop when the view is destroyed. A
        // source table the repository already holds is delivered as soon as the observer becomes
        // active, which refills the dropdown and shows the status dialog again.
        repo.getSourceTable().observe(getViewLifecycleOwner(), mountpoints -> {
            if (mountpoints == null) return;

            btnLoadMountpoints.setEnabled(true);
            btnLoadMountpoints.setText("Load Mountpoints");

            loadedMountpoints.clear();
            loadedMountpoints.addAll(mountpoints);

            List<String> names = new ArrayList<>();
            for (NtripMountpoint mp : mountpoints) {
                names.add(mp.getMountpoint());
            }

            // Dropdown entries are the mountpoint names only, in source table order.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_list_item_1, names);
            inputMountpoint.setAdapter(adapter);

            showMountpointStatus(mountpoints.size());
        });

        repo.getLastError().observe(getViewLifecycleOwner(), error -> {
            // Only an error arriving while a load is pending ends it, so an error already stored
            // when the form opens, or one from elsewhere, leaves the button alone and shows no
            // dialog.
            if (error != null && "Loading...".equals(btnLoadMountpoints.getText().toString())) {
                btnLoadMountpoints.setEnabled(true);
                btnLoadMountpoints.setText("Load Mountpoints");
                showMountpointError(error);
            }
        });
    }

    /**
     * Falls back to 2101 when the text is empty or not an integer: "" or "21a1" gives 2101, while
     * " 2102 " gives 2102 after trimming.
     */
    private int parsePortSafe() {
        try {
            return Integer.parseInt(inputPort.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 2101;
        }
    }

    /**
     * Null when the host activity is not MainActivity or has no service to return.
     */
    @Nullable
    private RtkForegroundService getService() {
        if (!(requireActivity() instanceof MainActivity)) return null;
        return ((MainActivity) requireActivity()).getService();
    }

    /**
     * The action runs only when a service is available; otherwise it is skipped without notice,
     * including the disconnects on save and delete.
     */
    private void withService(ServiceAction action) {
        RtkForegroundService svc = getService();
        if (svc != null) action.run(svc);
    }

    /**
     * Lets lambdas and method references such as RtkForegroundService::disconnectNtrip be passed
     * to withService.
     */
    private interface ServiceAction {
        void run(RtkForegroundService svc);
    }
}
