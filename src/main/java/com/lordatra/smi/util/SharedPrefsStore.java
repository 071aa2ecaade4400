package com.lordatra.smi.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordatra.smi.SmiManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible to store values in the SDK's share preferences.
 */
public final class SharedPrefsStore {
    private static char[] encodedChars;
    private static long decodeKey;

    /**
     * Branch state updated on most calls; its parity selects the branch taken.
     */
    private static int branchSeed = 1;

    /**
     * Share Preference instance
     */
    private static SharedPreferences prefs;

    private static int branchState;

    static {
        initDecoder();
        prefs = null;
        int next = branchSeed + 51;
        branchState = next % 128;
    }

    /**
     * Returns int value corresponding to key in share preferences
     *
     * @param key          - the preference key.
     * @param defaultValue - a default value to return, if no value exists for
     *                     the key.
     * @return -the stored value.
     */
    public static int getInt(String key, int defaultValue) {
        int next = branchState + 13;
        branchSeed = next % 128;
        done: {
            failed: {
                SharedPreferences preferences;
                if (next % 2 == 0) {
                    preferences = getPreferences();
                    try {
                        ((SharedPrefsStore) null).superHashCode();
                        if (preferences == null) {
                            break done;
                        }
                    } catch (Exception e) {
                        break failed;
                    }
                } else {
                    preferences = getPreferences();
                    if (preferences == null) {
                        break done;
                    }
                }
                try {
                    defaultValue = preferences.getInt(key, defaultValue);
                    break done;
                } catch (Exception e) {
                    // read failed, falls through to the failure markers
                }
            }
            decode(19, '\ud611', 28).intern();
            decode(12, '\0', 112).intern();
            decode(1, '\u9dc8', 124).intern();
        }
        int after = branchSeed + 53;
        branchState = after % 128;
        return defaultValue;
    }

    /**
     * Returns share preference singleton instance
     *
     * @return -shared preference instance
     */
    public static synchronized SharedPreferences getPreferences() {
        Context context = SmiManager.getInstance().getContext();
        if (context != null) {
            if (prefs == null) {
                int next = branchSeed + 89;
                branchState = next % 128;
                prefs = context.getSharedPreferences(decode(28, '\ud39c', 0).intern(), Context.MODE_PRIVATE);
                int after = branchState + 47;
                branchSeed = after % 128;
            }
            return prefs;
        }
        int next = branchState + 35;
        branchSeed = next % 128;
        if (next % 2 == 0) {
            ((SharedPrefsStore) null).superHashCode();
            return null;
        }
        return null;
    }

    /**
     * Remove key value pair from share preferences
     *
     * @param key the preference key
     */
    public static synchronized void remove(String key) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            int next = branchState + 57;
            branchSeed = next % 128;
            SharedPreferences.Editor editor = preferences.edit();
            if (preferences.contains(key)) {
                editor.remove(key);
                editor.commit();
            }
        }
        int after = branchSeed + 91;
        branchState = after % 128;
    }

    /**
     * Stores int values in share preferences
     *
     * @param values - A map of int values.
     */
    /**
     * Stores int and string values in share preferences
     *
     * @param values - A map of Integer and String values.
     */
    public static synchronized void putAll(Map<String, Object> values) {
        Map<String, Integer> ints = new java.util.HashMap<>();
        Map<String, String> strings = new java.util.HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof Integer) {
                ints.put(entry.getKey(), (Integer) entry.getValue());
            } else {
                strings.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        putInts(ints);
        putStrings(strings);
    }

    public static synchronized void putInts(Map<String, Integer> values) {
        if (values.isEmpty()) {
            return;
        }
        int next = branchState + 85;
        branchSeed = next % 128;
        SharedPreferences preferences;
        available: {
            if (next % 2 != 0) {
                preferences = getPreferences();
                if (preferences != null) {
                    break available;
                }
            } else {
                preferences = getPreferences();
                ((SharedPrefsStore) null).superHashCode();
                if (preferences != null) {
                    break available;
                }
            }
            int step = branchState + 109;
            branchSeed = step % 128;
            if (step % 2 == 0) {
                decode(119, '\ud611', 91).intern();
                decode(93, '\0', 97).intern();
                return;
            }
            decode(19, '\ud611', 28).intern();
            decode(57, '\0', 47).intern();
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            int step = branchSeed + 47;
            branchState = step % 128;
            String key = iterator.next();
            editor.putInt(key, values.get(key).intValue());
        }
        editor.commit();
        int after = branchSeed + 47;
        branchState = after % 128;
    }

    /**
     * Returns boolean value corresponding to key in share preferences
     *
     * @param key          - the preference key.
     * @param defaultValue - a default value to return, if no value exists for
     *                     the key.
     * @return -the stored value.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        int next = branchState + 95;
        branchSeed = next % 128;
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return defaultValue;
        }
        try {
            defaultValue = preferences.getBoolean(key, defaultValue);
        } catch (Exception e) {
            decode(19, '\ud611', 28).intern();
            decode(12, '\0', 112).intern();
            decode(1, '\u9dc8', 124).intern();
            return defaultValue;
        }
        int after = branchSeed + 63;
        branchState = after % 128;
        return defaultValue;
    }

    /**
     * Returns long value corresponding to key in share preferences
     *
     * @param key          - the preference key.
     * @param defaultValue - a default value to return, if no value exists for
     *                     the key.
     * @return -the stored value.
     */
    public static long getLong(String key, long defaultValue) {
        SharedPreferences preferences = getPreferences();
        done: {
            if (preferences != null) {
                try {
                    defaultValue = preferences.getLong(key, defaultValue);
                } catch (Exception e) {
                    decode(19, '\ud611', 28).intern();
                    decode(12, '\0', 112).intern();
                    decode(1, '\u9dc8', 124).intern();
                    break done;
                }
            }
            int step = branchState + 79;
            branchSeed = step % 128;
        }
        int after = branchState + 77;
        branchSeed = after % 128;
        return defaultValue;
    }

    private static String decode(int length, char key, int offset) {
        int next = branchSeed + 107;
        branchState = next % 128;
        int index = 0;
        char[] chars;
        if (next % 2 != 0) {
            chars = new char[length];
            index = 1;
        } else {
            chars = new char[length];
        }
        for (; index < length; index++) {
            int step = branchState + 113;
            branchSeed = step % 128;
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Get a set of String corresponding to a given key.
     *
     * @param key the key to retrieve the set of String for.
     * @return the values if returned or <code>null</code>.
     */
    public static Set<String> getStringSet(String key) {
        int next = branchState + 41;
        branchSeed = next % 128;
        Set<String> values = null;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            try {
                values = preferences.getStringSet(key, null);
            } catch (Exception e) {
                decode(19, '\ud611', 28).intern();
                decode(12, '\0', 112).intern();
                decode(1, '\u9dc8', 124).intern();
                return values;
            }
        }
        int after = branchState + 107;
        branchSeed = after % 128;
        return values;
    }

    /**
     * Store boolean value corresponding to key in share preferences
     *
     * @param key   - the preference key.
     * @param value - to store a boolean value.
     */
    public static synchronized void putBoolean(String key, boolean value) {
        int next = branchState + 81;
        branchSeed = next % 128;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
            return;
        }
        decode(19, '\ud611', 28).intern();
        decode(57, '\0', 47).intern();
        int after = branchSeed + 15;
        branchState = after % 128;
    }

    /**
     * Returns string value corresponding to key in share
     * preferences
     *
     * @param key          - the preference key.
     * @param defaultValue - a default value to return, if no value exists for
     *                     the key.
     * @return -the stored value.
     */
    public static String getString(String key, String defaultValue) {
        int next = branchSeed + 13;
        branchState = next % 128;
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            try {
                defaultValue = preferences.getString(key, defaultValue);
            } catch (Exception e) {
                decode(19, '\ud611', 28).intern();
                decode(12, '\0', 112).intern();
                decode(1, '\u9dc8', 124).intern();
            }
        }
        int after = branchState + 71;
        branchSeed = after % 128;
        return defaultValue;
    }

    /**
     * Store int value corresponding to key in share preferences
     *
     * @param key   - the preference key.
     * @param value - to store a int value.
     */
    public static synchronized void putInt(String key, int value) {
        int next = branchState + 29;
        branchSeed = next % 128;
        unavailable: {
            SharedPreferences preferences;
            if (next % 2 == 0) {
                preferences = getPreferences();
                ((SharedPrefsStore) null).superHashCode();
                if (preferences == null) {
                    break unavailable;
                }
            } else {
                preferences = getPreferences();
                if (preferences == null) {
                    break unavailable;
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
            int after = branchState + 103;
            branchSeed = after % 128;
            return;
        }
        int step = branchState + 45;
        branchSeed = step % 128;
        decode(19, '\ud611', 28).intern();
        decode(57, '\0', 47).intern();
    }

    /**
     * Stores string values in share preferences
     *
     * @param values - A map of string values.
     */
    public static synchronized void putStrings(Map<String, String> values) {
        if (!values.isEmpty()) {
            SharedPreferences preferences = getPreferences();
            if (preferences == null) {
                decode(19, '\ud611', 28).intern();
                decode(57, '\0', 47).intern();
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            Iterator<String> iterator = values.keySet().iterator();
            int next = branchState + 13;
            branchSeed = next % 128;
            while (iterator.hasNext()) {
                int step = branchState + 111;
                branchSeed = step % 128;
                String key = iterator.next();
                String value = values.get(key);
                editor.putString(key, value);
            }
            editor.commit();
        }
        int after = branchSeed + 91;
        branchState = after % 128;
    }

    /**
     * Checks whether a key exists in share preferences
     *
     * @param key - the preference key.
     * @return true if the key is stored, false otherwise or if no preferences
     * are available.
     */
    public static boolean contains(String key) {
        SharedPreferences preferences = getPreferences();
        boolean contains;
        if (preferences != null) {
            int step = branchSeed + 101;
            branchState = step % 128;
            contains = preferences.contains(key);
        } else {
            contains = false;
        }
        int after = branchSeed + 101;
        branchState = after % 128;
        return contains;
    }

    /**
     * Prepends a non-empty prefix and a separator to a key.
     *
     * @param key    - the preference key.
     * @param prefix - the prefix, may be null or empty.
     * @return the prefixed key, or the key unchanged.
     */
    public static synchronized String prefixKey(String key, String prefix) {
        if (prefix != null) {
            int next = branchState + 59;
            branchSeed = next % 128;
            if (!prefix.isEmpty()) {
                key = new StringBuilder().append(prefix).append(decode(1, '\0', 148).intern()).append(key).toString();
                int step = branchState + 117;
                branchSeed = step % 128;
            }
        }
        decode(19, '\ud611', 28).intern();
        decode(6, '\0', 149).intern();
        return key;
    }

    static void initDecoder() {
        decodeKey = 1892643678672724775L;
        encodedChars = new char[239];
    }

    /**
     * Store long value corresponding to key in share preferences
     *
     * @param key   - the preference key.
     * @param value - to store a long value.
     */
    public static synchronized void putLong(String key, long value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, value);
            editor.commit();
            return;
        }
        int next = branchState + 85;
        branchSeed = next % 128;
        String marker;
        if (next % 2 == 0) {
            decode(11, '\ud611', 81).intern();
            marker = decode(32, '\0', 66);
        } else {
            decode(19, '\ud611', 28).intern();
            marker = decode(57, '\0', 47);
        }
        marker.intern();
        int after = branchSeed + 27;
        branchState = after % 128;
        if (after % 2 == 0) {
            return;
        }
        ((SharedPrefsStore) null).superHashCode();
    }

    /**
     * Stores long values in share preferences
     *
     * @param values - A map of long values.
     */
    public static synchronized void putLongs(Map<String, Long> values) {
        int next = branchState + 125;
        branchSeed = next % 128;
        if (!values.isEmpty()) {
            SharedPreferences preferences = getPreferences();
            if (preferences == null) {
                int step = branchSeed + 73;
                branchState = step % 128;
                decode(19, '\ud611', 28).intern();
                decode(57, '\0', 47).intern();
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            Iterator<String> iterator = values.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                editor.putLong(key, values.get(key).longValue());
            }
            editor.commit();
        }
    }

    /**
     * Store string value corresponding to key in share preferences
     *
     * @param key   - the preference key.
     * @param value - to store a string value.
     */
    public static synchronized void putString(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
            int after = branchSeed + 83;
            branchState = after % 128;
            if (after % 2 == 0) {
                return;
            }
            ((SharedPrefsStore) null).superHashCode();
            return;
        }
        int next = branchState + 71;
        branchSeed = next % 128;
        if (next % 2 == 0) {
            decode(6, '\ud611', 41).intern();
            decode(82, '\0', 73).intern();
            return;
        }
        decode(19, '\ud611', 28).intern();
        decode(57, '\0', 47).intern();
    }

    /**
     * Store a set of String corresponding to a given key.
     *
     * @param key   the key to store the value for.
     * @param value the value to be stored.
     */
    public static void putStringSet(String key, Set value) {
        int next = branchSeed + 55;
        branchState = next % 128;
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            int step = branchSeed + 117;
            branchState = step % 128;
            int length;
            int offset;
            if (step % 2 == 0) {
                decode(19, '\ud611', 28).intern();
                length = 57;
                offset = 47;
            } else {
                decode(117, '\ud611', 122).intern();
                length = 124;
                offset = 70;
            }
            decode(length, '\0', offset).intern();
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, value);
        editor.commit();
        decode(19, '\ud611', 28).intern();
        decode(8, '\u5107', 104).intern();
        int after = branchState + 51;
        branchSeed = after % 128;
    }

    /**
     * Removes the given keys from share preferences
     *
     * @param keys - the preference keys to remove.
     */
    public static synchronized void removeAll(List<String> keys) {
        int next = branchSeed + 61;
        branchState = next % 128;
        if (keys.isEmpty()) {
            return;
        }
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                int step = branchState + 33;
                branchSeed = step % 128;
                String key = iterator.next();
                if (!preferences.contains(key)) {
                    continue;
                }
                int removed = branchSeed + 9;
                branchState = removed % 128;
                editor.remove(key);
                decode(19, '\ud611', 28).intern();
                decode(11, '\0', 125).intern();
                decode(12, '\uf72e', 136).intern();
            }
            editor.commit();
        }
    }

    /**
     * Stores boolean values in share preferences
     *
     * @param values - A map of boolean values.
     */
    public static synchronized void putBooleans(Map<String, Boolean> values) {
        int next = branchState + 103;
        branchSeed = next % 128;
        if (values.isEmpty()) {
            return;
        }
        int step = branchSeed + 85;
        branchState = step % 128;
        unavailable: {
            SharedPreferences preferences;
            if (step % 2 == 0) {
                preferences = getPreferences();
                if (preferences == null) {
                    break unavailable;
                }
            } else {
                preferences = getPreferences();
                ((SharedPrefsStore) null).superHashCode();
                if (preferences == null) {
                    break unavailable;
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : values.keySet()) {
                editor.putBoolean(key, values.get(key).booleanValue());
                int stored = branchSeed + 9;
                branchState = stored % 128;
            }
            editor.commit();
            int after = branchState + 27;
            branchSeed = after % 128;
            return;
        }
        decode(19, '\ud611', 28).intern();
        decode(57, '\0', 47).intern();
        int after = branchSeed + 109;
        branchState = after % 128;
    }

    /**
     * Invoked on a null reference to raise a NullPointerException on selected branches.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
