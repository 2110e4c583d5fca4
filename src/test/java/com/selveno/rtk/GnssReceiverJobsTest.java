/*
 * Robolectric tests of the receiver jobs, driven through AppHost as a user would: receivers are
 * stored with GnssReceiverStorage before start, rows and popup items are tapped, and NMEA comes
 * either from the shadowed LocationManager or from a temp file that stands for the serial or USB
 * line. Time-based steps are reached with advance, which runs the main looper clock, while waitFor
 * polls for work that other threads post. The device model set through ShadowBuild decides which
 * receiver types are offered, and each test ends with host.stop so the service releases its ports
 * before the next test.
 */
package com.selveno.rtk;

import static com.selveno.rtk.AppHost.EPOCH;
import static com.selveno.rtk.AppHost.advance;
import static com.selveno.rtk.AppHost.clickDialogButton;
import static com.selveno.rtk.AppHost.clickPopupItem;
import static com.selveno.rtk.AppHost.feedInternal;
import static com.selveno.rtk.AppHost.idle;
import static com.selveno.rtk.AppHost.nmea;
import static com.selveno.rtk.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtk.repository.RtkRepository.ConnectionState;
import com.selveno.rtk.service.GnssReceiver;
import com.selveno.rtk.service.GnssReceiverStorage;
import com.selveno.rtk.service.GnssReceiverType;
import com.selveno.rtklib.enums.LocationSource;
import com.selveno.rtklib.gnssReceiver.RT8GnssReceiver;
import com.selveno.rtklib.gnssReceiver.X6ProGnssReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Instant;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GnssReceiverJobsTest {

    /**
     * A new host per test; each start resets the repository singleton and the receivers' parsers.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs even after a failed assertion, so an open port or server does not leak into the next
     * test.
     */
    @After
    public void stopApp() {
        host.stop();
    }

    /**
     * Saved before host.start, so the list screen shows it from the first frame; baudrate 115200
     * and GGA as location source are fixed for every caller.
     */
    static GnssReceiver storeReceiver(String name, GnssReceiverType type, boolean autoConnect) {
        GnssReceiver receiver = new GnssReceiver();
        receiver.setName(name);
        receiver.setGnssReceiverType(type);
        receiver.setBaudrate(115200);
        receiver.setLocationSource(LocationSource.GGA);
        receiver.setAutoConnect(autoConnect);
        new GnssReceiverStorage(RuntimeEnvironment.getApplication()).save(receiver);
        return receiver;
    }

    /**
     * Reads the repository instance created by the current start.
     */
    private ConnectionState state() {
        return RtkRepository.getInstance().getConnectionState().getValue();
    }

    @Test
    public void receiverProfileIsAddedEditedShownAndDeleted() {
        // With this model the form offers two types and preselects X6 Pro.
        ShadowBuild.setModel("X6 Pro");
        host.start();
        host.activity().findViewById(R.id.fabAddGnssReceiver).performClick();
        idle();
        assertEquals(R.id.gnssReceiverFormFragment, host.nav().getCurrentDestination().getId());
        // On adding, the name field takes focus and the soft keyboard opens.
        assertTrue(host.view(R.id.inputName).isFocused());
        assertTrue(shadowOf((InputMethodManager) host.activity()
                .getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        AutoCompleteTextView type = host.view(R.id.inputGnssReceiverType);
        assertEquals(2, type.getAdapter().getCount());
        assertEquals("X6 Pro", type.getText().toString());
        host.view(R.id.buttonSaveReceiver).performClick();
        // Saving with an empty name sets this error on the layout.
        assertEquals("Name is required", ((TextInputLayout) host.view(R.id.nameLayout)).getError());

        ((TextView) host.view(R.id.inputName)).setText("Rover");
        type.setText("Internal GNSS", false);
        // setText with filtering off fires no item-click listener, so the test calls it by hand
        // with position 1, the second of the two entries.
        type.getOnItemClickListener().onItemClick(null, null, 1, 1);
        // The internal receiver has no baudrate, so its field is hidden.
        assertEquals(View.GONE, host.view(R.id.baudrateLayout).getVisibility());
        ((TextView) host.view(R.id.inputAntennaHeight)).setText("1.8");
        host.view(R.id.buttonSaveReceiver).performClick();
        idle();

        List<GnssReceiver> stored = new GnssReceiverStorage(host.activity()).getAll();
        assertEquals(1, stored.size());
        assertEquals(GnssReceiverType.INTERNAL_GNSS_RECEIVER, stored.get(0).getGnssReceiverType());
        assertEquals(1.8, stored.get(0).getAntennaHeight(), 0);
        assertEquals(LocationSource.GGA, stored.get(0).getLocationSource());

        host.tapRow(R.id.gnssReceiverRecyclerView, 0, R.id.itemMoreGnssReceiver);
        clickPopupItem(R.id.action_edit);
        assertEquals("Rover", ((TextView) host.view(R.id.inputName)).getText().toString());
        // On editing, unlike adding, the name field is not focused.
        assertFalse(host.view(R.id.inputName).isFocused());
        ((TextView) host.view(R.id.inputName)).setText("Base");
        host.view(R.id.buttonSaveReceiver).performClick();
        idle();
        assertEquals("Base", new GnssReceiverStorage(host.activity()).getAll().get(0).getName());

        host.tapRow(R.id.gnssReceiverRecyclerView, 0, R.id.itemMoreGnssReceiver);
        clickPopupItem(R.id.action_info);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Type: Internal GNSS"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        host.tapRow(R.id.gnssReceiverRecyclerView, 0, R.id.itemMoreGnssReceiver);
        clickPopupItem(R.id.action_delete);
        // The delete item only asks; the receiver stays stored until the dialog is confirmed.
        assertEquals(1, new GnssReceiverStorage(host.activity()).getAll().size());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new GnssReceiverStorage(host.activity()).getAll().isEmpty());
        assertEquals(View.VISIBLE, host.view(R.id.emptyStateView).getVisibility());
    }

    @Test
    public void autoConnectIsHeldByOneReceiverOnly() {
        storeReceiver("A", GnssReceiverType.INTERNAL_GNSS_RECEIVER, false);
        storeReceiver("B", GnssReceiverType.INTERNAL_GNSS_RECEIVER, false);
        host.start();

        // Turning auto-connect on for A and then for B must leave it only on B.
        host.tapRow(R.id.gnssReceiverRecyclerView, 0, R.id.itemMoreGnssReceiver);
        clickPopupItem(R.id.action_auto_connect);
        host.tapRow(R.id.gnssReceiverRecyclerView, 1, R.id.itemMoreGnssReceiver);
        clickPopupItem(R.id.action_auto_connect);

        List<GnssReceiver> stored = new GnssReceiverStorage(host.activity()).getAll();
        assertFalse(stored.get(0).isAutoConnect());
        assertTrue(stored.get(1).isAutoConnect());
    }

    @Test
    public void internalReceiverConnectsFromLocationManagerNmea() {
        storeReceiver("Phone", GnssReceiverType.INTERNAL_GNSS_RECEIVER, false);
        host.start();

        host.connectInternal();
        feedInternal(EPOCH);

        // GGA fix quality 4 is RTK fixed in NMEA; 6 used matches the four GPS plus two GLONASS ids
        // of the two GSA sentences, and 7 in view the five GPGSV plus two GLONASS entries.
        assertEquals("RTK Fixed", host.text(R.id.tvFixQuality));
        assertEquals("6", host.text(R.id.tvSatUsed));
        assertEquals("7", host.text(R.id.tvSatInView));
        assertEquals(View.VISIBLE, host.view(R.id.tvNoNtripSupport).getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix time 50 ms past the epoch's 12:35:19 shows up in the UTC field as "123519.05" once
        // the epoch is fed again.
        fix.setTime(Instant.parse("2026-12-18T12:35:19.050Z").toEpochMilli());
        shadowOf(host.activity().getSystemService(LocationManager.class)).simulateLocation(fix);
        host.view(R.id.cardLocation).performClick();
        feedInternal(EPOCH);
        assertEquals("123519.05", host.text(R.id.tvUtcTime));
    }

    @Test
    public void x6ProConnectsThroughSerialPort() throws Exception {
        ShadowBuild.setModel("X6 Pro");
        File port = AppHost.portFile();
        System.setProperty("serialport.path", port.getPath());
        storeReceiver("Rover", GnssReceiverType.X6_PRO_GNSS_RECEIVER, false);
        host.start();

        // Tapping the row connects; the overlay first reports powering on.
        host.tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.connectingOverlay).getVisibility());
        assertEquals("X6 Pro · Rover", host.text(R.id.tvConnectingTitle));
        assertEquals("Powering on...", host.text(R.id.tvConnectingSubtitle));

        // After 2000 ms the job moves on to waiting for data.
        advance(2000);
        assertEquals("Waiting for data...", host.text(R.id.tvConnectingSubtitle));
        AppHost.send(port);
        host.awaitStatusScreen();
        // The first epoch brings up the status screen; a second one is sent once it is shown, and
        // the test waits until it displays RTK Fixed.
        AppHost.send(port);
        waitFor(() -> "RTK Fixed".equals(host.text(R.id.tvFixQuality)));
        assertEquals(View.GONE, host.activity().findViewById(R.id.connectingOverlay).getVisibility());
        assertEquals("Connected", host.text(R.id.gnssReceiverStatusView));
    }

    /** The system's USB permission dialog: it keeps the request for the test to answer. */
    @Implements(UsbManager.class)
    public static class ShadowAskedUsbManager extends ShadowUsbManager {
        /**
         * Holds the PendingIntent of the latest permission request; the test sends it to answer
         * the dialog.
         */
        static PendingIntent request;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            request = pendingIntent;
        }
    }

    private static void attachUsbDevice(boolean granted) {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The device gets only a name; the granted flag decides whether the app must ask for
        // access.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf(usb).addOrUpdateUsbDevice(device, granted);
    }

    @Test
    @Config(shadows = ShadowAskedUsbManager.class)
    public void rt8ConnectsThroughUsbOnceAccessIsGranted() throws Exception {
        ShadowBuild.setModel("RT8");
        File port = AppHost.portFile();
        System.setProperty("usbserial.path", port.getPath());
        attachUsbDevice(false);
        storeReceiver("Rover", GnssReceiverType.RT8_GNSS_RECEIVER, false);
        host.start();

        host.tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        assertEquals("RT8 · Rover", host.text(R.id.tvConnectingTitle));
        // After 4000 ms the app has asked for USB access; the grant is then answered through the
        // kept request with EXTRA_PERMISSION_GRANTED true.
        advance(4000);
        ShadowAskedUsbManager.request.send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertTrue(RT8GnssReceiver.isPortOpen());
        AppHost.send(port);
        host.awaitStatusScreen();
        AppHost.send(port);
        waitFor(() -> "RTK Fixed".equals(host.text(R.id.tvFixQuality)));
    }

    @Test
    public void rt8PortThatFailsToOpenIsReleased() throws Exception {
        ShadowBuild.setModel("RT8");
        // A path under a regular file cannot exist, so opening the port fails while access is
        // already granted.
        System.setProperty("usbserial.path", new File(AppHost.portFile(), "missing").getPath());
        attachUsbDevice(true);
        storeReceiver("Rover", GnssReceiverType.RT8_GNSS_RECEIVER, false);
        host.start();

        host.tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        advance(4000);

        // The failed open ends in ERROR and the port is reported closed.
        assertEquals(ConnectionState.ERROR, state());
        assertFalse(RT8GnssReceiver.isPortOpen());
    }

    @Test
    public void portWithoutNmeaEndsInErrorDialog() throws Exception {
        ShadowBuild.setModel("X6 Pro");
        System.setProperty("serialport.path", AppHost.portFile().getPath());
        storeReceiver("Rover", GnssReceiverType.X6_PRO_GNSS_RECEIVER, false);
        host.start();

        host.tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        // The port file stays empty: after 2000 ms the job waits for data, and 3000 ms later, 5000
        // ms in all, it gives up with the error dialog and closes the port.
        advance(2000);
        assertEquals("Waiting for data...", host.text(R.id.tvConnectingSubtitle));
        advance(3000);

        assertEquals(ConnectionState.ERROR, state());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No NMEA data received. Check baudrate or wiring.", message.getText().toString());
        assertFalse(X6ProGnssReceiver.isPortOpen());
    }

    @Test
    public void cancelWhilePoweringOnStaysCancelled() throws Exception {
        ShadowBuild.setModel("X6 Pro");
        File port = AppHost.portFile();
        // The port already holds an epoch, so only the cancel can keep the job from connecting.
        AppHost.send(port);
        System.setProperty("serialport.path", port.getPath());
        storeReceiver("Rover", GnssReceiverType.X6_PRO_GNSS_RECEIVER, false);
        host.start();

        host.tapRow(R.id.gnssReceiverRecyclerView, 0, 0);
        assertEquals("Powering on...", host.text(R.id.tvConnectingSubtitle));
        host.activity().findViewById(R.id.btnCancelConnecting).performClick();
        // 6000 ms passes both the 2000 ms power-on and the 3000 ms data wait seen in the tests
        // above, yet the state stays DISCONNECTED and the list screen stays current.
        advance(6000);

        assertEquals(ConnectionState.DISCONNECTED, state());
        assertFalse(X6ProGnssReceiver.isPortOpen());
        assertEquals(R.id.gnssReceiverListFragment, host.nav().getCurrentDestination().getId());
    }

    @Test
    public void statusScreenOpensLocationSatellitesMapLogAndDisconnects() {
        storeReceiver("Phone", GnssReceiverType.INTERNAL_GNSS_RECEIVER, false);
        host.start();
        host.connectInternal();
        feedInternal(EPOCH);
        ViewGroup trail = host.activity().findViewById(R.id.breadcrumbContainer);
        // The breadcrumb's third entry is the receiver name, the fourth the opened detail screen.
        assertEquals("Phone", ((TextView) trail.getChildAt(2)).getText().toString());

        host.view(R.id.cardLocation).performClick();
        // 4807.0380 N in the GGA is 48 degrees plus 7.038 minutes, 7.038 / 60 = 0.1173, hence
        // 48.117300.
        assertEquals("48.117300 °", ((TextView) host.view(R.id.tvLat)).getText().toString());
        assertEquals("Location", ((TextView) trail.getChildAt(3)).getText().toString());
        host.nav().popBackStack();

        host.view(R.id.cardSatellites).performClick();
        // Time is advanced before feeding so the satellite screen takes the new epoch.
        advance(1100);
        feedInternal(EPOCH);
        // 6 used of 7 in view, with fix type 3 from the GSA sentences shown as 3D Fix.
        assertEquals("6/7 · 3D Fix", ((TextView) host.view(R.id.tvSummary)).getText().toString());
        ChipGroup chips = host.view(R.id.chipGroupConstellations);
        // One chip per constellation, GPS and GLONASS; picking the second leaves five satellites,
        // the count of the GPGSV sentences.
        assertEquals(2, chips.getChildCount());
        RecyclerView satellites = host.view(R.id.satelliteRecyclerView);
        assertEquals(7, satellites.getAdapter().getItemCount());
        ((Chip) chips.getChildAt(1)).performClick();
        idle();
        assertEquals(5, satellites.getAdapter().getItemCount());
        host.nav().popBackStack();

        host.view(R.id.cardMap).performClick();
        assertEquals(R.id.mapFragment, host.nav().getCurrentDestination().getId());
        host.nav().popBackStack();

        host.view(R.id.itemMoreGnssReceiver).performClick();
        clickPopupItem(R.id.action_log);
        // The log screen holds the connect message with the receiver's name.
        assertTrue(((TextView) host.view(R.id.logView)).getText().toString().contains("Connecting to \"Phone\""));
        host.nav().popBackStack();

        host.view(R.id.itemMoreGnssReceiver).performClick();
        clickPopupItem(R.id.action_disconnect);
        assertEquals(ConnectionState.DISCONNECTED, state());
        assertEquals(R.id.gnssReceiverListFragment, host.nav().getCurrentDestination().getId());
    }

    @Test
    public void locationScreenEstimatesAccuracyFromDop() {
        storeReceiver("Phone", GnssReceiverType.INTERNAL_GNSS_RECEIVER, false);
        host.start();
        host.connectInternal();
        host.view(R.id.cardLocation).performClick();

        // Only the GGA and a GSA with new DOP values are fed, with no GST, so the screen shows
        // PDOP 2.40 and an estimated vertical accuracy of 8.00 m.
        feedInternal(EPOCH[0], nmea("GNGSA,A,3,04,05,09,12,,,,,,,,,2.4,0.9,1.6,1"));

        assertEquals("2.40", ((TextView) host.view(R.id.tvPdop)).getText().toString());
        assertEquals("8.00 m (est.)", ((TextView) host.view(R.id.tvVerticalAccuracy)).getText().toString());
    }

    @Test
    public void flaggedReceiverConnectsWhenServiceStarts() {
        // Stored with auto-connect on, the receiver reaches LISTENING during start without any
        // tap.
        storeReceiver("Phone", GnssReceiverType.INTERNAL_GNSS_RECEIVER, true);
        host.start();

        assertEquals(ConnectionState.LISTENING, state());
    }

    @Test
    public void unknownModelOffersOnlyInternalReceiver() {
        // With a model that matches no external receiver, the form offers the internal receiver
        // alone and nothing is connected.
        ShadowBuild.setModel("Pixel 8");
        host.start();
        host.activity().findViewById(R.id.fabAddGnssReceiver).performClick();
        idle();

        AutoCompleteTextView type = host.view(R.id.inputGnssReceiverType);
        assertEquals(1, type.getAdapter().getCount());
        assertEquals("Internal GNSS", type.getText().toString());
        assertNull(RtkRepository.getInstance().getActiveGnssReceiverId().getValue());
    }
}
