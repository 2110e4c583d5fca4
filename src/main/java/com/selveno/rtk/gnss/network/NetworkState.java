/*
 * Binary connectivity status delivered through NetworkStateListener.onNetworkStatus.
 */
package com.selveno.rtk.gnss.network;

public enum  NetworkState {
    CONNECTED,
    NOT_CONNECTED
}
