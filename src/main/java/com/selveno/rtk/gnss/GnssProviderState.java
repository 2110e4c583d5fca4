/*
 * Connection and power states of a GNSS provider, reported through
 * GnssListener.onGnssProviderState with message text.
 */
package com.selveno.rtk.gnss;

public enum GnssProviderState {

    POWERED_ON,

    POWERED_OFF,

    NOT_MOUNTED,

    DISCONNECTED,

    CONNECTING,

    CONNECTED,

    ERROR
}
