/*
 * Counts down for 20 seconds and, on each 3-second tick, shows the stored message as a toast
 * through SdController; finishing does nothing.
 */
package com.lordatra.smi.impl;

import android.os.CountDownTimer;

import com.lordatra.smi.internal.SdController;

final class RetryTimer extends CountDownTimer {
    private String message;

    RetryTimer(String message) {
        super(20000L, 3000L);
        this.message = message;
    }

    @Override
    public final void onFinish(){}

    @Override
    public final void onTick(long millisUntilFinished) {
        SdController.getInstance();
        SdController.showToast(this.message, 1);
    }
}
