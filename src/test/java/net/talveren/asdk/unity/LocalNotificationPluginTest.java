/*
 * Tests local notifications on Robolectric's main looper. set schedules a notification for an
 * interval in seconds, and when the interval ends the notification is posted and Unity gets the
 * callback with the given value. cancel stops both if it comes first. The wait helper advances the
 * looper's clock, so the delay passes without real sleeping.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalNotificationPluginTest extends UnityTestCase {

    private final LocalNotificationPlugin plugin = LocalNotificationPlugin.getInstance();

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void setPostsAfterTheIntervalAndCallsBack() {
        // set returns true here, and 60 is the delay in seconds, so at 59 seconds nothing is
        // posted or sent.
        assertTrue(plugin.set("Notify", "n", 7, "Lives", "Your lives are full", "Lives full", 60, "lives"));
        wait(59);
        assertNull(notifications().getNotification(7));
        assertNoMessage("n");
        wait(1);
        // The callback carries the last argument given to set.
        assertEquals("lives", expect("n", "OnSuccess").getAsString());
        Notification posted = notifications().getNotification(7);
        assertEquals("Lives", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", posted.extras.getString(Notification.EXTRA_TEXT));
        // The title and text land in the notification extras, and the third text becomes the
        // ticker.
        assertEquals("Lives full", posted.tickerText);
    }

    @Test
    public void cancelBeforeItFires() {
        plugin.set("Notify", "c", 8, "T", "M", "B", 10, "x");
        // After cancel neither the notification nor the message arrives, even past the 10 seconds.
        assertTrue(plugin.cancel(8));
        wait(11);
        assertEquals(0, notifications().size());
        assertNoMessage("c");
    }
}
