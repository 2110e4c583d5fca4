package com.selveno.rtklib.interfaces;

import com.selveno.rtklib.ubx.UbxMessage;

/**
 * Receiver-specific listener for parsed UBX binary protocol messages.
 * <p>
 * Registered listeners receive {@link UbxMessage} objects extracted from the stream.
 */
public interface UbxListener {

    /**
     * Called when a complete UBX message is received and parsed.
     *
     * @param message the parsed UBX message
     */
    void onUbxMessage(UbxMessage message);

    /**
     * Called when an error occurs while reading from the receiver stream.
     *
     * @param throwable the error that occurred
     */
    default void onError(Throwable throwable) {
        // Default no-op implementation
    }
}
