/*
 * Robolectric tests for the settings screen and the features it switches on in the foreground
 * service. These features are the TCP server, the mock location, the location broadcast, the
 * status overlay, start at boot, the notification and the stop button. Most tests set
 * SettingsStorage before host.start, then connect the internal receiver and feed it the EPOCH
 * sentences. MockLocationHost replaces LocationManager here: it passes test-provider locations on
 * as real ones, and it throws on test-provider calls while mockAppSelected is false. The static
 * flag is shared across tests, so stop restores it, closes any settings screen that was opened,
 * and stops the host.
 */
package com.selveno.rtk;

import static com.selveno.rtk.AppHost.EPOCH;
import static com.selveno.rtk.AppHost.clickDialogButton;
import static com.selveno.rtk.AppHost.feedInternal;
import static com.selveno.rtk.AppHost.idle;
import static com.selveno.rtk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.selveno.rtk.receiver.BootReceiver;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.repository.RtkRepository.ConnectionState;
import com.selveno.rtk.service.GnssReceiverType;
import com.selveno.rtk.service.OverlayTapAction;
import com.selveno.rtk.service.RtkForegroundService;
import com.selveno.rtk.service.SettingsStorage;
import com.selveno.rtk.ui.SettingsActivity;
import com.selveno.rtklib.output.LocationIntent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MockLocationHost.class)
public class SettingsJobsTest {

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStorage settings = new SettingsStorage(app);
    /**
     * This stays null unless a test opens settings, so stop only tears down the screen when it
     * exists.
     */
    private ActivityController<SettingsActivity> settingsScreen;

    @After
    public void stop() {
        // The flag is static. Without this reset, a false value would carry into the next test run
        // in the same process.
        MockLocationHost.mockAppSelected = true;
        if (settingsScreen != null) settingsScreen.pause().stop().destroy();
        host.stop();
    }

    /**
     * The settings button only asks the system to start SettingsActivity. The test checks the
     * started intent and then builds the activity from that intent by hand.
     */
    private SettingsActivity openSettings() {
        host.activity().findViewById(R.id.buttonSettings).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        return settingsScreen.get();
    }

    /**
     * Binding port 0 lets the system pick a free port. try-with-resources closes the probe, which
     * leaves the port free for the app to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * A stored internal receiver, then host start, then connect: most feed-based tests need this
     * setup.
     */
    private void connectInternalReceiver() {
        GnssReceiverJobsTest.storeReceiver("Phone", GnssReceiverType.INTERNAL_GNSS_RECEIVER, false);
        host.start();
        host.connectInternal();
    }

    /** The overlay widgets among the windows on screen. */
    private static List<View> overlayViews() {
        // Only windows that contain the overlay's fix text count. Other windows on screen are
        // ignored.
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        List<View> overlays = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (window.findViewById(R.id.overlayFixText) != null) overlays.add(window);
        }
        return overlays;
    }

    @Test
    public void everyControlPersistsAndIsApplied() throws Exception {
        int port = freePort();
        host.start();
        SettingsActivity screen = openSettings();

        ((CompoundButton) screen.findViewById(R.id.switchAutoStartService)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.switchLocationIntent)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.switchTcpServer)).setChecked(true);
        // The TCP status line confirms that the server started once its switch was turned on.
        waitFor(() -> "Running · 0 client(s) connected".equals(
                ((TextView) screen.findViewById(R.id.tvTcpStatus)).getText().toString()));
        ((RadioButton) screen.findViewById(R.id.radioOverlayTapExpand)).setChecked(true);
        // The port field is focused before the new port is typed. The stored port is only checked
        // after the screen is destroyed, which is when the test expects it saved.
        TextView portField = screen.findViewById(R.id.inputTcpPort);
        assertTrue(portField.requestFocus());
        portField.setText(String.valueOf(port));

        assertTrue(settings.isAutoStartServiceEnabled());
        assertTrue(settings.isLocationIntentEnabled());
        assertTrue(settings.isTcpServerEnabled());
        assertEquals(OverlayTapAction.EXPAND_DETAILS, settings.getOverlayTapAction());

        settingsScreen.pause().stop().destroy();
        assertEquals(port, settings.getTcpServerPort());
        // The server is expected to end up listening on the new port. The loop keeps trying until
        // a plain socket connect succeeds.
        waitFor(() -> {
            try (Socket client = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // A fresh settings screen must show the stored switch, port and tap action again.
        SettingsActivity again = openSettings();
        assertTrue(((CompoundButton) again.findViewById(R.id.switchTcpServer)).isChecked());
        assertEquals(String.valueOf(port), ((TextView) again.findViewById(R.id.inputTcpPort)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.radioOverlayTapExpand)).isChecked());
    }

    @Test
    public void themeChoiceIsStoredAndAppliedAtOnce() {
        host.start();
        SettingsActivity screen = openSettings();

        ((RadioButton) screen.findViewById(R.id.radioThemeDark)).setChecked(true);
        idle();

        // The stored theme value 2 equals AppCompatDelegate.MODE_NIGHT_YES, and that mode becomes
        // the default night mode at once.
        assertEquals(2, settings.getThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void tcpClientsGetEachSentenceOnceAfterAReconnect() throws Exception {
        int port = freePort();
        settings.setTcpServerEnabled(true);
        settings.setTcpServerPort(port);
        connectInternalReceiver();
        // The receiver is stopped and then connected again from its list, so the TCP server has
        // seen a reconnect before a client attaches.
        host.service().stopGnssReceiverConnection();
        host.nav().popBackStack();
        idle();
        host.tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        waitFor(() -> RtkRepository.getInstance().getConnectionState().getValue() == ConnectionState.LISTENING);

        try (Socket client = new Socket("127.0.0.1", port)) {
            // The feed waits for the server to count the client. Otherwise the sentences could go
            // out before the client is registered.
            waitFor(() -> host.service().getTcpConnectedClients().getValue() == 1);
            feedInternal(EPOCH[0], EPOCH[1]);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // Each sentence must arrive once, in order. If a second copy were sent after the
            // reconnect, the second readLine would see EPOCH[0] again.
            assertEquals(EPOCH[0], in.readLine());
            assertEquals(EPOCH[1], in.readLine());
        }
    }

    @Test
    public void mockLocationReachesLocationManager() {
        settings.setMockLocationEnabled(true);
        connectInternalReceiver();

        feedInternal(EPOCH);

        // MockLocationHost hands the test-provider location to the shadow, so the last known GPS
        // location is the app's fix, flagged as mock.
        android.location.Location mock = app.getSystemService(LocationManager.class)
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        assertTrue(mock.isMock());
        assertEquals(48.1173, mock.getLatitude(), 1e-9);
        assertEquals(592.3, mock.getAltitude(), 1e-9);
        assertEquals(0.02f, mock.getAccuracy(), 1e-6);
    }

    @Test
    public void mockLocationLeftOnAfterTheAppIsNoLongerChosenLeavesTheRestWorking() {
        settings.setMockLocationEnabled(true);
        // While the flag is false, every test-provider call throws SecurityException. The fix
        // quality must still reach the screen.
        MockLocationHost.mockAppSelected = false;
        connectInternalReceiver();

        feedInternal(EPOCH);

        assertEquals("RTK Fixed", host.text(R.id.tvFixQuality));
    }

    @Test
    public void mockLocationSwitchSendsToDeveloperOptionsWhenAppIsNotChosen() {
        MockLocationHost.mockAppSelected = false;
        host.start();
        SettingsActivity screen = openSettings();

        CompoundButton mock = screen.findViewById(R.id.switchMockLocation);
        // With the app not chosen, the switch turns itself off and nothing is stored. The dialog's
        // positive button opens the developer options screen.
        mock.setChecked(true);

        assertFalse(mock.isChecked());
        assertFalse(settings.isMockLocationEnabled());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Choose \"RTK\" there"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void locationIntentBroadcastCarriesTheFix() {
        settings.setLocationIntentEnabled(true);
        connectInternalReceiver();

        // A fix goes out with the satellites of the epoch before it.
        feedInternal(EPOCH);
        feedInternal(EPOCH);

        // Several broadcasts can go out, so the loop keeps the last one with the location action.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (LocationIntent.ACTION_RTK_LOCATION.equals(intent.getAction())) last = intent;
        }
        assertEquals(48.1173, last.getDoubleExtra(LocationIntent.EXTRA_LAT, 0), 1e-9);
        assertEquals(4, last.getIntExtra(LocationIntent.EXTRA_FIX_QUALITY, 0));
        assertEquals(7, last.getIntExtra(LocationIntent.EXTRA_SATELLITES_IN_VIEW, 0));
        assertEquals(0.03, last.getDoubleExtra(LocationIntent.EXTRA_VERTICAL_ACCURACY, 0), 1e-9);
    }

    @Test
    public void statusOverlayShowsUpdatesExpandsAndIsRemoved() {
        ShadowSettings.setCanDrawOverlays(true);
        settings.setStatusOverlayEnabled(true);
        settings.setOverlayTapAction(OverlayTapAction.EXPAND_DETAILS);
        connectInternalReceiver();
        // The second feed supplies the satellite counts that the overlay shows.
        feedInternal(EPOCH);
        feedInternal(EPOCH);

        View overlay = overlayViews().get(0);
        assertEquals("RTK Fixed · 0.02 m",
                ((TextView) overlay.findViewById(R.id.overlayFixText)).getText().toString());
        assertEquals("Satellites: 6/7",
                ((TextView) overlay.findViewById(R.id.overlayDetailSats)).getText().toString());
        // Because the tap action is set to expand details, a tap on the overlay shows its details
        // instead of opening the app.
        overlay.performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.overlayDetailsContainer).getVisibility());

        overlay.findViewById(R.id.overlayOpenAppButton).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity screen = openSettings();
        ((CompoundButton) screen.findViewById(R.id.switchStatusOverlay)).setChecked(false);
        // Turning the switch off removes every overlay window.
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void overlayTapOpensTheAppWhenThatIsTheAction() {
        ShadowSettings.setCanDrawOverlays(true);
        settings.setStatusOverlayEnabled(true);
        host.start();

        // No tap action is set here, so the tap opens MainActivity. The intent needs
        // FLAG_ACTIVITY_NEW_TASK because it starts from outside an activity.
        overlayViews().get(0).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutoStart() {
        // Without auto-start, boot starts nothing. After the setting is enabled, the same
        // broadcast starts the foreground service.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        settings.setAutoStartServiceEnabled(true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(RtkForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationShowsTheStatusAndOpensTheApp() {
        connectInternalReceiver();
        feedInternal(EPOCH);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The service's notification has id 1. Its text combines fix quality, accuracy, receiver
        // name and NTRIP state, and tapping it opens MainActivity.
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Fix: RTK Fixed · H.Acc: 0.02 m · GNSS Receiver: Phone · NTRIP: ready to connect",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stopInTheHeaderStopsServiceAndClosesApp() {
        host.start();

        // A single tap both stops the service and finishes the main activity.
        host.activity().findViewById(R.id.buttonStopService).performClick();

        assertEquals(RtkForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(host.activity().isFinishing());
    }
}
