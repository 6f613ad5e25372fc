/*
 * Receives the callbackParam value after ScheduledNotification has posted its notification.
 */
package net.talveren.asdk.api.alarm;

public interface ScheduledNotificationListener {
    void onNotified(String callbackParam);
}
