/*
 * Reacts to network state changes for the SMI component. Each event is first handed to
 * NetworkEvent.dispatch. When usage limits are off, it may start SmiIntentService, gated by the
 * limit check, the free zone state and the UI setting. Otherwise it drives SdController. Mobile
 * events connect it. Other events, once per switch away from mobile, either connect it or
 * deactivate it, and the static flag tracks which kind of event was last handled.
 */
package com.lordatra.smi.network;

import android.content.Context;
import android.content.Intent;

import com.lordatra.freezone.FreeZoneManager;
import com.lordatra.freezone.ui.UiSettings;
import com.lordatra.smi.SdState;
import com.lordatra.smi.SmiIntentService;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.impl.ContextUtils;
import com.lordatra.smi.internal.SdController;

public final class SdStateHandler implements StateListener {
    private static char[] encoded;
    private static long key;
    /**
     * Holds -1 until the first event, 1 once a non-mobile event has been handled, and 0 after a
     * mobile event follows that. It is static, so all instances share it.
     */
    private static int flag;

    static {
        // Must run before decode, because decode reads key and encoded.
        initTables();
        decode(20, '\u10eb', 188).intern();
        flag = -1;
    }

    // Decodes an obfuscated string constant.
    private static String decode(int length, char mask, int offset) {
        // Each output char is the table char at offset + i, XORed with the low 16 bits of i times
        // key and with mask. For i = 0 it is just encoded[offset] ^ mask. offset + length must
        // stay within the 208 slots.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encoded[offset + i] ^ i * key ^ mask);
        }
        return new String(chars);
    }

    static void initTables() {
        key = 1130588729507497185L;
        encoded = new char[208];
    }

    @Override
    public final void onStateChanged(NetworkEvent event) {
        decode(3, '\ud1bf', 23).intern();
        decode(8, '\0', 0).intern();
        // Runs for every event, before either of the branches below.
        NetworkEvent.dispatch(event.getType());
        if (!UsageLimits.enabled) {
            decode(15, '\0', 162).intern();
            if (UsageLimits.checkLimit()) {
                // WIFI is compared by identity, and only WIFI prepares the context here.
                if (event == NetworkEvent.WIFI) {
                    ContextUtils.prepareContext(SmiManager.getInstance().getContext());
                }
                // An inactive free zone ends handling before the UI setting is checked, so no
                // service is started.
                if (!FreeZoneManager.getInstance().isActive()) {
                    return;
                }
                if (UiSettings.isEnabled()) {
                    Context context = SmiManager.getInstance().getContext();
                    String action = decode(11, '\u1af5', 177).intern();
                    Intent intent = new Intent(context, SmiIntentService.class);
                    intent.setAction(action);
                    SmiIntentService.startSmiService(intent);
                }
            }
            return;
        }
        decode(15, '\0', 8).intern();
        // A mobile event right after a non-mobile one resets flag to 0 and connects only if
        // SdController is running. Any other mobile event connects unconditionally and leaves flag
        // as it is.
        if (event == NetworkEvent.MOBILE) {
            SessionState.getHelper();
            if (flag == 1) {
                flag = 0;
                decode(24, '\uf005', 26).intern();
                if (!SdController.getInstance().isRunning()) {
                    decode(40, '\0', 61).intern();
                    return;
                }
                SdController.getInstance().connect();
                decode(11, '\0', 50).intern();
                return;
            }
            decode(24, '\0', 101).intern();
            SdController.getInstance().connect();
            return;
        }
        decode(13, '\0', 125).intern();
        // Only the first non-mobile event after a mobile one, or the first event of all, acts
        // here. For example, with WIFI, WIFI, MOBILE, the second WIFI does nothing because flag is
        // already 1.
        if (flag != 1) {
            flag = 1;
            // If SD is not yet available it connects; if it is available it is set inactive. The
            // context is prepared in both cases.
            if (SdController.getInstance().getSdState() != SdState.SD_AVAILABLE) {
                decode(15, '\0', 147).intern();
                SdController.getInstance().connect();
                ContextUtils.prepareContext(SmiManager.getInstance().getContext());
                return;
            }
            decode(9, '\u6e71', 138).intern();
            SdController.getInstance().setActive(false);
            ContextUtils.prepareContext(SmiManager.getInstance().getContext());
        }
    }
}
