/*
 * Sends GET and POST requests that carry a fixed set of app, device and token headers, parses each
 * response body as JSON, and retries failed attempts. Each attempt resets resultCode and calls
 * configureConnection to reuse or rebuild the shared scheme registry, parameters and connection
 * manager. It then builds a DefaultHttpClient on them and, on API 21 and later, arms a daemon
 * Timer whose task aborts the request after timerDelaySeconds. Response headers decide gzip
 * handling and supply a token passed to TokenProvider.storeToken. Outcomes are reported through
 * the static resultCode, read with getResultCode, and all of this state is shared by every call.
 */
package com.lordatra.smi.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.StatFs;
import android.webkit.WebView;

import com.lordatra.smi.SmiIntentService;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.SmiConfig;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.Constants;
import com.lordatra.smi.core.ServerSync;
import com.lordatra.smi.core.TokenHasher;
import com.lordatra.smi.core.UrlRewriter;
import com.lordatra.smi.internal.SdController;
import com.lordatra.smi.logging.Logger;
import com.lordatra.smi.util.TokenProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmiHttpClient {
    /**
     * httpParams, schemeRegistry and connectionManager are always replaced together by
     * configureConnection; a null schemeRegistry forces the next call to rebuild all three.
     */
    private static HttpParams httpParams;
    private static char[] charTable;
    private static long charKey;
    private static SchemeRegistry schemeRegistry;
    private static ClientConnectionManager connectionManager;
    // Branch state shared by the string decoder and the request code.
    static int flowState;
    /**
     * Set from SessionState's getMaxRetries at the start of every request; configureConnection
     * applies it when UsageLimits.blocked is false.
     */
    private static int timeoutSeconds;
    /**
     * The timeout configureConnection uses instead while UsageLimits.blocked is true; it stays 10
     * because this class only reads it.
     */
    private static int altTimeoutSeconds;
    /**
     * Delay before the abort task fires on API 21 and later; configureConnection copies the chosen
     * timeout into it only when it rebuilds.
     */
    private static int timerDelaySeconds;
    /**
     * Decoded once in the static block and used both to encode POST bodies and to read every
     * response body.
     */
    private static String charsetName;
    /**
     * Set from getBatchSize per request; attempts continue while attemptCount <= maxRetries, so a
     * value of 2 allows up to three attempts.
     */
    private static int maxRetries;
    /**
     * Holds the HTTP status after a parsed response, or a code set by a failure handler or by
     * markTimedOut; each attempt starts by writing 200.
     */
    static int resultCode;
    /**
     * httpPort and httpsPort are the ports registered for the two schemes when the registry is
     * rebuilt.
     */
    private static int httpPort;
    private static int httpsPort;
    /**
     * Fetched from SmiIntentService.getSdkKey while it is empty and kept once it is non-empty.
     */
    private static String sdkKey;
    /**
     * Looked up once through getLocalIpAddress; an empty result is cached as well, because only
     * null triggers a lookup.
     */
    private static String localAddress;
    static int flowToggle;

    static {
        // initCharTable must run before the first decodeString call, because charsetName is
        // decoded from charTable and charKey in this same block.
        flowToggle = 1;
        initCharTable();
        timeoutSeconds = 10;
        altTimeoutSeconds = 10;
        timerDelaySeconds = 10;
        charsetName = decodeString(5, '\0', 662).intern();
        maxRetries = 2;
        resultCode = 200;
        httpPort = 80;
        httpsPort = 443;
        sdkKey = "";
        localAddress = null;
        int branch = flowState + 67;
        flowToggle = branch % 128;
    }

    // Decodes a string from the character table.
    private static String decodeString(int length, char key, int offset) {
        // Output char i is charTable[offset + i] XOR (i * charKey) XOR key in the main branch, and
        // only the low 16 bits survive the cast to char. offset and length select a slice of the
        // table; for example, length 1 at offset 82 reads only charTable[82]. The parity of
        // flowToggle + 81 picks the branch.
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int branch = flowToggle + 81;
            flowState = branch % 128;
            if (branch % 2 != 0) {
                chars[index] = (char) (int) ((charTable[offset % index] & index % charKey) - key);
                index += 110;
            } else {
                chars[index] = (char) (int) (charTable[offset + index] ^ index * charKey ^ key);
                index++;
            }
            int next = flowToggle + 39;
            flowState = next % 128;
        }
        String result = new String(chars);
        int done = flowToggle + 89;
        flowState = done % 128;
        return result;
    }

    // Loads the character table used by the string decoder.
    static void initCharTable() {
        try {
            charKey = 4689058063619546581L;
            // Copies 1334 bytes into 667 chars, two big-endian bytes per char as ByteBuffer's
            // default order gives. The charsetName call, offset 662 with length 5, reads up to
            // index 666, the last entry.
            char[] outDataCharArray = new char[667];
            ByteBuffer.wrap(new byte[1334]).asCharBuffer().get(outDataCharArray, 0, 667);
            charTable = outDataCharArray;
        } catch (Throwable throwable) {
            // Any failure while building the table leaves unchecked, so the class initializer
            // fails and the class cannot be used.
            throw rethrow(throwable);
        }
    }

    /*
     * Free and total storage of the app's data directory.
     * Returns an empty string when it cannot be read.
     */
    private static String getAvailableStorage() {
        // Stats the parent of the cache directory. Below API 18 it returns only the free size in
        // units of 1048576 bytes. Otherwise it returns the free and total sizes joined by a
        // one-char separator, in 1048576-byte units below API 26 and 1000000-byte units from API
        // 26. For example, 5,000,000,000 free bytes gives 4768 on API 25 and 5000 on API 26.
        try {
            StatFs file = new StatFs(
                    SmiManager.getInstance().getContext().getCacheDir().getParent());
            long divisor = 1048576L;
            if (Build.VERSION.SDK_INT < 18) {
                // getBlockSizeLong is unavailable here; casting to long before multiplying keeps a
                // large block count from overflowing int.
                return String.valueOf((long) file.getBlockSize() * file.getAvailableBlocks() / 1048576L);
            }
            long availableBytes = file.getBlockSizeLong() * file.getAvailableBlocksLong();
            long totalBytes = file.getTotalBytes();
            long availableSize;
            if (Build.VERSION.SDK_INT < 26) {
                availableSize = availableBytes / 1048576L;
            } else {
                int branch = flowToggle + 45;
                flowState = branch % 128;
                // The divisor changes as well, so that the total on the next lines uses the same
                // unit as the free size.
                divisor = 1000000L;
                availableSize = availableBytes / 1000000L;
            }
            long totalStorage = totalBytes / divisor;
            String availableStorage = new StringBuilder().append(availableSize)
                    .append(decodeString(1, '\u55ce', 82).intern()).append(totalStorage).toString();
            int done = flowState + 93;
            flowToggle = done % 128;
            return availableStorage;
        } catch (Exception e) {
            // Any failure, including a null context, is logged and yields an empty string, which
            // both request methods take as the cue to omit the storage header.
            decodeString(13, '\0', 9).intern();
            decodeString(23, '\u3026', 621).intern();
            Logger.log(
                    Logger.tagName(Logger.LogTag.DEFAULT),
                    Logger.levelName(Logger.LogLevel.ERROR),
                    decodeString(18, '\0', 644).intern() + e, -1);
            return "";
        }
    }

    // Marks the current request as timed out after it was aborted.
    static int markTimedOut() {
        // Called from both abort tasks on their timer threads; those callers ignore the return
        // value, which equals the stored code.
        int branch = flowState + 9;
        flowToggle = branch % 128;
        resultCode = 100012;
        int done = flowState + 71;
        flowToggle = done % 128;
        return 100012;
    }

    /*
     * http get connection to the server, response passed as plain json string.
     */
    public static JSONObject httpGet(Context context, String url, boolean directConnection) {
        // Runs up to maxRetries + 1 attempts. A parsed response breaks out at once; a failure
        // records its throwable and, for JSON, connect-timeout and unknown-host errors, sets a
        // specific resultCode. After the loop the last throwable is rethrown unchecked, so callers
        // get either a parsed JSONObject or an exception, never the empty object created below.
        try {
            decodeString(13, '\0', 9).intern();
            JSONObject jsonResponse = new JSONObject();
            // As written, timeoutSeconds takes getMaxRetries and maxRetries takes getBatchSize.
            timeoutSeconds = SessionState.getHelper().getMaxRetries();
            maxRetries = SessionState.getHelper().getBatchSize();
            Throwable throwable = null;
            int attemptCount = 0;
            do {
                try {
                    // Resetting here means a generic failure reports 200 unless an abort task has
                    // meanwhile set the timeout code.
                    resultCode = 200;
                    configureConnection(url);
                    DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, httpParams);
                    // Only non-direct requests get a route planner bound to the registry that
                    // configureConnection built.
                    if (!directConnection) {
                        httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
                    }
                    final HttpGet request = new HttpGet(url);
                    request.setHeader(decodeString(12, '\u1923', 171).intern(),
                            decodeString(16, '\u392e', 183).intern());
                    request.setHeader(decodeString(13, '\u9c62', 199).intern(),
                            decodeString(7, '\uaee7', 212).intern());
                    request.setHeader(decodeString(9, '\u8691', 83).intern(), getAppVersionHeader(context));
                    String availableStorage = getAvailableStorage();
                    // An empty storage string means the lookup failed, so the header is left out
                    // rather than sent empty.
                    if (!availableStorage.isEmpty()) {
                        int branch = flowState + 21;
                        flowToggle = branch % 128;
                        request.setHeader(decodeString(11, '\uc8da', 219).intern(), availableStorage);
                    }

                    String timeBasedToken = TokenHasher.timeWindowToken();
                    // A null token aborts the attempt through the generic handler, so it is
                    // retried and leaves resultCode at 200.
                    if (timeBasedToken == null) {
                        throw new Exception(decodeString(21, '\0', 230).intern());
                    }
                    String serverToken = ServerSync.getServerToken();
                    if (serverToken != null && !serverToken.isEmpty()) {
                        request.setHeader(decodeString(10, '\0', 251).intern(), ServerSync.getServerToken());
                    }
                    if (sdkKey.isEmpty()) {
                        sdkKey = SmiIntentService.getSdkKey();
                    }
                    request.setHeader(decodeString(13, '\u3bac', 261).intern(), sdkKey);
                    request.setHeader(decodeString(19, '\0', 274).intern(), timeBasedToken);
                    request.setHeader(decodeString(9, '\0', 293).intern(),
                            new StringBuilder().append(Constants.Decoder.prefix)
                                    .append(Build.VERSION.RELEASE).toString());
                    decodeString(24, '\0', 302).intern();
                    // The result of this first getToken call is discarded; the header uses the
                    // value from a second call.
                    TokenProvider.getToken();
                    request.setHeader(decodeString(20, '\ub697', 326).intern(), TokenProvider.getToken());
                    String blockedHeader;
                    String blockedValue;
                    // Both branches set the same header name and differ only in the one-char
                    // value, taken from the adjacent table offsets 354 and 355.
                    if (UsageLimits.isBlocked()) {
                        blockedHeader = decodeString(8, '\ubebd', 346).intern();
                        blockedValue = decodeString(1, '\0', 354).intern();
                    } else {
                        blockedHeader = decodeString(8, '\ubebd', 346).intern();
                        blockedValue = decodeString(1, '\0', 355).intern();
                    }
                    request.setHeader(blockedHeader, blockedValue);
                    request.setHeader(decodeString(6, '\0', 413).intern(), decodeString(16, '\u392e', 183).intern());
                    request.setHeader(decodeString(12, '\0', 419).intern(),
                            String.valueOf(SdController.getInstance().isInstalledByStore(null)));
                    String addressHeader = decodeString(9, '\0', 431).intern();
                    if (localAddress == null) {
                        localAddress = getLocalIpAddress();
                    }
                    request.setHeader(addressHeader, localAddress);

                    Timer timer;
                    // Only one timeout mechanism applies: on API 21 and later the abort timer,
                    // below that the socket timeouts that configureConnection puts in httpParams.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Aborts the request once the timeout has passed.
                        TimerTask abortTask = new TimerTask() {
                            // The anonymous task keeps its own decoder, counters, charTable and
                            // charKey, separate from the outer class's, and captures the final
                            // request local.
                            private static int flowState;
                            private static long charKey = 3423091552537261026L;
                            private static int flowToggle = 1;
                            private static char[] charTable = {};

                            private static String decodeString(int length, char key, int offset) {
                                // The parity of flowState + 97 decides whether the loop starts at
                                // index 0 or 1.
                                int branch = flowState + 97;
                                flowToggle = branch % 128;
                                char[] chars;
                                int index;
                                if (branch % 2 != 0) {
                                    chars = new char[length];
                                    index = 0;
                                } else {
                                    chars = new char[length];
                                    index = 1;
                                }
                                while (index < length) {
                                    chars[index] = (char) (int) (charTable[offset + index] ^ index * charKey ^ key);
                                    index++;
                                    int next = flowState + 117;
                                    flowToggle = next % 128;
                                }
                                return new String(chars);
                            }

                            @Override
                            public final void run() {
                                // Aborting makes the blocked execute throw, and markTimedOut then
                                // sets the code the retry loop sees.
                                if (request != null) {
                                    int branch = flowToggle + 125;
                                    flowState = branch % 128;
                                    decodeString(13, '\uce73', 0).intern();
                                    decodeString(13, '\u9dc1', 13).intern();
                                    request.abort();
                                    SmiHttpClient.markTimedOut();
                                    int after = flowToggle + 19;
                                    flowState = after % 128;
                                }
                                int done = flowToggle + 121;
                                flowState = done % 128;
                            }
                        };
                        // A daemon timer cannot keep the process alive. A delay of 10 seconds
                        // schedules the abort 10000 ms after this point.
                        timer = new Timer(true);
                        timer.schedule(abortTask, timerDelaySeconds * 1000);
                    } else {
                        timer = null;
                    }

                    decodeString(13, '\0', 440).intern();
                    HttpResponse response;
                    // The finally block cancels the timer whether execute returns or throws, so
                    // the task cannot start after the request has finished.
                    try {
                        response = httpClient.execute(request);
                    } finally {
                        if (timer != null) {
                            int branch = flowState + 5;
                            flowToggle = branch % 128;
                            timer.cancel();
                        }
                    }
                    decodeString(11, '\0', 453).intern();

                    // Headers are fetched by one fixed name. A value equal to a fixed 4-char
                    // string marks the body as gzip; any other header whose name also matches the
                    // token header name passes its value to TokenProvider.storeToken.
                    Header[] headers = response.getHeaders(decodeString(16, '\0', 397).intern());
                    boolean gzipped = false;
                    for (int index = 0; index < headers.length; index++) {
                        int branch = flowToggle + 123;
                        flowState = branch % 128;
                        Header header = headers[index];
                        decodeString(14, '\0', 544).intern();
                        header.getName();
                        decodeString(16, '\0', 558).intern();
                        header.getValue();
                        if (!header.getValue().equals(decodeString(4, '\u8ac1', 393).intern())) {
                            if (header.getName().equalsIgnoreCase(decodeString(20, '\ub697', 326).intern())) {
                                TokenProvider.storeToken(header.getValue());
                            }
                        } else {
                            int mark = flowState + 19;
                            flowToggle = mark % 128;
                            gzipped = true;
                        }
                    }

                    HttpEntity httpEntity = response.getEntity();
                    String responseStr;
                    // Plain bodies are decoded whole with charsetName; gzip bodies are unwrapped
                    // by AndroidHttpClient and read line by line.
                    if (!gzipped) {
                        responseStr = EntityUtils.toString(httpEntity, charsetName);
                    } else {
                        InputStream ungzippedContent = AndroidHttpClient.getUngzippedContent(httpEntity);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(ungzippedContent,
                                charsetName), 8192);
                        StringBuilder builder = new StringBuilder();
                        while (true) {
                            // readLine drops line terminators, so a multi-line body is joined
                            // without newlines; between JSON tokens this only removes whitespace.
                            String line = reader.readLine();
                            if (line == null) {
                                responseStr = builder.toString();
                                int readDone = flowToggle + 121;
                                flowState = readDone % 128;
                                break;
                            }
                            int lineBranch = flowToggle + 37;
                            flowState = lineBranch % 128;
                            builder.append(line);
                        }
                    }
                    // Parsing happens before the status is read, so a non-JSON error body raises
                    // JSONException and sets 100016 instead of recording its HTTP status.
                    jsonResponse = new JSONObject(responseStr);
                    // A non-200 status is kept in resultCode, but the parsed object is still
                    // returned as a success.
                    resultCode = response.getStatusLine().getStatusCode();
                    if (resultCode != 200) {
                        response.getStatusLine().getReasonPhrase();
                    }
                    int success = flowToggle + 41;
                    flowState = success % 128;
                    throwable = null;
                    break;
                } catch (JSONException e) {
                    // The handlers are tried in order; the final generic one leaves resultCode as
                    // it stood, which is 200 or the code an abort task wrote.
                    throwable = e;
                    resultCode = 100016;
                } catch (ConnectTimeoutException e) {
                    throwable = e;
                    resultCode = 100012;
                } catch (UnknownHostException e) {
                    throwable = e;
                    // Only this handler prints its stack trace; the others keep the throwable
                    // silently for a possible rethrow.
                    e.printStackTrace();
                    resultCode = 100011;
                } catch (Exception e) {
                    throwable = e;
                }
                decodeString(12, '\0', 491).intern();
                // Unlike httpPost, a blocked state stops retries for every kind of failure, and
                // there is no SocketException handler, so a socket error keeps the current
                // connection manager.
                attemptCount++;
            } while (attemptCount <= maxRetries && !UsageLimits.blocked);

            if (throwable != null) {
                // Reached only when the final attempt failed, because a success leaves through the
                // break with throwable cleared.
                throw throwable;
            }
            return jsonResponse;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /*
     * Registers the http and https schemes, sets the timeouts and
     * replaces the connection manager unless the current setup still fits the URL.
     */
    private static void configureConnection(String url) throws Exception {
        // A rebuild happens when schemeRegistry is null, as on the first call or after httpPost's
        // SocketException handler clears it, or when a stored default port differs. Otherwise the
        // existing manager and timeouts are kept, so a change in timeoutSeconds or
        // UsageLimits.blocked takes effect only at the next rebuild.
        URL urlObject = new URL(url);
        int port = urlObject.getPort();
        String protocol = urlObject.getProtocol();
        boolean portChanged;
        if (!protocol.equals(decodeString(4, '\0', 0).intern())) {
            // A URL with an explicit port never triggers a rebuild, and that port is not
            // registered; only the stored default ports are ever reset.
            if (!protocol.equals(decodeString(5, '\u4354', 4).intern()) || port != -1 || httpsPort == 443) {
                portChanged = false;
            } else {
                int branch = flowState + 103;
                flowToggle = branch % 128;
                httpsPort = 443;
                portChanged = true;
            }
        } else {
            int branch = flowState + 75;
            flowToggle = branch % 128;
            if (port != -1 || httpPort == 80) {
                portChanged = false;
            } else {
                httpPort = 80;
                portChanged = true;
            }
        }
        if (schemeRegistry != null && !portChanged) {
            decodeString(13, '\0', 9).intern();
            decodeString(32, '\ub457', 50).intern();
            int branch = flowState + 101;
            flowToggle = branch % 128;
            return;
        }
        decodeString(13, '\0', 9).intern();
        decodeString(28, '\u3138', 22).intern();
        // The plain scheme uses the library's plain socket factory; the secure scheme uses this
        // package's SslSocketFactory.
        schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(decodeString(4, '\0', 0).intern(),
                PlainSocketFactory.getSocketFactory(), httpPort));
        schemeRegistry.register(new Scheme(decodeString(5, '\u4354', 4).intern(),
                new SslSocketFactory(), httpsPort));
        httpParams = new BasicHttpParams();
        // With timeoutSeconds 15 and no block, API 21 and later arm a 15000 ms abort timer, while
        // older versions set both the connect and the read timeout to 15000 ms.
        if (!UsageLimits.blocked) {
            if (Build.VERSION.SDK_INT >= 21) {
                timerDelaySeconds = timeoutSeconds;
            } else {
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSeconds * 1000);
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSeconds * 1000);
            }
        } else {
            int branch = flowState + 77;
            flowToggle = branch % 128;
            if (Build.VERSION.SDK_INT >= 21) {
                timerDelaySeconds = altTimeoutSeconds;
                int next = flowToggle + 111;
                flowState = next % 128;
            } else {
                HttpConnectionParams.setConnectionTimeout(httpParams, altTimeoutSeconds * 1000);
                HttpConnectionParams.setSoTimeout(httpParams, altTimeoutSeconds * 1000);
            }
        }
        // Shutting down the old manager closes its connections, so any client still built on it
        // stops working.
        if (connectionManager != null) {
            connectionManager.shutdown();
        }
        connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
    }

    // Package name and version of the WebView provider, or null when unavailable.
    private static String getWebViewPackageInfo() {
        // From API 26 it asks WebView for the current provider; below that it looks up one fixed
        // package name. Both cases give packageName, a one-char separator and versionName. A null
        // context, a missing provider or a missing package all yield null.
        int branch = flowState + 55;
        flowToggle = branch % 128;
        String webViewInfo = null;
        if (SmiManager.getInstance().getContext() != null) {
            int check = flowToggle + 49;
            flowState = check % 128;
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
                    if (currentWebViewPackage != null) {
                        webViewInfo = new StringBuilder().append(currentWebViewPackage.packageName)
                                .append(decodeString(1, '\u55ce', 82).intern())
                                .append(currentWebViewPackage.versionName).toString();
                    }
                } else {
                    PackageInfo packageInfo = SmiManager.getInstance().getContext().getPackageManager()
                            .getPackageInfo(decodeString(18, '\u475e', 574).intern(), 0);
                    webViewInfo = new StringBuilder().append(packageInfo.packageName)
                            .append(decodeString(1, '\u55ce', 82).intern())
                            .append(packageInfo.versionName).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                decodeString(13, '\0', 9).intern();
                decodeString(12, '\0', 592).intern();
            }
        }
        decodeString(13, '\0', 9).intern();
        decodeString(17, '\0', 604).intern();
        return webViewInfo;
    }

    /**
     * True only for a non-null URL that contains the fixed 7-char string at table offset 511.
     */
    private static boolean containsReplaceablePrefix(String url) {
        boolean contains = true;
        if (url == null || !url.contains(decodeString(7, '\0', 511).intern())) {
            contains = false;
        } else {
            int branch = flowState + 85;
            flowToggle = branch % 128;
        }
        int done = flowState + 85;
        flowToggle = done % 128;
        return contains;
    }

    // First non-loopback IPv4 address of the device, or an empty string.
    private static String getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address in the order the platform lists interfaces
        // and addresses, skipping IPv6. Any failure, including a null enumeration, yields an empty
        // string.
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            decodeString(13, '\0', 9).intern();
            return "";
        }
        try {
            while (networkInterfaces.hasMoreElements()) {
                int branch = flowState + 117;
                flowToggle = branch % 128;
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    int check = flowToggle + 119;
                    flowState = check % 128;
                    boolean isIpv4 = address instanceof Inet4Address;
                    if (isIpv4) {
                        return address.getHostAddress();
                    }
                }
            }
            return "";
        } catch (Exception e) {
            decodeString(13, '\0', 9).intern();
            return "";
        }
    }

    /**
     * Reports the code left by the most recent attempt of any request, because resultCode is
     * static.
     */
    public static int getResultCode() {
        int branch = flowState + 47;
        flowToggle = branch % 128;
        return resultCode;
    }

    // Package name and version name of the app.
    private static String getAppVersionHeader(Context context) throws PackageManager.NameNotFoundException {
        // Joins the context's package name and its version name with the same one-char separator.
        // A NameNotFoundException propagates to the request loop, where it counts as a generic
        // failure.
        int branch = flowToggle + 1;
        flowState = branch % 128;
        String versionHeader = "";
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (packageInfo != null) {
            versionHeader = new StringBuilder().append(context.getPackageName())
                    .append(decodeString(1, '\u55ce', 82).intern())
                    .append(packageInfo.versionName).toString();
        }
        int done = flowToggle + 105;
        flowState = done % 128;
        return versionHeader;
    }

    /*
     * http post connection to the server, response passed as plain json string.
     */
    public static JSONObject httpPost(Context context, String url, String body, boolean directConnection,
            RequestType requestType) {
        // Follows httpGet's attempt structure, adding URL rewriting per attempt, extra device
        // headers for PRIMARY and SECONDARY, WebView headers, a request body, and a
        // SocketException handler that forces a connection rebuild. Success returns at once. On
        // failure the retry rule keeps going after timeouts and socket errors even while blocked.
        // Once retries run out, the last throwable is rethrown unchecked.
        try {
            decodeString(13, '\0', 9).intern();
            JSONObject jsonResponse = new JSONObject();
            SmiConfig config = SessionState.getHelper();
            timeoutSeconds = config.getMaxRetries();
            maxRetries = config.getBatchSize();
            int attemptCount = 0;
            while (true) {
                Throwable throwable;
                try {
                    String requestUrl;
                    if (!UsageLimits.blocked) {
                        new UrlRewriter();
                        // filterUrl receives the zero-based attempt number, so each retry may
                        // target a different URL.
                        requestUrl = UrlRewriter.filterUrl(url, requestType, attemptCount);
                    } else {
                        requestUrl = url;
                    }
                    // The last attempt replaces the URL prefix.
                    if (maxRetries == attemptCount) {
                        // This matches only the final allowed attempt; with maxRetries 2, that is
                        // attempt index 2, the third try.
                        if (containsReplaceablePrefix(requestUrl)) {
                            // Drops as many leading chars as the 7-char string has and puts the
                            // 8-char string in front; a 30-char URL becomes 8 + 23 = 31 chars.
                            requestUrl = new StringBuilder(decodeString(8, '\u0230', 503).intern())
                                    .append(requestUrl.substring(decodeString(7, '\0', 511).intern()
                                            .length())).toString();
                        }
                        decodeString(13, '\0', 9).intern();
                        decodeString(13, '\0', 518).intern();
                        decodeString(13, '\ue051', 531).intern();
                    }
                    decodeString(18, '\0', 153).intern();
                    resultCode = 200;
                    configureConnection(requestUrl);
                    DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, httpParams);
                    if (!directConnection) {
                        httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
                    }
                    HttpPost request = new HttpPost(requestUrl);
                    request.setHeader(decodeString(12, '\u1923', 171).intern(),
                            decodeString(16, '\u392e', 183).intern());
                    request.setHeader(decodeString(13, '\u9c62', 199).intern(),
                            decodeString(7, '\uaee7', 212).intern());
                    request.setHeader(decodeString(9, '\u8691', 83).intern(), getAppVersionHeader(context));
                    String availableStorage = getAvailableStorage();
                    if (!availableStorage.isEmpty()) {
                        request.setHeader(decodeString(11, '\uc8da', 219).intern(), availableStorage);
                    }

                    // Device headers go only on PRIMARY and SECONDARY requests.
                    boolean deviceHeaders = RequestType.PRIMARY == requestType;
                    if (!deviceHeaders) {
                        int branch = flowToggle + 61;
                        flowState = branch % 128;
                        deviceHeaders = RequestType.SECONDARY == requestType;
                    }
                    if (deviceHeaders) {
                        // setHeader replaces the app header set above, swapping the context's
                        // package name for SmiManager's package name.
                        String appHeader = decodeString(9, '\u8691', 83).intern();
                        String appInfo = SmiManager.getInstance().getPackageName();
                        PackageInfo packageInfo = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0);
                        if (packageInfo != null) {
                            appInfo = new StringBuilder().append(appInfo)
                                    .append(decodeString(1, '\u55ce', 82).intern())
                                    .append(packageInfo.versionName).toString();
                        }
                        request.setHeader(appHeader, appInfo);
                        request.setHeader(decodeString(10, '\0', 92).intern(), Build.MANUFACTURER);
                        request.setHeader(decodeString(10, '\0', 102).intern(), Constants.sdkVersion);
                        String typeHeader;
                        String typeValue;
                        // Both branches set the same header name; the value comes from adjacent
                        // table slices at offsets 121 and 126.
                        if (RequestType.SECONDARY == requestType) {
                            typeHeader = decodeString(9, '\0', 112).intern();
                            typeValue = decodeString(5, '\0', 121).intern();
                        } else {
                            typeHeader = decodeString(9, '\0', 112).intern();
                            typeValue = decodeString(5, '\0', 126).intern();
                        }
                        request.setHeader(typeHeader, typeValue);
                        SmiConfig sessionConfig = SessionState.getHelper();
                        String primaryTag = sessionConfig.getApiKey();
                        // The header is sent only for a non-null, non-empty value; both parity
                        // branches compute the same test.
                        if (primaryTag != null) {
                            int branch = flowToggle + 63;
                            flowState = branch % 128;
                            boolean sendTag;
                            if (branch % 2 == 0) {
                                sendTag = !primaryTag.isEmpty();
                            } else {
                                boolean empty = primaryTag.isEmpty();
                                sendTag = !empty;
                            }
                            if (sendTag) {
                                request.setHeader(decodeString(9, '\uc2fb', 131).intern(), primaryTag);
                            }
                        }
                        String secondaryTag = sessionConfig.getUserAgent();
                        if (secondaryTag != null && !secondaryTag.isEmpty()) {
                            request.setHeader(decodeString(9, '\0', 140).intern(), secondaryTag);
                        }
                    }

                    String timeBasedToken = TokenHasher.timeWindowToken();
                    if (timeBasedToken == null) {
                        throw new Exception(decodeString(21, '\0', 230).intern());
                    }
                    String serverToken = ServerSync.getServerToken();
                    if (serverToken != null && !serverToken.isEmpty()) {
                        int branch = flowToggle + 1;
                        flowState = branch % 128;
                        request.setHeader(decodeString(10, '\0', 251).intern(), ServerSync.getServerToken());
                    }
                    if (sdkKey.isEmpty()) {
                        int branch = flowToggle + 35;
                        flowState = branch % 128;
                        sdkKey = SmiIntentService.getSdkKey();
                    }
                    request.setHeader(decodeString(13, '\u3bac', 261).intern(), sdkKey);
                    request.setHeader(decodeString(19, '\0', 274).intern(), timeBasedToken);
                    request.setHeader(decodeString(9, '\0', 293).intern(),
                            new StringBuilder().append(Constants.Decoder.prefix)
                                    .append(Build.VERSION.RELEASE).toString());
                    decodeString(24, '\0', 302).intern();
                    TokenProvider.getToken();
                    request.setHeader(decodeString(20, '\ub697', 326).intern(), TokenProvider.getToken());
                    String blockedHeader;
                    String blockedValue;
                    if (UsageLimits.isBlocked()) {
                        blockedHeader = decodeString(8, '\ubebd', 346).intern();
                        blockedValue = decodeString(1, '\0', 354).intern();
                    } else {
                        blockedHeader = decodeString(8, '\ubebd', 346).intern();
                        blockedValue = decodeString(1, '\0', 355).intern();
                    }
                    request.setHeader(blockedHeader, blockedValue);
                    // WEBVIEW requests add the provider info, when available, with addHeader,
                    // which appends instead of replacing, plus one fixed one-char header.
                    if (RequestType.WEBVIEW == requestType) {
                        int branch = flowState + 103;
                        flowToggle = branch % 128;
                        String webViewInfo = getWebViewPackageInfo();
                        if (webViewInfo != null) {
                            int check = flowState + 109;
                            flowToggle = check % 128;
                            if (!webViewInfo.isEmpty()) {
                                request.addHeader(decodeString(8, '\0', 356).intern(), webViewInfo);
                            }
                        }
                        request.setHeader(decodeString(13, '\uf01b', 364).intern(),
                                decodeString(1, '\0', 377).intern());
                    }

                    request.setHeader(decodeString(6, '\0', 413).intern(), decodeString(16, '\u392e', 183).intern());
                    // The body is encoded with the same charsetName that is used to read the
                    // response.
                    request.setEntity(new StringEntity(body, charsetName));
                    request.setHeader(decodeString(12, '\0', 419).intern(),
                            String.valueOf(SdController.getInstance().isInstalledByStore(null)));
                    String addressHeader = decodeString(9, '\0', 431).intern();
                    if (localAddress == null) {
                        localAddress = getLocalIpAddress();
                    }
                    request.setHeader(addressHeader, localAddress);

                    Timer timer;
                    if (Build.VERSION.SDK_INT >= 21) {
                        // One task per attempt holds this attempt's request, so a late abort
                        // cannot reach a later attempt's request.
                        PostAbortTask abortTask = new PostAbortTask(request);
                        timer = new Timer(true);
                        timer.schedule(abortTask, timerDelaySeconds * 1000);
                    } else {
                        timer = null;
                    }
                    decodeString(13, '\0', 440).intern();
                    HttpResponse response;
                    try {
                        response = httpClient.execute(request);
                    } finally {
                        if (timer != null) {
                            timer.cancel();
                            int branch = flowState + 105;
                            flowToggle = branch % 128;
                        }
                    }
                    decodeString(11, '\0', 453).intern();

                    Header[] headers = response.getHeaders(decodeString(16, '\0', 397).intern());
                    boolean gzipped = false;
                    // The gzip scan stops at the first match; unlike httpGet, the token comes
                    // separately from the first header with that name.
                    for (Header header : headers) {
                        if (header.getValue().equals(decodeString(4, '\u8ac1', 393).intern())) {
                            gzipped = true;
                            break;
                        }
                    }
                    Header tokenHeader = response.getFirstHeader(decodeString(20, '\ub697', 326).intern());
                    if (tokenHeader != null) {
                        int branch = flowToggle + 23;
                        flowState = branch % 128;
                        TokenProvider.storeToken(tokenHeader.getValue());
                    }

                    HttpEntity httpEntity = response.getEntity();
                    String responseStr;
                    if (gzipped) {
                        InputStream ungzippedContent = AndroidHttpClient.getUngzippedContent(httpEntity);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(ungzippedContent,
                                charsetName), 8192);
                        StringBuilder builder = new StringBuilder();
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            builder.append(line);
                        }
                        responseStr = builder.toString();
                    } else {
                        responseStr = EntityUtils.toString(httpEntity, charsetName);
                    }
                    // As in httpGet, a non-JSON body fails here before the status is read.
                    jsonResponse = new JSONObject(responseStr);
                    resultCode = response.getStatusLine().getStatusCode();
                    if (resultCode != 200) {
                        int branch = flowToggle + 99;
                        flowState = branch % 128;
                        response.getStatusLine().getReasonPhrase();
                    }
                    return jsonResponse;
                } catch (JSONException e) {
                    // Ordered from specific to generic; each specific handler sets its own code,
                    // and the generic one leaves resultCode unchanged.
                    throwable = e;
                    resultCode = 100016;
                } catch (ConnectTimeoutException e) {
                    throwable = e;
                    resultCode = 100012;
                } catch (UnknownHostException e) {
                    throwable = e;
                    e.printStackTrace();
                    resultCode = 100011;
                } catch (SocketException e) {
                    // Clearing schemeRegistry makes the next attempt's configureConnection rebuild
                    // the registry and shut down the old connection manager.
                    throwable = e;
                    decodeString(24, '\0', 467).intern();
                    resultCode = 100020;
                    schemeRegistry = null;
                } catch (Exception e) {
                    throwable = e;
                }
                decodeString(12, '\0', 491).intern();
                attemptCount++;
                // With maxRetries 2 and UsageLimits.blocked true, a generic or JSON failure stops
                // after one attempt, while a timeout (100012) or socket error (100020) keeps
                // retrying until attemptCount exceeds 2.
                if (attemptCount <= maxRetries
                        && (resultCode == 100012 || !UsageLimits.blocked || resultCode == 100020)) {
                    continue;
                }
                if (throwable != null) {
                    // Every handler sets throwable, so a failed final attempt always ends here
                    // with an unchecked rethrow.
                    throw throwable;
                }
                return jsonResponse;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure turns the cast into a plain throw, so the checked exceptions of the request
        // loops leave without a throws clause.
        throw (T) thrown;
    }
}
