package com.lordatra.smi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.StringCipher;
import com.lordatra.smi.core.UrlRewriter;
import com.lordatra.smi.http.RequestType;
import com.lordatra.smi.http.SslSocketFactory;
import com.lordatra.smi.util.SyncScheduler;

import org.apache.http.params.BasicHttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import chatserver.ChatServer;

/** The rules the SDK's jobs rest on: the event log queue, the usage limits, the URL rewriting, TLS host checks, the XOR of stored data. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void theEventLogQueuesEachEntryAndKeepsTheLastThousand() {
        synchronized (UsageLimits.queue) {
            UsageLimits.queue.clear();
        }
        Intent entry = new Intent().putExtra("entry", true);
        SyncScheduler.handleIntent(entry, RuntimeEnvironment.getApplication());
        assertEquals(1, UsageLimits.queue.size());
        for (int i = 0; i < 1000; i++) {
            SyncScheduler.handleIntent(entry, RuntimeEnvironment.getApplication());
        }
        assertEquals(1000, UsageLimits.queue.size());
    }

    @Test
    public void usageReachingTheLimitExceedsItUntilTheCountersAreReset() {
        UsageLimits.init(RuntimeEnvironment.getApplication(), "com.example.allowed");
        assertTrue(UsageLimits.isPackageAllowed("com.example.allowed"));
        assertFalse(UsageLimits.isPackageAllowed("com.example.other"));
        assertTrue("no limit given: never exceeded", UsageLimits.checkLimit());
        UsageLimits.limitsEnabled = true;
        try {
            UsageLimits.recordUsage("com.example.allowed");
            assertFalse("limit 0 reached", UsageLimits.checkLimit());
            assertTrue(UsageLimits.isExceeded());
            UsageLimits.resetCounters();
            assertFalse(UsageLimits.isExceeded());
        } finally {
            UsageLimits.limitsEnabled = false;
            UsageLimits.getNames().clear();
        }
        assertEquals("4g", UsageLimits.mapNetworkType(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("2g", UsageLimits.mapNetworkType(TelephonyManager.NETWORK_TYPE_EDGE));
    }

    @Test
    public void urlsAreLeftAsTheyAreWhileRoamingLimitsApply() {
        UsageLimits.applyRoamingLimits();
        try {
            assertEquals("https://operator.example/a",
                    UrlRewriter.filterUrl("https://operator.example/a", RequestType.TYPE_B, 0));
        } finally {
            UsageLimits.removeRoamingLimits();
        }
    }

    @Test
    public void tlsConnectionsTakeOnlyACertificateOfTheHostAskedFor() throws Exception {
        // the chat server replacement's certificate is issued for chat-api.example alone
        ChatServer server = ChatServer.start(System.getProperty("javax.net.ssl.trustStore"), "changeit");
        try {
            SslSocketFactory factory = new SslSocketFactory();
            try (SSLSocket right = connect(factory, "chat-api.example")) {
                right.startHandshake();
            }
            try (SSLSocket wrong = connect(factory, "localhost")) {
                wrong.startHandshake();
                fail("a certificate of another host is taken");
            } catch (SSLHandshakeException expected) {
                // refused
            }
        } finally {
            server.stop();
        }
    }

    /** Connects through the factory as the HTTP client does, with a socket it made before. */
    private static SSLSocket connect(SslSocketFactory factory, String host) throws Exception {
        Socket socket = SSLContext.getDefault().getSocketFactory().createSocket();
        return (SSLSocket) factory.connectSocket(socket, host, ChatServer.PORT, null, 0, new BasicHttpParams());
    }

    @Test
    public void dataIsXoredWithTheKeyRepeatedOverIt() {
        byte[] data = {5, 5, 5};
        assertArrayEquals(new byte[]{4, 7, 4}, StringCipher.xorBytes(new byte[]{1, 2}, data));
        assertSame("no key: the data as it is", data, StringCipher.xorBytes(null, data));
    }
}
