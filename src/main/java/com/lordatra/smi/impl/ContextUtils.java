package com.lordatra.smi.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lordatra.smi.R;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.SmiResult;

/**
 * Shows the SDK's messages (dialogs, banners, toasts, notifications) and keeps the context,
 * the activity and the status they are shown for.
 */
public final class ContextUtils {

    public enum PopupMode {
        NONE,
        POPUP,
        NOTIFICATION,
        BOTH,
        BANNER,
        DIALOG,
        TOAST
    }

    private static final String CHANNEL_ID = "smi_status";
    private static final int NOTIFICATION_ID = 98782;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Context context;
    private static Activity activity;

    private ContextUtils() {
    }

    public static void prepareContext(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    // Keeps the result's status: it is shown again when the app comes back to the front.
    public static void saveResult(SmiResult result) {
        SdStatusReporter.setLastStatus(result.getSdState().getStatusCode());
    }

    // Shows the message for the status the way the mode asks, on the main thread.
    public static void showPopup(Context ctx, final PopupMode mode, int status) {
        final Context target = ctx != null ? ctx : activity != null ? activity : context;
        if (mode == PopupMode.NONE || target == null) {
            return;
        }
        final String message = SdStatusReporter.resolveUrl(status);
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (mode) {
                    case TOAST:
                        new RetryTimer(message).start();
                        break;
                    case BANNER:
                        Toast.makeText(target, message, Toast.LENGTH_SHORT).show();
                        break;
                    case NOTIFICATION:
                        ensureReady();
                        sendMessage(message);
                        break;
                    case BOTH:
                        showDialog(target, message);
                        ensureReady();
                        sendMessage(message);
                        break;
                    default:
                        showDialog(target, message);
                        break;
                }
            }
        });
    }

    private static void showDialog(Context target, String message) {
        Activity host = target instanceof Activity ? (Activity) target : activity;
        if (host == null || host.isFinishing()) {
            ensureReady();
            sendMessage(message);
            return;
        }
        new AlertDialog.Builder(host)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Creates the notification channel of the SDK's status messages.
    public static void ensureReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.channel_name_status), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static void sendMessage(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(SmiManager.getInstance().getState())
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    // Tells the user of the status once the traffic passed its limit.
    public static void applyLimit(int status) {
        handler.post(new StatusCheckTask(status, SdStatusReporter.resolveUrl(status)));
    }
}
