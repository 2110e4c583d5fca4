package com.selveno.rtklib.output;

import android.util.Log;

import com.selveno.rtklib.interfaces.TcpServerListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lightweight multi-client TCP server for broadcasting NMEA sentences.
 *
 * <p>Each client is handled on a dedicated write thread backed by a bounded
 * queue of {@value #CLIENT_QUEUE_CAPACITY} sentences. A slow or stalled
 * client drops its oldest queued sentence (with a warning log) rather than
 * blocking the caller of {@link #broadcast(String)}.
 *
 * <p>Default port: {@value #DEFAULT_PORT}.
 *
 * <p>Usage:
 * <pre>{@code
 * NmeaTcpServer server = new NmeaTcpServer();
 * server.setPort(10110);
 * server.start(listener);
 * server.broadcast(nmeaSentence);
 * server.stop();
 * }</pre>
 */
public class NmeaTcpServer {
    private static final String TAG = "NmeaTcpServer";
    private static final int DEFAULT_PORT = 10110;

    /** Maximum sentences queued per client before the oldest is dropped. */
    private static final int CLIENT_QUEUE_CAPACITY = 200;

    /**
     * Copy-on-write lets broadcast iterate a snapshot while the accept and write threads add and
     * remove clients without locking.
     */
    private final List<ClientHandler> clients = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private TcpServerListener listener;
    private int port = DEFAULT_PORT;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Sets the TCP port to listen on. Must be called before {@link #start(TcpServerListener)}.
     * <p>
     * If the server is already running, the call is ignored; {@link #stop()} the
     * server first to change the port.
     *
     * @param port TCP port number.
     */
    public void setPort(int port) {
        // running becomes true only once the socket is bound on the accept thread.
        if (running.get()) {
            Log.w(TAG, "setPort: server is already running, port change has no effect until restart");
            return;
        }
        this.port = port;
    }

    /**
     * Returns the currently configured port.
     *
     * @return TCP port number.
     */
    public int getPort() {
        return port;
    }

    /**
     * Starts the TCP server in a background thread.
     *
     * @param listener Callback for server events (started, errors, client connects/disconnects).
     */
    public void start(TcpServerListener listener) {
        // A second start is reported through listener.onError instead of throwing.
        if (running.get()) {
            Log.w(TAG, "start: already running, ignoring");
            listener.onError(new IllegalStateException("Server is already running. Call stop() first."));
            return;
        }
        this.listener = listener;
        Log.d(TAG, "start: starting on port " + port);

        acceptThread = new Thread(() -> {
            ServerSocket created = null;
            try {
                // The socket is created on the accept thread, so a bind failure reaches
                // listener.onError rather than the caller.
                serverSocket = created = new ServerSocket();
                // Address reuse must be set before bind. It lets a restart bind the port while old
                // connections are still closing.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));
                // Sentences broadcast before this point are dropped.
                running.set(true);
                // With port 0 the OS picks a free port. This reports the real one.
                int actualPort = serverSocket.getLocalPort();
                Log.i(TAG, "start: server listening on port " + actualPort);
                listener.onServerStarted(actualPort);

                while (running.get()) {
                    // accept blocks. stop closes the socket to make it throw.
                    Socket client = serverSocket.accept();
                    acceptClient(client);
                }
            } catch (IOException e) {
                // An exception caused by stop is not reported, because running is already false by
                // then.
                if (running.get()) {
                    Log.e(TAG, "start: server error", e);
                    listener.onError(e);
                }
            } finally {
                // Clearing the flag here leaves the server restartable after a bind or accept
                // failure. This thread's socket is closed too, which stop() skips after a failure.
                running.set(false);
                try {
                    if (created != null) created.close();
                } catch (IOException ignored) {}
            }
        }, "NmeaTcpServer-Accept");
        acceptThread.start();
    }

    /**
     * Accepts a new client connection and starts its write thread.
     * Called from the accept thread only.
     */
    private void acceptClient(Socket socket) {
        String addr = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        Log.i(TAG, "acceptClient: connected " + addr);

        ClientHandler handler = new ClientHandler(socket, addr);
        // The handler is added before its thread starts, so a write error closing it right away
        // still finds it in the list.
        clients.add(handler);
        handler.start();
        TcpServerListener l = listener;
        if (l != null) {
            // The count includes the new client.
            l.onClientConnected(addr, clients.size());
        }
    }

    /**
     * Removes a client from the list and notifies the listener.
     * May be called from any thread (write thread on socket error, or {@link #stop()}).
     */
    private void onClientClosed(ClientHandler handler) {
        clients.remove(handler);
        Log.i(TAG, "onClientClosed: disconnected " + handler.address);
        TcpServerListener l = listener;
        if (l != null) {
            l.onClientDisconnected(handler.address, clients.size());
        }
    }

    /**
     * Enqueues a sentence to all connected clients.
     * Returns immediately without touching the network — write threads do the actual I/O.
     * If a client's queue is full the oldest sentence is dropped with a warning.
     * Appends CRLF if not already present.
     *
     * @param sentence NMEA sentence to broadcast.
     */
    public void broadcast(String sentence) {
        // Sentences are not buffered for clients that connect later.
        if (!running.get() || clients.isEmpty()) return;
        if (!sentence.endsWith("\r\n")) {
            sentence = sentence + "\r\n";
        }
        for (ClientHandler client : clients) {
            client.enqueue(sentence);
        }
    }

    /**
     * Stops the server, closes all client connections, and shuts down threads.
     */
    public void stop() {
        if (!running.get()) {
            Log.w(TAG, "stop: not running, ignoring");
            return;
        }
        Log.d(TAG, "stop: stopping server");
        // This is cleared before the socket is closed, so the resulting accept exception is
        // treated as a normal shutdown.
        running.set(false);
        for (ClientHandler client : clients) {
            client.close();
        }
        // Each close already removes its handler. This clears anything left over.
        clients.clear();
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {}
        if (acceptThread != null) {
            acceptThread.interrupt();
            acceptThread = null;
        }
        if (listener != null) {
            listener.onServerStopped();
        }
        Log.i(TAG, "stop: server stopped");
    }

    /**
     * Checks if the server is currently running.
     *
     * @return {@code true} if running.
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns the number of connected clients.
     *
     * @return Client count.
     */
    public int getConnectedClientCount() {
        return clients.size();
    }

    // ---- Internal client handler ------------------------------------------

    /**
     * Manages a single connected client: owns a dedicated write thread and
     * a bounded sentence queue.
     */
    private class ClientHandler {
        private final String address;
        private final Socket socket;
        private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(CLIENT_QUEUE_CAPACITY);
        private final AtomicBoolean active = new AtomicBoolean(true);
        private Thread writeThread;

        ClientHandler(Socket socket, String address) {
            this.socket = socket;
            this.address = address;
        }

        void start() {
            writeThread = new Thread(() -> {
                try {
                    OutputStream out = socket.getOutputStream();
                    while (active.get()) {
                        // take blocks until a sentence arrives, and close interrupts it.
                        String sentence = queue.take();
                        // Characters outside US-ASCII are written as '?'.
                        out.write(sentence.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                } catch (InterruptedException ignored) {
                    // normal shutdown
                } catch (IOException e) {
                    if (active.get()) {
                        Log.w(TAG, "ClientHandler: write error for " + address, e);
                    }
                } finally {
                    // Every exit path closes the client, so it is removed and reported exactly
                    // once.
                    close();
                }
            }, "NmeaTcpServer-Client-" + address);
            writeThread.start();
        }

        void enqueue(String sentence) {
            // offer never blocks. With 200 queued, the 201st sentence evicts the oldest.
            if (!queue.offer(sentence)) {
                // Queue full — drop oldest and try again
                queue.poll();
                queue.offer(sentence);
                Log.w(TAG, "enqueue: queue full for " + address + ", dropping oldest sentence");
            }
        }

        void close() {
            // The compare-and-set makes close idempotent, so stop and the write thread together
            // notify the listener only once.
            if (!active.compareAndSet(true, false)) return; // already closed
            try { socket.close(); } catch (IOException ignored) {}
            // The interrupt wakes a write thread blocked in take.
            if (writeThread != null) writeThread.interrupt();
            onClientClosed(this);
        }
    }
}
