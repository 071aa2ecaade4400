package com.lordatra.smi.reporting;

import android.content.Context;

import com.lordatra.smi.config.UsageLimits;

/**
 * Posts the queued event records (UsageLimits.queue) once, when SyncScheduler's delay has passed.
 */
public final class ReportTask implements Runnable {

    private final Context context;

    public ReportTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        UploadTask.send(context, UsageLimits.queue);
    }
}
