/*
 * Drives the achievement plugin against the local test server and checks the JSON it hands back to
 * Unity for paged loads, full description lists, icon fetches, and unlock and lock. Each test
 * signs in first, calls a plugin method with a receiver name and a guid, and reads the answer for
 * that guid and callback name through expect. Unlock and lock are run on achievements loaded
 * beforehand. The completed helper reloads the descriptions so each change is checked against the
 * server's state and not the plugin's.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

import net.talveren.server.PlatformServer;

import org.junit.Test;

public class AchievementPluginTest extends UnityTestCase {

    /**
     * The plugin comes from getInstance, so what it keeps from one call is still there for the
     * next call in the same test.
     */
    private final AchievementPlugin plugin = AchievementPlugin.getInstance();

    @Test
    public void loadAchievementsPaged() {
        signIn();
        // The last two arguments pick a single entry, the second in the seeded list, which is id
        // 102.
        plugin.loadAchievements("Achi", "p", 2, 1);
        JsonArray page = expect("p", "OnSuccess").getAsJsonArray();
        assertEquals(1, page.size());
        JsonObject a = page.get(0).getAsJsonObject();
        assertEquals("102", a.get("id").getAsString());
        assertEquals("Collector", a.get("title").getAsString());
        assertEquals(20, a.get("points").getAsInt());
        assertFalse(a.get("completed").getAsBoolean());
        assertEquals(0.0, a.get("percentCompleted").getAsDouble(), 0);
    }

    @Test
    public void loadAchievementDescriptionsDefaultsToAll() {
        signIn();
        // Zeros for both paging arguments give the whole list, three entries in the seed.
        plugin.loadAchievementDescriptions("Achi", "d", 0, 0);
        JsonArray all = expect("d", "OnSuccess").getAsJsonArray();
        assertEquals(3, all.size());
        // The third entry is the hidden one, and its unachievedDescription is still sent in full.
        JsonObject hidden = all.get(2).getAsJsonObject();
        assertTrue(hidden.get("hidden").getAsBoolean());
        assertEquals("Find the secret door.", hidden.get("unachievedDescription").getAsString());
    }

    @Test
    public void loadIconThenGetIconOnce() {
        signIn();
        plugin.loadIcon("Achi", "i", "103", false);
        String uuid = expect("i", "OnSuccess").getAsString();
        byte[] png = plugin.getIcon(uuid);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // The icon bytes are handed over once, so a second getIcon with the same uuid gives null.
        assertNull(plugin.getIcon(uuid));
        plugin.loadIcon("Achi", "x", "999", false);
        assertEquals("Achievement not found", expect("x", "OnFailure").getAsString());
    }

    @Test
    public void unlockAndLockSeenInNextLoad() {
        signIn();
        // This load happens before unlock, as lockAndUnlockNeedALoadedAchievement shows that the
        // same calls fail on an id that was never loaded.
        plugin.loadAchievements("Achi", "l", 1, 3);
        expect("l", "OnSuccess");
        plugin.unlock("Achi", "u", "101");
        expect("u", "OnSuccess");
        assertTrue(completed("101"));
        assertFalse(completed("102"));
        plugin.lock("Achi", "k", "101");
        expect("k", "OnSuccess");
        assertFalse(completed("101"));
    }

    @Test
    public void lockAndUnlockNeedALoadedAchievement() {
        signIn();
        plugin.unlock("Achi", "u", "999");
        assertEquals("Achievement not found", expect("u", "OnFailure").getAsString());
        plugin.lock("Achi", "k", "999");
        assertEquals("Achievement not found", expect("k", "OnFailure").getAsString());
    }

    @Test
    public void loadFailsWithTheServersAnswerWhenTheSessionIsGone() {
        signIn();
        // Resetting the server drops the signed-in token, so the failure carries the server's raw
        // JSON body and not a plugin message.
        PlatformServer.reset();
        plugin.loadAchievements("Achi", "f", 1, 3);
        assertEquals("{\"error\":\"invalid signature\"}", expect("f", "OnFailure").getAsString());
    }

    private boolean completed(String id) {
        // The guid is built from the id so each lookup reads its own answer and not one left by an
        // earlier call.
        plugin.loadAchievementDescriptions("Achi", "c" + id, 1, 0);
        for (JsonElement e : expect("c" + id, "OnSuccess").getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject().get("completed").getAsBoolean();
            }
        }
        throw new AssertionError("no achievement " + id);
    }
}
