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
     * @param remoteAddress the remote IP address of the connected client
     * @param remotePort    the remote port of the connected client
     */
    void onClientConnected(String remoteAddress, int remotePort);

    /**
     * Called when a client disconnects from the TCP server.
     *
     * @param remoteAddress the remote IP address of the disconnected client
     * @param remotePort    the remote port of the disconnected client
     */
    void onClientDisconnected(String remoteAddress, int remotePort);

    /**
     * Called when an error occurs during server operation.
     *
     * @param throwable the error that occurred
     */
    default void onError(Throwable throwable) {
        // Default no-op implementation
    }
}
