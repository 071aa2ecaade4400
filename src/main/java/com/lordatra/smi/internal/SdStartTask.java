package com.lordatra.smi.internal;

/**
 * Works out the SD state once the VPN log reports the session up.
 */
final class SdStartTask implements Runnable {

    @Override
    public void run() {
        SmiLogListener.handleSdState();
    }
}
