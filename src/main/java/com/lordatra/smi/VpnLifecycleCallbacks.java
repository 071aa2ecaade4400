/*
 * Application-wide activity lifecycle listener that ties the VPN session held by SmiManager to
 * whether one of the host app's activities is in the foreground. Resuming records the current
 * activity, adds VpnStatus state and log listeners when the manager is idle, and opens
 * VpnPermissionActivity if a request is pending. It also cancels any queued check and stop tasks.
 * Pausing while idle, or destroying while busy, goes through scheduleVpnCheck, which queues a
 * DelayedVpnCheck on one Handler and a two-second DelayedVpnStop on another. A quick
 * pause-then-resume therefore cancels both before they fire.
 */
package com.lordatra.smi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.internal.SdController;
import com.lordatra.smi.ui.VpnPermissionActivity;

import de.blinkt.openvpn.core.VpnStatus;

public final class VpnLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * One-shot flag: onActivityResumed clears it before launching VpnPermissionActivity, so each
     * request opens the permission screen once rather than on every resume.
     */
    public static boolean permissionRequested = false;
    private static int sequence;
    private static int tempState = 1;
    private static char[] key_chars;
    /**
     * Set on resume and cleared on pause, so it is non-null only while an activity is resumed;
     * scheduleVpnCheck reads it to decide whether a busy-manager check is posted.
     */
    private static Activity currentActivity;
    static {
        initKeyChars();
        int i = sequence + 59;
        tempState = i % 128;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    static void initKeyChars() {
        // decodeString copies its slices out of this array, so a slice's offset plus length must
        // stay within the array's size or the copy throws.
        key_chars = new char[]{};
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int i = sequence + 23;
        tempState = i % 128;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int i = tempState + 3;
        sequence = i % 128;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        int i = sequence + 119;
        tempState = i % 128;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        decodeString(true, new int[4], "").intern();
        decodeString(true, new int[4], "").intern();
        boolean isBusy = SmiManager.getInstance().isBusy();
        if (!(isBusy)) {
            return;
        }
        // Destroy only leads to a check while the manager is busy; when UsageLimits reports
        // available, the destroyed activity is first handed to ContextUtils, otherwise the check
        // is scheduled straight away.
        if ((!UsageLimits.isAvailable() ? 'K' : 'L') != 'L') {
            scheduleVpnCheck(activity);
            return;
        }
        int i = tempState + 15;
        sequence = i % 128;
        com.lordatra.smi.impl.ContextUtils.setActivity(activity);
        int i3 = sequence + 9;
        tempState = i3 % 128;
        scheduleVpnCheck(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        decodeString(true, new int[4], "").intern();
        decodeString(true, new int[4], "").intern();
        // Stored before anything else so that getActivity and any later scheduleVpnCheck see this
        // activity as the foreground one.
        currentActivity = activity;
        if (!SmiManager.getInstance().isBusy()) {
            int i = sequence + 53;
            tempState = i % 128;
            VpnStatus.addStateListener(com.lordatra.smi.internal.VpnStatusMonitor.getInstance());
            VpnStatus.addLogListener(com.lordatra.smi.internal.SmiLogListener.getInstance());
        }
        if (permissionRequested) {
            permissionRequested = false;
            Intent intent = new Intent(activity, VpnPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        // DelayedVpnCheck resets started to false before it calls checkVpn, so this flag is true
        // only between a resume and the next delayed check.
        SmiManager.getInstance().started = true;
        SmiManager.getInstance().checkStatus(activity);
        // Removing both pending tasks here is what keeps a brief pause from dropping the
        // connection: the two-second DelayedVpnStop never gets to run.
        if (!(this.delayedStopTask == null)) {
            int i3 = tempState + 61;
            sequence = i3 % 128;
            this.resumeHandler.removeCallbacks(this.delayedStopTask);
        }
        if ((this.delayedCheckTask != null ? 'c' : '\n') != '\n') {
            this.checkHandler.removeCallbacks(this.delayedCheckTask);
            int i5 = tempState + 15;
            sequence = i5 % 128;
        }
        // When the manager is not enabled it is marked connected on every resume.
        if ((!SmiManager.getInstance().isEnabled() ? 'S' : 'J') == 'S') {
            SmiManager.getInstance().setConnected(true);
        }
        com.lordatra.smi.impl.SdStatusReporter.setContext(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        int i = sequence + 89;
        tempState = i % 128;
        if (i % 2 == 0) {
            decodeString(false, new int[4], "").intern();
            decodeString(true, new int[4], "").intern();
            currentActivity = null;
            if (SmiManager.getInstance().isBusy()) {
                return;
            }
        } else {
            decodeString(true, new int[4], "").intern();
            decodeString(false, new int[4], "").intern();
            currentActivity = null;
            if (SmiManager.getInstance().isBusy()) {
                return;
            }
        }
        // Reached only when the manager is idle, so scheduleVpnCheck takes its 200 ms path rather
        // than the immediate one.
        scheduleVpnCheck(activity);
        int i2 = sequence + 55;
        tempState = i2 % 128;
    }

    // Prefers the resumed activity and falls back to the one passed to setActivity.
    public final Activity getActivity() {
        if (currentActivity != null) {
            Activity activity = currentActivity;
            int i = sequence + 91;
            tempState = i % 128;
            if (i % 2 != 0) {
                return activity;
            }
            Object obj = null;
            obj.hashCode();
            return activity;
        }
        Activity activity = this.activity;
        int i3 = sequence + 49;
        tempState = i3 % 128;
        return activity;
    }

    public final void setActivity(Activity activity) {
        int i = sequence + 97;
        tempState = i % 128;
        this.activity = activity;
        int i2 = tempState + 123;
        sequence = i2 % 128;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        int i = sequence + 63;
        tempState = i % 128;
        decodeString(true, new int[4], "").intern();
        decodeString(false, new int[4], "").intern();
        boolean isBusy = SmiManager.getInstance().isBusy();
        if (isBusy) {
            return;
        }
        int i3 = tempState + 119;
        sequence = i3 % 128;
        if (!UsageLimits.isAvailable()) {
            return;
        }
        // Runs only when the manager is idle and UsageLimits reports available; the result for
        // code 100008 is saved and reported to the new activity, and any exception on that path is
        // printed and swallowed.
        SmiResult createResult = UsageLimits.createResult(100008);
        try {
            Log.i(decodeString(true, new int[4], "").intern(), decodeString(true, new int[4], "").intern());
            SdController.getInstance();
            com.lordatra.smi.impl.ContextUtils.saveResult(createResult);
            com.lordatra.smi.impl.ContextUtils.setActivity(activity);
            UsageLimits.notifyResult(activity, createResult, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        int i8 = sequence + 27;
        tempState = i8 % 128;
    }

    /**
     * Adds the same singleton VpnStatus state and log listeners that onActivityResumed adds when
     * the manager is idle.
     */
    public static void registerVpnListeners() {
        int i = tempState + 123;
        sequence = i % 128;
        if (i % 2 == 0) {
            VpnStatus.addStateListener(com.lordatra.smi.internal.VpnStatusMonitor.getInstance());
            VpnStatus.addLogListener(com.lordatra.smi.internal.SmiLogListener.getInstance());
        } else {
            VpnStatus.addStateListener(com.lordatra.smi.internal.VpnStatusMonitor.getInstance());
            VpnStatus.addLogListener(com.lordatra.smi.internal.SmiLogListener.getInstance());
            Object obj = null;
            obj.hashCode();
        }
        int i2 = sequence + 5;
        tempState = i2 % 128;
    }

    // Decodes a slice of key_chars described by params: offset, length, shift and rotation.
    private static String decodeString(boolean reverse, int[] params, String str) {
        try {
            byte[] bytes = str != null ? str.getBytes("ISO-8859-1") : null;
            int index = 0;
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = key_chars;
            char[] chars = new char[length];
            System.arraycopy(source, offset, chars, 0, length);
            char[] decoded;
            // With input bytes, each output character is twice its source character, plus one for
            // flagged bytes, minus the previous output character; source 50 with previous 0 gives
            // 100, or 101 on the plus-one path.
            if (bytes != null) {
                decoded = new char[length];
                char previous = '\0';
                for (int i5 = 0; i5 < length; i5++) {
                    int i6 = sequence + 115;
                    tempState = i6 % 128;
                    if (i6 % 2 == 0 ? bytes[i5] != 0 : bytes[i5] != 1) {
                        decoded[i5] = (char) ((chars[i5] << 1) - previous);
                    } else {
                        decoded[i5] = (char) ((chars[i5] << 1) + 1 - previous);
                    }
                    previous = decoded[i5];
                }
                int i7 = tempState + 71;
                sequence = i7 % 128;
            } else {
                decoded = chars;
            }
            // Rotates left by rotation places, which must not exceed length: with length 5 and
            // rotation 2, ABCDE becomes CDEAB.
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                int rest = length - rotation;
                System.arraycopy(copy, 0, decoded, rest, rotation);
                System.arraycopy(copy, rotation, decoded, 0, rest);
            }
            char[] result;
            if (reverse) {
                result = new char[length];
                for (int i5 = 0; i5 < length; i5++) {
                    result[i5] = decoded[length - i5 - 1];
                }
            } else {
                result = decoded;
            }
            // A positive shift is removed from the characters by subtraction on one counter parity
            // and by division on the other; on the subtraction path, 105 with shift 5 becomes 100.
            if (shift > 0) {
                while (index < length) {
                    int i8 = tempState + 41;
                    sequence = i8 % 128;
                    if (i8 % 2 != 0) {
                        result[index] /= params[2];
                        index += 109;
                        continue;
                    }
                    result[index] -= params[2];
                    index++;
                }
            }
            return new String(result);
        } catch (Throwable th) {
            // Any failure, such as a slice outside key_chars, reaches the caller unchanged and
            // unwrapped.
            throw rethrow(th);
        }
    }

    /**
     * Marks the manager disconnected; scheduleVpnCheck posts it two seconds out and
     * onActivityResumed cancels it. The byte constructor only delegates to the no-argument one.
     */
    public final class DelayedVpnStop implements Runnable {
        public DelayedVpnStop() {
        }

        public DelayedVpnStop(byte b) {
            this();
        }

        @Override
        public final void run() {
            SmiManager.getInstance().setConnected(false);
        }
    }

    private DelayedVpnStop delayedStopTask;
    /**
     * Handler() binds to the looper of the constructing thread, so this object has to be created
     * on a thread that has a Looper, such as the main thread.
     */
    private Handler resumeHandler = new Handler();

    /**
     * Holds the activity captured at scheduling time; when run, it clears SmiManager.started and
     * then asks checkVpn about that activity.
     */
    final class DelayedVpnCheck implements Runnable {
        private Activity activity;

        @Override
        public final void run() {
            SmiManager.getInstance().started = false;
            SmiManager.getInstance().checkVpn(this.activity);
        }

        public DelayedVpnCheck(Activity activity) {
            this.activity = activity;
        }
    }

    private DelayedVpnCheck delayedCheckTask;
    private Handler checkHandler = new Handler();

    private Activity activity;

    // Schedules a VPN check and, after two seconds, marks the connection as stopped.
    private void scheduleVpnCheck(Activity activity) {
        int i = sequence + 115;
        tempState = i % 128;
        decodeString(true, new int[4], "").intern();
        decodeString(true, new int[4], "").intern();
        // The previous check is removed before being replaced, so at most one DelayedVpnCheck
        // created here is queued on checkHandler.
        if (this.delayedCheckTask != null) {
            int i3 = tempState + 119;
            sequence = i3 % 128;
            this.checkHandler.removeCallbacks(this.delayedCheckTask);
        }
        this.delayedCheckTask = new DelayedVpnCheck(activity);
        // When busy, the check runs at once only if no activity is resumed and is not posted
        // otherwise; when idle it is posted after 200 ms.
        if (!(!SmiManager.getInstance().isBusy())) {
            Handler handler = this.checkHandler;
            DelayedVpnCheck delayedVpnCheck = this.delayedCheckTask;
            if (currentActivity == null) {
                int i4 = tempState + 41;
                sequence = i4 % 128;
                handler.postDelayed(delayedVpnCheck, 0L);
            }
        } else {
            this.checkHandler.postDelayed(this.delayedCheckTask, 200L);
        }
        DelayedVpnStop delayedVpnStop = this.delayedStopTask;
        if (delayedVpnStop != null) {
            this.resumeHandler.removeCallbacks(delayedVpnStop);
        }
        // Replacing the stop task restarts the two-second window on each call, so repeated pauses
        // push the disconnect further out.
        this.delayedStopTask = new DelayedVpnStop((byte) 0);
        this.resumeHandler.postDelayed(this.delayedStopTask, 2000L);
    }
}
