/*
 * Runs a repeating reporting period on the elapsedRealtime clock. When a period has expired, flush
 * builds a usage payload, posts it to the analytics URL and starts the next period; a failed post
 * leaves the payload stored for sendData to retry. The expiry, the elapsed value and the pending
 * payload live in SharedPrefsStore, so a new instance resumes the earlier state, and the busy flag
 * tracks whether a payload is stored. Each path that moves the expiry ends in scheduleAlarm, which
 * replaces the one alarm that fires the send intent of SmiIntentService at that expiry.
 */
package com.lordatra.smi.usage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.lordatra.smi.SmiIntentService;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.SmiConfig;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.http.RequestType;
import com.lordatra.smi.http.SmiHttpClient;
import com.lordatra.smi.util.SharedPrefsStore;

public final class ElapsedTimer {

    /**
     * Mirrors whether a pending payload is stored; set by storeValue and cleared only when
     * sendData gets a 200.
     */
    private boolean busy;
    /**
     * Wall-clock milliseconds, set after a flush that does not throw to the current time minus the
     * session TTL; defaults to the time of construction.
     */
    private long elapsedMillis;
    /**
     * Deadline of the current period on the elapsedRealtime clock, in milliseconds; at zero or
     * below, isExpired never reports expiry.
     */
    private long expiryTime;
    private AlarmManager alarmManager;

    public ElapsedTimer() {
        SmiConfig config = SessionState.getHelper();
        // getCacheTtl counts minutes: 15 gives 15 * 60 * 1000 = 900000 ms.
        long ttl = config.getCacheTtl() * 60 * 1000;
        long defaultExpiry = android.os.SystemClock.elapsedRealtime() + ttl;
        // A payload stored by an earlier instance marks this one busy from the start.
        busy = SharedPrefsStore.contains(decodeString(20, (char) 0, 33).intern());
        expiryTime = SharedPrefsStore.getLong(decodeString(18, (char) 37615, 53).intern(), defaultExpiry);
        elapsedMillis = SharedPrefsStore.getLong(decodeString(22, (char) 0, 71).intern(), System.currentTimeMillis());
        // Rearming also clamps a restored expiry that lies too far ahead, as after the elapsed
        // clock restarts at boot.
        scheduleAlarm();
    }

    private void storeValue(String payload) {
        label43:
        {
            if (payload != null) {
                if (payload.length() > 0) {
                    break label43;
                }
            }
            // nothing collected: the next period starts all the same
            resetExpiry();
            return;
        }
        if (busy) {
            // an earlier payload still waits to be sent: keep it, and these counts for the next one
            resetExpiry();
            return;
        }
        SharedPrefsStore.putString(decodeString(20, (char) 0, 33).intern(), payload);
        busy = true;
        UsageReporter.getInstance().resetCounters();
        resetExpiry();
    }

    private boolean isExpired() {
        // The deadline uses elapsedRealtime, so changing the device's wall clock does not move it.
        return expiryTime > 0 && android.os.SystemClock.elapsedRealtime() > expiryTime;
    }

    private void resetExpiry() {
        SmiConfig config = SessionState.getHelper();
        long ttl = config.getCacheTtl() * 60 * 1000;
        expiryTime = android.os.SystemClock.elapsedRealtime() + ttl;
        SharedPrefsStore.putLong(decodeString(18, (char) 37615, 53).intern(), expiryTime);
    }

    private static long decodeKey = -996415960228817611L;
    private static char[] encodedChars = new char[283];

    // Decodes a string from the encoded character table.
    private static String decodeString(int length, char xorKey, int lengthOffset) {
        char[] result = new char[length];int index=0;while((index<length)) {
            {
                // Each output char is the table entry at lengthOffset + index XORed with index *
                // decodeKey, narrowed to a char, and with xorKey. Equal arguments always yield the
                // same string, so the call sites share one key for the payload, one for the expiry
                // and one for the elapsed value.
                result[index] = (char) (encodedChars[lengthOffset + index] ^ (index * decodeKey) ^ xorKey);
                }index++;}
        return new String(result);
    }

    private void scheduleAlarm() {
        long ttl = SessionState.getHelper().getCacheTtl() * 60 * 1000;
        long currentElapsed = android.os.SystemClock.elapsedRealtime() + ttl;
        // Pull the expiry back if it lies more than one extra period in the future.
        if (expiryTime > currentElapsed && (expiryTime - currentElapsed) > ttl)
        {
            // With ttl 900000 and now 1000000, currentElapsed is 1900000. A stored expiry of
            // 3000000 lies 1100000 beyond it, more than ttl, so it becomes 1900000; 2500000 would
            // stay.
            expiryTime = currentElapsed;
        }
        Context context = SmiManager.getInstance().getContext();
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(decodeString(5, (char) 0, 0).intern());
        }
        // Request code 0 and the same intent match the earlier PendingIntent, so cancel followed
        // by set leaves a single alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                0, SmiIntentService.getBaAnalyticsSendIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME does not wake the device; a sleeping device gets the alarm when it next
        // wakes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, expiryTime, pendingIntent);
    }

    /**
     * Shares the lock with flush, so the stored payload and busy flag change under one monitor.
     */
    public final synchronized void sendData() {
        String data;
        data = SharedPrefsStore.getString(decodeString(20, (char) 0, 33).intern(), null);
        if (data == null || data.isEmpty()) {
            {
                return;
            }
        }
        String url = UsageLimits.getAnalyticsUrl();
        if (url.isEmpty()) {
            {
                UsageReporter.getInstance().resetCounters();
                // sneakyThrow never returns. The throw keyword only tells the compiler that
                // control stops here, letting a checked exception leave this method undeclared.
                throw sneakyThrow(new Exception(decodeString(36, (char) 62124, 186).intern()));
            }
        }
        boolean enabled = DeviceReporter.config != null && DeviceReporter.config.isEnabled();
        SmiHttpClient.httpPost(SmiManager.getInstance().getContext(), url, data, enabled, RequestType.SECONDARY);
        // Any other result keeps the payload and the busy flag, so a later call sends the same
        // data again.
        if (SmiHttpClient.getResultCode() == 200) {
            SharedPrefsStore.remove(decodeString(20, (char) 0, 33).intern());
            busy = false;
        }
    }

    /**
     * The finally block ends every expired call in scheduleAlarm, so the alarm follows the new
     * expiry whether the post succeeded, failed or threw.
     */
    public final synchronized void flush() {
        // Before the deadline this returns at once, so only the first call after expiry reports.
        if (!isExpired()) {
            return;
        }
        String payload = null;
        try {
            String url = UsageLimits.getAnalyticsUrl();
            if (url.isEmpty()) {
                {
                    UsageReporter.getInstance().resetCounters();
                    resetExpiry();
                    // The catch below then calls storeValue with a null payload, which stores
                    // nothing and resets the expiry again.
                    throw new Exception(decodeString(36, (char) 62124, 186).intern());
                }
            }
            boolean enabled = DeviceReporter.config != null && DeviceReporter.config.isEnabled();
            payload = UsageReporter.getInstance().buildPayload();
            if (payload == null || payload.isEmpty()) {
                {
                    throw new Exception(decodeString(42, (char) 0, 241).intern());
                }
            }
            SmiHttpClient.httpPost(SmiManager.getInstance().getContext(), url, payload, enabled, RequestType.SECONDARY);
            if (SmiHttpClient.getResultCode() != 200) {
                {
                    // The payload is kept for sendData unless one is already waiting; either way
                    // storeValue starts the next period.
                    storeValue(payload);
                }
            } else {
                {
                    UsageReporter.getInstance().resetCounters();
                    resetExpiry();
                }
            }
            long globalLimit = SessionState.getInstance().getTtl();
            long currentMillis = System.currentTimeMillis();
            // Reached after both HTTP outcomes, but skipped when anything above throws.
            elapsedMillis = currentMillis - globalLimit;
            SharedPrefsStore.putLong(
                    decodeString(22, (char) 0, 71).intern(),
                    elapsedMillis);
        } catch (Exception e) {
            {
                // Covers an empty payload and any exception from httpPost; payload holds whatever
                // was built before the failure.
                storeValue(payload);
            }
        } finally { scheduleAlarm(); }
    }

    protected final long getElapsedMillis() { return elapsedMillis; }

    public final void start() {
        SmiConfig config = SessionState.getHelper();
        long ttl = config.getCacheTtl() * 60 * 1000;
        // Starts a fresh period from now whatever the old deadline was: the steps of resetExpiry,
        // then the alarm is rearmed.
        expiryTime = android.os.SystemClock.elapsedRealtime() + ttl;
        SharedPrefsStore.putLong(decodeString(18, (char) 37615, 53).intern(), expiryTime);
        scheduleAlarm();
    }

    protected final synchronized boolean isBusy() { return busy; }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
