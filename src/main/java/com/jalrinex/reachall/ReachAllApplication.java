package com.jalrinex.reachall;

import android.app.Application;

import com.lordatra.smi.SdStateChangeListener;
import com.lordatra.smi.SmiResult;
import com.lordatra.smi.SmiVpnSdk;
import com.lordatra.smi.internal.MessagingType;
import com.jalrinex.reachall.ui.ISdStateChanged;

public class ReachAllApplication extends Application implements SdStateChangeListener {

    private static ReachAllApplication sInstance;
    private static volatile ISdStateChanged sSdStateCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // initialise the sponsored data SDK with the app's key and notification icon
        SmiVpnSdk.initSponsoredData(getString(R.string.smi_app_key), this,
                R.drawable.ic_notification, MessagingType.NOTIFICATION);
    }

    public static ReachAllApplication getInstance() {
        return sInstance;
    }

    public static void registerSdStateCallback(ISdStateChanged callback) {
        sSdStateCallback = callback;
    }

    public static void unRegisterSdStateCallback() {
        sSdStateCallback = null;
    }

    @Override
    public void onChange(SmiResult smiResult) {
        ISdStateChanged callback = sSdStateCallback;
        if (callback != null) {
            callback.onSdStateChanged(smiResult.getSdState(), smiResult.getSdReason());
        }
    }
}
