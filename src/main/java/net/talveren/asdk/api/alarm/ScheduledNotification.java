package net.talveren.asdk.api.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import net.talveren.asdk.core.Core;

/**
 * A local notification: after "interval" seconds it posts a system notification with the map's
 * "title", "message" and status-bar "barMessage" under "notifyId", then gives the listener the
 * map's "callbackParam". The map's values are strings.
 */
public class ScheduledNotification {

    private static final String CHANNEL = "ScheduledNotification";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTask;

    /** Returns whether it was scheduled. */
    public boolean set(final Map<String, Object> map, final ScheduledNotificationListener listener) {
        mTask = new Runnable() {
            @Override
            public void run() {
                Context context = Core.getContext();
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle((String) map.get("title"))
                        .setContentText((String) map.get("message"))
                        .setTicker((String) map.get("barMessage"));
                if (Build.VERSION.SDK_INT >= 26) {
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL,
                            NotificationManager.IMPORTANCE_DEFAULT));
                    builder.setChannelId(CHANNEL);
                }
                manager.notify(Integer.parseInt((String) map.get("notifyId")), builder.build());
                listener.onNotified((String) map.get("callbackParam"));
            }
        };
        return mHandler.postDelayed(mTask, Long.parseLong((String) map.get("interval")) * 1000);
    }

    /** Stops it if it has not fired yet. */
    public void cancel() {
        mHandler.removeCallbacks(mTask);
    }
}
