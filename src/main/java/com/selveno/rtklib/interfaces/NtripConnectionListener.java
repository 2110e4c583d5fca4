package com.selveno.rtklib.interfaces;

/**
 * Receiver-agnostic listener for NTRIP caster connection state changes.
 */
public interface NtripConnectionListener {

    /**
     * Called when the client successfully connects to the NTRIP caster.
     */
    void onConnected();

    /**
     * Called when the client disconnects from the NTRIP caster.
     */
    void onDisconnected();

    /**
     * Called when an error occurs during NTRIP streaming.
     *
     * @param throwable the error that occurred
     */
    default void onError(Throwable throwable) {
        // Default no-op implementation
    }
}
