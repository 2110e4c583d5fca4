/*
 * Settings screen that loads each stored option into switches, radio groups and a port field,
 * writes every change back through SettingsStorage, and pushes changes to the foreground service
 * while it is bound. The activity binds to RtkForegroundService in onStart and unbinds in onStop;
 * once connected, the service field is non-null, so withService forwards changes and the TCP
 * LiveData drives the status label. The mock-location and overlay switches only enable after a
 * system check passes. Otherwise they revert with their listener detached and show a dialog.
 * onResume re-syncs the overlay switch with the real permission.
 */
package com.selveno.rtk.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selveno.rtk.R;
import com.selveno.rtk.service.OverlayTapAction;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtk.service.SettingsStorage;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions when asking for background location access.
     */
    private static final int REQUEST_BACKGROUND_LOCATION = 200;

    private MaterialSwitch switchAutoStartService;
    private MaterialSwitch switchMockLocation;
    private MaterialSwitch switchTcpServer;
    private MaterialSwitch switchLocationIntent;
    private MaterialSwitch switchStatusOverlay;
    private View overlayTapActionContainer;
    private RadioGroup radioGroupOverlayTap;
    private TextInputLayout tcpPortLayout;
    private TextInputEditText inputTcpPort;
    private TextView tvTcpStatus;
    private RadioGroup radioGroupTheme;

    /**
     * Created in onCreate before any listener is attached; every listener reads and writes options
     * through it.
     */
    private SettingsStorage settings;

    // reference to the service, if bound
    private RtkForegroundService service;
    /**
     * Holds bindService's return value so onStop unbinds only when binding was requested;
     * onServiceConnected also sets it to true.
     */
    private boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        settings = new SettingsStorage(this);

        bindViews();
        // Values are loaded before listeners are attached, so the setChecked and check calls here
        // do not write back to storage or call the service.
        loadValues();
        setupListeners();

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bind to the service so we can monitor the TCP server state
        Intent intent = new Intent(this, RtkForegroundService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later, so until then service is null and withService calls do nothing.
        serviceBound = bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // A port still being edited loses focus here, so it is saved and applied while bound.
        inputTcpPort.clearFocus();
        // The service is only unbound if binding was requested, since unbinding an unbound
        // connection throws.
        if (serviceBound) {
            unbindService(connection);
            serviceBound = false;
        }
        super.onStop();
    }

    private void bindViews() {
        switchAutoStartService = findViewById(R.id.switchAutoStartService);
        switchMockLocation = findViewById(R.id.switchMockLocation);
        switchTcpServer = findViewById(R.id.switchTcpServer);
        switchLocationIntent = findViewById(R.id.switchLocationIntent);
        switchStatusOverlay = findViewById(R.id.switchStatusOverlay);
        overlayTapActionContainer = findViewById(R.id.overlayTapActionContainer);
        radioGroupOverlayTap = findViewById(R.id.radioGroupOverlayTap);
        tcpPortLayout = findViewById(R.id.tcpPortLayout);
        inputTcpPort = findViewById(R.id.inputTcpPort);
        tvTcpStatus = findViewById(R.id.tvTcpStatus);
        radioGroupTheme = findViewById(R.id.radioGroupTheme);
    }

    private void loadValues() {
        switchAutoStartService.setChecked(settings.isAutoStartServiceEnabled());
        switchMockLocation.setChecked(settings.isMockLocationEnabled());

        boolean tcpOn = settings.isTcpServerEnabled();
        switchTcpServer.setChecked(tcpOn);
        // The port field and status label are shown only while the server is enabled; the TCP
        // switch listener keeps the same rule.
        tcpPortLayout.setVisibility(tcpOn ? View.VISIBLE : View.GONE);
        tvTcpStatus.setVisibility(tcpOn ? View.VISIBLE : View.GONE);
        // The stored port is shown even when the server is off, so turning it on reveals the last
        // saved value.
        inputTcpPort.setText(String.valueOf(settings.getTcpServerPort()));

        switchLocationIntent.setChecked(settings.isLocationIntentEnabled());

        boolean overlayOn = settings.isStatusOverlayEnabled();
        switchStatusOverlay.setChecked(overlayOn);
        setOverlayOptionsVisible(overlayOn);
        // Any stored action other than OPEN_APP selects the Expand option.
        if (settings.getOverlayTapAction() == OverlayTapAction.OPEN_APP) {
            radioGroupOverlayTap.check(R.id.radioOverlayTapOpenApp);
        } else {
            radioGroupOverlayTap.check(R.id.radioOverlayTapExpand);
        }

        // Theme encoding is 1 for light and 2 for dark, and any other value means follow the
        // system; the theme listener writes the same codes.
        int theme = settings.getThemeMode();
        if (theme == 1) {
            radioGroupTheme.check(R.id.radioThemeLight);
        } else if (theme == 2) {
            radioGroupTheme.check(R.id.radioThemeDark);
        } else {
            radioGroupTheme.check(R.id.radioThemeSystem);
        }
    }

    private void setupListeners() {
        // Turning auto-start on may show the background-location dialog, but the setting is stored
        // right away whatever the user then chooses.
        switchAutoStartService.setOnCheckedChangeListener((b, checked) -> {
            if (checked) {
                requestBackgroundLocationIfNeeded();
            }
            settings.setAutoStartServiceEnabled(checked);
        });

        switchMockLocation.setOnCheckedChangeListener(this::onMockLocationSwitchChanged);

        switchTcpServer.setOnCheckedChangeListener((b, checked) -> {
            settings.setTcpServerEnabled(checked);
            tcpPortLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            tvTcpStatus.setVisibility(checked ? View.VISIBLE : View.GONE);
            withService(RtkForegroundService::applyOutputSettings);
        });

        // save the port when the user finishes editing
        inputTcpPort.setOnFocusChangeListener((v, hasFocus) -> {
            // Work happens only when focus is lost, so typing does not save partial ports; onStop
            // clears focus so the last edit is applied before unbinding.
            if (hasFocus) return;
            int port = parsePortSafe();
            settings.setTcpServerPort(port);
            withService(RtkForegroundService::applyOutputSettings);
        });

        switchLocationIntent.setOnCheckedChangeListener((b, checked) -> {
            settings.setLocationIntentEnabled(checked);
            withService(RtkForegroundService::applyOutputSettings);
        });

        switchStatusOverlay.setOnCheckedChangeListener(this::onOverlaySwitchChanged);

        radioGroupOverlayTap.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the Open App radio maps to EXPAND_DETAILS.
            OverlayTapAction action = checkedId == R.id.radioOverlayTapOpenApp
                    ? OverlayTapAction.OPEN_APP : OverlayTapAction.EXPAND_DETAILS;
            settings.setOverlayTapAction(action);
            withService(RtkForegroundService::applyOverlayTapAction);
        });

        radioGroupTheme.setOnCheckedChangeListener((group, checkedId) -> {
            int mode;
            if (checkedId == R.id.radioThemeLight) {
                mode = 1;
            } else if (checkedId == R.id.radioThemeDark) {
                mode = 2;
            } else {
                mode = 0;
            }
            settings.setThemeMode(mode);
            // apply the matching app-wide night mode
            int flag;
            // For example, choosing Dark stores 2 and sets MODE_NIGHT_YES; setDefaultNightMode
            // applies app-wide and may recreate running activities.
            if (mode == 1) flag = AppCompatDelegate.MODE_NIGHT_NO;
            else if (mode == 2) flag = AppCompatDelegate.MODE_NIGHT_YES;
            else flag = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            AppCompatDelegate.setDefaultNightMode(flag);
        });
    }

    /**
     * Shows or hides the overlay tap action options.
     */
    private void setOverlayOptionsVisible(boolean visible) {
        overlayTapActionContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Turning the switch off is always stored and applied; turning it on is kept only if the
     * mock-location check passes.
     */
    private void onMockLocationSwitchChanged(CompoundButton buttonView, boolean checked) {
        if (!checked) {
            settings.setMockLocationEnabled(false);
            withService(RtkForegroundService::applyOutputSettings);
            return;
        }

        if (!isMockLocationAppSelected()) {
            // we're not yet the mock-location app, direct the user to developer settings
            switchMockLocation.setOnCheckedChangeListener(null);
            switchMockLocation.setChecked(false);
            switchMockLocation.setOnCheckedChangeListener(this::onMockLocationSwitchChanged);

            showMockLocationPermissionDialog();
            return;
        }

        settings.setMockLocationEnabled(true);
        withService(RtkForegroundService::applyOutputSettings);
    }

    /**
     * Returns true if our package is currently set as the mock location
     * app. We try to create a test provider; it will throw a
     * SecurityException if the app isn't allowed to mock.
     */
    private boolean isMockLocationAppSelected() {
        // Probes by adding and removing a throwaway test provider. Android S and later use the
        // ProviderProperties overload; older versions use the boolean-flags overload.
        android.location.LocationManager locMgr =
                (android.location.LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                android.location.provider.ProviderProperties props = new android.location.provider.ProviderProperties.Builder().build();
                locMgr.addTestProvider("rtk_permission_check", props);
            } else {
                locMgr.addTestProvider("rtk_permission_check", false, false, false, false, false,
                        false, false, android.location.Criteria.POWER_LOW, android.location.Criteria.ACCURACY_FINE);
            }
            // The probe provider is removed at once so it does not stay registered.
            locMgr.removeTestProvider("rtk_permission_check");
            return true;
        } catch (SecurityException secEx) {
            // we lack permission, so definitely not the app
            return false;
        } catch (Exception e) {
            // Any exception other than SecurityException is taken to mean the permission check
            // passed, so it returns true after a best-effort removal whose own failure is ignored.
            try { locMgr.removeTestProvider("rtk_permission_check"); } catch (Exception ignored) {}
            return true;
        }
    }

    private void showMockLocationPermissionDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Mock Location permission required")
                .setMessage("To share position data with other apps, this app must be set as the Mock Location app.\n\n" +
                        "You'll be taken to Developer Options → Select mock location app. " +
                        "Choose \"" + getString(R.string.app_name) + "\" there, then come back and enable the switch again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Open Settings", (dialog, which) -> openMockLocationSettings())
                .show();
    }

    private void openMockLocationSettings() {
        try {
            // Opens developer settings; if no activity handles that screen, a toast is shown
            // instead of crashing.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(this,
                    "Please enable Developer Options first (tap Build Number 7x in About Phone).",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Observe service LiveData to update TCP status label. */
    private void observeTcpStatus() {
        // Observers use this activity as lifecycle owner. Both streams call the same update, which
        // reads both current values, so a change to either redraws the full label.
        if (service == null) return;
        service.getTcpServerRunning().observe(this, running -> updateTcpStatusText());
        service.getTcpConnectedClients().observe(this, clients -> updateTcpStatusText());
    }

    private void updateTcpStatusText() {
        if (service == null) return;
        // A null running value counts as stopped and a null client count is shown as 0. For
        // example, running true with 3 clients gives "Running · 3 client(s) connected".
        Boolean running = service.getTcpServerRunning().getValue();
        Integer clients = service.getTcpConnectedClients().getValue();
        if (running != null && running) {
            // Locale.US keeps the number in ASCII digits whatever the device locale.
            tvTcpStatus.setText(String.format(Locale.US, "Running · %d client(s) connected",
                    clients == null ? 0 : clients));
        } else {
            tvTcpStatus.setText("Stopped");
        }
    }

    private int parsePortSafe() {
        try {
            // Surrounding whitespace is trimmed, so "  2947 " gives 2947. Empty, non-numeric or
            // out-of-range text falls back to 10110.
            int port = Integer.parseInt(inputTcpPort.getText().toString().trim());
            // Text like "0" or "70000" parses but fails the 1 to 65535 range check, so it also
            // gets the default.
            return port >= 1 && port <= 65535 ? port : SettingsStorage.DEFAULT_TCP_SERVER_PORT;
        } catch (NumberFormatException e) {
            return SettingsStorage.DEFAULT_TCP_SERVER_PORT;
        }
    }

    /** Asks for "all the time" location access if background location isn't granted yet. */
    private void requestBackgroundLocationIfNeeded() {
        // If the permission is already granted, no dialog is shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The system request is made only if the user taps Continue; Cancel leaves the permission
        // unchanged.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Background location required")
                .setMessage("For auto-start after reboot, please allow location access \"All the time\" in the next screen.")
                .setPositiveButton("Continue", (d, w) ->
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                REQUEST_BACKGROUND_LOCATION))
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // re-check the state of the overlay permission in the settings screen so the switch reflects reality
        boolean canOverlay = android.provider.Settings.canDrawOverlays(this);
        // Two mismatches are handled: the switch is on but the permission is gone, or the switch
        // is off but storage says enabled and the permission now exists.
        if (switchStatusOverlay.isChecked() && !canOverlay) {
            // permission was revoked externally, uncheck without re-triggering dialog
            switchStatusOverlay.setOnCheckedChangeListener(null);
            switchStatusOverlay.setChecked(false);
            // Storage is cleared too, so the next load does not show the overlay as on.
            settings.setStatusOverlayEnabled(false);
            switchStatusOverlay.setOnCheckedChangeListener(this::onOverlaySwitchChanged);
            setOverlayOptionsVisible(false);
        } else if (!switchStatusOverlay.isChecked()
                && canOverlay
                && settings.isStatusOverlayEnabled()) {
            // permission was granted while we were in the background: sync the switch
            switchStatusOverlay.setOnCheckedChangeListener(null);
            // This branch is reached after the overlay dialog stored true and the user granted the
            // permission in system settings.
            switchStatusOverlay.setChecked(true);
            switchStatusOverlay.setOnCheckedChangeListener(this::onOverlaySwitchChanged);
            setOverlayOptionsVisible(true);
            // The service is told about the overlay only now, since the switch listener was
            // detached when the switch was turned on.
            withService(RtkForegroundService::applyOutputSettings);
        }
    }

    // defines callbacks for service binding
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast needs the binder to be the service's LocalBinder, as it is for a service
            // running in this process.
            RtkForegroundService.LocalBinder localBinder = (RtkForegroundService.LocalBinder) binder;
            service = localBinder.getService();
            serviceBound = true;
            // Observation starts on every connection, which happens after each onStart binding.
            observeTcpStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays registered until onStop unbinds it.
            service = null;
        }
    };

    private void onOverlaySwitchChanged(CompoundButton buttonView, boolean checked) {
        // Turning the overlay on without permission reverts the switch and asks first. The setting
        // is only stored as enabled once the permission exists or the user goes to grant it.
        if (checked && !android.provider.Settings.canDrawOverlays(this)) {
            // permission missing, reset to false and prompt the user to allow it
            switchStatusOverlay.setOnCheckedChangeListener(null);
            switchStatusOverlay.setChecked(false);
            switchStatusOverlay.setOnCheckedChangeListener(this::onOverlaySwitchChanged);
            setOverlayOptionsVisible(false);
            showOverlayPermissionDialog();
            return;
        }
        // Reached when turning the overlay off, or on with the permission already granted.
        settings.setStatusOverlayEnabled(checked);
        setOverlayOptionsVisible(checked);
        withService(RtkForegroundService::applyOutputSettings);
    }

    private void showOverlayPermissionDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Display over other apps")
                .setMessage("To show the status widget while using other apps, please allow "
                        + "\"Display over other apps\" on the next screen.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Open Settings", (d, w) -> {
                    // onResume turns the switch on if the permission is granted there.
                    settings.setStatusOverlayEnabled(true);
                    // The package URI opens the overlay permission page for this app.
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .show();
    }

    /** Helper for forwarding settings changes to the running service. */
    private interface ServiceAction {
        /**
         * Takes the bound service so method references such as
         * RtkForegroundService::applyOutputSettings can be passed in.
         */
        void run(RtkForegroundService service);
    }

    /**
     * When not connected the action is skipped, so a change made then is only stored and not
     * pushed to the service.
     */
    private void withService(ServiceAction action) {
        if (service != null) {
            action.run(service);
        }
    }
}
