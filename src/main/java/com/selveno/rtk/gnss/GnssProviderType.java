/*
 * Ways a GNSS receiver can be attached: UART, USB, or internal.
 */
package com.selveno.rtk.gnss;

public enum GnssProviderType {

    UART,

    USB,

    INTERNAL,

}
