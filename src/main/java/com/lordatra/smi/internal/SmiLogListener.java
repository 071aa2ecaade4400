/*
 * Listens to OpenVPN status log lines and drives the SD start flow from them. newLog reads each
 * item's text for the tracked activity and checks it for decoded marker strings. One marker sets
 * limitSeen and checks whether the package is allowed, a second starts DelayedStatusTask when
 * limitSeen was set, and a third starts SdStartTask for an allowed package. handleSdState turns an
 * unavailable AppConfig state into an SmiResult, shows a quota popup and clears running. The
 * static flags are shared by all these paths, and decodeString supplies every literal from
 * charTable.
 */
package com.lordatra.smi.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lordatra.freezone.FreeZoneManager;
import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.SmiResult;
import com.lordatra.smi.config.SdLimitLevel;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.impl.ContextUtils;
import com.lordatra.smi.net.AppConfig;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

import java.nio.ByteBuffer;

public final class SmiLogListener implements VpnStatus.LogListener {

    /**
     * Set while newLog handles the first marker; it is cleared again when the package is allowed.
     */
    private static boolean handling = false;
    /**
     * Set by the first marker and consumed, then cleared, by the second.
     */
    private static boolean limitSeen = false;
    /**
     * True from the moment newLog starts SdStartTask until handleSdState exits, which blocks a
     * second start in between.
     */
    private static boolean running = false;
    private static SmiLogListener instance = null;
    /**
     * Set when DelayedStatusTask starts and cleared by resetFlags; while it is set, newLog starts
     * neither task.
     */
    private static boolean threadStarted = false;
    /**
     * Limit value of the last unavailable state. It stays -1 until handleSdState reaches that
     * point, and becomes 0 for states outside the eight limit cases.
     */
    public static int currentQuota = -1;

    private static char[] charTable;
    private static long decodeKey;
    private static int opIndex;
    private static int opCounter = 1;

    static {
        // charTable must be filled before any decodeString call, including those in later static
        // use.
        opCounter = 1;
        initCharTable();
        int step = opIndex + 95;
        opCounter = step % 128;
        if (step % 2 == 0) {
            throw new NullPointerException();
        }
    }

    private SmiLogListener() {
    }

    /**
     * Reports activity when handling or threadStarted is set.
     */
    public static boolean isActive() {
        int step = opIndex + 119;
        opCounter = step % 128;
        if (!handling) {
            step = opIndex + 23;
            opCounter = step % 128;
            if (!threadStarted) {
                step = opIndex + 3;
                opCounter = step % 128;
                if (step % 2 != 0) {
                    return false;
                }
                throw new NullPointerException();
            }
        }
        return true;
    }

    public static void handleSdState() {
        // tag is the log tag for both Log.i calls below.
        String tag = decodeString(19, '\uc4cc', 0).intern();
        decodeString(27, '\0', 353).intern();
        try {
            // Read quota exceeded flag from UsageLimits
            if (UsageLimits.isQuotaExceeded()) {
                int step = opCounter + 1;
                opIndex = step % 128;
                return;
            }
            // Read current availability state from AppConfig
            AppConfig.SdAvailability availability = AppConfig.getAvailability();
            Log.i(tag, decodeString(23, '\ua1e4', 380).intern() + availability);
            // AVAILABLE and UNKNOWN both count as usable, so no result is built for them.
            if (availability == AppConfig.SdAvailability.AVAILABLE
                    || availability == AppConfig.SdAvailability.UNKNOWN) {
                decodeString(20, '\0', 494).intern();
                return;
            }
            decodeString(31, '\u4f38', 403).intern();
            // SD not available - report unavailable with reason
            SmiResult result = new SmiResult();
            result.setSdState(SdState.SD_NOT_AVAILABLE);
            SdReason reason;
            // The four USER_ states map to the user-limit reason and the four PROMO_ states to the
            // promotion-limit reason. Any other unavailable state counts as a gateway connection
            // failure.
            switch (availability) {
                case USER_DAILY:
                case USER_WEEKLY:
                case USER_MONTHLY:
                case USER_TOTAL:
                    reason = SdReason.SD_NOT_AVAILABLE_USER_LIMIT_EXCEEDED;
                    break;
                case PROMO_DAILY:
                case PROMO_WEEKLY:
                case PROMO_MONTHLY:
                case PROMO_TOTAL:
                    reason = SdReason.SD_NOT_AVAILABLE_PROMOTION_LIMIT_EXCEEDED;
                    break;
                default:
                    reason = SdReason.SD_NOT_AVAILABLE_GW_CONNECTION_FAILURE;
                    break;
            }
            result.setSdReason(reason);
            ContextUtils.saveResult(result);
            SdController.getInstance().setLastResult(result);
            SdController.getInstance().setStarted(true);

            // Show quota exceeded popup to user
            Context context = SdController.getInstance().getContext();
            int quotaValue = 0;
            // Each limit state reads the SdLimitLevel of the same name; other states leave
            // quotaValue at 0.
            switch (availability) {
                case USER_DAILY: quotaValue = SdLimitLevel.USER_DAILY.getValue(); break;
                case USER_WEEKLY: quotaValue = SdLimitLevel.USER_WEEKLY.getValue(); break;
                case USER_MONTHLY: quotaValue = SdLimitLevel.USER_MONTHLY.getValue(); break;
                case USER_TOTAL: quotaValue = SdLimitLevel.USER_TOTAL.getValue(); break;
                case PROMO_DAILY: quotaValue = SdLimitLevel.PROMO_DAILY.getValue(); break;
                case PROMO_WEEKLY: quotaValue = SdLimitLevel.PROMO_WEEKLY.getValue(); break;
                case PROMO_MONTHLY: quotaValue = SdLimitLevel.PROMO_MONTHLY.getValue(); break;
                case PROMO_TOTAL: quotaValue = SdLimitLevel.PROMO_TOTAL.getValue(); break;
            }
            currentQuota = quotaValue;
            Log.i(tag, decodeString(14, '\0', 434).intern() + quotaValue);
            // Outside IN_APP mode, a toast goes to the controller context, and the quota type is
            // stored only when that context exists.
            if (SdController.getInstance().getVpnType() != VpnType.IN_APP) {
                if (context != null) {
                    int step = opIndex + 37;
                    opCounter = step % 128;
                    decodeString(20, '\0', 448).intern();
                    ContextUtils.prepareContext(context);
                    ContextUtils.showPopup(context, ContextUtils.PopupMode.TOAST, quotaValue);
                    SdController.getInstance().setQuotaType(quotaValue);
                    int nextStep = opIndex + 25;
                    opCounter = nextStep % 128;
                }
            }
            else {
                // In IN_APP mode the quota type is always stored. The context dialog is skipped
                // while FreeZone is enabled, and a tracked activity gets its own popup in the mode
                // resolved from the pending messaging type.
                android.app.Activity activity = SdController.getInstance().getActivityTracker().getActivity();
                SdController.getInstance().setQuotaType(quotaValue);
                boolean hasContext = context != null;
                // Skip the context popup while FreeZone is enabled
                if (hasContext && !FreeZoneManager.getInstance().isEnabled()) {
                    int step = opIndex + 75;
                    opCounter = step % 128;
                    int parity = step % 2;
                    decodeString(26, '\ufe75', 468).intern();
                    ContextUtils.showPopup(context, ContextUtils.PopupMode.DIALOG, quotaValue);
                }
                boolean showToast = activity != null;
                if (showToast) {
                    ContextUtils.setActivity(activity);
                    ContextUtils.PopupMode preferredMode = VpnStatusMonitor.resolveDisplayMode(SdController.getInstance().getPendingMessagingType());
                    ContextUtils.showPopup(activity, preferredMode, quotaValue);
                }
            }
            // Runs after the popups, when the result is already saved and set on the controller.
            SdController.getInstance().reportUnavailable(result.getSdReason());
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            // Runs on every exit, including the early returns and caught exceptions, so newLog may
            // start SdStartTask again.
            running = false;
        }
    }

    /**
     * Clears threadStarted so the next second marker can start another DelayedStatusTask. handling
     * is set to true or false by the parity of opIndex + 61.
     */
    public static void resetFlags() {
        int step = opIndex + 61;
        opCounter = step % 128;
        boolean odd = step % 2 != 0;
        if (!odd) {
            handling = true;
        }
        else {
            handling = false;
        }
        threadStarted = false;
        step = opIndex + 35;
        opCounter = step % 128;
        if (step % 2 != 0) {
            return;
        }
        throw new NullPointerException();
    }

    public static SmiLogListener getInstance() {
        if (instance == null) {
            instance = new SmiLogListener();
            int step = opIndex + 45;
            opCounter = step % 128;
            int parity = step % 2;
        }
        SmiLogListener result = instance;
        int nextStep = opCounter + 57;
        opIndex = nextStep % 128;
        return result;
    }

    // Decodes a string from the char table
    private static String decodeString(int length, char key, int nd) {
        // Output char i is charTable[nd + i] XOR (i * decodeKey) XOR key, cut to 16 bits, so nd +
        // length must not exceed 514. The call with nd 494 and length 20, for example, reads slots
        // 494 to 513. The start index is 0 or 1 by the parity of opCounter + 55, and when it is 1,
        // position 0 stays '\0'.
        int n2;
        int step = opCounter + 55;
        opIndex = step % 128;
        if (step % 2 == 0) {
            n2 = 0;
        }
        else {
            n2 = 1;
        }
        char[] stonesArr = new char[length];
        while (n2 < length) {
            int loopStep = opIndex + 83;
            opCounter = loopStep % 128;
            int parity = loopStep % 2;
            stonesArr[n2] = (char)(int)(charTable[nd + n2] ^ n2 * decodeKey ^ key);
            ++n2;
        }
        String result = new String(stonesArr);
        int endStep = opCounter + 101;
        opIndex = endStep % 128;
        return result;
    }

    static void initCharTable() {
        try {
            decodeKey = -3618307216829308321L;
            // ByteBuffer reads big-endian, so the 1028 bytes give exactly 514 chars, two bytes
            // each.
            char[] charsArr = new char[514];
            ByteBuffer.wrap(new byte[1028]
            ).asCharBuffer().get(charsArr, 0, 514);
            charTable = charsArr;
        }
        catch (Throwable throwable) {
            // rethrow lets a checked Throwable leave without a throws clause, and the leading
            // throw tells the compiler the path ends here.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    @Override
    public final void newLog(LogItem item) {
        int step = opCounter + 87;
        opIndex = step % 128;
        Activity activity;
        if (step % 2 == 0) {
            decodeString(19, '\uc4cc', 0).intern();
            activity = SdController.getInstance().getActivityTracker().getActivity();
            if (activity == null) {
                return;
            }
        }
        else {
            decodeString(124, '\uc4cc', 1).intern();
            activity = SdController.getInstance().getActivityTracker().getActivity();
            if (activity == null) {
                return;
            }
        }
        item.getString(activity);
        String vpnState = item.getString(activity);
        // The first marker is tested before the other two, so a line containing it never reaches
        // their branches.
        if (!vpnState.contains(decodeString(3, '\0', 19).intern())) {
            if (vpnState.contains(decodeString(27, '\uec4a', 138).intern())) {
                decodeString(29, '\0', 165).intern();
                // A DelayedStatusTask starts only when the first marker came earlier and neither
                // threadStarted nor running is set. limitSeen is cleared either way.
                if (limitSeen) {
                    decodeString(30, '\u2da7', 194).intern();
                    if (!threadStarted) {
                        int nextStep = opCounter + 49;
                        opIndex = nextStep % 128;
                        if (!running) {
                            threadStarted = true;
                            new Thread(new DelayedStatusTask()).start();
                        }
                    }
                }
                limitSeen = false;
            } else if (vpnState.contains(decodeString(30, '\u19b8', 224).intern())) {
                decodeString(30, '\ub692', 254).intern();
                if (running) {
                    return;
                }
                // An allowed package sets running and starts SdStartTask. Otherwise an error is
                // logged and the controller is marked started without a task.
                if (!threadStarted) {
                    boolean notAllowed = UsageLimits.isPackageAllowed(SmiManager.getInstance().getPackageName()) ^ true;
                    if (!notAllowed) {
                        decodeString(38, '\0', 315).intern();
                        running = true;
                        new Thread(new SdStartTask()).start();
                    } else {
                        opIndex = (opCounter + 3) % 128;
                        decodeString(31, '\u7220', 284).intern();
                        SdController.getInstance();
                        SdController.logError(decodeString(22, '\ud64f', 79).intern());
                        SdController.getInstance().setStarted(true);
                    }
                }
            }
        } else {
            limitSeen = true;
            // handling stops repeat handling of the first marker. It is cleared at once for an
            // allowed package but stays set on the refused path, where limitSeen is also cleared
            // so no DelayedStatusTask follows.
            if (!handling) {
                handling = true;
                SdController.getInstance();
                SdController.logError(decodeString(12, '\u74d7', 22).intern());
                decodeString(18, '\ubb25', 34).intern();
                SmiManager.getInstance().getPackageName();
                if (UsageLimits.isPackageAllowed(SmiManager.getInstance().getPackageName())) {
                    decodeString(37, '\0', 101).intern();
                    handling = false;
                } else {
                    decodeString(27, '\0', 52).intern();
                    SdController.getInstance();
                    SdController.logError(decodeString(22, '\ud64f', 79).intern());
                    SdController.getInstance().setStarted(true);
                    limitSeen = false;
                }
            }
        }
    }
}
