package com.lordatra.smi.config;

import android.content.Context;
import android.os.Build;

import com.lordatra.smi.SmiIntentService;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

/**
 * Probes a remote endpoint and caches the outcome for {@code intervalMinutes}.
 */
public class ConnectivityProbe {
    private static char[] keyTable;
    private static int opCounter = 1;
    private static long xorKey;
    private static ConnectivityProbe instance;
    private static int altCounter;

    private int intervalMinutes = 60;
    private long expiresAt = 0L;
    private boolean reachable = false;
    private boolean enabled = false;
    private boolean forced = false;
    private boolean pending = false;

    static {
        initConstants();
        instance = null;
        int offset = opCounter + 65;
        altCounter = offset % 128;
    }

    static void initConstants() {
        ConnectivityProbe.xorKey = -2074669705802473540L;
        ConnectivityProbe.keyTable = new char[]{};
    }

    private ConnectivityProbe() {
    }

    public final void markPending() {
        int off = opCounter + 27;
        altCounter = off % 128;
        pending = true;
        off = opCounter + 3;
        altCounter = off % 128;
    }

    public static synchronized ConnectivityProbe getInstance() {
        if (instance == null) {
            synchronized (ConnectivityProbe.class) {
                if (instance == null) {
                    instance = new ConnectivityProbe();
                }
            }
        }
        return instance;
    }

    protected final void setEnabled(boolean val) {
        int off = altCounter + 13;
        opCounter = off % 128;
        decode('\0', 16, 0).intern();
        decode('\0', 25, 67).intern();
        enabled = val;
        off = opCounter + 51;
        altCounter = off % 128;
    }

    protected final void setForced(boolean val) {
        int off = altCounter + 125;
        opCounter = off % 128;
        forced = val;
    }

    protected final void setIntervalMinutes(int minutes) {
        int off = altCounter + 25;
        opCounter = off % 128;
        decode('\0', 16, 0).intern();
        decode('\uE81D', 26, 16).intern();
        intervalMinutes = minutes;
        off = altCounter + 17;
        opCounter = off % 128;
    }

    protected final boolean shouldCheck() {
        int offset = opCounter + 25;
        altCounter = offset % 128;
        boolean res;
        if (!forced && enabled) {
            offset = altCounter + 123;
            opCounter = offset % 128;
            if (!refreshReachable()) {
                offset = altCounter + 93;
                opCounter = offset % 128;
                res = true;
            } else {
                offset = altCounter + 65;
                opCounter = offset % 128;
                res = false;
            }
        } else {
            offset = altCounter + 65;
            opCounter = offset % 128;
            res = false;
        }
        decode('\0', 16, 0).intern();
        decode('\0', 31, 149).intern();
        return res;
    }

    /**
     * Re-runs the probe once the cached result has expired and stores the negated probe result.
     */
    private boolean refreshReachable() {
        int offset = opCounter + 85;
        altCounter = offset % 128;
        if (isExpired()) {
            boolean result = true;
            if (checkConnectivity()) {
                offset = altCounter + 43;
                opCounter = offset % 128;
                result = false;
            } else {
                offset = altCounter + 27;
                opCounter = offset % 128;
            }
            reachable = result;
            expiresAt = System.currentTimeMillis() + intervalMinutes * 60000;
            decode('\0', 16, 0).intern();
            decode('\0', 25, 42).intern();
        }
        decode('\0', 16, 0).intern();
        decode('\0', 20, 129).intern();
        return reachable;
    }

    private boolean isExpired() {
        if (!pending) {
            decode('\0', 16, 0).intern();
            decode('\0', 15, 114).intern();
            if (System.currentTimeMillis() > expiresAt) {
                int offset = altCounter + 53;
                opCounter = offset % 128;
                return true;
            }
            int offset = altCounter + 41;
            opCounter = offset % 128;
            return false;
        }
        decode('\0', 16, 0).intern();
        decode('\0', 22, 92).intern();
        pending = false;
        return true;
    }

    private static boolean checkConnectivity() {
        boolean reach = false;
        decode('\0', 16, 0).intern();
        HttpURLConnection conn = null;
        Writer out = null;
        Writer w = null;
        try {
            conn = (HttpURLConnection) new URL(decode('\uC585', 51, 180).intern()).openConnection(Proxy.NO_PROXY);
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(3000);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(decode('\0', 4, 231).intern());
            conn.setRequestProperty(decode('\u38CD', 13, 235).intern(),
                    SmiIntentService.getSdkKey());
            conn.setRequestProperty(decode('\u3DB5', 19, 248).intern(),
                    com.lordatra.smi.core.TokenHasher.timeWindowToken());
            conn.setRequestProperty(decode('\u4999', 9, 267).intern(),
                    com.lordatra.smi.core.Constants.Decoder.prefix + Build.VERSION.RELEASE);
            conn.setRequestProperty(decode('\0', 12, 276).intern(),
                    decode('\uDAB5', 16, 288).intern());
            Context ctx = com.lordatra.smi.SmiManager.getInstance().getContext();
            com.lordatra.smi.core.OperatorConfigFetcher f = new com.lordatra.smi.core.OperatorConfigFetcher(ctx);
            JSONObject req = f.buildRequestJson();
            OutputStream outputStream = conn.getOutputStream();
            out = new OutputStreamWriter(outputStream);
            w = new BufferedWriter(out);
            w.write(req.toString());
            w.flush();
            int code = conn.getResponseCode();
            decode('\uDEC3', 15, 304).intern();
            // Redirects count as a failed probe
            reach = HttpURLConnection.HTTP_OK == code || (HttpURLConnection.HTTP_MOVED_TEMP != code && HttpURLConnection.HTTP_MOVED_PERM != code);
        } catch (Exception ignored) {
            decode('\0', 12, 330).intern();
        } finally {
            try {
                if (w != null) {
                    w.close();
                }
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    int offset = altCounter + 43;
                    opCounter = offset % 128;
                    conn.disconnect();
                }
            } catch (Exception ignored) {
                decode('\u1F82', 11, 319).intern();
            }
        }
        decode('\u68E4', 19, 342).intern();
        return reach;
    }

    public final boolean isEnabled() {
        int off = opCounter + 71;
        altCounter = off % 128;
        boolean r = enabled;
        off = altCounter + 55;
        opCounter = off % 128;
        return r;
    }

    /**
     * Decodes {@code len} chars of {@code keyTable} starting at {@code startIdx}.
     */
    private static String decode(char xorBase, int len, int startIdx) {
        char[] ch = new char[len];
        int idx = opCounter + 23;
        altCounter = idx % 128;
        int i = 0;
        while (i < len) {
            int off = altCounter + 109;
            opCounter = off % 128;
            ch[i] = (char) (int) (keyTable[startIdx + i] ^ i * xorKey ^ xorBase);
            i = i + 1;
            off = altCounter + 41;
            opCounter = off % 128;
        }
        return new String(ch);
    }
}
