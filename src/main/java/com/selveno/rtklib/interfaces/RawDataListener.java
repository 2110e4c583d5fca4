package com.selveno.rtklib.interfaces;

/**
 * Receiver-agnostic listener for raw byte data read from a GNSS receiver stream.
 * <p>
 * Registered listeners on the receiver
 * receive chunks of bytes as they arrive from the GNSS receiver.
 * The data may contain protocol data (e.g., UBX, NMEA) or other raw output depending on the receiver's configuration.
 */
public interface RawDataListener {

    /**
     * Called when raw data bytes are read from the receiver stream.
     *
     * @param data   the buffer containing the raw bytes
     * @param length the number of valid bytes in the buffer
     */
    void onRawData(byte[] data, int length);

    /**
     * Called when an error occurs while reading from the receiver stream.
     *
     * @param throwable the error that occurred
     */
    default void onError(Throwable throwable) {
        // Default no-op implementation
    }
}
