/*
 * Shows a preference screen for the NTRIP host, port and mount point, with orientation chosen by
 * DeviceHelper.usePortrait and both the close button and the home arrow finishing the activity.
 * The fragment reads values from default SharedPreferences; tapping the mount point entry opens
 * MountpointDialog only when host and port are both non-empty. The dialog reports the choice back
 * through onMountPointClick, which stores it and refreshes the summary. Editing host or port
 * replaces the mount point summary with a prompt, while the stored mount point stays until a new
 * one is picked.
 */
package com.selveno.rtk.ntrip;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selveno.rtk.R;
import com.selveno.rtk.helper.DeviceHelper;
import com.selveno.rtk.ntrip.mountpoint.MountpointDialog;

public class NtripSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ntrip_settings_activity);

        // On recreation the fragment manager restores the existing fragment, and adding another
        // would stack a second copy.
        if (savedInstanceState == null) {

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.ntrip_settings, new SettingsFragment())
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Runs on every create and fixes orientation to portrait or landscape rather than
        // following the sensor.
        setScreenOrientation();

        ImageButton closeButton =
                findViewById(R.id.buttonCloseNtripParameter);

        closeButton.setOnClickListener(v -> finish());
    }

    private void setScreenOrientation() {

        if (DeviceHelper.usePortrait()) {

            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {

            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_ntrip, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so no selection is passed on to default handling.
        return true;
    }

    public static class SettingsFragment
            extends PreferenceFragmentCompat
            implements MountpointDialog.MountPointCallback {

        private Preference mountPointPreference;

        private SharedPreferences sharedPreferences;

        @Override
        public void onCreatePreferences(
                Bundle savedInstanceState,
                String rootKey) {

            setPreferencesFromResource(
                    R.xml.root_preferences_ntrip,
                    rootKey);

            // The same store the preferences persist to, so the click listener sees values the
            // user has already saved.
            sharedPreferences =
                    PreferenceManager
                            .getDefaultSharedPreferences(requireContext());

            EditTextPreference hostPreference =
                    findPreference("ntrip_host");

            EditTextPreference portPreference =
                    findPreference("ntrip_port");

            mountPointPreference =
                    findPreference("ntrip_mountpoint");

            // Shows the stored mount point, or "Not selected" when none is stored.
            updateMountpointSummary();

            if (mountPointPreference != null) {

                mountPointPreference.setOnPreferenceClickListener(
                        preference -> {

                            // Read from storage rather than from the widget and trimmed, so a host
                            // of only spaces counts as missing.
                            String host =
                                    sharedPreferences
                                            .getString(
                                                    "ntrip_host",
                                                    "")
                                            .trim();

                            String port =
                                    sharedPreferences
                                            .getString(
                                                    "ntrip_port",
                                                    "")
                                            .trim();

                            if (host.isEmpty()
                                    || port.isEmpty()) {

                                showMissingHostPortDialog();

                                return true;
                            }

                            MountpointDialog dialog =
                                    MountpointDialog.newInstance();

                            // The fragment registers itself, so onMountPointClick receives the
                            // chosen entry.
                            dialog.setMountPointCallback(this);

                            dialog.show(
                                    getParentFragmentManager(),
                                    "mountpoint_dialog");

                            // Returning true marks the click as handled in both branches.
                            return true;
                        });
            }

            if (hostPreference != null) {

                hostPreference.setOnPreferenceChangeListener(
                        (preference, newValue) -> {

                            // Only the summary changes; onCreatePreferences shows the stored mount
                            // point again the next time the screen is built.
                            mountPointPreference.setSummary(
                                    "Please reselect mountpoint");

                            // Returning true lets the new value be saved.
                            return true;
                        });
            }

            if (portPreference != null) {

                portPreference.setOnPreferenceChangeListener(
                        (preference, newValue) -> {

                            mountPointPreference.setSummary(
                                    "Please reselect mountpoint");

                            return true;
                        });
            }
        }

        private void showMissingHostPortDialog() {

            new MaterialAlertDialogBuilder(
                    requireContext())
                    .setTitle("Missing information")
                    .setMessage(
                            "Please enter the host and port before selecting the mount point.")
                    .setPositiveButton("OK", null)
                    .show();
        }

        /**
         * Callback from the dialog opened in the mount point click listener.
         */
        @Override
        public void onMountPointClick(
                String identifier,
                String mountPoint,
                String country,
                String latLng) {

            // Only the mount point is stored; identifier, country and position are not kept.
            sharedPreferences
                    .edit()
                    .putString(
                            "ntrip_mountpoint",
                            mountPoint)
                    .apply();

            // apply updates the in-memory value at once, so the summary read here already sees the
            // new mount point.
            updateMountpointSummary();
        }

        private void updateMountpointSummary() {

            // Called from onCreatePreferences before that method checks the preference for null,
            // hence this guard.
            if (mountPointPreference == null)
                return;

            String mount =
                    sharedPreferences.getString(
                            "ntrip_mountpoint",
                            "Not selected");

            mountPointPreference.setSummary(mount);
        }
    }
}
