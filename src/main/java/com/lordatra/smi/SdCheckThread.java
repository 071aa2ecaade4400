/*
 * Works out, on a background thread, whether sponsored data is available, and writes the answer
 * into a SmiResult that the caller shares. SmiManager.initSd starts it and joins it, then reads
 * that result. When UsageLimits is not IDLE, the outcome comes only from the current state and the
 * status of the request that was passed in. When it is IDLE, the thread reports the package list,
 * initializes UsageLimits and makes a fresh request. It then maps the returned status, or any
 * exception, onto an SdState and SdReason.
 */
package com.lordatra.smi;

import android.content.Context;
import android.util.Log;

import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.DeviceReporter;

import java.net.SocketTimeoutException;

final class SdCheckThread extends Thread {

    /**
     * Subtracted from every char after the shift in decodeText, so each char changes by shift
     * minus 177 in total. With shift 276, for example, each char rises by 99.
     */
    private static final int OFFSET = 177;

    /**
     * Its status is read only when UsageLimits is already READY.
     */
    private UsageLimits request;
    private Context context;
    private String operator;
    private String domain;
    private String packageName;
    /**
     * Shared with the thread that started this one. run() reports back only by writing state,
     * reason or the whole response into it.
     */
    private SmiResult result;

    SdCheckThread(UsageLimits request, Context context, String operator, String domain, String packageName, SmiResult result) {
        this.request = request;
        this.context = context;
        this.operator = operator;
        this.domain = domain;
        this.packageName = packageName;
        this.result = result;
    }

    // Decodes an obfuscated string literal.
    private static String decodeText(String text, boolean reverse, int length, int rotate, int shift) {
        // Reads the first length chars of text and adds shift to each one. The char arithmetic
        // wraps modulo 65536.
        char[] source = (text != null) ? text.toCharArray() : null;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (source[i] + shift);
            chars[i] -= OFFSET;
        }
        // Rotates left by rotate places. With length 5 and rotate 2, split is 3, so abcde becomes
        // cdeab.
        if (rotate > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int split = length - rotate;
            System.arraycopy(copy, 0, chars, split, rotate);
            System.arraycopy(copy, rotate, chars, 0, split);
        }
        // Reversal runs after the rotation, so the order matters: the abcde example ends as baedc.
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
            // A state other than IDLE means an earlier request has already settled, so no network
            // call is made.
            UsageLimits.State state = UsageLimits.getState();
            if (UsageLimits.State.IDLE != state) {
                if (UsageLimits.State.READY == state) {
                    // The state code comes from the caller's request, and the reason is cleared.
                    result.setSdState(SdState.valueOf(request.getStatus()));
                    result.setSdReason(SdReason.SD_REASON_NONE);
                    return;
                }
                result.setSdState(SdState.SD_NOT_AVAILABLE);
                result.setSdReason(SdReason.SD_NOT_AVAILABLE_GW_CONNECTION_FAILURE);
                return;
            }
            try {
                // Reports whatever list setPackages stored, which is null until setPackages has
                // run.
                DeviceReporter.reportList(SmiManager.getInstance().getPackages());
                UsageLimits.init(context);
                UsageLimits response = UsageLimits.request(context, "", operator, domain, false, packageName);

                // Statuses 2 and 6 go on to the state check below. Of the other statuses, only the
                // SD_NOT_AVAILABLE and WIFI codes write to result; any other code returns and
                // leaves result as it was.
                if (response.getStatus() != 2 && response.getStatus() != 6) {
                    if (response.getStatus() == SdState.SD_NOT_AVAILABLE.getStatusCode()) {
                        result.setSdState(SdState.SD_NOT_AVAILABLE);
                        result.setSdReason(SdReason.valueOf(response.getReason()));
                    } else if (response.getStatus() == SdState.WIFI.getStatusCode()) {
                        result.setSdState(SdState.WIFI);
                        result.setSdReason(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
                    }
                    return;
                }
                // The state is read again after the request. The response is stored whole only if
                // that request left UsageLimits READY.
                if (UsageLimits.State.READY == UsageLimits.getState()) {
                    result.setZmi(response);
                    return;
                }
                result.setSdState(SdState.SD_NOT_AVAILABLE);
                result.setSdReason(SdReason.SD_NOT_AVAILABLE_GW_CONNECTION_FAILURE);
            } catch (SocketTimeoutException e) {
                Log.i(decodeText("",
                        true, 20, 16, 276).intern(),
                        decodeText("",
                        false, 25, 4, 274).intern() + e);
                result.setSdState(SdState.SD_NOT_AVAILABLE);
                result.setSdReason(SdReason.SD_NOT_AVAILABLE_CONNECTION_TIMEOUT);
            } catch (Exception e) {
                Log.i(decodeText("",
                        true, 20, 16, 276).intern(),
                        decodeText("",
                        true, 29, 22, 269).intern() + e);
                result.setSdState(SdState.SD_NOT_AVAILABLE);
                result.setSdReason(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
            }
        } catch (Exception e) {
            // Failures outside the inner try, such as in getState or SdState.valueOf, end up here.
            // They are reported as a connection timeout.
            decodeText("",
                    true, 20, 16, 276).intern();
            decodeText("",
                    false, 20, 4, 275).intern();
            result.setSdState(SdState.SD_NOT_AVAILABLE);
            result.setSdReason(SdReason.SD_NOT_AVAILABLE_CONNECTION_TIMEOUT);
        }
    }
}
