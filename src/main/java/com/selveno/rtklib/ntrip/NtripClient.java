/*
 * Talks to an NTRIP caster over plain sockets in two independent ways. fetchSourceTable opens a
 * one-shot connection on its own thread, reads the headers and the whole body, and hands the
 * parsed STR rows to the listener. connect starts a background thread that requests a mountpoint,
 * checks the status line, and then streams correction bytes to the correction listener until the
 * stream ends or disconnect() is called. That attempt shares socket, ntripOutput and connected
 * with disconnect() and sendGga, and it only touches them while correctionThread still refers to
 * its own thread. sendGga writes through ntripOutput on a single-thread executor, off the caller's
 * thread.
 */
package com.selveno.rtklib.ntrip;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.selveno.rtklib.interfaces.NtripConnectionListener;
import com.selveno.rtklib.interfaces.NtripCorrectionListener;
import com.selveno.rtklib.interfaces.NtripSourceTableListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class NtripClient {

    private static final String TAG = "NtripClient";
    private static final String USER_AGENT = "NTRIP SelvenoRtkLib/1.0";
    /**
     * Read timeout for both sockets. During a header read or the source-table body it surfaces as
     * an IOException and ends the request. In the stream loop it is caught and the loop keeps
     * reading.
     */
    private static final int SOCKET_TIMEOUT_MS = 10_000;
    /**
     * Counted with SystemClock.elapsedRealtime, so wall-clock changes do not shift the logging
     * gaps.
     */
    private static final long CORRECTION_LOG_INTERVAL_MS = 1_000;

    // Minimaler Abstand zwischen zwei GGA-Sendungen an den NTRIP-Caster.
    private static final long MIN_GGA_INTERVAL_MS = 2_000;

    private volatile Socket socket;
    /**
     * Set true only after the mountpoint request got a 200 status line. It is cleared by
     * disconnect() or by the stream thread's finally block. connect() refuses while it is true.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /** The current attempt's thread; disconnect() clears it, and connect() replaces it. */
    private volatile Thread correctionThread;
    /**
     * Output stream of the current stream socket, also written by the GGA executor. It is null
     * until an attempt owns a socket and again after closeSocketQuietly.
     */
    private volatile OutputStream ntripOutput;
    private volatile long lastGgaSentTime = 0;
    /**
     * One worker thread, so queued GGA writes go out in the order sendGga accepted them.
     */
    private final ExecutorService ggaSendExecutor = Executors.newSingleThreadExecutor();
    /**
     * Reset by connect() and afterwards only updated from the stream thread through
     * logCorrectionDataReceived.
     */
    private long correctionBytesTotal = 0;
    private long lastCorrectionLogTime = 0;

    /**
     * Each call uses its own thread and socket, independent of any streaming connection. Listener
     * callbacks run on that thread.
     */
    public void fetchSourceTable(String host, int port, NtripSourceTableListener listener) {
        Log.d(TAG, "fetchSourceTable: " + host + ":" + port);
        new Thread(() -> {
            try (Socket sourceSocket = new Socket(host, port)) {
                sourceSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
                OutputStream out = sourceSocket.getOutputStream();
                InputStream in = sourceSocket.getInputStream();

                // An HTTP/1.0 request for "/" asks the caster for its sourcetable rather than a
                // mountpoint stream.
                String request = "GET / HTTP/1.0\r\n"
                        + "User-Agent: " + USER_AGENT + "\r\n"
                        + "\r\n";
                out.write(request.getBytes(StandardCharsets.US_ASCII));
                out.flush();

                // readHttpHeaders stops right after the header terminator, so the stream is
                // positioned at the first body byte for readAllAsText.
                String statusLine = readHttpHeaders(in);
                if (!isSuccessStatus(statusLine)) {
                    Log.e(TAG, "fetchSourceTable failed: " + firstLine(statusLine));
                    listener.onError(new IOException("Sourcetable request failed: " + firstLine(statusLine)));
                    return;
                }

                // Reads until the caster closes the connection. A pause longer than
                // SOCKET_TIMEOUT_MS throws, so onError is called instead of returning a partial
                // table.
                String body = readAllAsText(in);
                List<NtripMountpoint> mountpoints = parseSourceTable(body);
                Log.d(TAG, "fetchSourceTable success: " + mountpoints.size() + " mountpoints");
                listener.onSourceTableReceived(mountpoints);

            } catch (IOException e) {
                Log.e(TAG, "fetchSourceTable error", e);
                listener.onError(e);
            }
        }, "NtripSourceTableFetch").start();
    }

    /**
     * Returns at once, and all network work and callbacks run on the NtripCorrectionStream thread,
     * except the already-connected rejection, which calls onError on the caller's thread.
     * connected only turns true after the handshake, so a second connect during a handshake
     * replaces correctionThread, and the earlier attempt then backs out without touching shared
     * fields.
     */
    public void connect(String host, int port, String mountpoint, String username, String password,
                        NtripConnectionListener connectionListener, NtripCorrectionListener correctionListener) {
        if (connected.get()) {
            Log.w(TAG, "connect: already connected, ignoring");
            connectionListener.onError(new IllegalStateException(
                    "NtripClient is already connected. Call disconnect() first."));
            return;
        }

        Log.d(TAG, "connect: " + host + ":" + port + "/" + mountpoint);
        correctionBytesTotal = 0;
        lastCorrectionLogTime = 0;

        correctionThread = new Thread(() -> {
            try {
                // setSoTimeout is applied only after this returns and only limits reads, so the
                // TCP connect itself is not bounded by SOCKET_TIMEOUT_MS.
                Socket created = new Socket(host, port);
                // After a disconnect() the attempt ends here and leaves the fields to the next one.
                if (correctionThread != Thread.currentThread()) {
                    created.close();
                    return;
                }
                // Once published, disconnect() can close this socket, which makes a blocked header
                // or stream read throw.
                socket = created;
                socket.setSoTimeout(SOCKET_TIMEOUT_MS);
                ntripOutput = socket.getOutputStream();
                InputStream in = socket.getInputStream();

                StringBuilder request = new StringBuilder()
                        .append("GET /").append(mountpoint).append(" HTTP/1.0\r\n")
                        .append("User-Agent: ").append(USER_AGENT).append("\r\n");

                // Basic credentials are "user:password" in UTF-8, Base64 without line breaks, and
                // a null password becomes empty. For example, username "a" with a null password
                // encodes "a:".
                if (username != null && !username.isEmpty()) {
                    String credentials = username + ":" + (password != null ? password : "");
                    String encoded = Base64.encodeToString(
                            credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                    request.append("Authorization: Basic ").append(encoded).append("\r\n");
                }

                request.append("\r\n");
                // Encoding as US-ASCII turns any non-ASCII character in the mountpoint or user
                // agent into '?'.
                ntripOutput.write(request.toString().getBytes(StandardCharsets.US_ASCII));
                ntripOutput.flush();

                String statusLine = readHttpHeaders(in);
                // Returning here still runs the finally block, where connected is false, so the
                // socket is closed but no onDisconnected follows the onError.
                if (!isSuccessStatus(statusLine)) {
                    Log.e(TAG, "connect failed: " + firstLine(statusLine));
                    connectionListener.onError(new IOException(
                            "Mountpoint connection failed: " + firstLine(statusLine)));
                    return;
                }
                // A disconnect() that landed after the headers were read ends the attempt here
                // without any callback.
                if (correctionThread != Thread.currentThread()) return;

                // sendGga drops sentences until this point, because it checks connected.
                connected.set(true);
                Log.i(TAG, "connect: connected to " + mountpoint);
                connectionListener.onConnected();

                boolean streamActive = true;
                byte[] buffer = new byte[1024];
                // Checking connected on each pass lets disconnect() end the loop even while reads
                // keep returning data.
                while (streamActive && connected.get()) {
                    try {
                        int bytesRead = in.read(buffer);
                        if (bytesRead == -1) {
                            Log.d(TAG, "connect: server closed the stream");
                            streamActive = false;
                        } else {
                            logCorrectionDataReceived(bytesRead);
                            // The listener gets its own array of exactly bytesRead bytes, which
                            // the next read into buffer cannot overwrite.
                            byte[] data = new byte[bytesRead];
                            System.arraycopy(buffer, 0, data, 0, bytesRead);
                            correctionListener.onCorrectionData(data, bytesRead);
                        }
                    } catch (SocketTimeoutException e) {
                        // Read-Timeout heißt nur „aktuell keine Daten da" — die
                        // TCP-Verbindung steht aber weiterhin, daher weitermachen
                        // statt einen Verbindungsabbruch zu melden.
                        Log.d(TAG, "connect: read timeout, no data currently - staying connected");
                    }
                }
                Log.d(TAG, "connect: read loop ended (stream closed or disconnected)");

            } catch (IOException e) {
                // A failed attempt is reported too, unless disconnect() ended it.
                if (connected.get() || correctionThread == Thread.currentThread()) {
                    Log.e(TAG, "connect: connection error", e);
                    connectionListener.onError(e);
                }
            } finally {
                // Bei jedem Ende des Streams aufräumen; onDisconnected nur melden,
                // wenn die Verbindung zuvor bestand. Nach disconnect() gehören Socket und
                // Status schon dem nächsten Versuch.
                if (correctionThread == Thread.currentThread()) {
                    // getAndSet makes onDisconnected fire only for an attempt that reached
                    // connected, for example when the server closes an active stream. An explicit
                    // disconnect() skips this whole block, so it produces no onDisconnected.
                    boolean wasConnected = connected.getAndSet(false);
                    closeSocketQuietly();
                    if (wasConnected) {
                        Log.i(TAG, "connect: disconnected from " + mountpoint);
                        connectionListener.onDisconnected();
                    }
                }
            }
        }, "NtripCorrectionStream");

        correctionThread.start();
    }

    /**
     * Logs the running total at most once per CORRECTION_LOG_INTERVAL_MS. For example, reads at
     * 5000, 5400 and 6100 ms log at 5000 and 6100, since 5400−5000 = 400 is not over 1000.
     */
    private void logCorrectionDataReceived(int byteCount) {
        correctionBytesTotal += byteCount;
        long now = SystemClock.elapsedRealtime();
        if (now - lastCorrectionLogTime > CORRECTION_LOG_INTERVAL_MS) {
            lastCorrectionLogTime = now;
            Log.d(TAG, "correction data received, total=" + correctionBytesTotal + " bytes");
        }
    }

    /**
     * Can be called at any time, including during a handshake. It neither waits for the stream
     * thread nor calls any listener.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect called");
        connected.set(false);
        Thread thread = correctionThread;
        // Let go of the attempt before its socket closes, so the read that this ends is not
        // reported as a connection error.
        correctionThread = null;
        // Closing the socket is what unblocks the thread's read, because interrupting a thread
        // does not wake a blocking java.net.Socket read.
        closeSocketQuietly();
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Sentences are dropped silently while not connected or within MIN_GGA_INTERVAL_MS of the last
     * accepted one. For example, calls at 10000, 11500 and 12000 ms send the first and third. The
     * timestamp is taken before the write, so a failed write still starts the interval.
     */
    public void sendGga(String gga) {
        if (!connected.get() || ntripOutput == null) {
            return;
        }
        // Rate-Limit: mindestens MIN_GGA_INTERVAL_MS zwischen zwei Sendungen.
        long now = SystemClock.elapsedRealtime();
        if (now - lastGgaSentTime < MIN_GGA_INTERVAL_MS) {
            return;
        }
        lastGgaSentTime = now;

        // Removing embedded CR/LF and appending one CRLF makes a sentence passed with or without
        // its terminator go out as exactly one line.
        String cleaned = gga.replace("\r", "").replace("\n", "");
        final String toWrite = cleaned + "\r\n";
        ggaSendExecutor.execute(() -> {
            try {
                // ntripOutput is re-read when the task runs, so a task queued before the
                // connection closed writes nothing.
                OutputStream out = ntripOutput;
                if (out != null) {
                    out.write(toWrite.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Log.d(TAG, "sendGga: sent -> " + cleaned);
                }
            } catch (IOException e) {
                Log.w(TAG, "sendGga failed", e);
            }
        });
    }

    /**
     * socket and ntripOutput are cleared even if close throws, so later sendGga calls and queued
     * writes see no stream.
     */
    private void closeSocketQuietly() {
        try {
            Socket current = socket;
            if (current != null) {
                current.close();
            }
        } catch (IOException ignored) {
        } finally {
            socket = null;
            ntripOutput = null;
        }
    }

    /**
     * Reads one byte at a time so no body bytes are consumed past the headers. It returns
     * everything read, including the terminator. On end of stream it returns what it has, possibly
     * empty, which isSuccessStatus then rejects.
     */
    private String readHttpHeaders(InputStream in) throws IOException {
        StringBuilder headers = new StringBuilder();
        int matched = 0;
        int blank;
        while ((blank = in.read()) != -1) {
            headers.append((char) blank);
            // Erkenne die Sequenz "\r\n\r\n" (Ende der HTTP-Header)
            //   Byte 1: \r  Byte 2: \n  Byte 3: \r  Byte 4: \n
            if ((matched == 0 && blank == '\r')
                    || (matched == 1 && blank == '\n')
                    || (matched == 2 && blank == '\r')
                    || (matched == 3 && blank == '\n')) {
                matched++;
                // An NTRIP 1.0 caster's "ICY 200 OK" line is followed by the data, not a blank line.
                if (matched == 4 || (matched == 2 && headers.indexOf("ICY") == 0)) {
                    break;
                }
            } else if (blank == '\r') {
                matched = 1;
            } else {
                matched = 0;
            }
        }
        return headers.toString();
    }

    private boolean isSuccessStatus(String headers) {
        // Any "200" in the first line counts, so both "HTTP/1.1 200 OK" and "ICY 200 OK" pass.
        return firstLine(headers).contains("200");
    }

    private String firstLine(String headers) {
        int end = headers.indexOf("\r\n");
        // Without a CRLF the whole string is treated as the first line.
        return end >= 0 ? headers.substring(0, end) : headers;
    }

    private String readAllAsText(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            builder.append(new String(buffer, 0, read, StandardCharsets.US_ASCII));
        }
        return builder.toString();
    }

    /**
     * NTRIP-Sourcetable, ausgewertete Zeilen:
     * "STR;<mp>;<id>;<format>;<format-details>;<carrier>;<nav-system>;<network>;
     *  <country>;<lat>;<lon>;<nmea>;<solution>;<generator>;<compr>;<auth>;<fee>;<bitrate>;<misc>"
     * NET- und CAS-Zeilen werden ignoriert.
     */
    private List<NtripMountpoint> parseSourceTable(String body) {
        List<NtripMountpoint> result = new ArrayList<>();
        // Splits on CRLF or bare LF, so either line ending works.
        for (String line : body.split("\r\n|\n")) {
            if (!line.startsWith("STR;")) {
                continue;
            }
            // The limit of -1 keeps trailing empty fields, so a row ending in ";" still counts
            // toward the 19 fields. Fields beyond index 18 are ignored.
            String[] f = line.split(";", -1);
            if (f.length < 19) {
                continue;
            }
            // f[11] must be exactly "1" for NMEA required, and any f[16] other than "N" or "n"
            // counts as a fee. Empty or malformed numbers become null or 0.
            result.add(new NtripMountpoint(
                    f[1],
                    f[2],
                    f[3], f[4], f[5], f[6], f[7], f[8],
                    parseDoubleOrNull(f[9]),
                    parseDoubleOrNull(f[10]),
                    "1".equals(f[11]),
                    parseIntSafe(f[12], 0),
                    f[13], f[14], f[15],
                    !"N".equalsIgnoreCase(f[16]),
                    parseIntSafe(f[17], 0),
                    f[18]
            ));
        }
        return result;
    }

    private Double parseDoubleOrNull(String value) {
        try {
            return (value == null || value.isEmpty()) ? null : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private int parseIntSafe(String value, int fallback) {
        try {
            return (value == null || value.isEmpty()) ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
