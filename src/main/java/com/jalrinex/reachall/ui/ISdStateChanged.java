package com.jalrinex.reachall.ui;

import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;

public interface ISdStateChanged {

    void onSdStateChanged(SdState sdState, SdReason sdReason);
}
