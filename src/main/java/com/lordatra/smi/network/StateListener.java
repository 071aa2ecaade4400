/*
 * Receives network state change notifications as NetworkEvent values.
 */
package com.lordatra.smi.network;

public interface StateListener {
    void onStateChanged(NetworkEvent state);
}
