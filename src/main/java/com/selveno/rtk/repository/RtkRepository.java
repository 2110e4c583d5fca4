/*
 * Process-wide store of receiver, position, satellite and NTRIP state, exposed as LiveData so
 * observers get updates. Each setter posts its value with postValue, so it can be called from any
 * thread and observers receive it later on the main thread; getters return read-only LiveData so
 * writes stay inside this class. The two logs each keep a bounded, timestamped buffer and publish
 * a fresh copy of it after every append or clear.
 */
package com.selveno.rtk.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selveno.rtk.service.GnssReceiverType;
import com.selveno.rtklib.location.Location;
import com.selveno.rtklib.ntrip.NtripMountpoint;
import com.selveno.rtklib.satellite.SatelliteStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One shared instance, obtained through getInstance, holds all state for the life of the process.
 */
public class RtkRepository {

    /**
     * Connection and NTRIP states are separate enums, each with its own LiveData that starts at
     * DISCONNECTED.
     */
    public enum ConnectionState { DISCONNECTED, POWERING_ON, PORT_OPEN, LISTENING, ERROR }
    public enum NtripState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    /**
     * LiveData created without an initial value holds null and does not call observers until its
     * first post.
     */
    private final MutableLiveData<GnssReceiverType> selectedGnssReceiver = new MutableLiveData<>();
    private final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>(ConnectionState.DISCONNECTED);
    private final MutableLiveData<String> lastError = new MutableLiveData<>();

    private final MutableLiveData<String> activeGnssReceiverId = new MutableLiveData<>();
    private final MutableLiveData<Integer> activeBaudrate = new MutableLiveData<>();

    private final MutableLiveData<Location> location = new MutableLiveData<>();
    private final MutableLiveData<SatelliteStatus> satelliteStatus = new MutableLiveData<>();

    /**
     * These flags start false, so observers get a defined value before any setter runs.
     */
    private final MutableLiveData<Boolean> ntripNavigationInProgress = new MutableLiveData<>(false);
    private final MutableLiveData<NtripState> ntripState = new MutableLiveData<>(NtripState.DISCONNECTED);
    private final MutableLiveData<List<NtripMountpoint>> sourceTable = new MutableLiveData<>();
    /**
     * Starts at zero; setNtripBytesReceived replaces the count with the passed total instead of
     * adding to it.
     */
    private final MutableLiveData<Long> ntripBytesReceived = new MutableLiveData<>(0L);
    private final MutableLiveData<Boolean> navigationInProgress = new MutableLiveData<>(false);
    private final MutableLiveData<String> activeNtripMountpoint = new MutableLiveData<>();
    private final MutableLiveData<String> activeNtripHost = new MutableLiveData<>();
    private final MutableLiveData<Integer> activeNtripPort = new MutableLiveData<>();

    private final MutableLiveData<String> lastRawHex = new MutableLiveData<>();

    // In-memory connection log (human-readable lines with timestamps).
    private static final int MAX_LOG_LINES = 300;
    private final MutableLiveData<List<String>> connectionLog = new MutableLiveData<>(new ArrayList<>());
    /**
     * Each list operation on the buffer is synchronized; the LiveData only ever receives copies of
     * it, never the buffer itself.
     */
    private final List<String> logBuffer = Collections.synchronizedList(new ArrayList<>());

    // In-memory NTRIP log, kept in a separate LiveData channel from the connection log.
    private final MutableLiveData<List<String>> ntripLog = new MutableLiveData<>(new ArrayList<>());
    private final List<String> ntripLogBuffer = Collections.synchronizedList(new ArrayList<>());

    private static RtkRepository instance;

    /**
     * Synchronized so that two threads calling this first at the same moment still create only one
     * instance.
     */
    public static synchronized RtkRepository getInstance() {
        if (instance == null) {
            instance = new RtkRepository();
        }
        return instance;
    }

    private RtkRepository() {
        // Singleton
    }

    public LiveData<GnssReceiverType> getSelectedGnssReceiver() { return selectedGnssReceiver; }
    public LiveData<ConnectionState> getConnectionState() { return connectionState; }
    public LiveData<String> getLastError() { return lastError; }
    public LiveData<String> getActiveGnssReceiverId() { return activeGnssReceiverId; }

    /**
     * postValue hands the value to the main thread; if several posts arrive before it runs,
     * observers see only the last one, and getValue may still return the old value right after
     * this call.
     */
    public void setSelectedGnssReceiver(GnssReceiverType receiver) { selectedGnssReceiver.postValue(receiver); }
    public void setConnectionState(ConnectionState state) { connectionState.postValue(state); }
    public void setLastError(String error) { lastError.postValue(error); }
    public void setActiveGnssReceiverId(String id) { activeGnssReceiverId.postValue(id); }

    public LiveData<Integer> getActiveBaudrate() { return activeBaudrate; }
    public void setActiveBaudrate(Integer baudrate) { activeBaudrate.postValue(baudrate); }

    public LiveData<Location> getLocation() { return location; }
    public LiveData<SatelliteStatus> getSatelliteStatus() { return satelliteStatus; }
    public void setLocation(Location loc) { location.postValue(loc); }
    public void setSatelliteStatus(SatelliteStatus ss) { satelliteStatus.postValue(ss); }

    public LiveData<Boolean> getNtripNavigationInProgress() { return ntripNavigationInProgress; }
    public void setNtripNavigationInProgress(boolean inProgress) { ntripNavigationInProgress.postValue(inProgress); }

    public LiveData<Boolean> getNavigationInProgress() { return navigationInProgress; }
    public void setNavigationInProgress(boolean inProgress) { navigationInProgress.postValue(inProgress); }

    public LiveData<NtripState> getNtripState() { return ntripState; }
    public LiveData<List<NtripMountpoint>> getSourceTable() { return sourceTable; }
    public LiveData<Long> getNtripBytesReceived() { return ntripBytesReceived; }

    public void setNtripState(NtripState state) { ntripState.postValue(state); }
    public void setSourceTable(List<NtripMountpoint> table) { sourceTable.postValue(table); }
    public void setNtripBytesReceived(long bytes) { ntripBytesReceived.postValue(bytes); }

    public LiveData<String> getActiveNtripMountpoint() { return activeNtripMountpoint; }
    public void setActiveNtripMountpoint(String mountpoint) { activeNtripMountpoint.postValue(mountpoint); }

    public LiveData<String> getActiveNtripHost() { return activeNtripHost; }
    public LiveData<Integer> getActiveNtripPort() { return activeNtripPort; }
    public void setActiveNtripHost(String host) { activeNtripHost.postValue(host); }
    public void setActiveNtripPort(int port) { activeNtripPort.postValue(port); }

    public LiveData<String> getLastRawHex() { return lastRawHex; }
    public void setLastRawHex(String hex) { lastRawHex.postValue(hex); }

    public LiveData<List<String>> getConnectionLog() { return connectionLog; }
    /**
     * Append a human-readable log line to the in-memory connection log.
     * The line is prefixed with a timestamp. Older lines are discarded once
     * {@link #MAX_LOG_LINES} is reached.
     */
    public void appendLog(String line) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Locale.US fixes the digits, giving a prefix such as 14:03:07.042 before two spaces and
        // the text.
        String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        logBuffer.add(ts + "  " + line);
        // Trims from the oldest end: with 300 lines stored, the 301st add makes the size 301, and
        // one removal at index 0 brings it back to 300.
        while (logBuffer.size() > MAX_LOG_LINES) {
            logBuffer.remove(0);
        }
        // Posting a copy means an observer's list does not change under it when later lines are
        // added or the buffer is cleared.
        connectionLog.postValue(new ArrayList<>(logBuffer));
    }

    public void clearLog() {
        // Posts a new empty list, not the cleared buffer, so observers still never share the
        // buffer.
        logBuffer.clear();
        connectionLog.postValue(new ArrayList<>());
    }

    public LiveData<List<String>> getNtripLog() { return ntripLog; }
    /**
     * Append a human-readable NTRIP log line to the in-memory NTRIP log.
     * Same buffer/timestamp behavior as the connection log, just a separate channel.
     */
    public void appendNtripLog(String line) {
        // Timestamping and trimming match appendLog, with the same 300-line limit, but work on
        // ntripLogBuffer and the ntripLog LiveData.
        String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        ntripLogBuffer.add(ts + "  " + line);
        while (ntripLogBuffer.size() > MAX_LOG_LINES) {
            ntripLogBuffer.remove(0);
        }
        ntripLog.postValue(new ArrayList<>(ntripLogBuffer));
    }

    public void clearNtripLog() {
        ntripLogBuffer.clear();
        // As in clearLog, observers get a new empty list rather than the buffer.
        ntripLog.postValue(new ArrayList<>());
    }
}
