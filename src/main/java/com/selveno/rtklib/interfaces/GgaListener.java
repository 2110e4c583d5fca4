package com.selveno.rtklib.interfaces;

/**
 * Receiver-specific listener for raw GGA sentences.
 */
public interface GgaListener {

    /**
     * Called when a GGA sentence is received from the receiver.
     *
     * @param ggaSentence the raw GGA sentence string
     */
    void onGgaReceived(String ggaSentence);
}
