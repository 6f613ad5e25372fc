/*
 * Exercises UserPlugin against the seeded server after signIn. Each call names a game object and a
 * guid, and its answer arrives as an OnSuccess or OnFailure message whose result expect returns.
 * The tests cover limited and full profiles, friend paging, ignore lists, one-time image hand-off
 * and nickname registration.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

public class UserPluginTest extends UnityTestCase {

    private final UserPlugin plugin = UserPlugin.getInstance();

    @Test
    public void loadUserWithIdLimitedAndFull() {
        signIn();
        // With the limited flag true the profile has a nickname but no region; with false the
        // region is present.
        plugin.loadUserWithId("User", "l", "2", true);
        JsonObject limited = expect("l", "OnSuccess").getAsJsonObject();
        assertEquals("riku", limited.get("nickname").getAsString());
        assertFalse(limited.has("region"));
        plugin.loadUserWithId("User", "f", "2", false);
        assertEquals("JP", expect("f", "OnSuccess").getAsJsonObject().get("region").getAsString());
        plugin.loadUserWithId("User", "x", "99", false);
        expect("x", "OnFailure");
    }

    @Test
    public void loadFriendsPaged() {
        signIn();
        // The start index counts from 1: start 1 with count 2 gives the first two friends, and
        // start 3 with count 2 gives only one, the third.
        plugin.loadFriends("User", "p1", "1", 1, 2);
        JsonArray first = expect("p1", "OnSuccess").getAsJsonArray();
        plugin.loadFriends("User", "p2", "1", 3, 2);
        JsonArray second = expect("p2", "OnSuccess").getAsJsonArray();
        assertEquals(2, first.size());
        assertEquals("2", first.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, second.size());
        assertEquals("4", second.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void ignoredUsers() {
        signIn();
        plugin.loadIgnoredUserIds("User", "i", "1");
        assertEquals("[\"5\"]", expect("i", "OnSuccess").toString());
        plugin.isIgnoringUser("User", "y", "1", "5");
        assertTrue(expect("y", "OnSuccess").getAsBoolean());
        plugin.isIgnoringUser("User", "n", "1", "2");
        assertFalse(expect("n", "OnSuccess").getAsBoolean());
    }

    @Test
    public void loadImageThenGetImageOnce() {
        signIn();
        plugin.loadImage("User", "img", "2", 3);
        String uuid = expect("img", "OnSuccess").getAsString();
        // getImage hands out the bytes stored under the uuid from loadImage only once; the second
        // call below gets null.
        byte[] png = plugin.getImage(uuid);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        assertEquals(16, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertNull(plugin.getImage(uuid));
    }

    @Test
    public void registerNicknameNeedsSignIn() {
        plugin.registerNickname("User", "no", "Aki");
        assertEquals("Not authorized", expect("no", "OnFailure").getAsString());
        signIn();
        // A fresh sign-in has no nickname registered until registerNickname succeeds.
        assertFalse(plugin.isNicknameRegistered());
        plugin.registerNickname("User", "yes", "Aki");
        JsonElement name = expect("yes", "OnSuccess");
        assertEquals("Aki", name.getAsString());
        assertTrue(plugin.isNicknameRegistered());
    }
}
