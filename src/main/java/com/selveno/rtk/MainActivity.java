/*
 * Hosts the main screen: a header, a navigation host whose destination changes rebuild a
 * breadcrumb row, and two overlays that follow RtkRepository live data for the receiver connection
 * and the NTRIP connection. Startup walks a permission chain. Fine location and, on Android 13 and
 * later, notifications come first; background location comes next. Only once background location
 * is granted does it start RtkForegroundService and bind to it. The bound service is kept in a
 * field that the cancel buttons use, and every denial ends in a dialog that stops the service and
 * finishes the task's activities.
 */
package com.selveno.rtk;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.service.GnssReceiver;
import com.selveno.rtk.service.GnssReceiverStorage;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtk.ui.SettingsActivity;
import com.selveno.rtk.ui.gnssReceiver.GnssReceiverAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes tell the two permission steps apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 100;
    private static final int REQUEST_BACKGROUND_LOCATION = 200;

    /**
     * Non-null only between onServiceConnected and either a disconnect or onDestroy, so every use
     * checks for null.
     */
    private RtkForegroundService service;
    /**
     * Set from the result of bindService and again on connect. onDestroy unbinds only while it is
     * true.
     */
    private boolean serviceBound = false;

    private LinearLayout breadcrumbContainer;
    private NavController navController;
    private MaterialButton buttonSettings;
    private MaterialButton buttonStopService;
    private TextView tvAppVersion;

    // Connecting overlay
    private View connectingOverlay;
    private TextView tvConnectingTitle;
    private TextView tvConnectingSubtitle;

    // NTRIP connecting overlay
    private View ntripConnectingOverlay;
    private TextView tvNtripConnectingTitle;
    private TextView tvNtripConnectingSubtitle;

    /**
     * The same connection object has to be passed to both bindService and unbindService, because
     * Android matches the unbind by this instance.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binderService) {
            // The cast assumes the binder is a RtkForegroundService.LocalBinder; any other binder
            // type would throw ClassCastException here.
            RtkForegroundService.LocalBinder localBinder = (RtkForegroundService.LocalBinder) binderService;
            service = localBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onDestroy unbinds it.
            service = null;
        }
    };

    /**
     * Returns null until the service connects, and again after it disconnects or the activity is
     * destroyed.
     */
    public RtkForegroundService getService() {
        return service;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupHeader();
        setupNavController();

        // If every permission is already held, this starts and binds the service at once.
        // Otherwise a system prompt or dialog follows, and the service starts from the result
        // callback.
        requestRequiredPermissions();

        connectingOverlay = findViewById(R.id.connectingOverlay);
        tvConnectingTitle = findViewById(R.id.tvConnectingTitle);
        tvConnectingSubtitle = findViewById(R.id.tvConnectingSubtitle);
        MaterialButton btnCancelConnecting = findViewById(R.id.btnCancelConnecting);
        btnCancelConnecting.setOnClickListener(v -> cancelConnecting());

        // Hide the overlay once navigation is no longer in progress
        RtkRepository.getInstance().getNavigationInProgress().observe(this, inProgress -> {
            // This pairs with updateConnectingOverlay. When LISTENING arrives while navigation is
            // still running, the overlay stays up, and this observer is what finally hides it.
            if (!inProgress) {
                hideConnectingOverlay();
            }
        });

        observeConnectingState();

        ntripConnectingOverlay = findViewById(R.id.ntripConnectingOverlay);
        tvNtripConnectingTitle = findViewById(R.id.tvNtripConnectingTitle);
        tvNtripConnectingSubtitle = findViewById(R.id.tvNtripConnectingSubtitle);
        MaterialButton btnCancelNtripConnecting = findViewById(R.id.btnCancelNtripConnecting);
        btnCancelNtripConnecting.setOnClickListener(v -> cancelNtripConnecting());
        observeNtripConnectingState();
    }

    private void setupHeader() {
        tvAppVersion = findViewById(R.id.tvAppVersion);
        // With VERSION_NAME 2.1.1 the header reads v2.1.1.
        tvAppVersion.setText("v" + BuildConfig.VERSION_NAME);

        buttonStopService = findViewById(R.id.buttonStopService);
        buttonStopService.setOnClickListener(v -> shutdownEverything());

        buttonSettings = findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });
    }

    private void shutdownEverything() {
        Intent serviceIntent = new Intent(this, RtkForegroundService.class);
        // A service that is still bound with BIND_AUTO_CREATE keeps running after stopService and
        // ends only once onDestroy unbinds it.
        stopService(serviceIntent);
        finishAffinity();
    }

    private void requestRequiredPermissions() {
        // Collected into one list so both runtime permissions are asked in a single system prompt.
        List<String> needed = new ArrayList<>();

        // 1️⃣ Fine location (required)
        if (!isLocationPermissionGranted()) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // 2️⃣ Notifications (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // this step.
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Background location is asked separately and only after fine location is held, because
        // Android grants it only on top of foreground location.
        if (needed.isEmpty()) {
            requestBackgroundLocationIfNeeded();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    needed.toArray(new String[0]),
                    REQUEST_PERMISSIONS
            );
        }
    }

    private boolean isLocationPermissionGranted() {
        return ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Both branches check the permission again instead of reading grantResults. A grant made
        // meanwhile in system settings therefore counts, and an empty result array from an
        // interrupted prompt counts as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS) {
            // Only fine location decides here; a refused notification permission does not stop the
            // chain.
            if (isLocationPermissionGranted()) {
                requestBackgroundLocationIfNeeded();
            } else {
                showLocationRequiredAndClose();
            }
        } else if (requestCode == REQUEST_BACKGROUND_LOCATION) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                startAndBindService();
            } else {
                // Without background location the service is never started.
                showBackgroundLocationRequiredAndClose();
            }
        }
    }

    private void requestBackgroundLocationIfNeeded() {
        // Already granted: all dialogs are skipped, which is the usual path on later launches.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startAndBindService();
            return;
        }

        // Show the rationale unless the user has permanently denied it
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Because the dialog cannot be cancelled, Continue is the only way out, so the chain
            // always goes on to the system prompt.
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Allow all the time")
                    .setMessage(
                            "This app requires \"Allow all the time\" location access to work reliably " +
                            "in the background and auto-start after a device reboot.\n\n" +
                            "Please select \"Allow all the time\" on the next screen."
                    )
                    .setCancelable(false)
                    .setPositiveButton("Continue", (d, w) ->
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                                    REQUEST_BACKGROUND_LOCATION
                            )
                    )
                    .show();
        } else {
            // Previously denied — send directly to App Settings
            showOpenSettingsForBackgroundLocation();
        }
    }

    private void showOpenSettingsForBackgroundLocation() {
        // Both buttons close the app. After Open Settings the user has to grant the permission and
        // relaunch, because nothing here waits for the return from settings.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Allow all the time")
                .setMessage(
                        "This app requires \"Allow all the time\" location access.\n\n" +
                        "Please open App Settings → Permissions → Location, " +
                        "and select \"Allow all the time\"."
                )
                .setCancelable(false)
                .setNegativeButton("Close App", (d, w) -> {
                    stopServiceAndClose();
                })
                .setPositiveButton("Open Settings", (d, w) -> {
                    // The package URI built from getPackageName opens this app's own details page.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    stopServiceAndClose();
                })
                .show();
    }

    private void showLocationRequiredAndClose() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Location permission required")
                .setMessage("This app requires location permission to provide GNSS/RTK data.")
                .setCancelable(false)
                .setPositiveButton("Close", (d, w) -> stopServiceAndClose())
                .show();
    }

    private void showBackgroundLocationRequiredAndClose() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Background location required")
                .setMessage(
                        "\"Allow all the time\" is required for this app to work. " +
                        "Please restart the app and select this option.")
                .setCancelable(false)
                .setPositiveButton("Close", (d, w) -> stopServiceAndClose())
                .show();
    }

    private void stopServiceAndClose() {
        // stopService has no effect when the service is not running, so this exit path works at
        // any point in the chain.
        stopService(new Intent(this, RtkForegroundService.class));
        finishAffinity();
    }

    private void startAndBindService() {
        Intent serviceIntent = new Intent(this, RtkForegroundService.class);
        // The service is started as well as bound, so it keeps running after this activity unbinds
        // in onDestroy. The bind only supplies the reference that the cancel buttons use.
        startForegroundService(serviceIntent);
        // bindService returns false when binding fails. The flag then stays false, and onDestroy
        // skips unbindService.
        serviceBound = bindService(serviceIntent, connection, BIND_AUTO_CREATE);
    }

    private void setupNavController() {
        breadcrumbContainer = findViewById(R.id.breadcrumbContainer);

        FragmentContainerView navHostFragmentContainer = findViewById(R.id.navHostFragment);
        // The fragment is looked up by the container's id, so activity_main has to declare a
        // NavHostFragment there, otherwise the next line fails on null.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(navHostFragmentContainer.getId());
        navController = navHostFragment.getNavController();

        // NavController also calls a newly added listener for its current destination, so the
        // breadcrumb is filled without waiting for a navigation.
        navController.addOnDestinationChangedListener((controller, destination, args) -> {
            updateBreadcrumb(destination.getId(), args);
        });
    }

    private void updateBreadcrumb(int destinationId, Bundle args) {
        // Resolve the active receiver name so breadcrumbs show a meaningful node
        // instead of generic "GNSS Receiver" / "Status".
        String activeId = RtkRepository.getInstance().getActiveGnssReceiverId().getValue();
        String receiverName = "Receiver";
        if (activeId != null) {
            // Looked up by id in storage on each call; an id missing from storage keeps the
            // generic name.
            GnssReceiverStorage storage = new GnssReceiverStorage(this);
            GnssReceiver active = storage.getById(activeId);
            if (active != null) {
                receiverName = active.getName();
            }
        }

        // For example, locationFragment with a receiver named Base gives the four entries GNSS
        // Receiver, Status, Base, Location. A destination not listed below leaves the list empty
        // and clears the row.
        List<String> path = new ArrayList<>();

        if (destinationId == R.id.gnssReceiverListFragment) {
            path.add("GNSS Receiver");

        } else if (destinationId == R.id.gnssReceiverFormFragment) {
            // Edit when a gnssReceiverId argument is present, Add otherwise, including when no
            // arguments were passed.
            boolean isEditMode = args != null && args.getString("gnssReceiverId") != null;
            path.add("GNSS Receiver");
            path.add(isEditMode ? "Edit" : "Add");

        } else if (destinationId == R.id.gnssReceiverStatusFragment) {
            path.add("GNSS Receiver");
            path.add("Status");
            path.add(receiverName);

        } else if (destinationId == R.id.locationFragment) {
            path.add("GNSS Receiver");
            path.add("Status");
            path.add(receiverName);
            path.add("Location");

        } else if (destinationId == R.id.satellitesFragment) {
            path.add("GNSS Receiver");
            path.add("Status");
            path.add(receiverName);
            path.add("Satellites");

        } else if (destinationId == R.id.mapFragment) {
            path.add("GNSS Receiver");
            path.add("Status");
            path.add(receiverName);
            path.add("Map");

        } else if (destinationId == R.id.gnssReceiverLogFragment) {
            path.add("GNSS Receiver");
            path.add("Status");
            path.add(receiverName);
            path.add("Log");

        } else if (destinationId == R.id.terminalFragment) {
            path.add("GNSS Receiver");
            path.add("Status");
            path.add(receiverName);
            path.add("Terminal");

        } else if (destinationId == R.id.ntripListFragment) {
            path.add("Ntrip");

        } else if (destinationId == R.id.ntripFormFragment) {
            boolean isEditMode = args != null && args.getString("ntripProfileId") != null;
            path.add("Ntrip");
            path.add(isEditMode ? "Edit" : "Add");

        } else if (destinationId == R.id.ntripLogFragment) {
            // The NTRIP log sits under the receiver's status page, not under the Ntrip list.
            path.add("GNSS Receiver");
            path.add("Status");
            path.add(receiverName);
            path.add("Ntrip");
            path.add("Log");
        }

        renderBreadcrumb(path);
    }

    private void renderBreadcrumb(List<String> path) {
        // The row is rebuilt from scratch on every destination change.
        breadcrumbContainer.removeAllViews();
        for (int i = 0; i < path.size(); i++) {
            TextView tv;
            // The first entry is built in code (primary colour, bold, centred). Later entries are
            // inflated from item_breadcrumb without attaching, so the addView below adds each
            // exactly once.
            if (i == 0) {
                tv = new TextView(this);
                tv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
                tv.setGravity(Gravity.CENTER);
            } else {
                tv = (TextView) LayoutInflater.from(this)
                        .inflate(R.layout.item_breadcrumb, breadcrumbContainer, false);
            }
            tv.setText(path.get(i));
            breadcrumbContainer.addView(tv);
        }
    }

    // ── Connection Connecting Overlay ───────────────────────────────────────────

    private void observeConnectingState() {
        RtkRepository.getInstance().getConnectionState().observe(this, this::updateConnectingOverlay);
    }

    private void updateConnectingOverlay(RtkRepository.ConnectionState state) {
        // POWERING_ON shows Powering on... and PORT_OPEN shows Waiting for data.... LISTENING
        // hides the overlay only when navigation is not running, and any other state, null
        // included, hides it.
        if (state == RtkRepository.ConnectionState.POWERING_ON
                || state == RtkRepository.ConnectionState.PORT_OPEN) {
            showConnectingOverlay(state);
        } else if (state == RtkRepository.ConnectionState.LISTENING) {
            Boolean navInProgress = RtkRepository.getInstance().getNavigationInProgress().getValue();
            // A null value means navigation progress has not been posted yet, and it is treated
            // like false.
            if (navInProgress == null || !navInProgress) {
                hideConnectingOverlay();
            }
            // Otherwise, keep the overlay until the navigation observer hides it
        } else {
            hideConnectingOverlay();
        }
    }

    private void showConnectingOverlay(RtkRepository.ConnectionState state) {
        String activeId = RtkRepository.getInstance().getActiveGnssReceiverId().getValue();
        String typeName = "Receiver type";
        String receiverName = "Receiver";
        if (activeId != null) {
            GnssReceiverStorage storage = new GnssReceiverStorage(this);
            GnssReceiver active = storage.getById(activeId);
            if (active != null) {
                // With no active receiver, or an id that is not in storage, the title reads
                // Receiver type · Receiver.
                typeName = GnssReceiverAdapter.displayNameFor(this, active.getGnssReceiverType());
                receiverName = active.getName();
            }
        }
        tvConnectingTitle.setText(typeName + " · " + receiverName);

        String subtitle = (state == RtkRepository.ConnectionState.PORT_OPEN)
                ? "Waiting for data..."
                : "Powering on...";
        tvConnectingSubtitle.setText(subtitle);

        connectingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideConnectingOverlay() {
        connectingOverlay.setVisibility(View.GONE);
    }

    // ── NTRIP Connecting Overlay ─────────────────────────────────────────────────

    private void observeNtripConnectingState() {
        RtkRepository repo = RtkRepository.getInstance();
        repo.getNtripState().observe(this, this::updateNtripConnectingOverlay);
        // Hide the NTRIP overlay once NTRIP navigation is no longer in progress.
        repo.getNtripNavigationInProgress().observe(this, inProgress -> {
            if (!inProgress) {
                hideNtripConnectingOverlay();
            }
        });
    }

    private void updateNtripConnectingOverlay(RtkRepository.NtripState state) {
        // Mirrors the receiver overlay: CONNECTING shows it, CONNECTED hides it unless NTRIP
        // navigation is running, and every other state hides it.
        if (state == RtkRepository.NtripState.CONNECTING) {
            showNtripConnectingOverlay();
        } else if (state == RtkRepository.NtripState.CONNECTED) {
            Boolean navInProgress = RtkRepository.getInstance().getNtripNavigationInProgress().getValue();
            // When navigation is still running, the overlay stays up and the navigation observer
            // in observeNtripConnectingState hides it.
            if (navInProgress == null || !navInProgress) {
                hideNtripConnectingOverlay();
            }
        } else {
            hideNtripConnectingOverlay();
        }
    }

    private void showNtripConnectingOverlay() {
        RtkRepository repo = RtkRepository.getInstance();
        String host = repo.getActiveNtripHost().getValue();
        Integer port = repo.getActiveNtripPort().getValue();
        String mountpoint = repo.getActiveNtripMountpoint().getValue();

        // Both host and port have to be set to show host:port; otherwise the title falls back to
        // NTRIP.
        String title = (host != null && port != null) ? host + ":" + port : "NTRIP";
        tvNtripConnectingTitle.setText(title);
        tvNtripConnectingSubtitle.setText(mountpoint != null
                ? "Connecting to " + mountpoint + "..."
                : "Connecting...");
        ntripConnectingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideNtripConnectingOverlay() {
        ntripConnectingOverlay.setVisibility(View.GONE);
    }

    private void cancelNtripConnecting() {
        // Without a bound service the tap has no effect.
        if (service != null) service.disconnectNtrip();
    }

    private void cancelConnecting() {
        if (service != null) {
            // The overlay is not hidden here directly; only updateConnectingOverlay or the
            // navigation observer hide it.
            service.stopGnssReceiverConnection();
        }
    }

    @Override
    protected void onDestroy() {
        // unbindService throws for a connection that is not registered, so it is called only after
        // bindService has set the flag.
        if (serviceBound) {
            unbindService(connection);
            serviceBound = false;
        }
        // Cleared whatever the flag says, because onServiceDisconnected is not called after an
        // unbind, and the reference would otherwise outlive the binding.
        service = null;
        super.onDestroy();
    }
}
