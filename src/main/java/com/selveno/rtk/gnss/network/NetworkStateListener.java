/*
 * Single-method callback that receives the current NetworkState.
 */
package com.selveno.rtk.gnss.network;

public interface NetworkStateListener {
    void onNetworkStatus(NetworkState networkState);
}
