/*
 * Runs a foreground service that links a GNSS receiver, an NTRIP caster client, network
 * monitoring, a local TCP NMEA server and Android location outputs. onStartCommand posts the
 * foreground notification first. It then powers the connectors, auto-connects the provider, starts
 * the network monitor, and auto-starts NTRIP and TCP as the saved preferences say. Provider
 * callbacks fan out to the caster (GGA only), TCP clients, mock location, broadcast intents and
 * registered listeners, and caster corrections flow back into the provider. The latest states and
 * messages are cached in fields, so bound clients can read them through getters and the
 * notification can show them together.
 */
package com.selveno.rtk.service;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.selveno.rtk.MainActivity;
import com.selveno.rtk.R;
import com.selveno.rtk.gnss.GnssNmeaState;
import com.selveno.rtk.gnss.GnssProvider;
import com.selveno.rtk.gnss.GnssProvider.GnssListener;
import com.selveno.rtk.gnss.GnssProviderState;
import com.selveno.rtk.gnss.network.NetworkState;
import com.selveno.rtk.gnss.network.NetworkStateListener;
import com.selveno.rtk.gnss.nmea.messages.GgaMessage;
import com.selveno.rtk.gnss.nmea.messages.GnsMessage;
import com.selveno.rtk.gnss.nmea.messages.GstMessage;
import com.selveno.rtk.gnss.nmea.messages.gsa.GsaMessage;
import com.selveno.rtk.gnss.nmea.messages.gsv.GsvMessage;
import com.selveno.rtk.gnss.provider.GnssProviderInfo;
import com.selveno.rtk.gnss.tcp.MultiClientTcpServer;
import com.selveno.rtk.gnss.tcp.TcpServerState;
import com.selveno.rtk.gnss.tcp.TcpServerStateListener;
import com.selveno.rtk.helper.DeviceHelper;
import com.selveno.rtk.ntrip.NtripEngine;
import com.selveno.rtk.ntrip.NtripParameter;
import com.selveno.rtk.ntrip.NtripState;
import com.selveno.rtk.ntrip.mountpoint.NtripListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RtkService extends Service implements GnssProvider.GnssListener,
    NtripListener,
    NetworkStateListener,
    TcpServerStateListener {

  /**
   * The same id is used by startForeground and by every later notify, so each update replaces the
   * ongoing service notification instead of adding a new one.
   */
  private static final int NOTIFICATION_ID = 1;
  /**
   * Returned from onBind so that clients in the same process can call getService and use this
   * instance directly.
   */
  private final IBinder iBinder = new LocalBinder();

  private NotificationManagerCompat notificationManager;
  /**
   * Stays null until startForegroundServiceNotification runs, and updateServiceNotification does
   * nothing while it is null.
   */
  private NotificationCompat.Builder notificationBuilder;

  // GNSS
  private GnssProvider gnssProvider;
  /**
   * These cached states and messages start with the "nothing connected" values, so the getters
   * return something meaningful before any callback has arrived.
   */
  private GnssProviderState gnssProviderState = GnssProviderState.DISCONNECTED;
  private String gnssProviderStateMessage = "Not connected";

  private GnssNmeaState gnssNmeaState = GnssNmeaState.NMEA_FAILED;
  private String gnssNmeaStateMessage = "No Nmea data available";
  private NtripState ntripState = NtripState.UNPREPARED;
  private String ntripStateMessage = "Not connected";
  /**
   * Running count of correction bytes received from the caster; onNtripDataReceived sets it back
   * to zero once it passes 100,000,000.
   */
  private int ntripDataSize = 0;
  private String gnssFix = "No fix";

  // Location intent
  private long lastIntentSentTime = 0;

  /**
   * Plain lists that keep registration order and allow duplicates; each callback below is
   * forwarded to every entry in order.
   */
  private final ArrayList<GnssListener> gnssListeners = new ArrayList<>();
  private final ArrayList<NtripListener> ntripListeners = new ArrayList<>();

  private NtripEngine ntripEngine;

  /**
   * Stored by connectNtrip even when there is no network, so the network callback can reconnect
   * with it later when "ntrip_reconnect" is enabled.
   */
  private NtripParameter lastNtripParameter;

  private NetworkStateListener networkStatusListener;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Changed only by the network callback, so it is false until onAvailable fires, and connectNtrip
   * only shows a toast until then.
   */
  private boolean hasNetworkConnection = false;

  private MultiClientTcpServer tcpServer;
  private TcpServerState tcpServerState = TcpServerState.STOPPED;
  private String tcpServerStateMessage = "Server stopped";

  private final List<TcpServerStateListener> tcpListeners = new ArrayList<>();

  @Override
  public void onNetworkStatus(NetworkState state) {
  }

  /**
   * Binder for local binding; it returns the outer service instance rather than a proxy.
   */
  public class LocalBinder extends Binder {
    public RtkService getService() {
      return RtkService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return iBinder;
  }

  @Override
  public void onDestroy() {
    // Teardown order: the network callback goes first so that onAvailable cannot start a new NTRIP
    // connection while the rest is being shut down.
    super.onDestroy();
    stopNetworkMonitor();
    disconnectGnssProvider();
    disconnectNtrip();
    stopTcpServer();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification is posted first so the service is in the foreground before any connection
    // work starts, as required after startForegroundService.
    startForegroundServiceNotification();
    powerOn();
    doAutoConnectProvider();
    startNetworkMonitor();
    // A second start command keeps the running engine and its session.
    if (ntripEngine == null) initNtripEngine();
    doAutoConnectNtrip();
    doAutoStartTcpServer();
    // If the system kills the service, it is not recreated automatically; it runs again only when
    // something calls start again.
    return START_NOT_STICKY;
  }

  private void startForegroundServiceNotification() {
    notificationManager = NotificationManagerCompat.from(this);
    Intent notificationIntent = new Intent(this, MainActivity.class);
    PendingIntent pendingIntent =
        PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

    // Uses the channel id "rtk_service_channel", which must already exist for the notification to
    // show on current Android versions.
    notificationBuilder =
        new NotificationCompat.Builder(this, "rtk_service_channel")
            .setContentTitle("Selveno RTK")
            .setSubText("Service active")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setSilent(true)
            .setOngoing(true);
    startForeground(
        NOTIFICATION_ID,
        notificationBuilder.build(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
  }

  /**
   * Builds the text from the cached state strings, with the provider state and NMEA state in the
   * subtext and the NTRIP state and fix in the body.
   */
  private void updateServiceNotification(
      String strAntennaState, String strNmeaState, String strNtripState, String strFixState) {
    if (notificationBuilder != null) {
      notificationBuilder.setSubText("Provider: " + strAntennaState + " - " + strNmeaState);
      notificationBuilder.setContentText("Ntrip: " + strNtripState + "\nGnss: " + strFixState);
      final Notification notification = notificationBuilder.build();
      // The service notification is refreshed only when POST_NOTIFICATIONS is granted; otherwise
      // the update is built but silently dropped.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED) {
        notificationManager.notify(NOTIFICATION_ID, notification);
      }
    }
  }

  private void powerOn() {
    // Runs only on devices where DeviceHelper selects the serial port library; the exact result
    // string "Success" means the connectors were powered, and any other string is shown as the
    // failure reason.
    if (DeviceHelper.useSerialPortLib()) {
      String powerResult = DeviceHelper.powerBackConnectors(this, true);
      if (powerResult.equals("Success")) {
        gnssProviderState = GnssProviderState.POWERED_ON;
        Log.i("Serial port", "Powered on");
        notifyGnssListeners(gnssProviderState, "Powered on", null);
      } else {
        gnssProviderState = GnssProviderState.POWERED_OFF;
        Log.i("Serial port", "Power on failed: " + powerResult);
        notifyGnssListeners(gnssProviderState, "Power on failed: " + powerResult, null);
      }
    }
  }

  private void doAutoConnectProvider() {
    boolean autoStart =
        PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("provider_auto_connect", false);
    if (autoStart) {
      connectGnssProvider();
    }
  }

  private void doAutoConnectNtrip() {
    boolean autoStart =
        PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("ntrip_auto_connect", false);
    // Without a saved port there is no caster to connect to.
    String savedPort = PreferenceManager.getDefaultSharedPreferences(this).getString("ntrip_port", "");
    // The pattern demands at least one digit and nothing else, so an empty or non-numeric saved
    // port skips the auto-connect instead of reaching Integer.parseInt.
    if (autoStart && savedPort.matches("\\d+")) {
      // This Handler is bound to the looper of the thread running onStartCommand, so the delayed
      // connect runs on that same thread.
      Handler handler = new Handler();
      handler.postDelayed(
          () -> {
            // The preferences are read again when the runnable fires, 2000 ms later, so an edit
            // made during the delay is used.
            NtripParameter ntripParameter =
                new NtripParameter(
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("ntrip_host", ""),
                    Integer.parseInt(
                        PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("ntrip_port", "")),
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("ntrip_mountpoint", ""),
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("ntrip_username", ""),
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("ntrip_password", ""));
            connectNtrip(ntripParameter);
          },
          2000);
    }
  }

  private void doAutoStartTcpServer() {
    boolean autoStart =
        PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("output_tcp_auto_start", false);
    if (autoStart) {
      startTcpServer();
    }
  }

  /* GNSS Provider ****************************************************************************
  ---------------------------------------------------------------------------------------------
  */

  public void addGnssListener(GnssListener listener) {
    gnssListeners.add(listener);
  }

  public void removeGnssListener(GnssListener listener) {
    gnssListeners.remove(listener);
  }

  public void connectGnssProvider() {
    // disconnectGnssProvider always clears the field, so the null check below is true and a fresh
    // provider is created on every connect.
    disconnectGnssProvider();
    if (gnssProvider == null) {
      gnssProvider = GnssProvider.create(this, this);
    }
    gnssProviderState = GnssProviderState.CONNECTING;
    notifyGnssListeners(gnssProviderState, "Connecting...", null);
    gnssProvider.connect();
  }

  public void disconnectGnssProvider() {
    if (gnssProvider != null) {
      gnssProvider.disconnect();
      gnssProvider = null;
      // After a disconnect the notification shows "No Fix" and an empty NMEA state, while the
      // provider state message keeps its last value.
      gnssFix = "No Fix";
      gnssNmeaStateMessage = "";
      updateServiceNotification(gnssProviderStateMessage, "", ntripStateMessage, gnssFix);
    }
  }

  /**
   * Unlike onGnssProviderState, this only informs listeners; it does not change the cached message
   * or the notification.
   */
  private void notifyGnssListeners(
      GnssProviderState state, String message, @Nullable String errorMessage) {
    for (GnssListener listener : gnssListeners) {
      listener.onGnssProviderState(state, message, errorMessage);
    }
  }

  public void sendCommand(byte[] commandData) {
    if (gnssProvider != null) {
      gnssProvider.sendCommand(commandData);
    }
  }

  @Override
  public void onGnssProviderState(
      GnssProviderState state, String message, @Nullable String errorMessage) {
    // Caches state and message before forwarding, so a listener that calls the getters during the
    // callback already sees the new values.
    gnssProviderState = state;
    gnssProviderStateMessage = message;
    updateServiceNotification(
        gnssProviderStateMessage, gnssNmeaStateMessage, ntripStateMessage, gnssFix);
    for (GnssListener listener : gnssListeners) {
      listener.onGnssProviderState(state, message, errorMessage);
    }
  }

  public GnssProviderState getGnssProviderState() {
    return gnssProviderState;
  }

  public String getGnssProviderStateMessage() {
    return gnssProviderStateMessage;
  }

  @Override
  public void onGnssNmeaState(GnssNmeaState state, String message) {
    gnssNmeaState = state;
    gnssNmeaStateMessage = message;
    updateServiceNotification(
        gnssProviderStateMessage, gnssNmeaStateMessage, ntripStateMessage, gnssFix);
    for (GnssListener listener : gnssListeners) {
      listener.onGnssNmeaState(state, message);
    }
  }

  public GnssNmeaState getGnssNmeaState() {
    return gnssNmeaState;
  }

  public String getGnssNmeaStateMessage() {
    return gnssNmeaStateMessage;
  }

  @Override
  public void onGnssLocation(Location loc) {

    // inject / remove mock location
    boolean mockAllowed =
        PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("output_mock_location", false);
    // This runs on every location, so turning the preference off removes the mock provider at the
    // next fix.
    if (mockAllowed) {
      injectMockLocation(loc);
    } else {
      removeMockLocation();
    }

    // send intent
    boolean locationIntentAllowed =
        PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("output_location_intent", false);
    if (locationIntentAllowed) {
      long currentTime = System.currentTimeMillis();
      // Throttles the broadcast to at most one per second; with fixes at 1000, 1500 and 2000 ms,
      // only those at 1000 and 2000 ms are sent.
      if (currentTime - lastIntentSentTime >= 1000) {
        lastIntentSentTime = currentTime;
        sendRtkLocationIntent(loc);
      }
    }

    // feed all listeners
    for (GnssListener listener : gnssListeners) {
      // Listeners get the same Location object that injectMockLocation re-stamped, so they see the
      // mock's time values when mock output is on.
      listener.onGnssLocation(loc);
    }
  }

  @Override
  public void onNmeaMessage(String provider, String message) {
    // Only "$GNGGA" sentences are sent to the caster, and only once the engine says it is ready;
    // other talker ids or sentence types are not sent upstream.
    if (message.startsWith("$GNGGA") && ntripEngine != null && ntripEngine.isReadyForGga()) {
      ntripEngine.sendGGA(message + "\n");
    }
    // Sending NMEA message to TCP server
    sendNmeaToTcpClients(message + "\n");
    for (GnssListener listener : gnssListeners) {
      listener.onNmeaMessage(provider, message);
    }
  }

  @Override
  public void onGnssProviderInfo(GnssProviderInfo providerInfo) {
    for (GnssListener listener : gnssListeners) {
      listener.onGnssProviderInfo(providerInfo);
    }
  }

  @Override
  public void onGgaMessage(GgaMessage ggaMessage) {
    // The GGA fix quality text becomes the "Gnss:" part of the notification.
    gnssFix = ggaMessage.getFixQuality();
    updateServiceNotification(
        gnssProviderStateMessage, gnssNmeaStateMessage, ntripStateMessage, gnssFix);
    for (GnssListener listener : gnssListeners) {
      listener.onGgaMessage(ggaMessage);
    }
  }

  @Override
  public void onGsaMessage(GsaMessage gsaMessage) {
    for (GnssListener listener : gnssListeners) {
      listener.onGsaMessage(gsaMessage);
    }
  }

  @Override
  public void onGstMessage(GstMessage gstMessage) {
    for (GnssListener listener : gnssListeners) {
      listener.onGstMessage(gstMessage);
    }
  }

  @Override
  public void onGnsMessage(GnsMessage gnsMessage) {
    for (GnssListener listener : gnssListeners) {
      listener.onGnsMessage(gnsMessage);
    }
  }

  @Override
  public void onGsvMessage(int type, List<GsvMessage.SatelliteInfo> satelliteInfo) {
    for (GnssListener listener : gnssListeners) {
      listener.onGsvMessage(type, satelliteInfo);
    }
  }

  @Override
  public void onGnssCommandResult(String commandResult) {
    for (GnssListener listener : gnssListeners) {
      listener.onGnssCommandResult(commandResult);
    }
  }

  /* Ntrip Engine *****************************************************************************
   ---------------------------------------------------------------------------------------------
  */

  private void initNtripEngine() {
    // A new engine with this service as its listener; every connect and reconnect replaces the
    // whole engine rather than reusing it.
    ntripEngine = new NtripEngine();
    ntripEngine.setNtripListener(this);
  }

  public void addNtripListener(NtripListener listener) {
    ntripListeners.add(listener);
  }

  public void removeNtripListener(NtripListener listener) {
    ntripListeners.remove(listener);
  }

  public void connectNtrip(NtripParameter ntripParameter) {
    lastNtripParameter = ntripParameter;
    // The parameter is kept before the network check, so a connect requested while offline can be
    // replayed by onAvailable.
    if (!hasNetworkConnection) {
      Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
    } else {
      if (ntripEngine == null) {
        initNtripEngine();
      } else {
        // The old engine is shut down before a new one is created, so two engines never run at the
        // same time.
        ntripEngine.shutdown();
        initNtripEngine();
      }
      ntripEngine.setNtripParameter(ntripParameter);
      ntripEngine.start();
    }
  }

  public void disconnectNtrip() {
    if (ntripEngine != null) {
      ntripEngine.shutdown();
      ntripEngine = null;
    }
  }

  public NtripState getNtripState() {
    return ntripState;
  }

  public String getNtripStateMessage() {
    return ntripStateMessage;
  }

  public int getNtripDataSize() {
    return ntripDataSize;
  }

  @Override
  public void onNtripState(NtripState state, String message) {
    ntripState = state;
    ntripStateMessage = message;
    updateServiceNotification(
        gnssProviderStateMessage, gnssNmeaStateMessage, ntripStateMessage, gnssFix);
    for (NtripListener listener : ntripListeners) {
      listener.onNtripState(state, message);
    }
  }

  @Override
  public void onNtripDataReceived(byte[] data, int length) {
    // Example: at 99,999,000 bytes, a 2,000-byte chunk makes 100,001,000, which is over the limit,
    // so the counter starts again at 0.
    ntripDataSize += length;
    if (ntripDataSize > 100000000) {
      ntripDataSize = 0;
    }
    if (gnssProvider != null) {
      // Corrections reach the receiver only while a provider object exists; otherwise they are
      // counted and passed to listeners, but nothing is sent to a receiver.
      gnssProvider.sendCorrectionData(data, length);
    }

    for (NtripListener listener : ntripListeners) {
      listener.onNtripDataReceived(data, length);
    }
  }

  /* Network *****************************************************************************
   ---------------------------------------------------------------------------------------------
  */

  public void setNetworkStatusListener(NetworkStateListener listener) {
    // Only one external network listener is kept, and a later call replaces the earlier one.
    this.networkStatusListener = listener;
  }

  private void startNetworkMonitor() {
    // The callback of an earlier start command is unregistered before a new one is registered.
    stopNetworkMonitor();
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

    // Only networks with internet capability trigger the callbacks below.
    NetworkRequest request =
        new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

    networkCallback =
        new ConnectivityManager.NetworkCallback() {
          @Override
          public void onAvailable(Network network) {
            hasNetworkConnection = true;
            // On each onAvailable, the last NTRIP parameters are reconnected if the
            // "ntrip_reconnect" preference is set; connectNtrip shuts down any running engine
            // first.
            if (lastNtripParameter != null
                && PreferenceManager.getDefaultSharedPreferences(RtkService.this)
                    .getBoolean("ntrip_reconnect", false)) {
              connectNtrip(lastNtripParameter);
            }
            notifyNetworkStatus(NetworkState.CONNECTED);
          }

          @Override
          public void onLost(Network network) {
            hasNetworkConnection = false;
            // Losing the network drops the engine entirely, so onStartCommand's null check and
            // connectNtrip will build a fresh one next time.
            if (ntripEngine != null) {
              ntripEngine.shutdown();
              ntripEngine = null;
            }
            notifyNetworkStatus(NetworkState.NOT_CONNECTED);
          }
        };
    cm.registerNetworkCallback(request, networkCallback);
  }

  private void stopNetworkMonitor() {
    if (networkCallback != null) {
      ConnectivityManager cm =
          (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      cm.unregisterNetworkCallback(networkCallback);
    }
  }

  private void notifyNetworkStatus(NetworkState state) {
    // The service's own onNetworkStatus is empty, so in effect only the external listener reacts.
    onNetworkStatus(state); // intern
    if (networkStatusListener != null) {
      networkStatusListener.onNetworkStatus(state);
    }
  }

  /* Mock location ****************************************************************************
   ---------------------------------------------------------------------------------------------
  */

  public void injectMockLocation(Location originalLocation) {
    try {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      final String providerName = LocationManager.GPS_PROVIDER;
      try {
        // API 31 and later take the ProviderProperties constants; older versions take the legacy
        // int arguments in the same positions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // API 31+
          lm.addTestProvider(
              providerName,
              false,
              false,
              false,
              false,
              true,
              true,
              true,
              ProviderProperties.POWER_USAGE_MEDIUM,
              ProviderProperties.ACCURACY_FINE);
        } else {
          // API < 31
          lm.addTestProvider(
              providerName,
              false,
              false,
              false,
              false,
              true,
              true,
              true,
              0,
              5);
        }
      } catch (IllegalArgumentException e) {
        // Provider already added -> ignore
      }

      try {
        lm.setTestProviderEnabled(providerName, true);
      } catch (Exception e) {
        // Provider might already be enabled
        Log.w("MockLocation", "Provider already enabled: " + e.getMessage());
      }

      // This is the caller's object, not a copy, so the new time and elapsed-realtime values are
      // written into the location passed in.
      Location newLocation = originalLocation;
      // Both wall time and elapsed realtime are set to now, so the system receives the injected
      // fix as a current location.
      newLocation.setTime(System.currentTimeMillis());
      newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

      lm.setTestProviderLocation(providerName, newLocation);

      Log.i("MockLocation", "Injected mock location: " + newLocation);

    } catch (SecurityException e) {
      Log.e("MockLocation", "Permission error: " + e.getMessage());

    } catch (Exception e) {
      Log.e("MockLocation", "Failed to inject mock: " + e.getMessage(), e);
    }
  }

  public void removeMockLocation() {
    try {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      final String providerName = LocationManager.GPS_PROVIDER;

      List<String> providers = lm.getAllProviders();
      if (providers == null || !providers.contains(providerName)) {
        Log.w("MockLocation", "GPS provider not found \u2014 nothing to remove");
        return;
      }

      // The provider is removed only when it is enabled and its last known fix reports a mock
      // source; any exception during the check counts as not mock.
      boolean isMockProvider = false;
      try {
        Location lastKnown = lm.getLastKnownLocation(providerName);
        if (lm.isProviderEnabled(providerName) && lastKnown != null) {
          isMockProvider = lastKnown.isFromMockProvider();
        }
      } catch (Exception ignored) {
      }

      if (isMockProvider) {
        if (lm.isProviderEnabled(providerName)) {
          // The provider is disabled before it is removed whenever it is still enabled.
          lm.setTestProviderEnabled(providerName, false);
        }
        lm.removeTestProvider(providerName);
        Log.i("MockLocation", "Mock provider removed successfully");
      } else {
        Log.i("MockLocation", "GPS provider is not a mock provider \u2014 skip removal");
      }

    } catch (SecurityException e) {
      Log.e("MockLocation", "No permission to remove mock provider: " + e.getMessage(), e);
    } catch (Exception e) {
      Log.e("MockLocation", "Failed to remove mock provider: " + e.getMessage(), e);
    }
  }

  public void sendRtkLocationIntent(Location loc) {
    final long currentTime = System.currentTimeMillis();

    // Formats the local send time as hours, minutes, seconds and milliseconds for the "lastSent"
    // extra.
    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    String lastIntentTimerText = sdf.format(currentTime);

    // send intent to broadcast receivers
    Intent intent = new Intent("com.selveno.rtk.RTK_LOCATION");
    intent.putExtra("lastSent", lastIntentTimerText);
    intent.putExtra("lat", loc.getLatitude());
    intent.putExtra("lon", loc.getLongitude());
    intent.putExtra("alt", loc.getAltitude());
    intent.putExtra("hrms", loc.getAccuracy());
    // Only receivers that hold ACCESS_FINE_LOCATION get this broadcast; "hrms" carries the
    // Location accuracy as a float.
    sendBroadcast(intent, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /* TCP Server ***************************************************************************
   ---------------------------------------------------------------------------------------------
  */

  public TcpServerState getTcpServerState() {
    return tcpServerState;
  }

  public String getTcpServerStateMessage() {
    return tcpServerStateMessage;
  }

  public void addTcpServerStateListener(TcpServerStateListener listener) {
    // Duplicates are ignored here, unlike the GNSS and NTRIP listener lists.
    if (!tcpListeners.contains(listener)) {
      tcpListeners.add(listener);
    }
  }

  public void removeTcpServerStateListener(TcpServerStateListener listener) {
    tcpListeners.remove(listener);
  }

  public void startTcpServer() {
    // While a server exists, repeated starts do nothing; stopTcpServer clears the field so a later
    // start creates a new one.
    if (tcpServer == null) {
      tcpServer =
          new MultiClientTcpServer(
              new MultiClientTcpServer.TcpCallback() {
                @Override
                public void onServerWaiting(int port) {
                  String message = "Server started - waiting for client...";
                  onTcpState(TcpServerState.WAITING, message, null, null);
                  Log.i("TCP Server Service", message);
                }

                @Override
                public void onClientConnected(String client) {
                  onTcpState(TcpServerState.CONNECTED, client, null, null);
                  Log.i("TCP Server Service", "Client connected: " + client);
                }

                // A disconnect reports no state change, so the cached state stays CONNECTED until
                // another event arrives.
                @Override
                public void onClientDisconnected(String client) {
                }

                @Override
                public void onDataReceived(String dataReceived) {
                  onTcpState(TcpServerState.READ, dataReceived, "Received UBX Command", null);
                  Log.i("TCP Server Service", "Read: " + dataReceived);
                }

                @Override
                public void onServerError(Exception error) {
                  onTcpState(TcpServerState.ERROR, error.getMessage(), "Error: " + error.getMessage(), null);
                  Log.i("TCP Server Service", "Error: " + error.getMessage());
                }

                @Override
                public void onServerStopped() {
                  onTcpState(TcpServerState.STOPPED,"Server stopped","Server stopped",null);
                  Log.i("TCP Server Service", "Server stopped");
                }
              });
      // The server always listens on fixed port 4444.
      tcpServer.startTcpServer(4444);
    }
  }

  public void stopTcpServer() {
    if (tcpServer != null) {
      tcpServer.stopTcpServer();
      tcpServer = null;
    }
  }


  /**
   * Notifies all registered listeners that the TCP server state changed.
   */
  @Override
  public void onTcpState(TcpServerState state, String message, @Nullable String rawText,  @Nullable String errorMessage) {
    // Caches the state and message for the getters before forwarding; the service notification is
    // not updated for TCP changes.
    tcpServerState = state;
    tcpServerStateMessage = message;
    for (TcpServerStateListener l : tcpListeners) {
      l.onTcpState(state, message,rawText, errorMessage);
    }
  }
  public void sendNmeaToTcpClients(String nmea) {
    if (tcpServer != null) {
      // Hands the latest sentence to the server, which sends it to its connected clients.
      tcpServer.updateNmea(nmea);
    }
  }
}
