package com.lordatra.smi.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.reporting.LogRecord;
import com.lordatra.smi.reporting.ReportTask;
import com.lordatra.smi.reporting.UploadTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Queues log entries and schedules the tasks that process them.
 */
public final class SyncScheduler {
    private static char[] cipherData;
    private static long cipherKey;

    static {
        initCipher();
    }

    private static ScheduledFuture syncFuture = null;
    private static ScheduledFuture eventFuture = null;

    public static void scheduleDelayedSync(Context context) {
        if (UsageLimits.isActive() && UsageLimits.isConnected()) {
            UploadTask upTask = new UploadTask(context);
            UsageLimits.executor.schedule(upTask, 20, TimeUnit.SECONDS);
        }
    }

    /**
     * Queues a log entry built from the intent extras.
     */
    public static void handleIntent(Intent intent, Context context) {
        Bundle intentExtras = intent.getExtras();
        String logData = intentExtras.getString(decrypt(9, '\0', 0).intern());
        HashMap logMap = intentExtras.containsKey(decrypt(12, '\0', 9).intern())
                ? (HashMap) intentExtras.get(decrypt(12, '\0', 9).intern()) : null;
        String logSource = intentExtras.containsKey(decrypt(5, '\u02f5', 21).intern())
                ? intentExtras.getString(decrypt(5, '\u02f5', 21).intern()) : "";
        if (intentExtras.containsKey(decrypt(11, '\u4592', 26).intern())) {
            intentExtras.getString(decrypt(11, '\u4592', 26).intern());
        }
        boolean logFlag = intentExtras.containsKey(decrypt(4, '\0', 37).intern())
                ? intentExtras.getBoolean(decrypt(4, '\0', 37).intern()) : true;
        boolean isReport = intentExtras.containsKey(decrypt(3, '\ud9c7', 41).intern())
                ? intentExtras.getBoolean(decrypt(3, '\ud9c7', 41).intern()) : false;
        LogRecord logHolder = new LogRecord(getTimestamp(), logData, logMap, logSource, logFlag);

        if (!(isReport)) {
            synchronized (UsageLimits.queue) {
                if (UsageLimits.queue.size() == 1000) {
                    UsageLimits.queue.poll();
                }
                UsageLimits.queue.offer(logHolder);
            }

            int maxInstantEvents = SessionState.getHelper().getMaxSessions();
            // start scheduler if no queued events are already scheduled or delivered
            if (UsageLimits.isReportable()) {
                if (eventFuture == null || eventFuture.isCancelled() || eventFuture.isDone()) {

                    ReportTask eventTask = new ReportTask(context);
                    eventFuture = UsageLimits.executor.schedule(eventTask, maxInstantEvents, TimeUnit.MINUTES);
                }
            }
        } else {
            synchronized (UsageLimits.reportQueue) {
                if (UsageLimits.reportQueue.size() == 1000) {
                    UsageLimits.reportQueue.poll();
                }
                UsageLimits.reportQueue.offer(logHolder);
            }

            startPeriodicSync(context);
        }
    }

    public static void startPeriodicSync(Context context) {
        int syncInterval = SessionState.getHelper().getPingInterval();
        if (UsageLimits.isActive() && UsageLimits.isConnected()) {
            // start scheduler if no syncs are already scheduled
            if (syncFuture == null) {
                UploadTask syncTask = new UploadTask(context);

                syncFuture = UsageLimits.executor.scheduleWithFixedDelay(
                        syncTask, syncInterval, syncInterval, TimeUnit.MINUTES);
            }

        }

    }

    public static void cancelSync() {
        // cancel scheduled uploads
        if (syncFuture != null) {
            syncFuture.cancel(false);
            syncFuture = null;
        }

    }

    public static String getTimestamp() {

        SimpleDateFormat sdf = new SimpleDateFormat(decrypt(19, '\0', 335).intern());
        sdf.setTimeZone(TimeZone.getTimeZone(decrypt(3, '\0', 354).intern()));

        return sdf.format(new Date()).replace(decrypt(1, '\u6dcb', 357).intern(),
                decrypt(1, '\u0a0f', 358).intern());
    }

    // Decodes a string stored in the obfuscated character table.
    private static String decrypt(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (cipherData[offset + i] ^ i * cipherKey ^ mask);
        }
        return new String(chars);
    }

    static void initCipher() {
        cipherKey = 96043997393843263L;
        cipherData = new char[359];
    }

}
