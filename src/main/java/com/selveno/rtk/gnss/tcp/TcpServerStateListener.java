/*
 * Receives a server state together with address, host and message text.
 */
package com.selveno.rtk.gnss.tcp;

public interface TcpServerStateListener {
    void onTcpState(TcpServerState state, String address, String host, String msg);
}
