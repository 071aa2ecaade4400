/*
 * Collects three text lists in StringBuilders: durations, timestamps, and the local hour at which
 * each timestamp was added. Each entry is followed by a one-character separator from decodeString.
 * addTimestamp appends to both the timestamp and hour lists, so those two stay the same length,
 * while addDuration fills the duration list alone. toJson turns the hour and timestamp lists back
 * into integers and returns them as two JSON arrays. The getters return the raw text, which the
 * three-argument constructor can take back in.
 */
package com.lordatra.smi.usage;

import android.text.TextUtils;

import com.lordatra.smi.config.SessionState;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsageLog {

    private volatile StringBuilder durations;
    private volatile StringBuilder timestamps;
    private volatile StringBuilder hours;

    public UsageLog() {
        durations = new StringBuilder();
        timestamps = new StringBuilder();
        hours = new StringBuilder();
    }

    /**
     * A null or empty argument gives an empty builder, so later appends and toString never meet
     * null.
     */
    public UsageLog(final String ts, final String dur, final String hrs) {
        if (ts == null || ts.isEmpty()) {
            timestamps = new StringBuilder();
        } else {
            timestamps = new StringBuilder(ts);
        }
        if (dur == null || dur.isEmpty()) {
            durations = new StringBuilder();
        } else {
            durations = new StringBuilder(dur);
        }
        if (hrs == null || hrs.isEmpty()) {
            hours = new StringBuilder();
        } else {
            hours = new StringBuilder(hrs);
        }
    }

    /**
     * Deletes the trailing separator that each append leaves, so that two stored entries split
     * into two strings, not three with an empty last one. The input must contain the separator,
     * because lastIndexOf returns -1 otherwise; toJson only calls this on non-empty lists.
     */
    private static String[] splitToArray(String str) {
        final StringBuilder sb = new StringBuilder(str);
        sb.deleteCharAt(sb.lastIndexOf(decodeString("\0\0").intern()));
        return TextUtils.split(sb.toString(), decodeString("\0\0").intern());
    }

    // The first char of the encoded string is the key for the remaining chars.
    private static String decodeString(final String str) {
        final char[] working = null != str ? str.toCharArray() : null;
        final char salt = working[0];
        final char[] result = new char[working.length - 1];
        int index = 1;
        while (index < working.length) {
            // Each char is XORed with its index times the first char and with decodeKey, then cut
            // to 16 bits. The result is one char shorter than the input.
            result[index - 1] = (char) (int) (working[index] ^ index * salt ^ decodeKey);
            index++;
        }
        return new String(result);
    }

    private static final long decodeKey = 8132499342606583320L;

    /**
     * This shares the instance lock with addTimestamp, so concurrent appends do not interleave.
     */
    protected final synchronized void addDuration(long duration) {
        durations.append(duration + decodeString("\0\0").intern());
    }

    protected final JSONObject toJson() {
        try {
            String ts = timestamps.toString();
            String dur = hours.toString();
            if (ts == null || (ts.length() <= 0)) {
                decodeString("\0").intern();
                decodeString("\0").intern();
                return null;
            }
            if (((dur == null) ? 'B' : 27) == 'B' || dur.length() <= 0) {
                decodeString("\0").intern();
                decodeString("\0").intern();
                return null;
            }
            JSONObject json = new JSONObject();
            JSONArray tsJsonArray = new JSONArray();
            JSONArray durJsonArray = new JSONArray();
            // Hours fill the first array and timestamps the second. Each entry must parse as an
            // int, or Integer.valueOf throws NumberFormatException.
            for (String hr : splitToArray(dur)) {
                tsJsonArray.put(Integer.valueOf(hr));
            }
            for (String duration : splitToArray(ts)) {
                durJsonArray.put(Integer.valueOf(duration));
            }
            json.put(decodeString("\0").intern(), tsJsonArray);
            json.put(decodeString("\0").intern(), durJsonArray);
            decodeString("\0").intern();
            decodeString("\0").intern();
            return json;
        } catch (JSONException e) {
            // JSONException is a checked exception; sneakyThrow rethrows it unchanged, so toJson
            // needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    protected final String getTimestamps() {
        return timestamps.toString();
    }

    protected final String getHours() {
        return hours.toString();
    }

    protected final String getDurations() {
        return durations.toString();
    }

    protected final synchronized void addTimestamp(long timeStamp) {
        timestamps.append(timeStamp + decodeString("\0\0").intern());
        Calendar calendar = new GregorianCalendar();
        // The hour comes from the current time minus the session offset, in the default time zone,
        // not from timeStamp. For example, an offset of 3600000 ms moves the hour back by one.
        long offset = SessionState.getInstance().getTimeOffset();
        calendar.setTimeInMillis(System.currentTimeMillis() - offset);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        decodeString("\0").intern();
        decodeString("\0").intern();
        hours.append(new StringBuilder().append(hour).append(decodeString("\0\0").intern()).toString());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
