/*
 * Runs one NTRIP client connection. start marks the engine running and queues a connect on a
 * single-thread scheduler, which opens a TCP socket, sends a GET request with Basic credentials
 * and scans the reply header. On acceptance a separate daemon thread reads correction bytes and
 * hands copies to the listener; a read failure or end of stream closes the socket and schedules
 * another connect with a doubling delay capped at 60 s. The running and authorized flags are
 * shared by both threads and gate sendGGA, which throttles to one line per 2 s and writes on the
 * scheduler thread.
 */
package com.selveno.rtk.ntrip;

import android.os.SystemClock;
import android.util.Base64;

import com.selveno.rtk.ntrip.mountpoint.NtripListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NtripEngine {

    public static final String NTRIP_PROTOCOL_SEPARATOR_CRLF = "\r\n";
    private static final String TAG = "NtripEngine";

    /* ================= 配置 ================= */

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Read timeout: a read that waits this long without bytes throws SocketTimeoutException, which
     * the read loop uses to detect idle periods.
     */
    private static final int SOCKET_TIMEOUT_MS = 5_000;

    /**
     * Caps the reconnect delay, giving the sequence 3, 6, 12, 24, 48 and then 60 s.
     */
    private static final int MAX_BACKOFF_MS = 60_000;

    /* ================= 依赖 ================= */

    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    private NtripListener listener;

    private NtripParameter parameter;

    /* ================= 状态 ================= */

    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Set only after the reply header accepts the request; together with running it gates sendGGA.
     */
    private final AtomicBoolean authorized = new AtomicBoolean(false);

    private Socket socket;

    private InputStream inputStream;

    private OutputStream outputStream;

    private Thread readThread;

    /**
     * elapsedRealtime of the last accepted GGA, used for the 2 s throttle.
     */
    private long lastGgaTime = 0;

    /**
     * Wall-clock time of the last received bytes, written by the read thread.
     */
    private long lastDataTime = 0;

    /* ================= 重连控制 ================= */

    private int backoffMs = 3_000;

    /* ================= Public API ================= */

    public void setNtripListener(NtripListener l) {
        listener = l;
    }

    public void setNtripParameter(NtripParameter p) {
        parameter = p;
    }

    /**
     * Requires both flags, so GGA is written only on an authorized, live connection.
     */
    public boolean isReadyForGga() {
        return running.get() && authorized.get();
    }

    public void start() {

        // Checked up front because every state change and all received data go through the
        // listener.
        if (listener == null)
            throw new IllegalStateException("Listener required");

        running.set(true);
        // Cleared so a new connection must authorize again before GGA is sent.
        authorized.set(false);

        connect();
    }

    public void shutdown() {

        running.set(false);
        authorized.set(false);

        // Closing the socket makes a blocked read in the read thread fail and end its loop;
        // because running is already false, that thread then schedules no reconnect.
        closeSocket();

        // Cancels pending delayed reconnects and drops queued tasks.
        scheduler.shutdownNow();
    }

    /* ================= Connect ================= */

    private void connect() {

        // The blocking connect and handshake run on the scheduler thread, so start returns
        // immediately.
        scheduler.execute(() -> {

            // Skips the attempt if shutdown happened before this task ran.
            if (!running.get())
                return;

            notifyState(NtripState.CONNECTING, "Connecting...");

            try {

                socket = new Socket();

                socket.connect(
                        new InetSocketAddress(
                                parameter.getHost(),
                                parameter.getPort()),
                        CONNECT_TIMEOUT_MS);

                // This timeout also bounds how long the header read can block.
                socket.setSoTimeout(SOCKET_TIMEOUT_MS);

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                sendAuthorization();

                if (readHttpHeader()) {

                    authorized.set(true);

                    // The backoff is reset only after a successful authorization, so repeated
                    // failures keep lengthening the delay.
                    backoffMs = 3_000;

                    notifyState(
                            NtripState.NTRIP_AUTHORIZED,
                            "Authorized");

                    startReadThread();

                } else {

                    notifyState(
                            NtripState.NTRIP_UNAUTHORIZED,
                            "Unauthorized");
                    // A rejected request closes the socket without scheduling a reconnect, so the
                    // engine stays idle until start is called again.
                    closeSocket();
                }

            } catch (Exception e) {

                // Connect, write or header-read failures land here and are retried after the
                // current backoff.
                closeSocket();
                notifyState(
                        NtripState.CONNECT_FAILED,
                        e.getMessage());

                scheduleReconnect();
            }
        });
    }

    /* ================= Reconnect ================= */

    private void scheduleReconnect() {

        if (!running.get())
            return;

        notifyState(
                NtripState.RECONNECTING,
                "Reconnecting in " + (backoffMs / 1000) + "s");

        // The delayed task is connect itself, which in turn queues the attempt on the same
        // scheduler thread.
        scheduler.schedule(this::connect,
                backoffMs,
                TimeUnit.MILLISECONDS);

        // Doubled after scheduling, so the first retry waits 3 s and the next 6 s; 48 000 doubles
        // to 96 000 and is clamped to 60 000.
        backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
    }

    /* ================= Authorization ================= */

    private void sendAuthorization() throws IOException {

        // Appended to the request path, so the mount "ABC" gives "GET /ABC HTTP/1.0".
        String mount = parameter.getMountPoint();

        String auth = parameter.getUsername()
                + ":" + parameter.getPassword();

        // NO_WRAP keeps the Base64 text on one line so it does not break the header.
        String encoded = Base64.encodeToString(
                auth.getBytes(HEADER_CHARSET),
                Base64.NO_WRAP);

        // The trailing empty line ends the request header block.
        String header =
                "GET /" + mount + " HTTP/1.0" + NTRIP_PROTOCOL_SEPARATOR_CRLF +
                        "User-Agent: NTRIP AndroidClient" + NTRIP_PROTOCOL_SEPARATOR_CRLF +
                        "Accept: */*" + NTRIP_PROTOCOL_SEPARATOR_CRLF +
                        "Authorization: Basic " + encoded + NTRIP_PROTOCOL_SEPARATOR_CRLF +
                        NTRIP_PROTOCOL_SEPARATOR_CRLF;

        outputStream.write(header.getBytes(HEADER_CHARSET));
        outputStream.flush();
    }

    private boolean readHttpHeader() throws IOException {

        BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(inputStream));

        String line;

        // Scans header lines in order: the first line containing "200" accepts, one containing
        // "401" rejects, and a blank line or end of stream without either also rejects.
        while ((line = reader.readLine()) != null) {

            if (line.contains("200"))
                return true;

            if (line.contains("401"))
                return false;

            if (line.isEmpty())
                break;
        }

        return false;
    }

    /* ================= Read Thread ================= */

    private void startReadThread() {

        // Runs the blocking receive loop off the scheduler, which keeps that thread free for GGA
        // writes and reconnects.
        readThread = new Thread(() -> {

            byte[] buffer = new byte[8192];

            // Starts the idle timer at connection time, so the first silent period is measured
            // from here.
            lastDataTime = System.currentTimeMillis();

            notifyState(
                    NtripState.CONNECTED,
                    "Connected to " + parameter.getHost());

            while (running.get()) {

                try {

                    int read = inputStream.read(buffer);

                    // read returns -1 at end of stream; turning that into an exception sends it
                    // through the generic handler, which ends the loop and reconnects.
                    if (read == -1)
                        throw new IOException("EOF");

                    lastDataTime = System.currentTimeMillis();

                    if (listener != null) {

                        // A fresh copy is needed because the buffer is overwritten by the next
                        // read.
                        byte[] data = new byte[read];

                        System.arraycopy(buffer, 0, data, 0, read);

                        listener.onNtripDataReceived(
                                data, read);

                        notifyState(
                                NtripState.RTK_DATA_SUCCESS,
                                "Received correction data");
                    }

                } catch (SocketTimeoutException timeout) {

                    // The loop keeps running after a timeout; with 5 s reads and no bytes since
                    // lastDataTime, idle is about 5 000 ms or more when this runs.
                    long idle =
                            System.currentTimeMillis() - lastDataTime;

                    if (idle > 5_000) {

                        notifyState(
                                NtripState.NO_RTCM_DATA,
                                "No correction data, Check GPS fix");
                    }

                } catch (Exception e) {

                    notifyState(
                            NtripState.DATA_LOSS,
                            e.getMessage());

                    break;
                }
            }

            // Reached whenever the loop ends; the connection is torn down and retried only if the
            // engine is still running.
            authorized.set(false);

            closeSocket();

            scheduleReconnect();

        }, "Ntrip-ReadThread");

        // Daemon status keeps this thread from holding the process alive.
        readThread.setDaemon(true);
        readThread.start();
    }

    /* ================= GGA ================= */

    public void sendGGA(String gga) {

        // GGA lines offered before authorization or after shutdown are silently dropped.
        if (!isReadyForGga())
            return;

        // A monotonic clock keeps the throttle unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();

        // Calls at t, t+1.5 s and t+2.1 s: the first and third are sent, the second is dropped.
        if (now - lastGgaTime < 2_000)
            return;

        // Updated before the write runs, so a failed write still uses up the 2 s slot.
        lastGgaTime = now;

        // Written on the scheduler thread, in order with queued connect tasks.
        scheduler.execute(() -> {

            try {

                outputStream.write((gga + NTRIP_PROTOCOL_SEPARATOR_CRLF)
                        .getBytes(HEADER_CHARSET));

                outputStream.flush();

            } catch (Exception ignored) {
            }
        });
    }

    /* ================= Socket ================= */

    private void closeSocket() {

        try {

            if (socket != null)
                socket.close();

        } catch (Exception ignored) {
        }

        // Nulled so later calls skip the close; the stream fields are left as they are.
        socket = null;

        // Reported on every call, including from shutdown and after a failed connect.
        notifyState(
                NtripState.DISCONNECTED,
                "Disconnected");
    }

    /* ================= Notify ================= */

    private void notifyState(NtripState state, String msg) {

        // State reports are dropped while no listener is set.
        if (listener != null)
            listener.onNtripState(state, msg);
    }

    /**
     * ISO-8859-1 encodes each character as one byte for the request, credentials and GGA lines.
     */
    private static final Charset HEADER_CHARSET =
            Charset.forName("ISO-8859-1");
}
