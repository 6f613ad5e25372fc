package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import net.talveren.server.PlatformServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shared helper of the plug-in tests: the server stand-in from its seed, an Activity as
 * Unity's, and waiting for the messages Unity gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestCase {

    @Before
    public void startUnity() {
        // start() does nothing once the server runs and reads the seed only on its first call, so
        // reset() is what gives each test the seed's state again.
        PlatformServer.start();
        PlatformServer.reset();
        // Each test gets a new Activity as the plug-ins' current one.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is static and outlives a test; a leftover message with a reused guid would
        // otherwise match.
        UnityPlayer.messages.clear();
    }

    /** Signs the seed's first user in, as Unity's login does. */
    protected void signIn() {
        AuthorizerPlugin.getInstance().login("Auth", "signin");
        expect("signin", "OnSuccess");
    }

    /** The first message with this guid, taken off the list: {gameObject, method, message}. */
    protected String[] await(String guid) {
        // The answer may come from another thread, so this polls every 5 ms for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String[] message = take(guid);
            if (message != null) {
                return message;
            }
            sleep(5);
        }
        // fail throws, so the return below is never reached.
        fail("no message for " + guid);
        return null;
    }

    /** Asserts that the guid's message comes with this method, and gives its result. */
    protected JsonElement expect(String guid, String method) {
        String[] message = await(guid);
        // The whole message text is the failure message, so a wrong method shows what came
        // instead.
        assertEquals(message[2], method, message[1]);
        // A message without "result" gives null, which tests check with assertNull.
        return JsonParser.parseString(message[2]).getAsJsonObject().get("result");
    }

    /** The WebView of the dialog on screen. */
    public static WebView shownPage() {
        // Expects the WebView as the first child of the dialog's content view; anything else fails
        // the cast.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The URL the dialog on screen loaded. */
    public static String shownUrl() {
        return shadowOf(shownPage()).getLastLoadedUrl();
    }

    protected void assertNoMessage(String guid) {
        // Only the next 300 ms are watched; a message that comes later is not caught.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            assertNull(take(guid));
            sleep(5);
        }
    }

    private String[] take(String guid) {
        // Runs the tasks posted to the main thread first, so messages they send are in the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Iterating a synchronized list needs its lock; removing inside the loop is fine only
        // because the loop ends right after.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                // Every message must be a JSON object, or parsing throws.
                JsonObject json = JsonParser.parseString(message[2]).getAsJsonObject();
                if (json.has("guid") && guid.equals(json.get("guid").getAsString())) {
                    UnityPlayer.messages.remove(message);
                    return message;
                }
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
