package com.lordatra.smi.config;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;
import com.lordatra.smi.SdStateChangeListener;
import com.lordatra.smi.SmiResult;
import com.lordatra.smi.http.RequestType;
import com.lordatra.smi.http.SmiHttpClient;
import com.lordatra.smi.reporting.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's hub for its limits and its availability request: an instance is the gateway's answer; the static
 * part keeps the request state, the limit counters and flags, and the workers and queues the SDK shares.
 */
public final class UsageLimits {

    public enum State {
        IDLE,
        READY,
        FAILED
    }

    public static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "smi-worker");
        thread.setDaemon(true);
        return thread;
    });
    public static final Queue<LogRecord> queue = new LinkedList<>();
    public static final Queue<LogRecord> reportQueue = new LinkedList<>();
    public static String defaultText = "";
    public static volatile boolean enforced;
    public static volatile boolean blocked;
    public static volatile boolean enabled;
    public static volatile boolean limitsEnabled;
    public static volatile boolean ready;
    public static volatile boolean forceRefresh;
    public static String networkType;

    private static final List<String> names = new ArrayList<>();
    private static final List<String> tags = new ArrayList<>();
    private static final Map<String, Integer> usage = new HashMap<>();
    private static Context context;
    private static volatile State state = State.IDLE;
    private static volatile boolean inProgress;
    private static volatile boolean exceeded;
    private static volatile boolean limited;
    private static volatile long lastUpdate;
    private static volatile int limit;
    private static String analyticsUrl = "";
    private static UsageLimits lastAnswer;
    private static SmiResult lastResult;

    private final int status;
    private final String reason;
    private final String userName;
    private final String password;
    private final String vpnSdHost;
    private final int vpnSdPort;

    private UsageLimits(int status, String reason, JSONObject answer) {
        this.status = status;
        this.reason = reason;
        this.userName = answer.optString("username", null);
        this.password = answer.optString("password", null);
        this.vpnSdHost = answer.optString("host", null);
        this.vpnSdPort = answer.optInt("port", 0);
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getVpnSdHost() {
        return vpnSdHost;
    }

    public int getVpnSdPort() {
        return vpnSdPort;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        if (forceRefresh || state == State.FAILED) {
            state = State.IDLE;
            forceRefresh = false;
        }
    }

    public static void init(Context ctx, String packageName) {
        init(ctx);
        register(packageName);
    }

    /**
     * Asks the gateway whether sponsored data is available. On Wi-Fi the answer is WIFI without a request. The
     * gateway is the operator URL when one is given, else the host of the SDK's config.
     */
    public static UsageLimits request(Context ctx, String operatorUrl, String domain, String token, boolean direct,
                                      String packageName) throws SocketTimeoutException {
        inProgress = true;
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return answer(SdState.WIFI.getStatusCode(), SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN, new JSONObject());
            }
            String url = operatorUrl != null && !operatorUrl.isEmpty() ? operatorUrl : SessionState.getHelper().getHost();
            if (url == null || url.isEmpty()) {
                state = State.FAILED;
                return answer(SdState.SD_NOT_AVAILABLE.getStatusCode(), SdReason.SD_NOT_AVAILABLE_GW_CONNECTION_FAILURE,
                        new JSONObject());
            }
            JSONObject body = new JSONObject();
            body.put("domain", domain);
            body.put("token", token);
            body.put("package", packageName != null ? packageName : ctx.getPackageName());
            JSONObject response = SmiHttpClient.httpPost(ctx, url, body.toString(), direct, RequestType.PRIMARY);
            if (SmiHttpClient.getResultCode() != 200 || response == null) {
                state = State.FAILED;
                return answer(SdState.SD_NOT_AVAILABLE.getStatusCode(), SdReason.SD_NOT_AVAILABLE_GW_CONNECTION_FAILURE,
                        new JSONObject());
            }
            analyticsUrl = response.optString("analyticsUrl", analyticsUrl);
            limit = response.optInt("limit", limit);
            limitsEnabled = limit > 0;
            state = State.READY;
            return answer(response.optInt("status", SdState.SD_NOT_AVAILABLE.getStatusCode()),
                    SdReason.valueOf(response.optString("reason", SdReason.SD_REASON_NONE.name())), response);
        } catch (JSONException | IllegalArgumentException e) {
            state = State.FAILED;
            return answer(SdState.SD_NOT_AVAILABLE.getStatusCode(), SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN,
                    new JSONObject());
        } finally {
            inProgress = false;
        }
    }

    private static UsageLimits answer(int status, SdReason reason, JSONObject json) {
        UsageLimits answer = new UsageLimits(status, reason.name(), json);
        lastAnswer = answer;
        lastUpdate = System.currentTimeMillis();
        enabled = status == SdState.SD_AVAILABLE.getStatusCode();
        return answer;
    }

    public static State getState() {
        return state;
    }

    public static boolean isInProgress() {
        return inProgress;
    }

    public static long getLastUpdate() {
        return lastUpdate;
    }

    public static boolean isAvailable() {
        return lastAnswer != null && lastAnswer.status == SdState.SD_AVAILABLE.getStatusCode();
    }

    /** The result of the last answer, for a host that comes to the front. */
    public static SmiResult createResult(int code) {
        return lastAnswer != null ? new SmiResult(lastAnswer) : new SmiResult(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
    }

    /** Tells the host's Application of a result, when it listens. */
    public static void notifyResult(Activity activity, SmiResult result, Object extra) {
        if (activity.getApplication() instanceof SdStateChangeListener) {
            ((SdStateChangeListener) activity.getApplication()).onChange(result);
        }
    }

    public static void store(Context ctx, SmiResult result, Object extra) {
        lastResult = result;
    }

    public static boolean isActive() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !enabled;
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isReportable() {
        return !getAnalyticsUrl().isEmpty();
    }

    public static String getAnalyticsUrl() {
        return analyticsUrl;
    }

    /** Queues an SDK event for the event report. */
    public static void sendEvent(String name, Properties properties) {
        HashMap<Object, Object> map = new HashMap<>(properties);
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        synchronized (queue) {
            if (queue.size() == 1000) {
                queue.poll();
            }
            queue.offer(new LogRecord(time, name, map, "event", true));
        }
    }

    public static List<String> getNames() {
        return names;
    }

    public static List<String> getTags() {
        return tags;
    }

    public static synchronized void register(String packageName) {
        if (packageName != null && !packageName.isEmpty() && !names.contains(packageName)) {
            names.add(packageName);
        }
    }

    public static boolean isPackageAllowed(String packageName) {
        return names.isEmpty() || names.contains(packageName);
    }

    public static int getLimit() {
        return limit;
    }

    public static int getMinimumSeconds() {
        return 60;
    }

    public static synchronized void recordUsage(String packageName) {
        Integer count = usage.get(packageName);
        usage.put(packageName, count == null ? 1 : count + 1);
    }

    public static synchronized void resetCounters() {
        usage.clear();
        exceeded = false;
    }

    /** Marks the quota exceeded once the recorded usage reaches the limit. */
    public static synchronized void refreshLimits() {
        int total = 0;
        for (int count : usage.values()) {
            total += count;
        }
        exceeded = limitsEnabled && total >= limit;
    }

    public static boolean checkLimit() {
        refreshLimits();
        return !exceeded;
    }

    public static boolean checkLimit(Context ctx) {
        return checkLimit();
    }

    public static synchronized boolean checkLimit(String packageName) {
        Integer count = usage.get(packageName);
        return !limitsEnabled || count == null || count < limit;
    }

    public static boolean isExceeded() {
        return exceeded;
    }

    public static boolean isQuotaExceeded() {
        return exceeded;
    }

    public static boolean isLimitReached() {
        return !checkLimit();
    }

    public static boolean isBlocked() {
        return blocked;
    }

    public static boolean isAllowed() {
        return !blocked;
    }

    public static boolean shouldUseStore() {
        return enabled && !blocked;
    }

    public static boolean isLimited() {
        return limited;
    }

    public static void applyRoamingLimits() {
        limited = true;
    }

    public static void removeRoamingLimits() {
        limited = false;
    }

    /** The generation of the mobile network (2g, 3g, 4g, 5g) for a TelephonyManager network type. */
    public static String mapNetworkType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "unknown";
            default:
                return "3g";
        }
    }
}
