/*
 * Tests the friend code plugin: requesting a code with or without an expiry, loading the seeded
 * code of user 3, verifying codes and following the link a verification makes, and deleting a
 * code. signInAs sets which user the server signs in before signIn runs, so one test can act as
 * two users in turn.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import net.talveren.server.PlatformServer;

import org.junit.Test;

public class FriendCodePluginTest extends UnityTestCase {

    private final FriendCodePlugin plugin = FriendCodePlugin.getInstance();

    /** The seed gives user 3 this code. */
    private static final String SEED_CODE = "K3Q9XZ";

    private void signInAs(String userId) {
        PlatformServer.signInAs(userId);
        signIn();
    }

    private JsonObject code(String guid) {
        return expect(guid, "OnSuccess").getAsJsonObject();
    }

    @Test
    public void requestCodeWithDateWithoutAndBad() {
        signIn();
        // The expiry goes in as year-month-day and time and comes back as the same text.
        plugin.requestCode("Code", "d", "2030-01-31 12:00:00");
        JsonObject dated = code("d");
        assertEquals(6, dated.get("code").getAsString().length());
        assertEquals("2030-01-31 12:00:00", dated.get("expireTime").getAsString());
        // An empty expiry means none, and it comes back as an empty string.
        plugin.requestCode("Code", "n", "");
        assertEquals("", code("n").get("expireTime").getAsString());
        // Any other layout, such as day.month.year, fails with a fixed message.
        plugin.requestCode("Code", "bad", "31.01.2030");
        assertEquals("Invalid expiration date format", expect("bad", "OnFailure").getAsString());
    }

    @Test
    public void loadCode() {
        signInAs("3");
        plugin.loadCode("Code", "l");
        JsonObject seeded = code("l");
        assertEquals(SEED_CODE, seeded.get("code").getAsString());
        assertEquals("", seeded.get("expireTime").getAsString());
    }

    @Test
    public void verifyCodeOfAnotherUserAndUnknownCode() {
        signIn();
        // A code owned by another user verifies, and an unknown code fails.
        plugin.verifyCode("Code", "v", SEED_CODE);
        expect("v", "OnSuccess");
        plugin.verifyCode("Code", "u", "NOSUCH");
        expect("u", "OnFailure");
    }

    @Test
    public void ownerAndFriendSeeTheLink() {
        signIn();
        // Verifying user 3's code as user 1 links the two: loadOwner then gives 3, and user 3's
        // friend list holds 1.
        plugin.verifyCode("Code", "v", SEED_CODE);
        expect("v", "OnSuccess");
        plugin.loadOwner("Code", "o");
        assertEquals("3", expect("o", "OnSuccess").getAsString());
        signInAs("3");
        plugin.loadFriends("Code", "f", 1, 10);
        // The friend list arrives as a JSON array of user id strings.
        assertEquals("[\"1\"]", expect("f", "OnSuccess").toString());
    }

    @Test
    public void deletedCodeNoLongerVerifies() {
        signInAs("3");
        plugin.deleteCode("Code", "del");
        expect("del", "OnSuccess");
        plugin.loadCode("Code", "gone");
        expect("gone", "OnFailure");
        // After the deletion no other user can verify the code, checked here as user 1.
        signInAs("1");
        plugin.verifyCode("Code", "v", SEED_CODE);
        expect("v", "OnFailure");
    }
}
