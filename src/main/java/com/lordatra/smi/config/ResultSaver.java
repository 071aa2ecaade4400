package com.lordatra.smi.config;

import android.content.Context;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.SmiResult;
import com.lordatra.smi.impl.ContextUtils;

/** Runnable that stores one {@link SmiResult} using the current context. */
final class ResultSaver implements Runnable {
    private SmiResult result;

    private static int cursor = 1;
    private static long secret = 3398411677096876386L;
    private static int phase;

    ResultSaver(SmiResult result) { this.result = result; }

    /** Decodes an obfuscated string: every char after the first is XORed with its index times the first char and the secret. */
    private static String decrypt(String ciphertext) {
        char[] input = null;
        cursor = (phase + 15) % 128;
        if (ciphertext != null) {
            input = ciphertext.toCharArray();
            phase = (cursor + 121) % 128;
        }
        char first = input[0];
        char[] output = new char[input.length - 1];
        for (int i = 1; i < input.length; i++) {
            output[i - 1] = (char) (input[i] ^ i * first ^ secret);
        }
        return new String(output);
    }

    @Override public void run() {
        int round = cursor + 69;
        phase = round % 128;
        try {
            Context ctx;
            if (round % 2 == 0) {
                ctx = SmiManager.getInstance().getContext();
            } else {
                ctx = SmiManager.getInstance().getContext();
                // Always throws a NullPointerException, which takes the failure path below
                ((ResultSaver) null).baseHashCode();
            }
            if (ctx != null) {
                ContextUtils.prepareContext(ctx);
                UsageLimits.store(ctx, result, null);
            }
        } catch (Exception ex) {
            String tag = UsageLimits.defaultText;
            decrypt("").intern();
        }
        decrypt("").intern();
        decrypt("").intern();
        cursor = (phase + 125) % 128;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
