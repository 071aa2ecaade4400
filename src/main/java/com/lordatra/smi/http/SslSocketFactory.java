/*
 * Supplies TLS sockets to the Apache HttpClient connection layer through LayeredSocketFactory. The
 * SSLContext is built lazily by whichever createSocket overload runs first, then cached in
 * sslContext and reused for every later socket. connectSocket creates or reuses a socket, connects
 * it and applies the timeouts from HttpParams; createSocket(socket, host, port, autoClose) layers
 * TLS over an existing connection. Both paths pass the SSLSocket through checkingHost before it is
 * used, so the server's hostname is verified in the handshake. Any two objects of exactly this
 * class are equal, and hashCode is the constant 1.
 */
package com.lordatra.smi.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.strings.cipher.CharCipher;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SslSocketFactory implements LayeredSocketFactory {

    // Branch counters updated throughout the class.
    private static int branchState = 1;
    /**
     * Key passed to CharCipher and also mixed into each character in decode.
     */
    private static long cipherKey = 5300873717217221376L;
    private static int branchCounter;

    /**
     * Null until the first createSocket call builds it; both createSocket overloads check it and
     * fill it.
     */
    private SSLContext sslContext = null;

    // Builds an SSL context that uses the platform's default trust managers.
    private static SSLContext createSslContext() throws IOException {
        int i = branchCounter + 25;
        branchState = i % 128;
        int i1 = i % 2;
        SSLContext sSLContext;
        try {
            // The protocol name comes from decode and is interned before getInstance looks it up.
            sSLContext = SSLContext.getInstance(decode("\0\0\0\0").intern());
            TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's default trust store;
            // the null key managers and SecureRandom passed to init below mean no client
            // certificate and the default random source.
            instance.init((KeyStore) null);
            sSLContext.init(null, instance.getTrustManagers(), null);
        } catch (Exception e) {
            // Any failure here, such as an unknown protocol name or a failed init, is rethrown as
            // an IOException that keeps only the original message.
            throw new IOException(e.getMessage());
        }
        int i2 = branchCounter + 115;
        branchState = i2 % 128;
        if (i2 % 2 != 0) {
        }
        return sSLContext;
    }

    // Decodes an encoded string constant; the first four chars are the key block.
    private static String decode(String s) {
        char[] chars = s != null ? s.toCharArray() : null;
        char[] decoded = CharCipher.doCharencryption(cipherKey, chars);
        int i = 4;
        while (i < decoded.length) {
            int i1 = branchCounter + 51;
            branchState = i1 % 128;
            int i2 = i1 % 2;
            // Every character after the four-char key block is XORed with one key char, cycling by
            // i % 4, and with (i - 4) * cipherKey cut to 16 bits. At i = 4 the key char is
            // decoded[0] and the multiple is 0; at i = 6 they are decoded[2] and 2 * cipherKey.
            decoded[i] = (char) (int) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * cipherKey);
            i++;
            int i3 = branchCounter + 27;
            branchState = i3 % 128;
            if (i3 % 2 != 0) {
            }
        }
        // Returns only the characters after the key block.
        return new String(decoded, 4, decoded.length - 4);
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int requestedLocalPort, HttpParams httpParams) throws IOException {
        // The connection timeout limits connect below; the read timeout is set only once the
        // connection succeeds.
        int connectionTimeout = HttpConnectionParams.getConnectionTimeout(httpParams);
        int soTimeout = HttpConnectionParams.getSoTimeout(httpParams);
        InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
        // Records whether this method owns the socket, so the error path closes only sockets it
        // created.
        boolean created = socket == null;
        if (socket == null) {
            socket = createSocket();
        } else {
            int i3 = branchState + 19;
            branchCounter = i3 % 128;
            int i4 = i3 % 2;
        }
        // A socket passed in must already be an SSLSocket, or this cast throws ClassCastException.
        SSLSocket sslSocket = checkingHost((SSLSocket) socket);
        try {
            // Binds only when a local address is given or a positive port is requested. With a
            // null address and port 0 the OS picks both; with an address and port -1 the socket
            // binds to that address on port 0, an ephemeral port.
            if (localAddress != null || requestedLocalPort > 0) {
                int localPort = 0;
                if (requestedLocalPort >= 0) {
                    localPort = requestedLocalPort;
                } else {
                    int i5 = branchCounter + 85;
                    branchState = i5 % 128;
                    if (i5 % 2 != 0) {
                    }
                }
                sslSocket.bind(new InetSocketAddress(localAddress, localPort));
            }
            // A connection timeout of 0 means connect waits with no limit.
            sslSocket.connect(inetSocketAddress, connectionTimeout);
        } catch (IOException e) {
            // a socket made here is closed here; one handed in stays the caller's
            if (created) {
                sslSocket.close();
            }
            throw e;
        }
        sslSocket.setSoTimeout(soTimeout);
        int i6 = branchState + 123;
        branchCounter = i6 % 128;
        if (i6 % 2 == 0) {
        }
        return sslSocket;
    }

    @Override
    public boolean equals(Object obj) {
        int i = branchState + 37;
        branchCounter = i % 128;
        if (obj == null) {
            return false;
        }
        int i1 = branchCounter + 13;
        branchState = i1 % 128;
        int i2 = i1 % 2;
        // Exact class match, so subclasses never compare equal; this agrees with the constant
        // hashCode.
        if (obj.getClass().equals(SslSocketFactory.class)) {
            int i3 = branchCounter + 67;
            branchState = i3 % 128;
            int i4 = i3 % 2;
            return true;
        }
        return false;
    }

    @Override
    public Socket createSocket() throws IOException {
        int i = branchCounter + 71;
        branchState = i % 128;
        int i1 = i % 2;
        // First use builds the context; later calls reuse the cached one.
        if (this.sslContext == null) {
            int i2 = branchCounter + 119;
            branchState = i2 % 128;
            int i3 = i2 % 2;
            this.sslContext = createSslContext();
            int i4 = branchState + 35;
            branchCounter = i4 % 128;
            if (i4 % 2 == 0) {
            }
        }
        // Returns an unconnected socket; connectSocket binds and connects it.
        return this.sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
        // Wraps an already connected socket in TLS for host and port; with autoClose true, closing
        // the TLS socket also closes the one underneath.
        try {
            int i1 = branchCounter + 53;
            branchState = i1 % 128;
            if (this.sslContext != null) {
                return checkingHost((SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
            }
            int i2 = branchCounter + 41;
            branchState = i2 % 128;
            this.sslContext = createSslContext();
            int i3 = branchState + 95;
            branchCounter = i3 % 128;
            int i4 = i3 % 2;
            return checkingHost((SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        } catch (Throwable th) {
            // The method declares no checked exceptions, so an IOException from createSslContext
            // or the socket factory escapes through sneakyThrow unchanged; nothing is returned
            // from this line.
            throw sneakyThrow(th);
        }
    }

    @Override
    public int hashCode() {
        int i = branchCounter + 103;
        branchState = i % 128;
        if (i % 2 != 0) {
        }
        int i1 = branchCounter + 17;
        branchState = i1 % 128;
        if (i1 % 2 != 0) {
        }
        // A constant value keeps hashCode consistent with equals, which treats all objects of this
        // exact class as equal.
        return 1;
    }

    @Override
    public boolean isSecure(Socket socket) {
        int i = branchCounter + 75;
        branchState = i % 128;
        if (i % 2 != 0) {
        }
        int i1 = branchState + 1;
        branchCounter = i1 % 128;
        if (i1 % 2 == 0) {
        }
        // Reports every socket as secure, whatever the argument.
        return true;
    }

    // Has the handshake check that the server's certificate is issued for the host connected to.
    private static SSLSocket checkingHost(SSLSocket socket) {
        // Setting endpoint identification to HTTPS makes JSSE check the certificate's names
        // against the host during the handshake, failing it on a mismatch. It must be set before
        // the handshake starts, which is why both creation paths call this before returning the
        // socket.
        SSLParameters sslParameters = socket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(sslParameters);
        return socket;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast, so the original throwable is thrown as-is; the caller infers T
        // as an unchecked type.
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
