package com.lordatra.smi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordatra.freezone.ChatExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The local relay. Its bind address is hidden (getPort fails, so the relay's own acceptor has no channel), so an
 * acceptor is handed a channel bound here to the loopback address; the rest is the relay's own: connections, tunnel
 * and byte counts.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    @Test
    public void aTunnelThroughTheRelayCountsTheBytesEachWay() throws Exception {
        RelayManager relay = new RelayManager(null);
        relay.getPort();
        relay.start();
        Thread selector = null;
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocketChannel bound = ServerSocketChannel.open()) {
            bound.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            Queue<SelectableTask> tasks = new ConcurrentLinkedQueue<>();
            tasks.add(new ServerAcceptor(tasks, null, bound));
            selector = new SelectorThread(tasks);
            selector.start();

            long before = RelayManager.getLastTick();
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), bound.socket().getLocalPort())) {
                OutputStream out = client.getOutputStream();
                out.write(("CONNECT localhost:" + target.getLocalPort() + " HTTP/1.1\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] reply = new byte["HTTP/1.1 200 Connection established\r\n\r\n".length()];
                in.readFully(reply);
                assertTrue(new String(reply, StandardCharsets.ISO_8859_1).contains(" 200 "));

                out.write("ping".getBytes(StandardCharsets.ISO_8859_1));
                try (Socket server = target.accept()) {
                    byte[] ping = new byte[4];
                    new DataInputStream(server.getInputStream()).readFully(ping);
                    assertEquals("ping", new String(ping, StandardCharsets.ISO_8859_1));
                    server.getOutputStream().write("pong!!".getBytes(StandardCharsets.ISO_8859_1));
                    byte[] pong = new byte[6];
                    in.readFully(pong);
                    assertEquals("pong!!", new String(pong, StandardCharsets.ISO_8859_1));
                }
            }
            assertTrue(ChatExample.waitFor(() -> RelayManager.getLastTick() == before + 10, 5000));
        } finally {
            if (selector != null) {
                selector.interrupt();
            }
            relay.stop();
        }
    }
}
