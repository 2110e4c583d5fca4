/*
 * Runs a TCP server that accepts any number of clients and pushes text to all of them.
 * startTcpServer launches a listener thread; each accepted socket gets its own handler thread,
 * registered in the shared synchronized clients set. updateNmea writes to every registered client
 * on the caller's thread. Bytes read from a client are passed to the callback, and stopTcpServer
 * closes the listener and then every client. A client leaves the set on its first write failure,
 * end of stream or server stop, and that removal triggers its disconnect callback.
 */
package com.selveno.rtk.gnss.tcp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MultiClientTcpServer {
    /**
     * Shared by the listener thread, handler threads and callers of updateNmea; the synchronized
     * wrapper locks on the set itself, so it is the same monitor that updateNmea takes.
     */
    private final Set<ClientHandler> clients = Collections.synchronizedSet(new HashSet<>());
    private TcpServerThread tcpServerThread;
    private final TcpCallback callback;
    private volatile String lastNmea;

    public interface TcpCallback {
        void onServerWaiting(int port);
        void onClientConnected(String address);
        void onClientDisconnected(String address);
        void onServerStopped();
        void onServerError(Exception e);
        void onDataReceived(String msg);
    }

    /**
     * Creates and starts a fresh listener thread on each call; the reference is only cleared by
     * stopTcpServer.
     */
    public synchronized void startTcpServer(int port) {
        tcpServerThread = new TcpServerThread(port);
        tcpServerThread.start();
    }

    public synchronized void stopTcpServer() {
        if (tcpServerThread != null) {
            // Closing the server socket is what unblocks a pending accept(), since interrupt()
            // alone does not wake ServerSocket.accept(); running is cleared first so the listener
            // treats the resulting exception as a shutdown, not an error.
            tcpServerThread.stopServer();
            tcpServerThread.interrupt();
            // The clients' sockets and threads end with the server.
            for (ClientHandler client : new ArrayList<>(clients)) client.stopClient();
            tcpServerThread = null;
            Log.i("Tcp Server", "Server stopped");

            if (callback != null) {
                // Fires after each client's own disconnect callback from the loop above.
                callback.onServerStopped();
            }
        }
    }

    public void updateNmea(String nmea) {
        lastNmea = nmea;
        // Removal inside stopClient re-enters this same monitor from the same thread, which
        // intrinsic locks allow.
        synchronized (clients) {
            // A copy, since a failed write removes its client from the set.
            for (ClientHandler client : new ArrayList<>(clients)) {
                client.sendNmea(nmea);
            }
        }
    }

    public MultiClientTcpServer(TcpCallback callback) {
        this.callback = callback;
    }

    private class TcpServerThread extends Thread {
        private ServerSocket serverSocket;
        private final int serverPort;
        private volatile boolean running = true;

        TcpServerThread(int port) {
            this.serverPort = port;
        }

        void stopServer() {
            running = false;
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                // Binding happens on this thread, so a port-in-use failure is reported through
                // onServerError, not thrown to the caller of startTcpServer.
                serverSocket = new ServerSocket(serverPort);
                Log.i("TCP Server", "Server started...");
                if(callback != null) {
                    callback.onServerWaiting(serverPort);
                }
                while (running && !isInterrupted()) {
                    Socket socket = serverSocket.accept();
                    // A socket accepted just as the server stops is dropped without registering a
                    // handler.
                    if (!running) break;

                    ClientHandler handler = new ClientHandler(socket);
                    // Added before start() so that even a client that disconnects at once finds
                    // itself in the set and is removed and reported.
                    clients.add(handler);
                    handler.start();

                    if (callback != null) {
                        callback.onClientConnected(socket.getInetAddress().toString());
                    }
                }
            } catch (IOException e) {
                // An exception while running is a real error; one raised after stopServer is the
                // expected close and stays silent.
                if (running && callback != null) {
                    callback.onServerError(e);
                }
            } finally {
                try {
                    if (serverSocket != null && !serverSocket.isClosed()) {
                        serverSocket.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    private class ClientHandler extends Thread {
        private final Socket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private volatile boolean running = true;

        ClientHandler(Socket socket) {
            this.socket = socket;
        }

        void sendNmea(String msg) {
            // outputStream is assigned only inside run(), so messages sent before the handler
            // thread has started are dropped.
            if (!running || outputStream == null || msg == null) return;
            try {
                // getBytes() uses the platform default charset.
                outputStream.write(msg.getBytes());
                outputStream.flush();
            } catch (IOException e) {
                stopClient();
            }
        }

        /**
         * Called from a write failure in sendNmea, from run() when reading ends, and from
         * stopTcpServer; closing the socket also ends a blocked read in readHexData.
         */
        void stopClient() {
            running = false;
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            // Reported once, by whichever of the write failure and the read end comes first.
            boolean removed = clients.remove(this);
            if (callback != null && removed) {
                Log.i("Tcp Server", "Client disconencted " + socket.getInetAddress().toString());
                callback.onClientDisconnected(socket.getInetAddress().toString());
            }
        }

        @Override
        public void run() {
            try {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                // Returns on end of stream or on a read error, which it catches itself, so
                // stopClient below runs in both cases.
                readHexData(inputStream);
                stopClient();
            } catch (IOException e) {
                stopClient();
            }
        }

        private void readHexData(InputStream stream) {
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Each read of up to 1024 bytes is formatted and passed to onDataReceived on its
                // own, so one message from the client may arrive in several callbacks.
                while ((bytesRead = stream.read(buffer)) != -1) {
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; i < bytesRead; i++) {
                        hex.append(String.format("", buffer[i]));
                    }
                    Log.i("Tcp Server", "Input: " + hex);
                    if (callback != null) {
                        callback.onDataReceived(hex.toString());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
