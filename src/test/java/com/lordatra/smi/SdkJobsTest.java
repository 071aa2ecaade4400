package com.lordatra.smi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrinex.reachall.ReachAllApplication;
import com.lordatra.freezone.ChatExample;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.network.NetworkEvent;
import com.lordatra.smi.network.SdStateHandler;
import com.lordatra.smi.vpnmonitor.VpnLevel;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SDK's background jobs, each from where the SDK starts it to where it ends here. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    @Test
    public void initRegistersTheDeviceAndFallsBackToAnEmptyOperatorConfig() throws Exception {
        DeviceReporter.config = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(ChatExample.waitFor(() -> DeviceReporter.config != null, 10000));
        // the SIM operator is read under a hidden service name: nothing is sent, nothing can be reported
        assertNotNull(DeviceReporter.settings);
        assertFalse(DeviceReporter.canReport());
    }

    @Test
    public void networkChangesWhileSdIsOnReconnectIt() throws Exception {
        // the receiver hands changes to this handler; it reads the network under a hidden service name itself
        BlockingQueue<SdState> told = new LinkedBlockingQueue<>();
        ReachAllApplication.registerSdStateCallback((state, reason) -> told.add(state));
        UsageLimits.enabled = true;
        try {
            new SdStateHandler().onStateChanged(NetworkEvent.MOBILE);
            assertEquals(SdState.SD_NOT_AVAILABLE, told.poll(20, TimeUnit.SECONDS));
            SmiVpnSdkTest.useWifi();
            UsageLimits.enabled = true;
            new SdStateHandler().onStateChanged(NetworkEvent.WIFI);
            assertEquals(SdState.WIFI, told.poll(20, TimeUnit.SECONDS));
        } finally {
            UsageLimits.enabled = false;
        }
    }

    @Test
    public void vpnHealthIsFastWhileConnectedAndUnknownOtherwise() {
        VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED, null);
        assertEquals(VpnLevel.UNKNOWN.getCode(), SmiVpnSdk.vpnHealthCheck());
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED, "profile");
        assertEquals(VpnLevel.FAST.getCode(), SmiVpnSdk.vpnHealthCheck());
        VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED, null);
    }
}
