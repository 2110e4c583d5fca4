/*
 * Runs a loopback NTRIP caster for tests. The constructor binds a free port and starts a daemon
 * thread that accepts connections, serving each on its own thread. serve reads the request header
 * up to the blank line, records it, waits, then answers GET / with the source table, anything but
 * an authorized GET /MP1 with 401, and the rest with ICY 200 OK and a stream. That connection's
 * output is published in stream for send, and whatever the rover writes later accumulates in
 * fromRover.
 */
package com.selveno.rtk;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small NTRIP caster on loopback: it serves a source table, and the mountpoint MP1 to the user
 * rover with the password secret. What the rover sends after its request (GGA) is kept.
 */
public class TestCaster implements Closeable {

    /**
     * Includes an STR line with too few fields and a CAS line, so client parsing meets malformed
     * and non-stream records as well as two good mountpoints.
     */
    public static final String SOURCE_TABLE =
            "STR;MP1;Munich;RTCM 3.2;1005(10),1077(1);2;GPS+GLO;NET;DEU;48.12;11.52;1;0;sNTRIP;none;B;N;9600;\r\n"
            + "STR;MP2;Berlin;RTCM 3.3;1005(10);2;GPS;NET;DEU;52.52;13.40;0;0;sNTRIP;none;B;N;9600;\r\n"
            + "STR;BROKEN;too;few;fields\r\n"
            + "CAS;caster.local;2101;Test;none;0;DEU;48.1;11.5;;0;\r\n"
            + "ENDSOURCETABLE\r\n";

    private final ServerSocket server;
    /**
     * Kept so close can also end serving threads blocked on reads; copy-on-write because the
     * accept thread adds while close iterates.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Written by a serving thread and read through fromRover(); both sides lock on this object.
     */
    public final ByteArrayOutputStream fromRover = new ByteArrayOutputStream();
    /** While false, requests wait for their answer, as on a slow network. */
    public volatile boolean answers = true;
    /**
     * Set by a serving thread and read by the test thread, hence volatile; it holds the latest
     * streaming connection only.
     */
    private volatile OutputStream stream;

    public TestCaster() throws IOException {
        // Port 0 lets the system pick a free port, which port() reports.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // The caster was closed.
            }
        });
        // As a daemon, the accept thread does not keep the JVM alive if close is never called.
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public boolean streaming() {
        return stream != null;
    }

    /** Sends correction bytes to the connected rover. */
    public void send(byte[] corrections) throws IOException {
        // Call only once streaming() is true; stream stays null until a rover is accepted.
        stream.write(corrections);
        stream.flush();
    }

    public String fromRover() {
        synchronized (fromRover) {
            return fromRover.toString();
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder header = new StringBuilder();
            // Reading byte by byte stops exactly at the blank line, so bytes the rover sends after
            // its request, such as GGA, stay unread for the streaming loop.
            while (!header.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                // Connection closed before a full header: nothing is recorded or answered.
                if (b < 0) return;
                header.append((char) b);
            }
            requests.add(header.toString());
            // A network round trip: the app's own posts run before the answer arrives.
            do {
                // The do-while always waits at least 100 ms, and keeps waiting while answers is
                // false.
                Thread.sleep(100);
            } while (!answers);
            // The only header accepted: Basic authorization built from the caster's expected user
            // and password.
            String auth = "Authorization: Basic "
                    + Base64.getEncoder().encodeToString("rover:secret".getBytes(StandardCharsets.UTF_8));
            // The trailing space matches only the root path, so GET /MP1 does not land here.
            if (header.toString().startsWith("GET / ")) {
                out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n" + SOURCE_TABLE)
                        .getBytes(StandardCharsets.US_ASCII));
                socket.close();
            } else if (!header.toString().startsWith("GET /MP1 ") || !header.toString().contains(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.close();
            } else {
                out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                // Flushed so the rover sees the status line before any correction bytes.
                out.flush();
                // Published only after the status line is sent, so send cannot write corrections
                // ahead of it.
                stream = out;
                byte[] buffer = new byte[256];
                int n;
                // Ends when the rover closes (read returns -1) or close() shuts the socket.
                while ((n = in.read(buffer)) > 0) {
                    synchronized (fromRover) {
                        fromRover.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The rover went away.
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the server socket makes accept throw, which ends the accept loop.
        server.close();
        for (Socket socket : sockets) socket.close();
    }
}
