package com.selveno.rtklib.interfaces;

/**
 * Receiver-specific listener for complete NMEA sentences parsed from the receiver stream.
 * <p>
 * Unlike {@link RawDataListener}, which delivers raw byte chunks,
 * this listener only fires after a complete NMEA sentence has been assembled
 * from the byte stream.
 */
public interface NmeaListener {

    /**
     * Called when a complete NMEA sentence is received.
     *
     * @param sentence the NMEA sentence string
     */
    void onNmeaSentence(String sentence);

    /**
     * Called when an error occurs while reading the NMEA stream.
     *
     * @param throwable the error that occurred
     */
    default void onError(Throwable throwable) {
        // Default no-op implementation
    }
}
