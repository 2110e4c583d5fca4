package com.selveno.rtklib.interfaces;

/**
 * Receiver-agnostic listener for TCP server lifecycle and client events.
 * <p>
 * This interface has no dependencies on any GNSS receiver.
 */
public interface TcpServerListener {

    /**
     * Called when the TCP server has started successfully.
     *
     * @param port the local port the server is listening on
     */
    void onServerStarted(int port);

    /**
     * Called when the TCP server has stopped.
     */
    void onServerStopped();

    /**
     * Called when a new client connects to the TCP server.
     *
     * @param clientAddress the remote address and port of the connected client
     * @param totalClients  the number of connected clients, this one included
     */
    void onClientConnected(String clientAddress, int totalClients);

    /**
     * Called when a client disconnects from the TCP server.
     *
     * @param clientAddress the remote address and port of the disconnected client
     * @param totalClients  the number of clients still connected
     */
    void onClientDisconnected(String clientAddress, int totalClients);

    /**
     * Called when an error occurs during server operation.
     *
     * @param throwable the error that occurred
     */
    default void onError(Throwable throwable) {
        // Default no-op implementation
    }
}
