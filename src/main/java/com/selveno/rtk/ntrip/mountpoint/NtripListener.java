/*
 * Callbacks for an NTRIP state with its description, and for received bytes.
 */
package com.selveno.rtk.ntrip.mountpoint;

import com.selveno.rtk.ntrip.NtripState;

public interface NtripListener {
    void onNtripState(NtripState state, String description);

    void onNtripDataReceived(byte[] data, int n);
}
