package com.lordatra.smi.config;

import android.content.Context;

import com.strings.cipher.CharPairCipher;
import com.lordatra.smi.SmiIntentService;

import java.util.TimerTask;

public final class ReAuthTask extends TimerTask {
    private Context context;
    
    private static char thirdKey = '\uf229';
    private static char secondKey = '\ucf1b';
    private static char firstKey = '\ud376';
    private static char fourthKey = '\u490b';

    public ReAuthTask(Context c) {
        context = c;
    }

	// Decodes an obfuscated string; the first decoded char holds the length
	private static String decode(String s) {
		char[] chars = s != null ? s.toCharArray() : null;
		char[] result = new char[chars.length];
		char[] pair = new char[2];
		for (int i = 0; i < chars.length; i += 2) {
			pair[0] = chars[i];
			pair[1] = chars[i + 1];
			CharPairCipher.decode(pair, firstKey, secondKey, thirdKey, fourthKey);
			result[i] = pair[0];
			result[i + 1] = pair[1];
		}
		int length = result[0];
		return new String(result, 1, length);
	}
	
	@Override
	public final void run() {
		try {
			decode("").intern();
			decode("").intern();
			if (context == null) {
				return;
			}
		} catch (Exception e) {
			decode("").intern();
			return;
		}
		try {
			SmiIntentService.sendReAuthEventIntent();
		} catch (Exception e) {
			decode("").intern();
		}
	}
    
}
