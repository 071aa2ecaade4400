/*
 * Stand-in for the chat service at wss://chat-api.example/dev that FreeZone's ChatFragment talks to.
 * That service is outside this project and can't be had, so runs and tests use this small server in
 * its place: the WebSocket work is done by Java-WebSocket, over TLS with the self-signed key store
 * that build/android.sh makes (target/chat/chat.p12). The JVM's hosts file (jdk.net.hosts.file) maps
 * chat-api.example to 127.0.0.1, and the same key store is the client's trust store.
 *
 * Protocol, as ChatFragment uses it (JSON text frames):
 *   {"action":"subscribeChannel","channelId":c}              puts the socket in channel c
 *   {"action":"sendMessage","channelId":c,"name","content","userId"}
 *       sends {"event":"channel_message","name","content","userId","channelId"} to every member
 *       of channel c, the sender included
 * Anything else (other actions, text that is not JSON) is ignored.
 */
package chatserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChatServer extends WebSocketServer {

    /** The fragment's URL names no port, so its wss connection goes to 443. */
    public static final int PORT = 443;

    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public ChatServer(InetSocketAddress address, SSLContext sslContext) {
        super(address);
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    }

    /**
     * Starts a server on 127.0.0.1:443 with the key of the given PKCS12 key store and returns once
     * it listens.
     */
    public static ChatServer start(String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        ChatServer server = new ChatServer(new InetSocketAddress("127.0.0.1", PORT), sslContext);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS) || server.startError != null) {
            server.stop();
            throw new IllegalStateException("chat server did not start", server.startError);
        }
        return server;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Set<WebSocket> members : channels.values()) {
            members.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String channelId = request.optString("channelId");
        String action = request.optString("action");
        if ("subscribeChannel".equals(action)) {
            channels.computeIfAbsent(channelId, id -> ConcurrentHashMap.newKeySet()).add(conn);
        } else if ("sendMessage".equals(action)) {
            Set<WebSocket> members = channels.get(channelId);
            if (members == null) {
                return;
            }
            JSONObject event = new JSONObject();
            try {
                event.put("event", "channel_message");
                event.put("name", request.opt("name"));
                event.put("content", request.opt("content"));
                event.put("userId", request.opt("userId"));
                event.put("channelId", channelId);
            } catch (JSONException e) {
                return;
            }
            String text = event.toString();
            for (WebSocket member : members) {
                if (member.isOpen()) {
                    member.send(text);
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server itself failed, e.g. it could not bind its port.
            startError = ex;
            started.countDown();
        }
    }
}
