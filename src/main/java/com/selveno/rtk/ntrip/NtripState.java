/*
 * States NtripEngine reports through its listener for connection progress, authorization results,
 * correction data flow and reconnects.
 */
package com.selveno.rtk.ntrip;

public enum NtripState {
    UNPREPARED,
    PARTLY_PREPARED,
    PREPARED,

    CONNECTING,
    DATA_LOSS,
    CONNECTED,
    RTK_DATA_SUCCESS,

    CONNECT_FAILED,
    SOCKET_IO_ERROR,

    DISCONNECTING,
    DISCONNECTED,
    TIME_OUT,

    NTRIP_UNAUTHORIZED,
    NTRIP_AUTHORIZED,

    SEND_GGA_SUCCESS,

    NO_RTCM_DATA,

    RECONNECTING
}
