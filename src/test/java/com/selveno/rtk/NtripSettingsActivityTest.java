/*
 * Robolectric tests for NtripSettingsActivity's preference screen. They cover the mountpoint
 * summary rules, the mountpoint picker dialog filled from a local TestCaster, the picker's
 * connection error, and the prompt shown when no host is set. Host and port go into the default
 * SharedPreferences with commit before open(), so the screen reads them when it starts. Every test
 * calls open(), which sets the controller that the @After method tears down before it closes the
 * caster.
 */
package com.selveno.rtk;

import static com.selveno.rtk.AppHost.idle;
import static com.selveno.rtk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selveno.rtk.ntrip.NtripSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NtripSettingsActivityTest {

    private final TestCaster caster;
    /**
     * These are the same default preferences the screen reads. Tests write to them directly and
     * read the chosen mountpoint back from them.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<NtripSettingsActivity> controller;

    public NtripSettingsActivityTest() throws Exception {
        caster = new TestCaster();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        caster.close();
    }

    /**
     * Builds and sets up the activity with an explicit intent, lets pending work run, and returns
     * the preference fragment hosted in the ntrip_settings container.
     */
    private PreferenceFragmentCompat open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NtripSettingsActivity.class);
        controller = Robolectric.buildActivity(NtripSettingsActivity.class, intent).setup();
        idle();
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.ntrip_settings);
    }

    /**
     * Calls the preference's click listener directly, not through a view click. It returns null
     * when no fragment is tagged mountpoint_dialog, which is the case when the screen shows the
     * missing-host prompt instead.
     */
    private DialogFragment openMountpointDialog(PreferenceFragmentCompat settings) {
        Preference mountpoint = settings.findPreference("ntrip_mountpoint");
        mountpoint.getOnPreferenceClickListener().onPreferenceClick(mountpoint);
        idle();
        return (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("mountpoint_dialog");
    }

    @Test
    public void closeButtonFinishes() {
        open();

        controller.get().findViewById(R.id.buttonCloseNtripParameter).performClick();

        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void changingHostOrPortAsksToReselectTheMountpoint() {
        PreferenceFragmentCompat settings = open();
        Preference mountpoint = settings.findPreference("ntrip_mountpoint");
        assertEquals("Not selected", mountpoint.getSummary().toString());

        // callChangeListener returning true means the new value is accepted. A host change sets
        // the mountpoint summary to the reselect prompt.
        assertTrue(settings.findPreference("ntrip_host").callChangeListener("caster.example"));
        assertEquals("Please reselect mountpoint", mountpoint.getSummary().toString());

        // The summary is given a real value first, so the port change can be seen replacing a
        // chosen mountpoint and not just the initial "Not selected".
        mountpoint.setSummary("MP1");
        assertTrue(settings.findPreference("ntrip_port").callChangeListener("2102"));
        assertEquals("Please reselect mountpoint", mountpoint.getSummary().toString());
    }

    @Test
    public void mountpointDialogListsTheCastersMountpointsAndStoresThePick() {
        prefs.edit().putString("ntrip_host", "127.0.0.1")
                .putString("ntrip_port", String.valueOf(caster.port())).commit();
        PreferenceFragmentCompat settings = open();

        // Answers are held back until the search query is set, so the filter is already in place
        // when the table arrives. With "berl", one of the two mountpoints stays listed.
        caster.answers = false;
        DialogFragment dialog = openMountpointDialog(settings);
        View root = dialog.requireView();
        RecyclerView list = root.findViewById(R.id.recyclerViewMountpointTable);
        SearchView search = root.findViewById(R.id.searchMountpoint);
        search.setQuery("berl", false);
        caster.answers = true;
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("127.0.0.1:" + caster.port(),
                ((TextView) root.findViewById(R.id.tvServer)).getText().toString());

        // Clearing the query shows both entries again. Typing "berl" again narrows the list back
        // to one before the pick.
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());
        search.setQuery("berl", false);
        // A RecyclerView creates view holders only during layout. Without this measure and layout,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mountPointItem).performClick();
        idle();

        // Picking MP2 stores it, puts it in the summary, and dismisses the dialog, so no fragment
        // with the tag remains.
        assertEquals("MP2", prefs.getString("ntrip_mountpoint", null));
        assertEquals("MP2", settings.findPreference("ntrip_mountpoint").getSummary().toString());
        assertNull(settings.getParentFragmentManager().findFragmentByTag("mountpoint_dialog"));
    }

    @Test
    public void unreachableCasterShowsTheDialogsError() throws Exception {
        // The caster is closed but its port is stored, so the dialog's load is refused and the
        // dialog shows the error text instead of a list.
        int closedPort = caster.port();
        caster.close();
        prefs.edit().putString("ntrip_host", "127.0.0.1")
                .putString("ntrip_port", String.valueOf(closedPort)).commit();
        PreferenceFragmentCompat settings = open();

        View root = openMountpointDialog(settings).requireView();
        TextView failure = root.findViewById(R.id.tvServerFail);
        waitFor(() -> failure.getVisibility() == View.VISIBLE);

        assertTrue(failure.getText().toString().contains("Connection refused"));
    }

    @Test
    public void missingHostAsksForItFirst() {
        PreferenceFragmentCompat settings = open();

        // With no host stored, no picker dialog opens. An alert with the prompt is shown instead.
        assertNull(openMountpointDialog(settings));

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please enter the host and port before selecting the mount point.",
                message.getText().toString());
    }
}
