/*
 * Runs an Android foreground service that owns one selected GNSS receiver (internal, X6 Pro or
 * RT8), an NTRIP client and the position outputs: mock location, an NMEA TCP server, a location
 * intent broadcast and a status overlay. Bound clients get the instance through LocalBinder and
 * call connectGnssReceiver and connectNtrip. A USB receiver goes through power on, a warm-up
 * delay, port open and listening, then waits for its first NMEA sentence before the state becomes
 * LISTENING and UBX configuration is sent. Receiver callbacks feed the process-wide RtkRepository,
 * whose LiveData the service observes to rebuild the notification and overlay. NTRIP correction
 * bytes are written into the open USB port, GGA sentences go back to the caster, and onDestroy
 * unwinds it all.
 */
package com.selveno.rtk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;
import com.selveno.rtk.repository.RtkRepository;
import com.selveno.rtklib.enums.LocationSource;
import com.selveno.rtklib.exception.RtkException;
import com.selveno.rtklib.gnssReceiver.InternalGnssReceiver;
import com.selveno.rtklib.gnssReceiver.RT8GnssReceiver;
import com.selveno.rtklib.gnssReceiver.X6ProGnssReceiver;
import com.selveno.rtklib.interfaces.LocationListener;
import com.selveno.rtklib.interfaces.NmeaListener;
import com.selveno.rtklib.interfaces.NtripConnectionListener;
import com.selveno.rtklib.interfaces.NtripSourceTableListener;
import com.selveno.rtklib.interfaces.RawDataListener;
import com.selveno.rtklib.interfaces.TcpServerListener;
import com.selveno.rtklib.interfaces.UbxListener;
import com.selveno.rtklib.interfaces.UsbPortListener;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.ntrip.NtripClient;
import com.selveno.rtklib.ntrip.NtripMountpoint;
import com.selveno.rtklib.output.LocationIntent;
import com.selveno.rtklib.output.MockLocationProvider;
import com.selveno.rtklib.output.NmeaTcpServer;
import com.selveno.rtklib.satellite.SatelliteStatus;
import com.selveno.rtklib.ubx.UbxCommands;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Every receiver operation below switches on activeGnssReceiver and calls the static API of the
 * matching receiver class, so until selectGnssReceiver has run, most methods return early, record
 * a "no receiver selected" error, or do nothing.
 */
public class RtkForegroundService extends Service {

    private static final String TAG = "RtkForegroundService";
    private static final String CHANNEL_ID = "rtk_service_channel";
    /**
     * The same id is used by startForeground and by every later notify call, so each update
     * replaces the single foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Time to wait after powering on before opening the port. */
    private static final long GNSS_RECEIVER_WARMUP_DELAY_MS = 2000;

    /** The RT8 receiver gets a longer warm-up delay than the X6 Pro. */
    private static final long RT8_WARMUP_DELAY_MS = 4000;

    private static final long X6_PRO_WARMUP_DELAY_MS = 2000;

    /** Timeout to wait for NMEA data after starting listening (detects wrong baudrate). */
    private static final long NMEA_VERIFICATION_TIMEOUT_MS = 3000;

    /** Delay between UBX configuration commands. */
    private static final long UBX_CONFIG_STEP_DELAY_MS = 300;

    /** Minimum interval between repeated NTRIP log messages. */
    private static final long NTRIP_LOG_THROTTLE_MS = 2000;

    /**
     * One server object lives as long as the service; startTcpServer changes its port and restarts
     * it rather than creating a new one, so tcpBroadcastListener always broadcasts through this
     * instance.
     */
    private final NmeaTcpServer nmeaTcpServer = new NmeaTcpServer();
    /**
     * These two values mirror the server's state for bound clients and the overlay. They are
     * written with postValue, which MutableLiveData accepts from any thread, so the server
     * callbacks can update them wherever they run.
     */
    private final MutableLiveData<Boolean> tcpServerRunning = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> tcpConnectedClients = new MutableLiveData<>(0);

    private final IBinder binder = new LocalBinder();
    /**
     * The repository is a singleton whose state outlives this service, which is why onDestroy
     * resets the connection and NTRIP states and why onStartCommand checks them before
     * auto-connecting.
     */
    private final RtkRepository repository = RtkRepository.getInstance();
    private final NtripClient ntripClient = new NtripClient();
    /**
     * Carries every delayed step: the warm-up post, the NMEA verification timeout and the spaced
     * UBX commands. removeCallbacksAndMessages(null) in stopGnssReceiverConnection and onDestroy
     * therefore cancels all of them at once, including UBX steps that have not been sent yet.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written only by selectGnssReceiver; it stays null until the first selection.
     */
    private GnssReceiverType activeGnssReceiver;
    private MockLocationProvider mockLocationProvider;
    private LocationIntent locationIntent;
    private StatusOverlayManager statusOverlayManager;
    /**
     * Both timestamps start at 0, so the first correction chunk and the first forwarded GGA are
     * always logged, because now minus 0 is far above the 2000 ms throttle.
     */
    private long lastNtripCorrectionLogTime = 0;
    private long lastGgaLogTime = 0;
    /**
     * -1 means no server is configured. applyOutputSettings compares the stored port with this
     * value to decide whether the server must be restarted.
     */
    private int activeTcpPort = -1;

    /**
     * A single instance is kept so that removeNmeaListener in wireGnssReceiverListeners can find
     * it by identity and take it off before it is added again.
     */
    private final NmeaListener tcpBroadcastListener = new NmeaListener() {
        @Override
        public void onNmeaSentence(String sentence) {
            // Sentences that arrive while the server is stopped are dropped, not queued.
            if (nmeaTcpServer.isRunning()) {
                nmeaTcpServer.broadcast(sentence);
            }
        }

        @Override
        public void onError(Throwable t) {
            // Not relevant for broadcasting.
        }
    };

    /**
     * Both fields are non-null only while a baudrate check is pending; cancelNmeaVerification
     * clears them together, so a late sentence or a late timeout finds nothing left to act on.
     */
    private NmeaListener nmeaVerificationListener;
    private Runnable nmeaVerificationTimeoutRunnable;

    /** Rebuild the status notification whenever any of the relevant sources change. */
    private final Observer<Object> notificationUpdater = value -> {
        updateStatusNotification();
        updateStatusOverlay();
    };

    /**
     * Refreshes only the overlay, because TCP server state is not part of the notification text.
     */
    private final Observer<Object> overlayOutputUpdater = value -> updateStatusOverlay();

    /**
     * onBind returns this binder, so in-process clients get the service object itself and call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public RtkForegroundService getService() {
            return RtkForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static receiver classes get this service as their context before anything else uses
        // them. The output objects are created next, so that applyOutputSettings can start them
        // straight away.
        X6ProGnssReceiver.init(this);
        RT8GnssReceiver.init(this);
        InternalGnssReceiver.init(this);
        createNotificationChannel();
        mockLocationProvider = new MockLocationProvider(this);
        locationIntent = new LocationIntent(this);
        statusOverlayManager = new StatusOverlayManager(this);
        applyOutputSettings();
        // The observeForever registrations have no lifecycle owner, so they keep the service
        // referenced until onDestroy removes them. LiveData that already holds a value delivers it
        // at once, so the notification and overlay refresh right after creation.
        observeStatusForNotification();
        tcpServerRunning.observeForever(overlayOutputUpdater);
        tcpConnectedClients.observeForever(overlayOutputUpdater);
        Log.d(TAG, "onCreate");
    }

    /**
     * Syncs the position-output features (Mock Location, TCP server, Android Location Intent
     * broadcast and status overlay) from {@link SettingsStorage}. The TCP server is only
     * restarted when it isn't running or its port changed.
     */
    public void applyOutputSettings() {
        // Settings are read fresh on each call, so values saved since the previous call take
        // effect here.
        final SettingsStorage settings = new SettingsStorage(this);

        if (settings.isMockLocationEnabled()) {
            try {
                mockLocationProvider.start();
            } catch (RtkException e) {
                // Without mock location rights only this output stays off.
                Log.e(TAG, "Mock location could not start", e);
            }
        } else {
            mockLocationProvider.stop();
        }

        if (settings.isTcpServerEnabled()) {
            final int port = settings.getTcpServerPort();
            // Example: enabled with port 5000 while the server already runs on 5000 leaves the
            // server and its connected clients alone; a stored port of 5001 stops it and starts it
            // again on 5001.
            if (!nmeaTcpServer.isRunning() || port != activeTcpPort) {
                startTcpServer(port);
            }
        } else {
            stopTcpServer();
        }

        // The location intent only gets an enabled flag, while the mock provider and TCP server
        // are started or stopped.
        locationIntent.setEnabled(settings.isLocationIntentEnabled());
        statusOverlayManager.setTapAction(settings.getOverlayTapAction());
        // The overlay is shown only when both the setting and the system overlay permission hold,
        // so a revoked permission hides it even though the setting stays on. updateStatusOverlay
        // runs after show because it returns early while the overlay is hidden.
        if (settings.isStatusOverlayEnabled() && Settings.canDrawOverlays(this)) {
            statusOverlayManager.show();
            updateStatusOverlay();
        } else {
            statusOverlayManager.hide();
        }
    }

    /** Re-applies only the status-overlay tap action from {@link SettingsStorage}, without restarting output services. */
    public void applyOverlayTapAction() {
        // Only the tap action is changed here, so the TCP server, mock provider and overlay
        // visibility stay as they are.
        statusOverlayManager.setTapAction(new SettingsStorage(this).getOverlayTapAction());
    }

    private void startTcpServer(int port) {
        // A running server is stopped first so that setPort takes effect. activeTcpPort records
        // the requested port before start; the actualPort reported in onServerStarted is only
        // logged.
        if (nmeaTcpServer.isRunning()) {
            stopTcpServer();
        }
        nmeaTcpServer.setPort(port);
        activeTcpPort = port;
        nmeaTcpServer.start(new TcpServerListener() {
            @Override
            public void onServerStarted(int actualPort) {
                tcpServerRunning.postValue(true);
                log("TCP server started on port " + actualPort);
            }

            @Override
            public void onServerStopped() {
                tcpServerRunning.postValue(false);
                log("TCP server stopped");
            }

            @Override
            public void onClientConnected(String clientAddress, int totalClients) {
                // The server reports the total client count with each connect and disconnect, so
                // the mirrored value is replaced rather than incremented or decremented.
                tcpConnectedClients.postValue(totalClients);
            }

            @Override
            public void onClientDisconnected(String clientAddress, int totalClients) {
                tcpConnectedClients.postValue(totalClients);
            }

            @Override
            public void onError(Throwable t) {
                log("TCP server error: " + t.getMessage());
            }
        });
    }

    /**
     * Resets the mirrored values directly instead of waiting for onServerStopped, so the overlay
     * shows no server and 0 clients at once. It also runs when no server was ever started.
     */
    private void stopTcpServer() {
        nmeaTcpServer.stop();
        activeTcpPort = -1;
        tcpServerRunning.postValue(false);
        tcpConnectedClients.postValue(0);
    }

    public LiveData<Boolean> getTcpServerRunning() {
        return tcpServerRunning;
    }

    public LiveData<Integer> getTcpConnectedClients() {
        return tcpConnectedClients;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the permission check, so the service meets the foreground
        // requirement even on the path where it stops itself right away.
        startForeground(NOTIFICATION_ID, buildNotification(buildStatusLines()));
        boolean fine = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean background = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Both fine and background location are required; if either is missing the service stops,
        // and START_NOT_STICKY keeps the system from recreating it.
        if (!fine || !background) {
            Log.e(TAG, "onStartCommand: missing required location permissions, stopping self");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Auto-connect is attempted on every start command; both methods return early while the
        // repository reports a connection that is active or in progress, so repeated starts don't
        // open a second connection.
        autoConnectIfConfigured();
        autoConnectNtripIfConfigured();
        return START_STICKY;
    }

    private String buildStatusText() {
        boolean gnssConnected = repository.getConnectionState().getValue()
                == RtkRepository.ConnectionState.LISTENING;
        boolean ntripConnected = repository.getNtripState().getValue()
                == RtkRepository.NtripState.CONNECTED;

        if (!gnssConnected && !ntripConnected) {
            return "Ready to connect GNSS Receiver & NTRIP";
        }

        String gnssPart;
        if (gnssConnected) {
            String receiverId = repository.getActiveGnssReceiverId().getValue();
            GnssReceiver receiver = receiverId != null ? new GnssReceiverStorage(this).getById(receiverId) : null;
            gnssPart = "GNSS Receiver: " + (receiver != null ? receiver.getName() : "Connected");
        } else {
            gnssPart = "GNSS Receiver: ready to connect";
        }

        String ntripPart;
        if (ntripConnected) {
            String mountpoint = repository.getActiveNtripMountpoint().getValue();
            ntripPart = "NTRIP: " + (mountpoint != null ? mountpoint : "Connected");
        } else {
            ntripPart = "NTRIP: ready to connect";
        }
        return gnssPart + " · " + ntripPart;
    }

    /**
     * Reposts under NOTIFICATION_ID, replacing the foreground notification's text in place; it is
     * skipped only if no NotificationManager is returned.
     */
    private void updateStatusNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification(buildStatusLines()));
        }
    }

    /**
     * Builds the persistent notification's status text: receiver/NTRIP connection status and — if
     * the GNSS receiver is connected and a location is available — a first line with fix quality
     * and horizontal accuracy.
     */
    private String buildStatusLines() {
        // A receiver counts as connected only in LISTENING, not in POWERING_ON or PORT_OPEN, and
        // NTRIP only in CONNECTED.
        boolean gnssConnected = repository.getConnectionState().getValue()
                == RtkRepository.ConnectionState.LISTENING;
        boolean ntripConnected = repository.getNtripState().getValue()
                == RtkRepository.NtripState.CONNECTED;

        String connectionPart;
        if (!gnssConnected && !ntripConnected) {
            connectionPart = "Ready to connect GNSS Receiver & NTRIP";
        } else {
            String gnssPart;
            // Example: a stored receiver named R listening and NTRIP connected to mountpoint M
            // gives "GNSS Receiver: R · NTRIP: M". If the stored receiver entry can no longer be
            // found, the name falls back to "Connected".
            if (gnssConnected) {
                String receiverId = repository.getActiveGnssReceiverId().getValue();
                GnssReceiver receiver = receiverId != null ? new GnssReceiverStorage(this).getById(receiverId) : null;
                gnssPart = "GNSS Receiver: " + (receiver != null ? receiver.getName() : "Connected");
            } else {
                gnssPart = "GNSS Receiver: ready to connect";
            }

            String ntripPart;
            if (ntripConnected) {
                String mountpoint = repository.getActiveNtripMountpoint().getValue();
                ntripPart = "NTRIP: " + (mountpoint != null ? mountpoint : "Connected");
            } else {
                ntripPart = "NTRIP: ready to connect";
            }
            connectionPart = gnssPart + " · " + ntripPart;
        }

        // The fix line appears only while the receiver is LISTENING, so a location still left in
        // the repository after a disconnect is not shown.
        Location fix = repository.getLocation().getValue();
        if (!gnssConnected || fix == null) {
            return connectionPart;
        }

        StringBuilder posPart = new StringBuilder("Fix: ").append(fix.getFixQualityLabel());
        Double hAcc = fix.getHorizontalAccuracy();
        if (hAcc != null) {
            // Locale.US fixes the decimal separator as a dot; for example an accuracy of 0.0234
            // renders as "0.02 m".
            posPart.append(" · H.Acc: ").append(String.format(Locale.US, "%.2f m", hAcc));
        }
        // The fix line comes first and the connection line second; buildNotification keeps the
        // newline for the expanded style and joins the lines with " · " for the collapsed text.
        return posPart + "\n" + connectionPart;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: cleaning up");

        // Shutdown runs in reverse of the start order: verification, listening, port, power, and
        // then NTRIP and the outputs. A warm-up post still waiting is dropped first.
        mainHandler.removeCallbacksAndMessages(null);
        cancelNmeaVerification();

        // closeActiveGnssReceiverPort and powerOffActiveGnssReceiver catch RtkException and only
        // log it, so a failed close does not stop power-off or the rest of the cleanup.
        stopGnssReceiverListening();

        closeActiveGnssReceiverPort();

        powerOffActiveGnssReceiver();

        ntripClient.disconnect();

        mockLocationProvider.stop();
        stopTcpServer();
        locationIntent.setEnabled(false);
        statusOverlayManager.hide();
        // Observers are removed so the repository's LiveData no longer holds this destroyed
        // service.
        removeNotificationObservers();
        tcpServerRunning.removeObserver(overlayOutputUpdater);
        tcpConnectedClients.removeObserver(overlayOutputUpdater);

        // These resets are needed because the repository outlives the service; without them the
        // next onStartCommand would see a stale LISTENING or CONNECTED and skip auto-connect.
        repository.setConnectionState(RtkRepository.ConnectionState.DISCONNECTED);
        repository.setNtripState(RtkRepository.NtripState.DISCONNECTED);

        super.onDestroy();
        Log.d(TAG, "onDestroy: done");
    }

    /** Pushes the latest repository state into the overlay, if currently shown. */
    private void updateStatusOverlay() {
        // Returns before any storage or repository reads, so nothing is loaded while the overlay
        // is hidden.
        if (!statusOverlayManager.isShowing()) {
            return;
        }

        RtkRepository.ConnectionState connectionState = repository.getConnectionState().getValue();
        RtkRepository.NtripState ntripState = repository.getNtripState().getValue();
        boolean gnssConnected = connectionState == RtkRepository.ConnectionState.LISTENING;
        boolean ntripConnected = ntripState == RtkRepository.NtripState.CONNECTED;

        Location location = repository.getLocation().getValue();
        // A fix needs LISTENING, a location and a fix quality above 0; without one, every position
        // field below is passed as null.
        boolean fixAvailable = gnssConnected && location != null && location.getFixQuality() > 0;

        SatelliteStatus satelliteStatus = repository.getSatelliteStatus().getValue();
        // -1 marks the satellite counts as unknown when the receiver is not listening or no status
        // has arrived yet.
        int satellitesUsed = gnssConnected && satelliteStatus != null ? satelliteStatus.getSatellitesUsed() : -1;
        int satellitesInView = gnssConnected && satelliteStatus != null ? satelliteStatus.getSatellitesInView() : -1;

        // The receiver name is resolved from the active receiver id whatever the connection state
        // is, so it can still show while connecting.
        String receiverId = repository.getActiveGnssReceiverId().getValue();
        String receiverName = null;
        if (receiverId != null) {
            GnssReceiver receiver = new GnssReceiverStorage(this).getById(receiverId);
            receiverName = receiver != null ? receiver.getName() : null;
        }

        Long ntripBytes = repository.getNtripBytesReceived().getValue();

        SettingsStorage settings = new SettingsStorage(this);
        Boolean tcpRunning = tcpServerRunning.getValue();
        Integer tcpClients = tcpConnectedClients.getValue();

        // A null connection or NTRIP state is reported as "DISCONNECTED", the mountpoint is passed
        // only while CONNECTED, and null TCP and byte values become false or 0.
        statusOverlayManager.update(new OverlayStatus(
                fixAvailable,
                fixAvailable ? location.getFixQualityLabel() : null,
                fixAvailable ? location.getHorizontalAccuracy() : null,
                fixAvailable ? location.getLatitude() : null,
                fixAvailable ? location.getLongitude() : null,
                fixAvailable ? location.getAltitudeHae() : null,
                fixAvailable ? location.getAltitudeMsl() : null,
                satellitesUsed,
                satellitesInView,
                receiverName,
                connectionState != null ? connectionState.name() : "DISCONNECTED",
                ntripState != null ? ntripState.name() : "DISCONNECTED",
                ntripConnected ? repository.getActiveNtripMountpoint().getValue() : null,
                ntripBytes != null ? ntripBytes : 0,
                settings.isMockLocationEnabled(),
                tcpRunning != null && tcpRunning,
                settings.getTcpServerPort(),
                tcpClients != null ? tcpClients : 0,
                settings.isLocationIntentEnabled()));
    }

    /**
     * These five sources make up the notification text. Satellite status and the NTRIP byte count
     * are not observed, so the overlay's satellite and byte figures refresh only when one of the
     * observed values, or a TCP value, changes.
     */
    private void observeStatusForNotification() {
        repository.getConnectionState().observeForever(notificationUpdater);
        repository.getNtripState().observeForever(notificationUpdater);
        repository.getActiveGnssReceiverId().observeForever(notificationUpdater);
        repository.getActiveNtripMountpoint().observeForever(notificationUpdater);
        repository.getLocation().observeForever(notificationUpdater);
    }

    /**
     * The same observer instance is removed from the same five sources that
     * observeStatusForNotification registered it on.
     */
    private void removeNotificationObservers() {
        repository.getConnectionState().removeObserver(notificationUpdater);
        repository.getNtripState().removeObserver(notificationUpdater);
        repository.getActiveGnssReceiverId().removeObserver(notificationUpdater);
        repository.getActiveNtripMountpoint().removeObserver(notificationUpdater);
        repository.getLocation().removeObserver(notificationUpdater);
    }

    // --- Direct receiver control ---

    private void powerOffActiveGnssReceiver() {
        // The internal receiver has no power control, and with no selection there is nothing to
        // power off.
        if (activeGnssReceiver == null || activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            return;
        }
        try {
            if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
                X6ProGnssReceiver.power(false);
            } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
                RT8GnssReceiver.power(false);
            }
        } catch (RtkException e) {
            Log.w(TAG, "powerOffActiveGnssReceiver: failed to power off during shutdown", e);
        }
    }

    /**
     * Unlike closePort, this checks isPortOpen first and leaves the repository state alone, since
     * onDestroy sets DISCONNECTED itself; the internal receiver is stopped instead of closed.
     */
    private void closeActiveGnssReceiverPort() {
        if (activeGnssReceiver == null) {
            return;
        }
        try {
            if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER
                    && X6ProGnssReceiver.isPortOpen()) {
                X6ProGnssReceiver.closePort();
            } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER
                    && RT8GnssReceiver.isPortOpen()) {
                RT8GnssReceiver.closePort();
            } else if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
                InternalGnssReceiver.stopListening();
            }
        } catch (RtkException e) {
            Log.w(TAG, "closeActiveGnssReceiverPort: failed to close port during shutdown", e);
        }
    }

    /**
     * activeGnssReceiver is assigned before wiring, so the TCP listener removal inside
     * wireGnssReceiverListeners is sent to the newly selected receiver.
     */
    public void selectGnssReceiver(GnssReceiverType receiver) {
        activeGnssReceiver = receiver;
        repository.setSelectedGnssReceiver(receiver);
        wireGnssReceiverListeners(receiver);
        Log.d(TAG, "selectGnssReceiver: " + receiver);
    }

    /**
     * Dispatches to the selected receiver; with nothing selected the value is dropped without an
     * error. setLocationSource below follows the same rule.
     */
    public void setAntennaHeight(double antennaHeightMeters) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.setAntennaHeight(antennaHeightMeters);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.setAntennaHeight(antennaHeightMeters);
        } else if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            InternalGnssReceiver.setAntennaHeight(antennaHeightMeters);
        }
    }

    public void setLocationSource(LocationSource locationSource) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.setLocationSource(locationSource);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.setLocationSource(locationSource);
        } else if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            InternalGnssReceiver.setLocationSource(locationSource);
        }
    }

    /** Full connection flow: select, apply config, enable NMEA logging, and open. */
    public void connectGnssReceiver(GnssReceiver gnssReceiver) {
        log("Connecting to \"" + gnssReceiver.getName() + "\" (" + gnssReceiver.getGnssReceiverType() + ")");
        // Selection must come first, because the setters and enableNmeaLogging that follow
        // dispatch on activeGnssReceiver.
        selectGnssReceiver(gnssReceiver.getGnssReceiverType());
        setAntennaHeight(gnssReceiver.getAntennaHeight());
        setLocationSource(gnssReceiver.getLocationSource());
        enableNmeaLogging(gnssReceiver.getGnssReceiverType());
        repository.setActiveGnssReceiverId(gnssReceiver.getId());
        mockLocationProvider.setReceiverModel(gnssReceiver.getName());

        // The baudrate is stored in the repository and also passed on, so it can be read back
        // while the port is being opened.
        repository.setActiveBaudrate(gnssReceiver.getBaudrate());

        // The byte counter is reset only when no NTRIP session is live, so reconnecting a receiver
        // during an ongoing correction stream keeps its running total.
        if (repository.getNtripState().getValue() != RtkRepository.NtripState.CONNECTED) {
            repository.setNtripBytesReceived(0L);
        }

        startGnssReceiverConnection(gnssReceiver.getBaudrate());
    }

    private void enableNmeaLogging(GnssReceiverType type) {
        if (type == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.setNmeaLoggingEnabled(true);
        } else if (type == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.setNmeaLoggingEnabled(true);
        } else if (type == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            InternalGnssReceiver.setNmeaLoggingEnabled(true);
        }
    }

    /**
     * Starts the selected GNSS receiver. The internal receiver starts listening right away;
     * USB receivers are powered on and, after a warm-up delay, the port is opened and
     * listening starts.
     */
    public void startGnssReceiverConnection(int baudrate) {
        // With no selection only an error is recorded; the connection state is left unchanged.
        if (activeGnssReceiver == null) {
            repository.setLastError("Kein GNSS-Empfänger ausgewählt");
            return;
        }
        // The internal receiver needs no power or port, so listening starts synchronously and
        // LISTENING is set without the NMEA baudrate check.
        if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            try {
                InternalGnssReceiver.startListening();
                repository.setConnectionState(RtkRepository.ConnectionState.LISTENING);
            } catch (Exception e) {
                Log.e(TAG, "startGnssReceiverConnection (internal) failed", e);
                repository.setLastError(e.getMessage());
                repository.setConnectionState(RtkRepository.ConnectionState.ERROR);
            }
            return;
        }
        // power(true) sets POWERING_ON. Example: an RT8 waits 4000 ms before openPort runs, any
        // other USB receiver 2000 ms.
        power(true);
        long warmupDelay = warmupDelayForActiveReceiver();
        // Runs on the main looper after the warm-up delay. It opens the port and starts listening
        // in one step; the RT8 opens asynchronously and starts listening in onPortOpened.
        mainHandler.postDelayed(() -> {
            openPort(baudrate);
            if (activeGnssReceiver != GnssReceiverType.RT8_GNSS_RECEIVER) startGnssReceiverListening();
        }, warmupDelay);
    }

    private long warmupDelayForActiveReceiver() {
        // Only the RT8 has its own delay; every other type uses GNSS_RECEIVER_WARMUP_DELAY_MS.
        return activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER
                ? RT8_WARMUP_DELAY_MS
                : GNSS_RECEIVER_WARMUP_DELAY_MS;
    }

    public void stopGnssReceiverConnection() {
        // Drops a warm-up post that has not run yet, so a cancelled connection stays cancelled.
        mainHandler.removeCallbacksAndMessages(null);
        if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            InternalGnssReceiver.stopListening();
            repository.setConnectionState(RtkRepository.ConnectionState.DISCONNECTED);
            return;
        }
        // For USB receivers, listening stops before the port closes, and closePort then sets
        // DISCONNECTED. The receiver is not powered off here.
        stopGnssReceiverListening();
        closePort();
    }

    /**
     * POWERING_ON is set before the call, and DISCONNECTED only after a successful power-off; a
     * failure in either direction records the message as last error and sets ERROR.
     */
    public void power(boolean on) {
        if (activeGnssReceiver == null) {
            repository.setLastError("Kein GNSS-Empfänger ausgewählt");
            return;
        }
        if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            // No power control for the internal receiver.
            return;
        }
        log(on ? "Powering on..." : "Powering off...");
        if (on) {
            repository.setConnectionState(RtkRepository.ConnectionState.POWERING_ON);
        }
        try {
            if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
                X6ProGnssReceiver.power(on);
            } else {
                RT8GnssReceiver.power(on);
            }
            log(on ? "Power on successful" : "Power off successful");
            if (!on) repository.setConnectionState(RtkRepository.ConnectionState.DISCONNECTED);
        } catch (RtkException e) {
            Log.e(TAG, "power failed", e);
            log("Power " + (on ? "on" : "off") + " FAILED: " + e.getMessage());
            repository.setLastError(e.getMessage());
            repository.setConnectionState(RtkRepository.ConnectionState.ERROR);
        }
    }

    /**
     * The X6 Pro opens synchronously and ends in PORT_OPEN or ERROR. The RT8 opens through a
     * callback that can also report denied USB permission. For the internal receiver neither
     * branch runs and only the log line is written.
     */
    public void openPort(int baudrate) {
        if (activeGnssReceiver == null) {
            repository.setLastError("Kein GNSS-Empfänger ausgewählt");
            return;
        }
        log("Opening port at " + baudrate + " baud...");
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            try {
                X6ProGnssReceiver.openPort(baudrate);
                log("Port opened successfully");
                repository.setConnectionState(RtkRepository.ConnectionState.PORT_OPEN);
            } catch (RtkException e) {
                Log.e(TAG, "openPort failed", e);
                log("Open port FAILED: " + e.getMessage());
                repository.setLastError(e.getMessage());
                repository.setConnectionState(RtkRepository.ConnectionState.ERROR);
            }
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.openPort(baudrate, new UsbPortListener() {
                @Override
                public void onPortOpened() {
                    log("Port opened successfully");
                    repository.setConnectionState(RtkRepository.ConnectionState.PORT_OPEN);
                    // This is the only place where RT8 listening starts during the connection
                    // flow, which is why the warm-up post skips startGnssReceiverListening for it.
                    startGnssReceiverListening();
                }

                @Override
                public void onError(Throwable t) {
                    Log.e(TAG, "openPort (RT8) failed", t);
                    log("Open port FAILED: " + t.getMessage());
                    repository.setLastError(t.getMessage());
                    repository.setConnectionState(RtkRepository.ConnectionState.ERROR);
                }

                @Override
                public void onPermissionDenied() {
                    log("USB permission denied");
                    repository.setLastError("USB-Berechtigung verweigert");
                    repository.setConnectionState(RtkRepository.ConnectionState.ERROR);
                }
            });
        }
    }

    /**
     * With no selection it returns without touching state; the internal receiver matches neither
     * branch but still ends DISCONNECTED.
     */
    public void closePort() {
        if (activeGnssReceiver == null) {
            return;
        }
        try {
            if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
                X6ProGnssReceiver.closePort();
            } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
                RT8GnssReceiver.closePort();
            }
        } catch (RtkException e) {
            Log.e(TAG, "closePort failed", e);
            repository.setLastError(e.getMessage());
        } finally {
            // The finally block sets DISCONNECTED even when closing throws, after the error has
            // been recorded.
            repository.setConnectionState(RtkRepository.ConnectionState.DISCONNECTED);
        }
    }

    /**
     * For USB receivers success here only means listening began; LISTENING is set later by the
     * verification listener or replaced by ERROR on timeout.
     */
    public void startGnssReceiverListening() {
        if (activeGnssReceiver == null) {
            return;
        }
        log("Starting to listen for NMEA data...");
        try {
            if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
                X6ProGnssReceiver.startListening();
            } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
                RT8GnssReceiver.startListening();
            } else {
                // Internal receiver: no data verification needed.
                InternalGnssReceiver.startListening();
                log("Connected - listening for data");
                repository.setConnectionState(RtkRepository.ConnectionState.LISTENING);
                return;
            }

            // A wrong baudrate can still open the port. Wait for NMEA data to confirm
            // the connection is real before declaring success.
            beginNmeaDataVerification();
        } catch (RtkException e) {
            Log.e(TAG, "startGnssReceiverListening failed", e);
            log("Start listening FAILED: " + e.getMessage());
            repository.setLastError(e.getMessage());
            repository.setConnectionState(RtkRepository.ConnectionState.ERROR);
        }
    }

    /**
     * Any earlier attempt is cancelled first, so only one verification listener and one timeout
     * exist at a time. The first sentence of any kind counts as proof that the baudrate is right.
     */
    private void beginNmeaDataVerification() {
        cancelNmeaVerification();
        log("Waiting for NMEA data (baudrate check)...");

        nmeaVerificationListener = new NmeaListener() {
            @Override
            public void onNmeaSentence(String sentence) {
                log("NMEA data received - connection verified");
                cancelNmeaVerification();
                repository.setConnectionState(RtkRepository.ConnectionState.LISTENING);
                // UBX configuration starts only after data has been confirmed, so the commands are
                // not sent over a port running at a wrong baudrate.
                configureExternalReceiverDefaults();
            }

            @Override
            public void onError(Throwable t) {
                // Ignore errors here; the timeout covers the failure case.
            }
        };
        // Registered on the active receiver through addNmeaListener, alongside the TCP broadcast
        // listener.
        addNmeaListener(nmeaVerificationListener);

        // Order of the timeout: disarm, record the error, stop listening, close the port (which
        // sets DISCONNECTED), and set ERROR last so the final state is ERROR rather than
        // DISCONNECTED.
        nmeaVerificationTimeoutRunnable = () -> {
            log("No NMEA data received within 3s - possible wrong baudrate");
            cancelNmeaVerification();
            // Posted before closePort posts DISCONNECTED, so observers of the state find it.
            repository.setLastError("No NMEA data received. Check baudrate or wiring.");
            stopGnssReceiverListening();
            closePort();
            repository.setConnectionState(RtkRepository.ConnectionState.ERROR);
        };
        // Whichever fires first, the first sentence or this timeout, calls cancelNmeaVerification
        // and so disarms the other.
        mainHandler.postDelayed(nmeaVerificationTimeoutRunnable, NMEA_VERIFICATION_TIMEOUT_MS);
    }

    /**
     * Sends the standard post-connect configuration sequence to USB receivers (X6 Pro,
     * RT8): enable GST/DTM messages, enable high-precision NMEA, and save the config.
     * Commands are spaced apart. No-op for other receivers.
     */
    private void configureExternalReceiverDefaults() {
        // The internal receiver, or no selection, gets no UBX configuration, since sendRawBytes
        // supports only the two USB receivers.
        if (activeGnssReceiver != GnssReceiverType.X6_PRO_GNSS_RECEIVER
                && activeGnssReceiver != GnssReceiverType.RT8_GNSS_RECEIVER) {
            return;
        }
        log("Configuring receiver: enabling GST, DTM, High Precision NMEA...");
        // Offsets are multiples of the step: GST at 300 ms, DTM at 600 ms, high-precision NMEA at
        // 900 ms and the save command at 1200 ms after the first sentence. These posts are not
        // tracked one by one; only removeCallbacksAndMessages(null) cancels them.
        mainHandler.postDelayed(() -> { sendRawBytes(UbxCommands.enableGstMessages()); log("Sent: enable GST"); },
                UBX_CONFIG_STEP_DELAY_MS);
        mainHandler.postDelayed(() -> { sendRawBytes(UbxCommands.enableDtmMessages()); log("Sent: enable DTM"); },
                UBX_CONFIG_STEP_DELAY_MS * 2);
        mainHandler.postDelayed(() -> { sendRawBytes(UbxCommands.enableHighPrecisionNmea()); log("Sent: enable High Precision NMEA"); },
                UBX_CONFIG_STEP_DELAY_MS * 3);
        mainHandler.postDelayed(() -> { sendRawBytes(UbxCommands.buildSaveConfig()); log("Receiver configuration saved"); },
                UBX_CONFIG_STEP_DELAY_MS * 4);
    }

    /**
     * Each field is nulled after use, so calling this again, or when nothing is pending, does
     * nothing.
     */
    private void cancelNmeaVerification() {
        if (nmeaVerificationListener != null) {
            removeNmeaListener(nmeaVerificationListener);
            nmeaVerificationListener = null;
        }
        if (nmeaVerificationTimeoutRunnable != null) {
            mainHandler.removeCallbacks(nmeaVerificationTimeoutRunnable);
            nmeaVerificationTimeoutRunnable = null;
        }
    }

    /**
     * A pending verification is cancelled first, so its timeout cannot later close the port of a
     * connection that is being stopped. The connection state is not changed here.
     */
    public void stopGnssReceiverListening() {
        if (activeGnssReceiver == null) {
            return;
        }
        cancelNmeaVerification();
        log("Stopping listening...");
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.stopListening();
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.stopListening();
        } else {
            InternalGnssReceiver.stopListening();
        }
    }

    /** Receives each parsed GGA sentence: drives mock location and NTRIP GGA forwarding. */
    private void onGgaSentence(String gga) {
        // Only the X6 Pro and RT8 register this as their GGA listener, so the internal receiver
        // drives neither GGA-based mock location nor GGA forwarding to the caster.
        mockLocationProvider.updateFromGga(gga);
        forwardGgaToNtrip(gga);
    }

    /**
     * One satellite status update reaches the repository, the mock provider and the location
     * intent together.
     */
    private void onSatelliteStatus(SatelliteStatus status) {
        repository.setSatelliteStatus(status);
        mockLocationProvider.updateSatelliteCount(status);
        locationIntent.updateSatelliteCount(status);
    }

    /**
     * Wires the receiver's callbacks: locations go to the repository, mock location provider and
     * Android Location Intent broadcast; NMEA sentences to the TCP server; satellite status and GGA
     * to their handlers.
     */
    private void wireGnssReceiverListeners(GnssReceiverType type) {
        // One lambda is shared by all three receiver types, so each location reaches the
        // repository, the mock provider and the broadcast in the same order.
        LocationListener locationListener = location -> {
            repository.setLocation(location);
            mockLocationProvider.pushLocation(location);
            locationIntent.broadcastLocation(location);
        };

        // The one TCP listener is removed before it is added again, so a reconnect sends each
        // sentence once.
        removeNmeaListener(tcpBroadcastListener);

        if (type == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.setLocationListener(locationListener);
            X6ProGnssReceiver.setGgaListener(this::onGgaSentence);
            X6ProGnssReceiver.addNmeaListener(tcpBroadcastListener);
            X6ProGnssReceiver.setSatelliteListener(this::onSatelliteStatus);
        } else if (type == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.setLocationListener(locationListener);
            RT8GnssReceiver.addNmeaListener(tcpBroadcastListener);
            RT8GnssReceiver.setSatelliteListener(this::onSatelliteStatus);
            RT8GnssReceiver.setGgaListener(this::onGgaSentence);
        } else {
            InternalGnssReceiver.setLocationListener(locationListener);
            InternalGnssReceiver.addNmeaListener(tcpBroadcastListener);
            InternalGnssReceiver.setSatelliteListener(this::onSatelliteStatus);
        }
    }

    /**
     * Public so bound clients can attach their own listeners. With nothing selected the listener
     * is not registered anywhere.
     */
    public void addNmeaListener(NmeaListener listener) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.addNmeaListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.addNmeaListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            InternalGnssReceiver.addNmeaListener(listener);
        }
    }

    public void removeNmeaListener(NmeaListener listener) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.removeNmeaListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.removeNmeaListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.INTERNAL_GNSS_RECEIVER) {
            InternalGnssReceiver.removeNmeaListener(listener);
        }
    }

    /**
     * UBX listeners exist only for the two USB receivers; for the internal receiver or no
     * selection the call is ignored. The raw data listener methods below follow the same rule.
     */
    public void addUbxListener(UbxListener listener) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.addUbxListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.addUbxListener(listener);
        }
    }

    public void removeUbxListener(UbxListener listener) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.removeUbxListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.removeUbxListener(listener);
        }
    }

    /**
     * A failed send records the message as last error but leaves the connection state as it is;
     * for the internal receiver or no selection the bytes are only logged as unsupported.
     */
    public void sendRawBytes(byte[] command) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            try {
                X6ProGnssReceiver.sendRawBytes(command);
            } catch (RtkException e) {
                Log.e(TAG, "sendRawBytes failed", e);
                repository.setLastError(e.getMessage());
            }
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            try {
                RT8GnssReceiver.sendRawBytes(command);
            } catch (RtkException e) {
                Log.e(TAG, "sendRawBytes failed", e);
                repository.setLastError(e.getMessage());
            }
        } else {
            Log.w(TAG, "sendRawBytes: not supported for " + activeGnssReceiver);
        }
    }

    public void addRawDataListener(RawDataListener listener) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.addRawDataListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.addRawDataListener(listener);
        }
    }

    public void removeRawDataListener(RawDataListener listener) {
        if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER) {
            X6ProGnssReceiver.removeRawDataListener(listener);
        } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER) {
            RT8GnssReceiver.removeRawDataListener(listener);
        }
    }

    private void autoConnectIfConfigured() {
        RtkRepository.ConnectionState state = repository.getConnectionState().getValue();
        // POWERING_ON, PORT_OPEN and LISTENING block a new attempt; DISCONNECTED, ERROR or no
        // value allow one.
        boolean alreadyBusy = state == RtkRepository.ConnectionState.POWERING_ON
                || state == RtkRepository.ConnectionState.PORT_OPEN
                || state == RtkRepository.ConnectionState.LISTENING;
        if (alreadyBusy) {
            return;
        }

        GnssReceiverStorage storage = new GnssReceiverStorage(this);
        // The first stored receiver flagged for auto-connect, in the order getAll returns them, is
        // connected; any later flagged entries are ignored.
        for (GnssReceiver r : storage.getAll()) {
            if (r.isAutoConnect()) {
                Log.i(TAG, "autoConnectIfConfigured: auto-connecting to " + r.getName());
                connectGnssReceiver(r);
                return;
            }
        }
    }

    private void autoConnectNtripIfConfigured() {
        RtkRepository.NtripState ntripState = repository.getNtripState().getValue();
        // CONNECTING and CONNECTED block a new attempt; an ERROR or DISCONNECTED state allows a
        // retry with the first flagged profile.
        boolean alreadyBusy = ntripState == RtkRepository.NtripState.CONNECTING
                || ntripState == RtkRepository.NtripState.CONNECTED;
        if (alreadyBusy) {
            return;
        }

        NtripProfileStorage storage = new NtripProfileStorage(this);
        for (NtripProfile p : storage.getAll()) {
            if (p.isAutoConnect()) {
                logNtrip("Auto-connecting to NTRIP mountpoint \"" + p.getMountpoint() + "\"");
                connectNtrip(p.getHost(), p.getPort(), p.getMountpoint(), p.getUsername(), p.getPassword());
                return;
            }
        }
    }

    /**
     * The result is delivered to the repository rather than returned; a failure only sets the last
     * error.
     */
    public void fetchSourceTable(String host, int port) {
        ntripClient.fetchSourceTable(host, port, new NtripSourceTableListener() {
            @Override
            public void onSourceTableReceived(List<NtripMountpoint> mountpoints) {
                repository.setSourceTable(mountpoints);
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "fetchSourceTable failed", t);
                repository.setLastError(t.getMessage());
            }
        });
    }

    public void connectNtrip(String host, int port, String mountpoint,
                              String username, String password) {
        logNtrip("Connecting to " + host + ":" + port + "/" + mountpoint + "...");
        // The byte counter and caster details are reset and stored before connect is called.
        repository.setNtripBytesReceived(0L);
        repository.setActiveNtripMountpoint(mountpoint);
        repository.setActiveNtripHost(host);
        repository.setActiveNtripPort(port);
        // Posted after the caster's values, so the connecting overlay finds them.
        repository.setNtripState(RtkRepository.NtripState.CONNECTING);

        // Two callbacks are passed: the listener reports connection state, and the trailing lambda
        // receives each correction chunk.
        ntripClient.connect(host, port, mountpoint, username, password, new NtripConnectionListener() {
            @Override
            public void onConnected() {
                logNtrip("Connected successfully");
                repository.setNtripState(RtkRepository.NtripState.CONNECTED);
                // Replaces the notification with the short NTRIP-only text from
                // updateNotificationForStatus, under the same notification id.
                updateNotificationForStatus();
            }

            @Override
            public void onDisconnected() {
                // The correction age kept by the mock provider is reset whenever the stream ends,
                // the counterpart of markCorrectionReceived for each chunk.
                mockLocationProvider.resetCorrectionAge();
                logNtrip("Disconnected");
                repository.setNtripState(RtkRepository.NtripState.DISCONNECTED);
                updateNotificationForStatus();
            }

            @Override
            public void onError(Throwable t) {
                mockLocationProvider.resetCorrectionAge();
                logNtrip("Connection FAILED: " + t.getMessage());
                Log.e(TAG, "NTRIP connection error", t);
                repository.setLastError(t.getMessage());
                repository.setNtripState(RtkRepository.NtripState.ERROR);
            }
        }, (correctionData, length) -> {
            mockLocationProvider.markCorrectionReceived();
            // Running total: 1200 stored bytes plus a 300-byte chunk gives 1500, and a missing
            // counter counts as 0. Only the first length bytes of correctionData are counted and
            // forwarded.
            Long currentBytes = repository.getNtripBytesReceived().getValue();
            long newTotal = (currentBytes != null ? currentBytes : 0) + length;
            repository.setNtripBytesReceived(newTotal);

            long now = System.currentTimeMillis();
            // With chunks arriving every 1000 ms, a difference of exactly 2000 ms is not above the
            // throttle, so only every third chunk is logged.
            if (now - lastNtripCorrectionLogTime > NTRIP_LOG_THROTTLE_MS) {
                lastNtripCorrectionLogTime = now;
                logNtrip("Correction data received (total " + newTotal + " bytes)");
            }
            // Corrections are written only to an open USB port; for the internal receiver or a
            // closed port they are counted but not forwarded. Any exception while writing is
            // logged and the stream keeps running.
            if (activeGnssReceiver != null) {
                try {
                    if (activeGnssReceiver == GnssReceiverType.X6_PRO_GNSS_RECEIVER
                            && X6ProGnssReceiver.isPortOpen()) {
                        X6ProGnssReceiver.getOutputStream().write(correctionData, 0, length);
                        X6ProGnssReceiver.getOutputStream().flush();
                    } else if (activeGnssReceiver == GnssReceiverType.RT8_GNSS_RECEIVER
                            && RT8GnssReceiver.isPortOpen()) {
                        RT8GnssReceiver.getOutputStream().write(correctionData, 0, length);
                        RT8GnssReceiver.getOutputStream().flush();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to forward correction data to gnss receiver", e);
                    logNtrip("Failed to forward correction data to receiver: " + e.getMessage());
                }
            }
        });
    }

    /**
     * DISCONNECTED is set directly instead of waiting for onDisconnected, so the state changes at
     * once.
     */
    public void disconnectNtrip() {
        mockLocationProvider.resetCorrectionAge();
        logNtrip("Manual disconnect requested");
        ntripClient.disconnect();
        repository.setNtripState(RtkRepository.NtripState.DISCONNECTED);
    }

    /** Forwards each GGA sentence to the caster; the log message for it is throttled. */
    private void forwardGgaToNtrip(String gga) {
        // The check uses the client's own state rather than the repository's, so GGA is sent only
        // over a live connection.
        if (!ntripClient.isConnected()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Same throttle rule as for correction data: the sentence is always sent and only the log
        // line is limited.
        if (now - lastGgaLogTime > NTRIP_LOG_THROTTLE_MS) {
            lastGgaLogTime = now;
            logNtrip("Sending GGA to caster");
        }
        ntripClient.sendGga(gga);
    }

    /**
     * Every receiver message goes both to logcat and to the repository's log.
     */
    private void log(String message) {
        Log.d(TAG, message);
        repository.appendLog(message);
    }

    /**
     * NTRIP messages go to a separate repository log; the "[NTRIP]" prefix is added only in
     * logcat.
     */
    private void logNtrip(String message) {
        Log.d(TAG, "[NTRIP] " + message);
        repository.appendNtripLog(message);
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent. onCreate creates the channel
        // before onStartCommand builds the first notification.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "RTK Service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Zeigt den Status der GNSS-/NTRIP-Verbindung");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        int flags = 0;
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there; older versions get flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with the same intent matches the existing PendingIntent, so each rebuild
        // reuses it to open MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);

        // setOngoing keeps the notification from being swiped away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Geofix RTK")
                .setContentText(text.replace("\n", " · "))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void updateNotificationForStatus() {
        String text;
        // Only the NTRIP state is read here, so this text leaves out the receiver and fix lines
        // that buildStatusLines produces.
        if (repository.getNtripState().getValue() == RtkRepository.NtripState.CONNECTED) {
            text = "NTRIP verbunden";
        } else {
            text = "NTRIP getrennt";
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification(text));
        }
    }
}
