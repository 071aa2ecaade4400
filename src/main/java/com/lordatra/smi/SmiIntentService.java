package com.lordatra.smi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lordatra.smi.usage.UsageReporter;
import com.lordatra.smi.util.SyncScheduler;
import com.lordatra.smi.util.TokenProvider;

/**
 * Keeps the SDK key and runs the SDK's background work (re-auth, analytics, log entries)
 * handed to it as intents.
 */
public class SmiIntentService extends IntentService {

    private static final String ACTION_REAUTH = SmiIntentService.class.getName() + ".REAUTH";
    private static final String ACTION_OLD_ANALYTICS = SmiIntentService.class.getName() + ".OLD_ANALYTICS";
    private static final String ACTION_ANALYTICS = SmiIntentService.class.getName() + ".ANALYTICS";
    private static final String ACTION_LOG = SmiIntentService.class.getName() + ".LOG";

    private static String sdkKey = "";

    public SmiIntentService() {
        super(SmiIntentService.class.getSimpleName());
    }

    public static void init(String appKey, String operator) {
        sdkKey = appKey;
    }

    public static String getSdkKey() {
        return sdkKey;
    }

    public static void sendReAuthEventIntent() {
        startSmiService(newIntent(ACTION_REAUTH));
    }

    public static void sendOldBAnalyticsIntent() {
        startSmiService(newIntent(ACTION_OLD_ANALYTICS));
    }

    // Hands a log event to the SDK's event log; before the SDK has a context there is no log to hand it to.
    public static void sendLogIntent(String tag, String level, String message, int code) {
        if (SmiManager.getInstance().getContext() == null) {
            return;
        }
        Intent intent = newIntent(ACTION_LOG)
                .putExtra("tag", tag)
                .putExtra("level", level)
                .putExtra("message", message)
                .putExtra("code", code);
        startSmiService(intent);
    }

    public static Intent getBaAnalyticsSendIntent() {
        return newIntent(ACTION_ANALYTICS);
    }

    public static void startSmiService(Intent intent) {
        SmiManager.getInstance().getContext().startService(intent);
    }

    private static Intent newIntent(String action) {
        Context context = SmiManager.getInstance().getContext();
        return new Intent(context, SmiIntentService.class).setAction(action);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (action.equals(ACTION_REAUTH)) {
            TokenProvider.refreshToken();
        } else if (action.equals(ACTION_OLD_ANALYTICS)) {
            UsageReporter.getInstance().getTimer().sendData();
        } else if (action.equals(ACTION_ANALYTICS)) {
            UsageReporter.getInstance().getTimer().flush();
        } else if (action.equals(ACTION_LOG)) {
            SyncScheduler.handleIntent(intent, this);
        }
    }
}
