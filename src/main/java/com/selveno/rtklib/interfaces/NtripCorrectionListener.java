package com.selveno.rtklib.interfaces;

/**
 * Receiver-agnostic listener for raw RTCM correction data received from an NTRIP caster.
 */
public interface NtripCorrectionListener {

    /**
     * Called when raw correction data is received from the NTRIP caster.
     *
     * @param data   the buffer containing the correction bytes
     * @param length the number of valid bytes in the buffer
     */
    void onCorrectionData(byte[] data, int length);
}
