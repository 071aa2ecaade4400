package com.lordatra.smi.net;

import com.lordatra.smi.config.SessionState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Two parts share this name.
 * <p>
 * The static part answers the SDK's key and availability questions.
 * <p>
 * An instance is one connection accepted by the local relay ({@link ServerAcceptor}): the relay is the HTTP
 * proxy that {@link ProxyManager#setProxy} points the app at. The instance reads the request head, opens the
 * target it names (a CONNECT tunnel or an absolute http URL), then passes bytes both ways and hands the
 * counts to {@link RelayManager#enqueue(int)}.
 */
public final class AppConfig implements SelectableTask {

    public enum SdAvailability {
        AVAILABLE,
        UNKNOWN,
        USER_DAILY,
        USER_WEEKLY,
        USER_MONTHLY,
        USER_TOTAL,
        PROMO_DAILY,
        PROMO_WEEKLY,
        PROMO_MONTHLY,
        PROMO_TOTAL
    }

    // Indices of the keys ConstantStrings.lookupString names one by one.
    private static final int FIRST_KEY_INDEX = 2;
    private static final int KEY_COUNT = 8;
    private static final SecureRandom random = new SecureRandom();

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final byte[] ESTABLISHED =
            "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    // Direction bit of the amounts handed to RelayManager.enqueue.
    private static final int SENT = 0;
    private static final int RECEIVED = 1;

    public static String getKey() {
        return SessionState.getInstance().getApiKey();
    }

    // The index travels with the token built from the key, so any of the keys may be picked.
    public static int getKeyIndex() {
        return FIRST_KEY_INDEX + random.nextInt(KEY_COUNT);
    }

    // The limit level would come with the gateway's answer; nothing in the SDK hands it here.
    public static SdAvailability getAvailability() {
        return SdAvailability.UNKNOWN;
    }

    private final SocketChannel client;
    private SocketChannel remote;
    private Selector selector;
    private boolean tunnel;
    private int headLength;
    private boolean remoteConnected;
    private boolean clientEnded;
    private boolean remoteEnded;
    private boolean remoteShut;
    // Bytes read from one side and not yet written to the other.
    private final ByteBuffer fromClient = ByteBuffer.allocate(BUFFER_SIZE);
    private final ByteBuffer fromRemote = ByteBuffer.allocate(BUFFER_SIZE);
    // Odd bytes not yet counted (the counter takes even amounts).
    private int uncountedSent;
    private int uncountedReceived;

    public AppConfig(SocketChannel channel) {
        this.client = channel;
    }

    @Override
    public void register(Selector selector) {
        this.selector = selector;
        try {
            client.configureBlocking(false);
            client.register(selector, SelectionKey.OP_READ, this);
        } catch (IOException e) {
            close();
        }
    }

    @Override
    public void handleKey(SelectionKey key) {
        try {
            if (key.channel() == remote) {
                if (key.isValid() && key.isConnectable()) {
                    if (remote.finishConnect()) {
                        connected();
                    }
                    return;
                }
                if (key.isValid() && key.isReadable()) {
                    readRemote();
                }
            } else if (key.isValid() && key.isReadable()) {
                readClient();
            }
            if (key.isValid() && key.isWritable()) {
                flush();
            }
        } catch (IOException | RuntimeException e) {
            close();
        }
    }

    private void readClient() throws IOException {
        int read = client.read(fromClient);
        if (remote == null) {
            if (read < 0) {
                close();
            } else {
                openTarget();
            }
            return;
        }
        if (read < 0) {
            clientEnded = true;
        } else {
            count(read, SENT);
        }
        flush();
    }

    private void readRemote() throws IOException {
        int read = remote.read(fromRemote);
        if (read < 0) {
            remoteEnded = true;
        } else {
            count(read, RECEIVED);
        }
        flush();
    }

    // Once the request head is complete, connects to the target it names.
    private void openTarget() throws IOException {
        headLength = headLength();
        if (headLength < 0) {
            if (!fromClient.hasRemaining()) {
                close();
            }
            return;
        }
        String head = new String(fromClient.array(), 0, headLength, StandardCharsets.ISO_8859_1);
        String[] request = head.substring(0, head.indexOf("\r\n")).split(" ");
        String host;
        int port;
        if ("CONNECT".equalsIgnoreCase(request[0])) {
            tunnel = true;
            int colon = request[1].lastIndexOf(':');
            host = request[1].substring(0, colon);
            port = Integer.parseInt(request[1].substring(colon + 1));
        } else {
            URI uri = URI.create(request[1]);
            host = uri.getHost();
            port = uri.getPort() != -1 ? uri.getPort() : 80;
        }
        client.keyFor(selector).interestOps(0);
        remote = SocketChannel.open();
        remote.configureBlocking(false);
        if (remote.connect(new InetSocketAddress(host, port))) {
            remote.register(selector, 0, this);
            connected();
        } else {
            remote.register(selector, SelectionKey.OP_CONNECT, this);
        }
    }

    // Length of the request head up to and including its blank line, or -1 while it is incomplete.
    private int headLength() {
        byte[] data = fromClient.array();
        for (int i = 3; i < fromClient.position(); i++) {
            if (data[i - 3] == '\r' && data[i - 2] == '\n' && data[i - 1] == '\r' && data[i] == '\n') {
                return i + 1;
            }
        }
        return -1;
    }

    private void connected() throws IOException {
        remoteConnected = true;
        if (tunnel) {
            // A CONNECT head is answered here and not passed on.
            fromClient.flip();
            fromClient.position(headLength);
            fromClient.compact();
            fromRemote.put(ESTABLISHED);
        }
        count(fromClient.position(), SENT);
        flush();
    }

    // Writes what each side holds for the other, then sets what each key waits for.
    private void flush() throws IOException {
        if (!remoteConnected) {
            return;
        }
        fromClient.flip();
        remote.write(fromClient);
        fromClient.compact();
        fromRemote.flip();
        client.write(fromRemote);
        fromRemote.compact();

        boolean clientDrained = fromClient.position() == 0;
        boolean remoteDrained = fromRemote.position() == 0;
        if (remoteEnded && remoteDrained) {
            close();
            return;
        }
        if (clientEnded && clientDrained && !remoteShut) {
            remote.shutdownOutput();
            remoteShut = true;
        }
        int clientOps = remoteDrained ? 0 : SelectionKey.OP_WRITE;
        if (!clientEnded && fromClient.hasRemaining()) {
            clientOps |= SelectionKey.OP_READ;
        }
        int remoteOps = clientDrained ? 0 : SelectionKey.OP_WRITE;
        if (!remoteEnded && fromRemote.hasRemaining()) {
            remoteOps |= SelectionKey.OP_READ;
        }
        client.keyFor(selector).interestOps(clientOps);
        remote.keyFor(selector).interestOps(remoteOps);
    }

    private void count(int bytes, int direction) {
        if (direction == SENT) {
            uncountedSent = report(uncountedSent + bytes, SENT);
        } else {
            uncountedReceived = report(uncountedReceived + bytes, RECEIVED);
        }
    }

    // The relay's counter reads the lowest bit as the direction and the rest as the amount.
    private static int report(int bytes, int direction) {
        int even = bytes & ~1;
        if (even > 0) {
            RelayManager.enqueue(even | direction);
        }
        return bytes & 1;
    }

    private void close() {
        try {
            client.close();
        } catch (IOException ignored) {
        }
        if (remote != null) {
            try {
                remote.close();
            } catch (IOException ignored) {
            }
        }
    }
}
