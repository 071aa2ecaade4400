/*
 * Sends one device report to a server on its own thread and records the outcome. The constructor
 * settles the URL; run() builds a JSON object of manufacturer, model, time, device info, Android
 * ID and package name. It POSTs that object, or issues a GET when the config selects a server
 * path. On HTTP 200 it sets DeviceReporter.state to 1, adopts any token from the reply, stores it
 * encrypted and clears earlier stored errors. Otherwise it sets state to 0, stores the error
 * details and drops the stored token. serverToken is static and shared through class-synchronized
 * accessors, and the request time is recorded at the end.
 */
package com.lordatra.smi.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.http.RequestType;
import com.lordatra.smi.http.SmiHttpClient;
import com.lordatra.smi.logging.Logger;
import com.lordatra.smi.logging.Logger.LogLevel;
import com.lordatra.smi.logging.Logger.LogTag;
import com.lordatra.smi.stats.LatencyTracker;
import com.lordatra.smi.util.SharedPrefsStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerSync extends Thread {

    private static int counterA = 1;
    private static String serverToken = "";
    private static char[] keyChars;
    private static long keySeed;

    private static int counterB;

    static {
        initKeyTables();
        counterB = (counterA + 105) % 128;
    }

    private final Context context;
    private String serverUrl;
    /**
     * -2 means no result code has been found yet; the failure path stores resultCode only when it
     * differs from -2.
     */
    private int resultCode = -2;


    /**
     * Without DeviceReporter.config the URL is used as given. With a config, getPath() true
     * replaces it with the config key, and false passes it through SdkConfig.buildUrl.
     */
    public ServerSync(String url, Context context) {
        this.serverUrl = new String(url);
        if (DeviceReporter.config != null) {
            this.serverUrl = DeviceReporter.config.getServerConfig().getPath() ?
                    DeviceReporter.config.getServerConfig().getKey()
                    : SdkConfig.buildUrl(url);
        }
        this.context = context;
    }

    /**
     * Static synchronized, so it shares the class lock with getServerToken; both parity branches
     * store the same value.
     */
    protected static synchronized void setServerToken(String value) {
        int next = counterB + 41;
        counterA = next % 128;
        if (next % 2 == 0) {
            serverToken = value;
            return;
        }
        serverToken = value;
    }

    /**
     * Same scheme as in Constants: each char is keyChars[start + i] XORed with the low 16 bits of
     * i * keySeed and with xor.
     */
    private static String decodeString(int len, char xor, int start) {
        counterB = (counterA + 121) % 128;
        char[] chars = new char[len];
        for (int i = 0; true == (i < len); i++) {
            counterB = (counterA + 49) % 128;
            chars[i] = (char) (keyChars[start + i] ^ (i * keySeed) ^ xor);
        }
        return new String(chars);
    }

    static void initKeyTables() {
        keySeed = 1096939705468645634L;
        keyChars = new char[]{
        };
    }

    /**
     * Holds the class lock so a concurrent setServerToken cannot interleave with the read.
     */
    public synchronized static String getServerToken() {
        int next = counterA + 39;
        counterB = next % 128;
        String ret = serverToken;
        counterB = (counterA + 69) % 128;
        return ret;
    }

    @Override
    public final void run() {
        String tag = decodeString(17, (char) 0x4647, 0).intern();
        long startTime = System.currentTimeMillis();
        Log.i(tag, decodeString(12, (char) 0, 17).intern());

        long endTime = 0; // stays 0 when the request itself fails
        try {
            // loads the holder class before the request
            SdkConfig.Holder holder = SdkConfig.Holder.INSTANCE;
            boolean isServerPath = false;
            boolean isSecure = false;
            if (DeviceReporter.config != null) {
                counterB = (counterA + 41) % 128;
                isSecure = DeviceReporter.config.isSecure();
                // isSecure is read before load(), so it reflects the config state before loading;
                // path mode needs getPath() true and a non-empty key.
                DeviceReporter.config.load();
                String k = DeviceReporter.config.getServerConfig().getKey();
                isServerPath = DeviceReporter.config.getServerConfig().getPath()
                        && k != null && !k.isEmpty();
            }
            // form post params
            JSONObject obj = new JSONObject();
            obj.put(decodeString(4, (char) 0x80fa, 29).intern(), Build.MANUFACTURER);
            obj.put(decodeString(5, (char) 0, 33).intern(), Build.MODEL);
            obj.put(decodeString(2, (char) 0, 38).intern(), System.currentTimeMillis());
            obj.put(decodeString(6, (char) 0, 40).intern(), DeviceReporter.getDeviceInfo());
            obj.put(decodeString(3, (char) 0xb932, 46).intern(), DeviceReporter.androidId);
            obj.put(decodeString(5, (char) 0, 49).intern(), SmiManager.getInstance().getPackageName());
            decodeString(9, (char) 0, 54).intern();
            decodeString(14, (char) 0, 63).intern();
            JSONObject results;
            // Only the POST sends the JSON object; in path mode the GET carries no body and the
            // object built above goes unused.
            if (isServerPath == false) {
                results = SmiHttpClient.httpPost(context, this.serverUrl,
                        obj.toString(), isSecure, RequestType.PRIMARY);
            } else {
                int next = counterA + 71;
                counterB = next % 128;
                results = SmiHttpClient.httpGet(context,
                        this.serverUrl, isSecure);
            }
            // Reached only when the request returned without throwing, so latency is recorded only
            // for completed requests.
            endTime = System.currentTimeMillis();
            decodeString(14, (char) 0x7f07, 77).intern();

            if (SmiHttpClient.getResultCode() == 200) {
                Log.i(tag, decodeString(14, (char) 0, 91).intern());
                DeviceReporter.state = 1;
                // A failure while reading the token is logged and swallowed, so storing the token
                // and clearing errors still run.
                try {
                    if (results.has(decodeString(4, (char) 0x42e3, 156).intern())) {
                        int next = counterB + 1;
                        counterA = next % 128;
                        setServerToken(results.getString(decodeString(4, (char) 0x42e3, 156).intern()));
                        decodeString(17, (char) 0x4647, 0).intern();
                        decodeString(20, (char) 0x39ea, 160).intern();
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        decodeString(17, (char) 0x4647, 0).intern();
                    }
                    Logger.log(Logger.tagName(LogTag.main), Logger.levelName(LogLevel.ERROR),
                            (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()),
                            -1);
                }
                // store result/results
                String packageName = SmiManager.getInstance().getPackageName();
                try {
                    // The token is stored encrypted under a key prefixed with the package name; a
                    // cipher or storage failure is swallowed.
                    StringCipher cipher = StringCipher.getInstance();
                    // Save token
                    if (serverToken != null && !serverToken.isEmpty()) {
                        SharedPrefsStore.putString(SharedPrefsStore.prefixKey
                                        (decodeString(4, (char) 0x42e3, 156).intern(), packageName),
                                cipher.encrypt(serverToken));
                    }
                } catch (Exception ex) {
                    decodeString(17, (char) 0x4647, 0).intern();
                    ex.getMessage();
                }
                // Removes the HTTP code and result code that the failure branch stores under these
                // same keys, so a success clears an earlier failure.
                String tokenKey =
                        SharedPrefsStore.prefixKey(decodeString(9, (char) 0, 180).intern(), packageName);
                if (SharedPrefsStore.contains(tokenKey)) {
                    // clear stored errors
                    counterB = (counterA + 57) % 128;
                    SharedPrefsStore.remove(tokenKey);
                }
                String errorcodeKey =
                        SharedPrefsStore.prefixKey(decodeString(15, (char) 0, 189).intern(), packageName);
                if (SharedPrefsStore.contains(errorcodeKey)) {
                    // clear stored errors
                    counterA = (counterB + 79) % 128;
                    SharedPrefsStore.remove(errorcodeKey);
                    counterB = (counterA + 37) % 128;
                }
                Log.i(decodeString(17, (char) 0x4647, 0).intern(), decodeString(12, (char) 0, 204).intern());
                Logger.log(Logger.tagName(LogTag.main), Logger.levelName(LogLevel.DEBUG), decodeString(7, (char) 0, 105).intern(), -1);
                Log.i(tag, decodeString(15, (char) 0, 112).intern());
            } else {
                Log.i(tag, decodeString(11, (char) 0, 127).intern());
                DeviceReporter.state = 0;
                String errorMessage;
                try {
                    // A result code in the response body takes priority; otherwise the HTTP status
                    // code is kept.
                    if (results.has(decodeString(4, (char) 0x17a9, 216).intern())) {
                        resultCode = results.getInt(decodeString(4, (char) 0x17a9, 216).intern());
                        Log.i(decodeString(17, (char) 0x4647, 0).intern(),
                                decodeString(12, (char) 0xf7a9, 220).intern() + resultCode);
                    } else if (SmiHttpClient.getResultCode() != 200) {
                        resultCode = SmiHttpClient.getResultCode();
                    }
                    if (results.has(decodeString(13, (char) 0xaaa1, 232).intern())) {
                        counterB = (counterA + 69) % 128;
                        errorMessage = results.getString(decodeString(13, (char) 0xaaa1, 232).intern());
                    } else {
                        errorMessage = null;
                    }
                } catch (JSONException ex) {
                    if (ex.getMessage() != null) {
                        decodeString(17, (char) 0x4647, 0).intern();
                    }
                    errorMessage = null;
                }
                int code = SmiHttpClient.getResultCode();
                if (code != 200) {
                    // store the failure for the package
                    String packageName = SmiManager.getInstance().getPackageName();
                    String codeKey =
                            SharedPrefsStore.prefixKey(decodeString(9, (char) 0, 180).intern(), packageName);
                    // The map gathers the HTTP code, plus resultCode and message when present, so
                    // putAll writes them together.
                    Map<String, Object> errors = new HashMap<>();
                    errors.put(codeKey, code);
                    if (resultCode != -2) {
                        counterA = (counterB + 45) % 128;
                        errors.put(SharedPrefsStore.prefixKey(decodeString(15, (char) 0, 189).intern(), packageName),
                                resultCode);
                    }
                    if (errorMessage != null) {
                        errors.put(SharedPrefsStore.prefixKey(decodeString(13, (char) 0xaaa1, 232).intern(), packageName),
                                errorMessage);
                    }
                    SharedPrefsStore.putAll(errors);
                    // Drops the stored token for this package, so after a failed sync none remains
                    // under that key.
                    SharedPrefsStore.remove(SharedPrefsStore.prefixKey(
                            decodeString(4, (char) 0x42e3, 156).intern(), packageName));
                }
                Logger.log(Logger.tagName(LogTag.main), Logger.levelName(LogLevel.WARN),
                        results.toString(), SmiHttpClient.getResultCode());
            }

        } catch (Exception ex) {
            // Falls back to the exception's class name when it has no message.
            String msg;
            if (ex.getMessage() != null) {
                msg = ex.getMessage();
            } else {
                msg = ex.getClass().getSimpleName();
                counterB = (counterA + 93) % 128;
            }
            Logger.log(Logger.tagName(LogTag.main), Logger.levelName(LogLevel.ERROR),
                    msg, -1);
            decodeString(18, (char) 0, 138).intern();
        }
        // record latency
        long dur = endTime - startTime;
        if (dur > 0) {
            counterA = (counterB + 113) % 128;
            LatencyTracker.getInstance().record(dur);
        }

    }
}
