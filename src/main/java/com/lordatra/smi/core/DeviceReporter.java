package com.lordatra.smi.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.ConnectivityProbe;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.util.SharedPrefsStore;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceReporter extends Thread {

    private static char[] decodeTable;
    private static long xorKey;

    private static boolean enabled = false;
    private static boolean reportingEnabled = true;

    public static String androidId;
    public static RemoteConfig config = null;
    public static JsonSettings settings = null;
    public static ServerConfig session = null;
    private static String deviceInfo;

    protected static int state = 1;

    private final Context appContext;
    private boolean skipUpload = false;
    private String simOperator;

    public DeviceReporter(Context context) {
        this.appContext = context;
    }

    private static void reportItem(String packageName) {
        if (SmiManager.getInstance().getContext() != null) {
            sendDeviceInfo(packageName);
            sendReport(packageName);
        } else {
            decodeString(21, '\0', 0).intern();
            decodeString(40, '\0', 506).intern();
        }
    }

    private static boolean hasValidConfig() {
        if (config == null
                || !config.getSettings().isActive()
                || config.getSettings().getUrl() == null
                || config.getSettings().getUrl().isEmpty()) {
            return false;
        }
        return true;
    }

    public static boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public static String getSettingsKey() {
        return settings.getLabel();
    }

    public static void sendDeviceInfo(String packageName) {
        List<String> keys = new ArrayList<>();
        keys.add(SharedPrefsStore.prefixKey(decodeString(3, '\u4669', 288).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(4, '\ua5fa', 291).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(5, '\0', 295).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(4, '\0', 300).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(9, '\0', 308).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(4, '\ud6e9', 398).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(3, '\0', 419).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(10, '\u50e6', 619).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(17, '\u98e0', 629).intern(), packageName));
        SharedPrefsStore.removeAll(keys);
        OperatorConfigFetcher.storeKey(packageName);
    }

    private static boolean hasSession() {
        if (session == null || session.id == null || session.id.isEmpty()) {
            return false;
        }
        return true;
    }

    private boolean checkAndInit() {
        boolean exit = true; // do we continue or not
        if (UsageLimits.limitsEnabled && Build.VERSION.SDK_INT <= 20
                && !UsageLimits.checkLimit(SmiManager.getInstance().getPackageName())) {
            exit = false;
        } else {
            long nextTime = OperatorConfigFetcher.getNextFetchTime();
            if (-1 == nextTime) {
                state = 0;
                skipUpload = true;
                exit = false;
            } else if (0 != nextTime && System.currentTimeMillis() >= nextTime) {
                state = 0;
                skipUpload = true;
                exit = false;
            } else if (session == null) {
                try {
                    StringCipher cipher = StringCipher.getInstance();
                    String packageName = SmiManager.getInstance().getPackageName();
                    String s_check = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(3, '\u4669', 288).intern(), packageName), null);
                    String s_id = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(4, '\ua5fa', 291).intern(), packageName), null);
                    String s_key = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(5, '\0', 295).intern(), packageName), null);
                    String s_url = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(4, '\0', 300).intern(), packageName), null);
                    String s_token = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(4, '\0', 304).intern(), packageName), null);
                    String s_host = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(9, '\0', 308).intern(), packageName), null);
                    SharedPrefsStore.getLong(SharedPrefsStore.prefixKey(decodeString(4, '\ubcbb', 317).intern(), packageName), -1L);
                    String rule = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(9, '\0', 321).intern(), packageName), null);

                    // decrypted only so that an unreadable value fails here
                    if (s_check != null) {
                        cipher.decrypt(s_check);
                    }

                    String id = null;
                    if (s_id != null) {
                        id = cipher.decrypt(s_id);
                    }

                    String key = null;
                    if (s_key != null) {
                        key = cipher.decrypt(s_key);
                    }

                    if (s_url != null) {
                        cipher.decrypt(s_url);
                    }

                    String token = null;
                    if (s_token != null) {
                        token = cipher.decrypt(s_token);
                    }

                    String host = null;
                    if (s_host != null) {
                        host = cipher.decrypt(s_host);
                        RoamingState.getInstance().setRoaming(true);
                    }

                    if (token != null && !token.isEmpty()) {
                        ServerSync.setServerToken(token);
                    }

                    decodeString(21, '\0', 0).intern();
                    decodeString(31, '\u8c9d', 330).intern();
                    decodeString(9, '\u8f62', 361).intern();
                    decodeString(10, '\u949d', 370).intern();
                    decodeString(9, '\u7522', 380).intern();
                    decodeString(9, '\0', 389).intern();
                    session = new ServerConfig(id, key, host, rule);

                    config = new RemoteConfig();
                    String restoredConfigKey = SharedPrefsStore.prefixKey(decodeString(4, '\ud6e9', 398).intern(), packageName);
                    if (SharedPrefsStore.contains(restoredConfigKey)) {
                        String jsonString = SharedPrefsStore.getString(restoredConfigKey, null);
                        if (jsonString != null) {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            try {
                                config = new RemoteConfig(jsonObject);
                            } catch (JSONException e) {
                                decodeString(21, '\0', 0).intern();
                                decodeString(17, '\0', 402).intern();
                            }
                        }
                    }

                    settings = new JsonSettings();
                    String restoredSettingKey = SharedPrefsStore.prefixKey(decodeString(3, '\0', 419).intern(), packageName);
                    if (SharedPrefsStore.contains(restoredSettingKey)) {
                        String jsonString = SharedPrefsStore.getString(restoredSettingKey, null);
                        if (jsonString != null) {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            try {
                                settings = new JsonSettings(jsonObject);
                            } catch (JSONException e) {
                                decodeString(21, '\0', 0).intern();
                                decodeString(17, '\0', 402).intern();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ignore, but we always need to have config even if we don't load anything
                    if (config == null) {
                        config = new RemoteConfig();
                    }
                    decodeString(21, '\0', 0).intern();
                    decodeString(10, '\0', 422).intern();
                }
            }
        }
        Log.i(decodeString(21, '\0', 0).intern(), decodeString(31, '\u838d', 432).intern() + exit);
        return exit;
    }

    public static void reportList(List<String> packages) {
        if (packages != null && !packages.isEmpty()) {
            for (String packageName : packages) {
                decodeString(21, '\0', 0).intern();
                decodeString(21, '\u4956', 546).intern();
                reportItem(packageName);
            }
        }

        String packageName = SmiManager.getInstance().getPackageName();
        decodeString(21, '\0', 0).intern();
        decodeString(28, '\0', 567).intern();
        reportItem(packageName);
    }

    public static void setReportingEnabled(boolean enabled) {
        reportingEnabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private boolean readSimInfo() throws Exception {
        boolean isNewSim = false;
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(decodeString(5, '\u0dd9', 646).intern());
        if (telephonyManager != null) {
            simOperator = telephonyManager.getSimOperator();
            Constants.keyName = simOperator;
            Constants.valueName = telephonyManager.getSimOperatorName();
        } else {
            throw new Exception(decodeString(31, '\0', 651).intern());
        }

        String oldSIM = SharedPrefsStore.getString(decodeString(7, '\ud227', 682).intern(), "");
        if (!oldSIM.equals(simOperator)) {
            isNewSim = !oldSIM.isEmpty();
            SharedPrefsStore.putString(decodeString(7, '\ud227', 682).intern(), simOperator);
        }
        decodeString(21, '\0', 0).intern();
        decodeString(17, '\0', 689).intern();
        return isNewSim;
    }

    public static String getSettingsId() {
        return settings.getSummary();
    }

    private boolean fetchConfig() {
        boolean needsUpdate = true;
        if (!OperatorConfigFetcher.isEnabled() && !skipUpload) {
            if (SharedPrefsStore.contains(decodeString(4, '\0', 304).intern())) {
                try {
                    if (ServerSync.getServerToken().isEmpty()) {
                        String packageName = SmiManager.getInstance().getPackageName();
                        String serverTokenDB = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(4, '\0', 304).intern(), packageName), "");
                        String serverToken = StringCipher.getInstance().decrypt(serverTokenDB);
                        if (!serverToken.isEmpty()) {
                            ServerSync.setServerToken(serverToken);
                        }
                    }
                } catch (Exception e) {
                    decodeString(21, '\0', 0).intern();
                    decodeString(10, '\0', 422).intern();
                    needsUpdate = false;
                }
            } else {
                needsUpdate = false;
            }
            decodeString(21, '\0', 0).intern();
            decodeString(12, '\0', 463).intern();
        } else {
            skipUpload = false;
            needsUpdate = false;
        }
        return needsUpdate;
    }

    public static void setDeviceInfo(String deviceInfo) {
        DeviceReporter.deviceInfo = deviceInfo;
        decodeString(21, '\0', 0).intern();
        decodeString(15, '\0', 36).intern();
    }

    public static void setEnabled(boolean enabled) {
        DeviceReporter.enabled = enabled;
    }

    public static boolean canReport() {
        return hasSession() || hasValidConfig();
    }

    public static String getDeviceInfo() {
        decodeString(21, '\0', 0).intern();
        decodeString(15, '\uc395', 21).intern();
        return deviceInfo;
    }

    public static void sendReport(String packageName) {
        UsageLimits.recordUsage(packageName);
        UsageLimits.resetCounters();
        ConnectivityProbe.getInstance().markPending();

        List<String> keys = new ArrayList<>();
        keys.add(SharedPrefsStore.prefixKey(decodeString(4, '\0', 304).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(9, '\0', 595).intern(), packageName));
        keys.add(SharedPrefsStore.prefixKey(decodeString(15, '\0', 604).intern(), packageName));
        SharedPrefsStore.removeAll(keys);
    }

    public static int getRetryDelay() {
        decodeString(21, '\0', 0).intern();
        if (SharedPrefsStore.getPreferences() != null) {
            long expiration = OperatorConfigFetcher.getNextFetchTime();
            if (expiration != 0) {
                String packageName = SmiManager.getInstance().getPackageName();
                int serverRetry = SharedPrefsStore.getInt(SharedPrefsStore.prefixKey(decodeString(15, '\0', 604).intern(), packageName), -1);
                if (serverRetry > 0) {
                    decodeString(35, '\ua68e', 798).intern();
                    return serverRetry;
                } else {
                    if (expiration == -1) {
                        decodeString(73, '\0', 706).intern();
                        return 100000;
                    }
                    String mBody = SharedPrefsStore.getString(SharedPrefsStore.prefixKey(decodeString(5, '\0', 295).intern(), packageName), "");
                    if (mBody.isEmpty()) {
                        decodeString(96, '\0', 833).intern();
                        return 100001;
                    }
                    return serverRetry;
                }
            } else {
                decodeString(19, '\uf1f9', 779).intern();
                return 100004;
            }
        }
        decodeString(73, '\0', 706).intern();
        return 100000;
    }

    private static boolean markFirstRun() {
        boolean firstRun = false;
        String notifyMethod = SharedPrefsStore.getString(decodeString(7, '\0', 475).intern(), "");
        if (!notifyMethod.equals(decodeString(5, '\0', 78).intern())) {
            firstRun = !notifyMethod.isEmpty();
            SharedPrefsStore.putString(decodeString(7, '\0', 475).intern(), decodeString(5, '\0', 78).intern());
        }
        decodeString(21, '\0', 0).intern();
        decodeString(24, '\0', 482).intern();
        return firstRun;
    }

    public static String getSettingsName() {
        return settings.getDetail();
    }

    @Override
    public final void run() {
        String tag = decodeString(21, '\0', 0).intern();
        try {
            Constants.pathName = androidId;
            Log.i(tag, decodeString(12, '\u395c', 51).intern() + androidId
                    + decodeString(15, '\0', 63).intern() + decodeString(5, '\0', 78).intern());

            if (readSimInfo()) {
                decodeString(41, '\0', 83).intern();
                deviceInfo += decodeString(1, '\u2db5', 124).intern() + decodeString(3, '\u2449', 125).intern();
                reportList(SmiManager.getInstance().getPackages());
            }

            if (UsageLimits.isBlocked()) {
                return;
            }
            if (UsageLimits.checkLimit(appContext)) {
                return;
            }

            if (markFirstRun()) {
                decodeString(49, '\0', 128).intern();
                deviceInfo += decodeString(1, '\u2db5', 124).intern() + decodeString(5, '\u6b13', 177).intern();
                reportList(SmiManager.getInstance().getPackages());
            }
        } catch (Exception e) {
            decodeString(32, '\0', 182).intern();
        }

        if (!checkAndInit() && !OperatorConfigFetcher.isRefreshDue()) {
            Thread operatorThread = new OperatorConfigFetcher(appContext);
            try {
                operatorThread.start();
                operatorThread.join();
            } catch (InterruptedException e) {
                state = 0;
                decodeString(34, '\0', 214).intern();
            }
        }

        if (config == null) {
            config = new RemoteConfig();
        }

        if (settings == null) {
            settings = new JsonSettings();
        }

        UsageLimits.refreshLimits();
        if (1 == state && !fetchConfig()) {
            String url = null;

            String serverId = session.id;
            String serverToken = ServerSync.getServerToken();
            if (serverId != null) {
                if (serverToken != null && !serverToken.isEmpty()) {
                    url = serverId + decodeString(18, '\0', 270).intern() + serverToken;
                } else {
                    url = serverId + decodeString(18, '\0', 270).intern();
                }
            }
            if (config.getSettings().isActive()) {
                url = config.getSettings().getUrl();
            }

            if (url != null) {
                Thread serverSyncThread = new ServerSync(url, appContext);
                try {
                    serverSyncThread.start();
                    serverSyncThread.join();
                } catch (InterruptedException e) {
                    decodeString(22, '\0', 248).intern();
                }
            }
        }
    }

    // XOR-decodes a slice of the packed string table
    private static String decodeString(int length, char xor, int start) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = (char) (decodeTable[start + i] ^ (((long) i) * xorKey) ^ xor);
        }
        return new String(out);
    }

    static void initDecodeTable() {
        xorKey = 3810624508026946094L;
        char[] copy = new char[941];
        try {
            ByteBuffer.wrap(new byte[1882]).asCharBuffer().get(copy, 0, (941));
        } catch (Throwable th) {
            throw _rethrowIfPossible(th);
        }
        decodeTable = copy;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException _rethrowIfPossible(Throwable th) throws T {
        throw (T) th;
    }

    static {
        initDecodeTable();
        androidId = Settings.Secure.getString(SmiManager.getInstance().getContext().getContentResolver(), decodeString(10, '\u189d', 929).intern());
        deviceInfo = decodeString(2, '\ufc94', 939).intern();
    }
}
