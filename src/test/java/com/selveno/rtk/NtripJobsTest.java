/*
 * End-to-end tests of NTRIP caster profiles. Each test runs the app against a local TestCaster and
 * acts through the UI: the profile list, the profile form, row menus and dialogs. Some tests store
 * a profile with NtripProfileStorage before the app starts; others enter one through the form.
 * Results are read back from storage, from the caster's recorded requests, and from the NtripState
 * held by the RtkRepository singleton. JUnit builds a new instance for each test method, so each
 * test gets its own caster, and the @After method closes both the host and that caster.
 */
package com.selveno.rtk;

import static com.selveno.rtk.AppHost.advance;
import static com.selveno.rtk.AppHost.clickDialogButton;
import static com.selveno.rtk.AppHost.clickPopupItem;
import static com.selveno.rtk.AppHost.idle;
import static com.selveno.rtk.AppHost.waitFor;
import static com.selveno.rtk.AppHost.waitWithoutLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.repository.RtkRepository.NtripState;
import com.selveno.rtk.service.GnssReceiverType;
import com.selveno.rtk.service.NtripProfile;
import com.selveno.rtk.service.NtripProfileStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NtripJobsTest {

    /**
     * Ten bytes that the caster sends as correction data. The test checks that these bytes arrive
     * unchanged in the receiver's port file, and that the correction counter then reads "10 B",
     * one byte for each entry here.
     */
    private static final byte[] RTCM = {(byte) 0xD3, 0x00, 0x04, 0x3E, (byte) 0xD0, 0x00, 0x03, 0x11, 0x22, 0x33};

    private final AppHost host = new AppHost();
    private final TestCaster caster;

    /**
     * The caster is opened here rather than in a field initializer because its constructor throws
     * a checked exception.
     */
    public NtripJobsTest() throws Exception {
        caster = new TestCaster();
    }

    @After
    public void stop() throws Exception {
        // The host is stopped before the caster is closed, so the app is gone before its socket
        // loses the other end.
        host.stop();
        caster.close();
    }

    /**
     * Writes a profile straight to storage, pointed at the local caster on 127.0.0.1. Callers run
     * it before host.start, so the app finds the profile when it loads the list or scans for
     * auto-connect. Every stored profile uses the password "secret"; only the mountpoint, username
     * and auto-connect flag vary.
     */
    private NtripProfile storeProfile(String mountpoint, String username, boolean autoConnect) {
        NtripProfile profile = new NtripProfile();
        profile.setHost("127.0.0.1");
        profile.setPort(caster.port());
        profile.setMountpoint(mountpoint);
        profile.setUsername(username);
        profile.setPassword("secret");
        profile.setAutoConnect(autoConnect);
        new NtripProfileStorage(RuntimeEnvironment.getApplication()).save(profile);
        return profile;
    }

    /**
     * Reads the current value of the repository's live state. The caller must settle pending work
     * first, or the value can be stale.
     */
    private NtripState state() {
        return RtkRepository.getInstance().getNtripState().getValue();
    }

    private void setText(int id, String text) {
        ((TextView) host.view(id)).setText(text);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The floating button lives in the activity rather than in a fragment's view. The idle before
     * the click lets start-up work finish; the idle after it lets the navigation to the list
     * complete.
     */
    private void openNtripList() {
        idle();
        host.activity().findViewById(R.id.fabNtrip).performClick();
        idle();
    }

    @Test
    public void ntripProfileIsAddedEditedAndDeleted() {
        host.start();
        openNtripList();
        host.view(R.id.fabAddNtrip).performClick();
        idle();

        // The form is saved twice with missing fields to check the validation order. With nothing
        // filled in, only the host error shows; once a host is given, the mountpoint error shows
        // next.
        host.view(R.id.buttonSaveNtrip).performClick();
        assertEquals("Host is required", ((TextInputLayout) host.view(R.id.hostLayout)).getError());
        setText(R.id.inputHost, "caster.example");
        host.view(R.id.buttonSaveNtrip).performClick();
        assertEquals("Mountpoint is required", ((TextInputLayout) host.view(R.id.mountpointLayout)).getError());
        setText(R.id.inputMountpoint, "MP1");
        setText(R.id.inputUsername, "rover");
        setText(R.id.inputPassword, "secret");
        host.view(R.id.buttonSaveNtrip).performClick();
        idle();

        // The port field was never filled in, so the stored port of 2101 is the form's own
        // default. The current destination shows that a valid save returns to the list.
        List<NtripProfile> stored = new NtripProfileStorage(host.activity()).getAll();
        assertEquals(1, stored.size());
        assertEquals(2101, stored.get(0).getPort());
        assertEquals("rover", stored.get(0).getUsername());
        assertEquals(R.id.ntripListFragment, host.nav().getCurrentDestination().getId());

        // A tap on a row's more button opens its popup. Edit reloads the saved values into the
        // form, and the new port 2102 replaces the stored 2101.
        host.tapRow(R.id.ntripRecyclerView, 0, R.id.itemMoreNtrip);
        clickPopupItem(R.id.action_edit);
        assertEquals("MP1", ((TextView) host.view(R.id.inputMountpoint)).getText().toString());
        setText(R.id.inputPort, "2102");
        host.view(R.id.buttonSaveNtrip).performClick();
        idle();
        assertEquals(2102, new NtripProfileStorage(host.activity()).getAll().get(0).getPort());

        host.tapRow(R.id.ntripRecyclerView, 0, R.id.itemMoreNtrip);
        clickPopupItem(R.id.action_delete);
        // The delete dialog names the mountpoint of the profile being removed. Storage is empty
        // only after the positive button is pressed.
        assertTrue(dialogMessage().contains("Mountpoint: MP1"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new NtripProfileStorage(host.activity()).getAll().isEmpty());
    }

    @Test
    public void autoConnectIsHeldByOneProfileOnly() {
        // Both profiles start without the flag, so any flag the test finds is set through the
        // menu. Rows appear in the order stored: row 0 is MP1 and row 1 is MP2.
        storeProfile("MP1", "rover", false);
        storeProfile("MP2", "rover", false);
        host.start();
        openNtripList();

        // Choosing auto-connect on row 0 and then on row 1 must leave only MP2 flagged, because
        // setting the flag on one profile clears it on the other.
        host.tapRow(R.id.ntripRecyclerView, 0, R.id.itemMoreNtrip);
        clickPopupItem(R.id.action_auto_connect);
        host.tapRow(R.id.ntripRecyclerView, 1, R.id.itemMoreNtrip);
        clickPopupItem(R.id.action_auto_connect);

        List<NtripProfile> stored = new NtripProfileStorage(host.activity()).getAll();
        assertFalse(stored.get(0).isAutoConnect());
        assertTrue(stored.get(1).isAutoConnect());
    }

    @Test
    public void loadMountpointsReadsTheCastersSourceTable() {
        host.start();
        openNtripList();
        host.view(R.id.fabAddNtrip).performClick();
        idle();
        setText(R.id.inputHost, "127.0.0.1");
        setText(R.id.inputPort, String.valueOf(caster.port()));

        // Loading runs off the main thread, so the test waits for the result dialog instead of
        // asserting right away.
        host.view(R.id.btnLoadMountpoints).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // The caster's source table holds two mountpoints, and MP2 comes second, at index 1. After
        // the load, the button text goes back to its idle label.
        assertEquals("2 mountpoints loaded", dialogMessage());
        AutoCompleteTextView mountpoints = host.view(R.id.inputMountpoint);
        assertEquals(2, mountpoints.getAdapter().getCount());
        assertEquals("MP2", mountpoints.getAdapter().getItem(1));
        assertEquals("Load Mountpoints", ((TextView) host.view(R.id.btnLoadMountpoints)).getText().toString());
    }

    @Test
    public void loadMountpointsFromAnUnreachableCasterShowsTheError() throws Exception {
        // The caster is closed but its port is kept, so the load connects to a port with nothing
        // listening and gets "Connection refused". After the failure, the load button must be
        // enabled again.
        int closedPort = caster.port();
        caster.close();
        host.start();
        openNtripList();
        host.view(R.id.fabAddNtrip).performClick();
        idle();
        setText(R.id.inputHost, "127.0.0.1");
        setText(R.id.inputPort, String.valueOf(closedPort));

        host.view(R.id.btnLoadMountpoints).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertTrue(dialogMessage().contains("Connection refused"));
        assertTrue(host.view(R.id.btnLoadMountpoints).isEnabled());
    }

    @Test
    public void connectedProfileFeedsCorrectionsToTheReceiverAndGgaToTheCaster() throws Exception {
        // The device model, the serial-port path property and a stored X6 Pro receiver are all put
        // in place before host.start, so the app sees them when it starts. Data written to the
        // receiver lands in the port file, which readAll reads back.
        ShadowBuild.setModel("X6 Pro");
        File port = AppHost.portFile();
        System.setProperty("serialport.path", port.getPath());
        GnssReceiverJobsTest.storeReceiver("Rover", GnssReceiverType.X6_PRO_GNSS_RECEIVER, false);
        storeProfile("MP1", "rover", false);
        host.start();
        host.connectX6Pro(port);

        host.view(R.id.cardNtrip).performClick();
        idle();
        // With answers cleared, the connecting overlay can be checked while the connect is still
        // pending. Setting answers again lets the connect finish, and the app then moves to the
        // receiver status screen.
        caster.answers = false;
        // A tap on row 0 with no child view id starts the connect, rather than opening the row's
        // menu.
        host.tapRow(R.id.ntripRecyclerView, 0, 0);
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.ntripConnectingOverlay).getVisibility());
        assertEquals("127.0.0.1:" + caster.port(), host.text(R.id.tvNtripConnectingTitle));
        assertEquals("Connecting to MP1...", host.text(R.id.tvNtripConnectingSubtitle));
        caster.answers = true;
        waitFor(() -> host.nav().getCurrentDestination().getId() == R.id.gnssReceiverStatusFragment
                && caster.streaming());
        // The first request asks for the profile's mountpoint with an HTTP/1.0 GET line.
        assertTrue(caster.requests.get(0).startsWith("GET /MP1 HTTP/1.0\r\n"));

        // Correction bytes are forwarded to the receiver port and also counted on the status
        // screen.
        caster.send(RTCM);
        waitFor(() -> new String(readAll(port)).endsWith(new String(RTCM)));
        waitFor(() -> "10 B".equals(host.text(R.id.tvCorrectionData)));
        // The clock is advanced before the port sends, so that the rover's position reaches the
        // caster. The caster must then receive a $GPGGA sentence.
        advance(2000);
        AppHost.send(port);
        waitFor(() -> caster.fromRover().startsWith("$GPGGA,123519.00"));

        // The log screen is opened from the status card's menu and must show the connect message.
        // popBackStack returns to the status card so its menu can be used again for disconnect.
        host.view(R.id.itemMoreNtrip).performClick();
        clickPopupItem(R.id.action_log);
        assertTrue(host.text(R.id.logView).contains("Connected successfully"));
        host.nav().popBackStack();

        host.view(R.id.itemMoreNtrip).performClick();
        clickPopupItem(R.id.action_disconnect);
        assertEquals(NtripState.DISCONNECTED, state());
    }

    @Test
    public void cancelOnTheNtripOverlayStopsTheConnect() {
        // The caster is told not to answer, so the connect stays pending long enough to cancel it.
        // The wait for a recorded request shows that the client really reached the caster before
        // the cancel.
        caster.answers = false;
        storeProfile("MP1", "rover", false);
        host.start();
        openNtripList();

        host.tapRow(R.id.ntripRecyclerView, 0, 0);
        waitFor(() -> !caster.requests.isEmpty());
        host.activity().findViewById(R.id.btnCancelNtripConnecting).performClick();
        idle();

        assertEquals(NtripState.DISCONNECTED, state());
        assertEquals(View.GONE, host.activity().findViewById(R.id.ntripConnectingOverlay).getVisibility());
    }

    @Test
    public void listMenuAndFormDisconnectTheActiveProfile() {
        storeProfile("MP1", "rover", false);
        host.start();
        openNtripList();
        host.tapRow(R.id.ntripRecyclerView, 0, 0);
        waitFor(() -> state() == NtripState.CONNECTED);
        // The list is reopened after each connect because the connect can leave the list screen.
        openNtripList();

        host.tapRow(R.id.ntripRecyclerView, 0, R.id.itemMoreNtrip);
        clickPopupItem(R.id.action_disconnect);
        waitFor(() -> state() == NtripState.DISCONNECTED);

        host.tapRow(R.id.ntripRecyclerView, 0, 0);
        waitFor(() -> state() == NtripState.CONNECTED);
        openNtripList();
        host.tapRow(R.id.ntripRecyclerView, 0, R.id.itemMoreNtrip);
        clickPopupItem(R.id.action_edit);
        // Saving the form for the connected profile, even with no change, drops the connection.
        host.view(R.id.buttonSaveNtrip).performClick();
        idle();
        assertEquals(NtripState.DISCONNECTED, state());
    }

    @Test
    public void wrongCredentialsEndInTheErrorDialog() throws Exception {
        // The caster rejects the username "intruder", and the app shows the caster's status line
        // in the dialog text.
        storeProfile("MP1", "intruder", false);
        host.start();
        openNtripList();

        // The main looper waits until the client has failed, so ERROR is set while CONNECTING
        // is still queued.
        host.clickRow(R.id.ntripRecyclerView, 0, 0);
        waitWithoutLooper(() -> ShadowLog.getLogsForTag("RtkForegroundService").stream()
                .anyMatch(log -> "NTRIP connection error".equals(log.msg)));
        Thread.sleep(200);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // The state must end as ERROR, even though CONNECTING was queued before it, as the comment
        // above describes.
        assertEquals(NtripState.ERROR, state());
        assertEquals("Mountpoint connection failed: HTTP/1.0 401 Unauthorized", dialogMessage());
    }

    @Test
    public void flaggedProfileConnectsWhenServiceStarts() {
        // With the auto-connect flag stored, the service connects at start-up without any tap in
        // the UI.
        storeProfile("MP1", "rover", true);
        host.start();

        waitFor(() -> state() == NtripState.CONNECTED);
        // The first request carries a Basic Authorization header built from the stored profile's
        // credentials.
        assertTrue(caster.requests.get(0).contains("Authorization: Basic cm92ZXI6c2VjcmV0"));
    }

    /**
     * A read failure becomes an AssertionError, so the helper can sit inside a wait condition
     * without throwing a checked exception.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
