/*
 * Names the server lifecycle and read events that are reported to a state listener.
 */
package com.selveno.rtk.gnss.tcp;

public enum TcpServerState {
    WAITING, CONNECTED, DISCONNECTED, STOPPED, ERROR, READ
}
