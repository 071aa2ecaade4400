/*
 * Keeps the single process-wide controller for the SDK's sponsored-data session. It holds the
 * shared context, package name, state code and readiness flags. startSd (through initSd) and
 * connect check their arguments, initialize SmiIntentService and UsageLimits, run a UsageLimits
 * request and wrap the outcome in a SmiResult. Both register the connectivity receiver in a
 * finally block on their main path. reportState records the state and starts at most one
 * background UsageLimits.init at a time. checkStatus and checkVpn use the started and ready flags,
 * along with SdStatusReporter, to decide whether to show a banner or a dialog. A static
 * table-backed decode() provides the string constants.
 */
package com.lordatra.smi;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.Constants;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.core.OperatorConfigFetcher;
import com.lordatra.smi.impl.ContextUtils;
import com.lordatra.smi.impl.SdStatusReporter;
import com.lordatra.smi.logging.Logger;
import com.lordatra.smi.network.ConnectionReceiver;
import com.lordatra.smi.network.SdStateHandler;
import com.lordatra.smi.usage.UsageReporter;
import com.lordatra.smi.util.SharedPrefsStore;

import de.blinkt.openvpn.core.VpnStatus;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class SmiManager {

    /**
     * XORed into each decoded char after being multiplied by the char's index. Only the low 16
     * bits of that product survive the cast to char.
     */
    private static long decodeKey;
    /**
     * Holds 544 chars filled by init(). Every decode call must keep offset plus length within 544.
     */
    private static char[] encodedChars;
    private static SmiManager instance;

    static {
        // Runs when the class first loads, so the table is ready even for static callers such as
        // logInfo that run before getInstance.
        SmiManager.init();
    }

    /**
     * -1 means not yet known, which makes getState load the value from SharedPrefsStore.
     */
    private int sdState = -1;
    private boolean enabled = true;
    /**
     * Set by reportState and markReady. checkStatus and checkVpn act only once it is true.
     */
    private boolean ready = false;
    /**
     * While false, checkStatus and checkVpn do no more than prepare the context.
     */
    public boolean started = false;
    /**
     * Guards the reportState worker. It is set true before that worker starts and reset in the
     * worker's finally block, so at most one runs at a time.
     */
    private volatile boolean busy = false;
    private ConnectionReceiver receiver = null;
    private long sessionStart = 0L;
    private List<String> packages = null;
    /**
     * Separate from busy: only setBusy and isBusy touch it.
     */
    private boolean flagBusy = false;
    private String token;
    private Context context;
    private String packageName;
    /**
     * When true, checkStatus shows no popups.
     */
    private boolean verbose = false;

    private SmiManager() {
        // avoid instantiation outside
    }

    public final void setBusy(boolean busy) {
        this.flagBusy = busy;
    }

    // Loads the encoded string table used by decode().
    static void init() {
        try {
            decodeKey = 3038761889715421046L;
            char[] chars = new char[544];
            // Views the byte array as big-endian chars, two bytes per char, so 1088 bytes fill
            // exactly 544 chars.
            ByteBuffer.wrap(new byte[1088]).asCharBuffer().get(chars, 0, 544);
            encodedChars = chars;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int offset, int length, char mask) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Because ^ binds more loosely than *, this computes table char ^ (i * decodeKey) ^
            // mask and narrows it to char. At i = 0 the key term is 0, so the first char is simply
            // the table char XOR mask.
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
        }
        return new String(chars);
    }

    public static void logTo(final String msg, final Logger.LogTag logTag) {
        String tag = Logger.tagName(logTag);
        // Always logs at DEBUG level, whichever tag is given.
        Logger.log(tag, Logger.levelName(Logger.LogLevel.DEBUG), msg, -1);
    };

    public static void logInfo(final String msg) {
        SmiManager.logTo(msg + decode(527, 17, '\0').intern(), Logger.LogTag.SMI);
    };

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SmiManager getInstance() {
        if (SmiManager.instance == null) {
            SmiManager.instance = new SmiManager();
        }
        return SmiManager.instance;
    }

    /**
     * Throws for a missing appKey or context. Any later failure becomes a SmiResult instead of an
     * exception.
     */
    private SmiResult initSd(String appKey, Context context, final String operator, final String domain, final String packageParam) throws Exception {
        if (appKey == null || appKey.isEmpty()) {
            throw new Exception(decode(113, 31, '\0').intern());
        }
        if (context == null) {
            throw new Exception(decode(144, 12, '\0').intern());
        }

        // An explicit package name overrides the context's own package, and operator config is
        // reset so it is fetched again for that package.
        if (packageParam != null && !packageParam.isEmpty()) {
            packageName = packageParam;
            OperatorConfigFetcher.reset();
        } else {
            packageName = context.getPackageName();
        }

        // This return comes before the try, so on such devices no receiver is registered.
        if (Build.VERSION.SDK_INT < 14) {
            Log.i(decode(11, 20, '\u35c4').intern(), decode(237, 27, '\u6b71').intern());
            return new SmiResult(SdReason.SD_NOT_AVAILABLE_ANDROID_VERSION_NOT_SUPPORTED);
        }
        try {
            // The application context is stored so that the registered receiver does not hold an
            // Activity.
            this.context = context.getApplicationContext();
            Constants.tagName = packageName;
            SmiIntentService.init(appKey, operator);
            UsageLimits.init(context);
            final UsageLimits usage = UsageLimits.request(context, "", operator, domain, false, packageParam);
            final SmiResult smiResult = new SmiResult();
            // Statuses 2 and 6 are checked further on a separate thread. WIFI and SD_NOT_AVAILABLE
            // return at once. Any other status falls through with an empty smiResult.
            if ((usage.getStatus() != 2) &&
                (usage.getStatus() != 6)) {
                if ((usage.getStatus() == SdState.WIFI.getStatusCode())) {
                    smiResult.setSdState(SdState.WIFI);
                    return smiResult;
                } else if ((usage.getStatus() == SdState.SD_NOT_AVAILABLE.getStatusCode())) {
                    smiResult.setSdState(SdState.SD_NOT_AVAILABLE);
                    smiResult.setSdReason(SdReason.valueOf(usage.getReason()));
                    return smiResult;
                }
            } else {
                final Thread thread = new SdCheckThread(usage, context, operator, domain, packageParam, smiResult);
                thread.start();
                try {
                    // Blocks the caller until SdCheckThread has filled smiResult. If the join is
                    // interrupted, smiResult is read in whatever state it has reached.
                    thread.join();
                } catch (Exception e) {
                    decode(11, 20, '\u35c4').intern();
                    decode(308, 12, '\u0bbe').intern();
                }
            }
            // When the thread reports availability, the result is rebuilt from the original usage
            // response rather than from the thread's result.
            if (smiResult.getSdState() == SdState.SD_AVAILABLE) {
                SmiResult result = new SmiResult(usage);
                result.setSdReason(SdReason.SD_REASON_NONE);
                return result;
            }
            return smiResult;
        } catch (Exception e) {
            decode(11, 20, '\u35c4').intern();
            decode(290, 18, '\u71e4').intern();
            SmiResult result = new SmiResult(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
            if ((e.getMessage() != null)) {
                // The reason is taken from the exception message: a message containing the decoded
                // marker maps to a timeout, a message equal to the crypto enum name maps to the
                // crypto reason, and anything else stays REASON_UNKNOWN.
                if (e.getMessage().contains(decode(320, 7, '\0').intern())) {
                    result = new SmiResult(SdReason.SD_NOT_AVAILABLE_CONNECTION_TIMEOUT);
                } else if ((e.getMessage().equals(SdReason.SD_NOT_AVAILABLE_CRYPTO_INITIALIZATION_FAILED.name()))) {
                    result = new SmiResult(SdReason.SD_NOT_AVAILABLE_CRYPTO_INITIALIZATION_FAILED);
                }
            }
            return result;
        } finally {
            // Runs after the try block both on success and on the error return, so the
            // connectivity receiver is registered once either way.
            registerReceiver();
        }
    }

    public final SmiResult startSd(String appKey, Context context, String packageName) throws Exception {
        // Makes UsageLimits refresh, then starts with an empty operator and domain.
        UsageLimits.forceRefresh = true;
        return initSd(appKey, context, "", "", packageName);
    }

    /**
     * Requires a non-empty operator that URLUtil accepts and that parses with a non-empty host. A
     * URISyntaxException from new URI propagates to the caller.
     */
    public final SmiResult connect(String appKey, Context context, String operator, String domain, String token, String packageName) throws Exception {
        // checking params
        if (appKey == null || appKey.isEmpty()) {
            throw new Exception(decode(113, 31, '\0').intern());
        }
        if (context == null) {
            throw new Exception(decode(144, 12, '\0').intern());
        }
        if (operator == null || operator.isEmpty()) {
            throw new Exception(decode(156, 27, '\uead6').intern());
        } else {
            if (!URLUtil.isValidUrl(operator)) {
                throw new Exception(decode(183, 13, '\ud728').intern() + operator);
            }
            URI uri = new URI(operator);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                throw new Exception(decode(196, 41, '\ubb09').intern() + operator);
            }
            // all good
            if (Build.VERSION.SDK_INT < 14) {
                Log.i(decode(11, 20, '\u35c4').intern(), decode(237, 27, '\u6b71').intern());
                return new SmiResult(SdReason.SD_NOT_AVAILABLE_ANDROID_VERSION_NOT_SUPPORTED);
            }
            try {
                this.context = context.getApplicationContext();
                // Unlike initSd, Constants.tagName is set here only when falling back to the
                // context's package name.
                if (packageName != null && !packageName.isEmpty()) {
                    this.packageName = packageName;
                    OperatorConfigFetcher.reset();
                } else {
                    this.packageName = context.getPackageName();
                    Constants.tagName = this.packageName;
                    decode(11, 20, '\u35c4').intern();
                    decode(264, 26, '\u5ae0').intern();
                }
                SmiIntentService.init(appKey, domain);
                UsageLimits.init(context);
                // The token goes into the request, and the response is wrapped directly, with no
                // background availability check.
                UsageLimits usage = UsageLimits.request(context, operator, domain, token, false, this.packageName);
                return new SmiResult(usage);
            } catch (Exception e) {
                decode(11, 20, '\u35c4').intern();
                decode(290, 18, '\u71e4').intern();
                SmiResult result;
                if ((e.getMessage() != null) && (e.getMessage().equals(SdReason.SD_NOT_AVAILABLE_CRYPTO_INITIALIZATION_FAILED.name()))) {
                    result = new SmiResult(SdReason.SD_NOT_AVAILABLE_CRYPTO_INITIALIZATION_FAILED);
                } else {
                    result = new SmiResult(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
                }
                // Every failure result returned here carries the operator URL.
                result.setUrl(operator);
                return result;
            } finally {
                registerReceiver();
            }
        }
    }

    /**
     * State and readiness are recorded on every call, even when a worker is already running.
     */
    public final synchronized void reportState(final Context ctx, int state, boolean savingsActive, final String packageName) {
        this.sdState = state;
        this.ready = savingsActive;

        if ((!busy)) {
            busy = true;
            // Only a non-empty package name replaces the stored one and resets operator config.
            if ((packageName != null) && (!packageName.isEmpty())) {
                this.packageName = packageName;
                OperatorConfigFetcher.reset();
            }

            new Thread(
                new Runnable() {

                    // Used by unscramble, which shifts, rotates left and reverses in the same way
                    // as SdCheckThread.decodeText.
                    private static final int OFFSET = 133;

                    // Decodes an obfuscated string literal.
                    private String unscramble(String text, boolean reverse, int length, int rotate, int shift) {
                        char[] source = (text != null) ? text.toCharArray() : null;
                        char[] chars = new char[length];
                        for (int i = 0; i < length; i++) {
                            chars[i] = (char) (source[i] + shift);
                            chars[i] -= OFFSET;
                        }
                        if (rotate > 0) {
                            char[] copy = new char[length];
                            System.arraycopy(chars, 0, copy, 0, length);
                            int split = length - rotate;
                            System.arraycopy(copy, 0, chars, split, rotate);
                            System.arraycopy(copy, rotate, chars, 0, split);
                        }
                        if (reverse) {
                            char[] reversed = new char[length];
                            for (int i = 0; i < length; i++) {
                                reversed[i] = chars[length - i - 1];
                            }
                            chars = reversed;
                        }
                        return new String(chars);
                    }

                    @Override
                    public final void run() {
                        try {
                            // Gets the packageName argument, which may be null or empty, not the
                            // stored field.
                            UsageLimits.init(ctx, packageName);
                        } catch (Exception e) {
                            unscramble("",
                                    false, 20, 9, 232).intern();
                            unscramble("",
                                    false, 31, 15, 221).intern();
                        } finally {
                            // Because this sits in finally, a failed init still frees the flag so
                            // that a later reportState can start a new worker.
                            SmiManager.this.busy = false;
                        }
                    };
                }
            )
            .start();
        } else {
            // A call made while the worker is busy only logs; its state and readiness were already
            // recorded above.
            Log.i(decode(11, 20, '\u35c4').intern(), decode(90, 23, '\u977d').intern());
        }
    }

    protected final void checkStatus(Context ctx) {
        decode(11, 20, '\u35c4').intern();
        decode(393, 38, '\0').intern();
        SdStatusReporter.setContext(ctx);
        // Before the session has started, the only action is preparing the context.
        if (!started) {
            ContextUtils.prepareContext(ctx);
            return;
        }
        // An exception from isInProgress is printed and treated as no request in progress.
        if (isReady()) {
            try {
                if (UsageLimits.isInProgress()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((!verbose)) {
                // A positive last status shows a banner. If shouldReport also holds, a dialog
                // follows as well, so both can appear on the same call.
                if (SdStatusReporter.getLastStatus() > 0) {
                    ContextUtils.showPopup(ctx, ContextUtils.PopupMode.BANNER, SdStatusReporter.getLastStatus());
                }
                if ((!(SdStatusReporter.shouldReport()))) {
                    return;
                }
                ContextUtils.showPopup(ctx, ContextUtils.PopupMode.DIALOG, SdStatusReporter.getLastStatus());
                return;
            }
            // Verbose mode reaches here and shows nothing.
            decode(11, 20, '\u35c4').intern();
            decode(431, 23, '\0').intern();
        }
    }

    protected final void checkVpn(Context newContext) {
        decode(11, 20, '\u35c4').intern();
        decode(363, 30, '\ua8bf').intern();
        SdStatusReporter.setContext(newContext);

        // Unlike checkStatus, the context is prepared only when no VPN is connected. A started
        // session also ignores the verbose flag.
        if (!started) {
            if (!VpnStatus.isVPNConnected()) {
                ContextUtils.prepareContext(newContext);
                return;
            }
        } else {

            if (!isReady()) {
                return;
            }
            try {
                if (UsageLimits.isInProgress()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (SdStatusReporter.getLastStatus() > 0) {
                ContextUtils.showPopup(newContext, ContextUtils.PopupMode.BANNER, SdStatusReporter.getLastStatus());
            }
            if ((!(SdStatusReporter.shouldReport()))) {
                return;
            }

            ContextUtils.showPopup(newContext, ContextUtils.PopupMode.DIALOG, SdStatusReporter.getLastStatus());
        }


    }

    /**
     * Updates UsageReporter and sends its report before branching, for both connect and
     * disconnect.
     */
    public final void setConnected(boolean isConnected) {
        enabled = isConnected;
        decode(11, 20, '\u35c4').intern();
        decode(454, 33, '\0').intern();
        UsageReporter reporter = UsageReporter.getInstance();
        reporter.setActive(isConnected);
        reporter.sendReport();

        if ((isConnected)) {
            // Marks the session start for the duration sent on disconnect. A connect at 1000 ms
            // and a disconnect at 4500 ms send "3500".
            sessionStart = System.currentTimeMillis();
            // A re-authentication intent is sent only if the receiver currently reports a
            // connection.
            if ((!ConnectionReceiver.isConnected())) {
                return;
            }
            decode(11, 20, '\u35c4').intern();
            decode(487, 27, '\0').intern();
            SmiIntentService.sendReAuthEventIntent();
        } else {
            Properties p = new Properties();
            p.put(decode(514, 4, '\u3046').intern(), Long.toString(System.currentTimeMillis() - sessionStart));
            p.put(decode(518, 3, '\0').intern(), Logger.levelName(Logger.LogLevel.INFO));
            // The event carries the session length in milliseconds and an INFO level name.
            UsageLimits.sendEvent(decode(521, 6, '\u5c15').intern(), p);
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void markReady() {
        ready = true;
    }

    public final boolean isReady() {
        return ready;
    }

    public final boolean isBusy() {
        return flagBusy;
    }

    public final void registerReceiver() {
        // Idempotent: the first call creates and registers the receiver, and later calls return at
        // once. It needs context to have been set.
        if (receiver != null) {
            return;
        }
        receiver = new ConnectionReceiver();
        // Network state is refreshed before registration, so the receiver starts from the current
        // state.
        ConnectionReceiver.refreshNetwork(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(decode(327, 36, '\0').intern());
        context.registerReceiver(receiver, filter);
        ConnectionReceiver.setListener(new SdStateHandler());
    }

    public final int getState() {
        if (-1 == sdState) {
            // If nothing is stored, sdState stays -1 and the preference is read again on the next
            // call.
            sdState = SharedPrefsStore.getInt(decode(84, 6, '\0').intern(), -1);
        }
        return sdState;
    }

    public final void setState(int state) {
        this.sdState = state;
    }

    public final void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public final boolean isStarted() {
        return started;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getToken() {
        return token;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    public final void setPackages(List pkgs) {
        // Acts only while no list is held yet, so later calls with a non-empty list in place are
        // ignored.
        if (packages == null || packages.isEmpty()) {
            Set<String> strPkgs = SharedPrefsStore.getStringSet(decode(0, 11, '\0').intern());
            boolean isNew = false;
            if (strPkgs == null || strPkgs.isEmpty()) {
                decode(11, 20, '\u35c4').intern();
                decode(31, 31, '\u5be3').intern();
                isNew = true;
            } else {
                // Compares against the stored set. With stored {a,b,c} and pkgs [a,b], containsAll
                // is true. The removal then leaves {c}, which is reported as gone and marks the
                // list as new, so {a,b} is saved.
                isNew = !strPkgs.containsAll(pkgs);
                strPkgs.removeAll(pkgs);
                if (!strPkgs.isEmpty()) {
                    ArrayList sortedPkgs = new ArrayList(strPkgs);
                    DeviceReporter.reportList(sortedPkgs);
                    decode(11, 20, '\u35c4').intern();
                    decode(62, 22, '\0').intern();
                    isNew = true;
                }
            }
            // The list is kept in memory whether or not it is saved.
            packages = pkgs;
            if (!isNew) {
                return;
            }
            // Persists a set, so duplicate names and the order of pkgs are not kept.
            Set<String> sortedPkgs = new HashSet<String>(pkgs);

            SharedPrefsStore.putStringSet(decode(0, 11, '\0').intern(), sortedPkgs);
        }
     }

    public final List<String> getPackages() {
        return packages;
    }

    public final String getPackageName() {
        return packageName;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so this throws the original throwable unchanged while callers
        // declare no checked exception.
        throw (T) thrown;
    }
}
