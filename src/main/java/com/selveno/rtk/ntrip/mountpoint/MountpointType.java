/*
 * Maps a source-table record type to a constant by exact, case-sensitive name; null or unmatched
 * text yields UNKNOWN.
 */
package com.selveno.rtk.ntrip.mountpoint;

public enum MountpointType {
    UNKNOWN,
    STR, // Stream
    CAS, // Caster
    NET; // Network

    public static MountpointType getMountpointType(String type) {
        MountpointType result = UNKNOWN;

        for (MountpointType mountpointType : MountpointType.values()) {
            if (mountpointType.name().equals(type)) {
                result = mountpointType;
                break;
            }
        }

        return result;
    }
}
