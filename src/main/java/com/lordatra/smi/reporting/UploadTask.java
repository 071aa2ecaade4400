package com.lordatra.smi.reporting;

import android.content.Context;

import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.http.RequestType;
import com.lordatra.smi.http.SmiHttpClient;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Posts the queued report records (UsageLimits.reportQueue); SyncScheduler runs it periodically and once
 * after a delay.
 */
public final class UploadTask implements Runnable {

    // SyncScheduler keeps no more than this many records in a queue.
    private static final int QUEUE_LIMIT = 1000;

    private final Context context;

    public UploadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        send(context, UsageLimits.reportQueue);
    }

    /**
     * Takes every record from the queue and posts them as one JSON array to the analytics URL. Without a URL
     * the records are dropped; when the post fails they go back to the queue.
     */
    static void send(Context context, Queue<LogRecord> queue) {
        List<LogRecord> records = new ArrayList<>();
        synchronized (queue) {
            LogRecord record;
            while ((record = queue.poll()) != null) {
                records.add(record);
            }
        }
        if (records.isEmpty()) {
            return;
        }
        boolean done = false;
        try {
            String url = UsageLimits.getAnalyticsUrl();
            if (url.isEmpty()) {
                done = true;
            } else {
                JSONArray body = new JSONArray();
                for (LogRecord record : records) {
                    body.put(record.toJson());
                }
                boolean direct = DeviceReporter.config != null && DeviceReporter.config.isEnabled();
                SmiHttpClient.httpPost(context, url, body.toString(), direct, RequestType.SECONDARY);
                done = SmiHttpClient.getResultCode() == 200;
            }
        } catch (Exception e) {
            // not sent: the records go back below
        }
        if (!done) {
            synchronized (queue) {
                for (LogRecord record : records) {
                    if (queue.size() == QUEUE_LIMIT) {
                        queue.poll();
                    }
                    queue.offer(record);
                }
            }
        }
    }
}
