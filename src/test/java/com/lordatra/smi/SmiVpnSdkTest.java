package com.lordatra.smi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jalrinex.reachall.ReachAllApplication;
import com.lordatra.smi.internal.SdController;
import com.lordatra.smi.internal.VpnStatusMonitor;
import com.lordatra.smi.wrapper.SmiVPNHandler;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SDK's public API as the app's Application joins it (ReachAllApplication.onCreate initialises the SDK). */
@RunWith(RobolectricTestRunner.class)
public class SmiVpnSdkTest {

    private final BlockingQueue<Object[]> told = new LinkedBlockingQueue<>();

    private Object[] startAndAwait() throws InterruptedException {
        ReachAllApplication.registerSdStateCallback((state, reason) -> told.add(new Object[]{state, reason}));
        SmiVpnSdk.startSponsoredData();
        Object[] change = told.poll(20, TimeUnit.SECONDS);
        assertNotNull("the listener is told of the result", change);
        return change;
    }

    /** Makes Wi-Fi the active network. */
    static void useWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void initSetsUpTheSdkAndTheEngineStateReachesItsMonitor() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ReachAllApplication);
        assertNotNull(SdController.getInstance().getActivityTracker());
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED, "profile");
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatusMonitor.getCurrentStatus());
        VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED, null);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatusMonitor.getCurrentStatus());
    }

    @Test
    public void startOnMobileStopsAtTheHiddenGatewayAndTellsTheListener() throws Exception {
        Object[] change = startAndAwait();
        assertEquals(SdState.SD_NOT_AVAILABLE, change[0]);
        assertEquals(SdReason.SD_NOT_AVAILABLE_GW_CONNECTION_FAILURE, change[1]);
        assertEquals(SdState.SD_NOT_AVAILABLE, SmiVpnSdk.getCurrentSdState());
    }

    @Test
    public void startOnWifiIsKeptAsWifi() throws Exception {
        useWifi();
        assertEquals(SdState.WIFI, startAndAwait()[0]);
        assertEquals(SdState.WIFI, SmiVpnSdk.getCurrentSdState());
    }

    @Test
    public void stopSendsTheStopIntentAndKeepsNotAvailable() {
        ReachAllApplication.registerSdStateCallback((state, reason) -> told.add(new Object[]{state, reason}));
        SmiVpnSdk.stopSponsoredData();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmiVPNHandler.getStopIntent(RuntimeEnvironment.getApplication()).getAction(), stop.getAction());
        assertEquals(SdState.SD_NOT_AVAILABLE, told.poll()[0]);
        assertEquals(SdState.SD_NOT_AVAILABLE, SmiVpnSdk.getCurrentSdState());
    }

    @Test
    public void connectChecksItsArguments() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[][] bad = {{"", "https://operator.example"}, {"key", ""}, {"key", "not a url"}};
        for (String[] args : bad) {
            try {
                SmiManager.getInstance().connect(args[0], context, args[1], "", "", "");
                fail("connect(" + args[0] + ", " + args[1] + ") must throw");
            } catch (Exception expected) {
                // refused
            }
        }
        try {
            SmiManager.getInstance().connect("key", null, "https://operator.example", "", "", "");
            fail("a null context must throw");
        } catch (Exception expected) {
            // refused
        }
        SmiResult result = SmiManager.getInstance().connect("key", context, "https://localhost:9/", "", "", "");
        assertFalse(result.getSdState() == SdState.SD_AVAILABLE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
