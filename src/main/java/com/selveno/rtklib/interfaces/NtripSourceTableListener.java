package com.selveno.rtklib.interfaces;

import com.selveno.rtklib.ntrip.NtripMountpoint;

import java.util.List;

/**
 * Receiver-agnostic listener for the NTRIP caster's source table.
 * <p>
 * The source table is an NTRIP standard feature independent of any GNSS receiver.
 */
public interface NtripSourceTableListener {

    /**
     * Called when the source table has been successfully fetched and parsed.
     *
     * @param mountpoints the list of available mountpoints on the caster
     */
    void onSourceTableReceived(List<NtripMountpoint> mountpoints);

    /**
     * Called when an error occurs while fetching the source table.
     *
     * @param throwable the error that occurred
     */
    default void onError(Throwable throwable) {
        // Default no-op implementation
    }
}
