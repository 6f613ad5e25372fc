/*
 * Exercises the sign-in plugin against the local test server: plain and direct login, grade
 * upgrade, logout followed by a new sign-in, and a login refused for a wrong consumer secret.
 * Success is read from the callbacks and then from the plugin's own state, from the local user,
 * and from the cookies the server last received on a follow-up user load.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.Core;
import net.talveren.server.PlatformServer;

import org.junit.Test;

public class AuthorizerPluginTest extends UnityTestCase {

    private final AuthorizerPlugin plugin = AuthorizerPlugin.getInstance();

    @Test
    public void loginSignsInAndSetsTheCookies() {
        assertFalse(plugin.isAuthorized());
        plugin.authorize("Auth", "a");
        expect("a", "OnSuccess");
        assertTrue(plugin.isAuthorized());
        assertNotNull(plugin.getOAuthAccessToken());
        assertNotNull(plugin.getOAuthAccessTokenSecret());
        UserPlugin.getInstance().loadUserWithId("User", "u", "@me", true);
        expect("u", "OnSuccess");
        // The cookies carry a name and a version with its revision from the application's meta
        // data.
        assertEquals("mdName=Unity; mdVersion=2.0.1 Rev. 34", PlatformServer.lastCookies());
    }

    @Test
    public void loginWithoutMetaDataStillSucceeds() {
        Context context = GreeUnityApplication.getStaticContext();
        // With the package meta data nulled the login still works, and the cookie then carries
        // null and revision 0.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = null;
        signIn();
        UserPlugin.getInstance().loadUserWithId("User", "u", "@me", true);
        expect("u", "OnSuccess");
        assertEquals("mdName=Unity; mdVersion=null Rev. 0", PlatformServer.lastCookies());
    }

    @Test
    public void directLoginAndUpgradeSetTheGrade() {
        plugin.directLogin("Auth", "d", 1);
        expect("d", "OnSuccess");
        assertEquals(1, GreePlatform.getLocalUser().getUserGrade());
        plugin.upgrade("Auth", "up", 3);
        expect("up", "OnSuccess");
        assertEquals(3, GreePlatform.getLocalUser().getUserGrade());
        // An upgrade back to grade 1 after reaching 3 is refused, and the message names the grade
        // asked for.
        plugin.upgrade("Auth", "bad", 1);
        assertEquals("Invalid user grade: 1", expect("bad", "OnFailure").getAsString());
    }

    @Test
    public void logoutSignsInAgain() {
        signIn();
        String token = plugin.getOAuthAccessToken();
        // Logout answers on both guids: o for the logout and i for the sign-in that follows it,
        // which brings a new token.
        plugin.logout("Out", "In", "o", "i");
        expect("o", "OnSuccess");
        expect("i", "OnSuccess");
        assertTrue(plugin.isAuthorized());
        assertFalse(token.equals(plugin.getOAuthAccessToken()));
    }

    @Test
    public void directLogoutForgetsTheSession() {
        signIn();
        // Unlike logout, directLogout leaves no session and no local user behind.
        plugin.directLogout("Out", "o");
        expect("o", "OnSuccess");
        assertFalse(plugin.isAuthorized());
        assertNull(GreePlatform.getLocalUser());
    }

    @Test
    public void refusedSignInFails() {
        // Initializing again with a wrong secret makes the server refuse the login, and after it
        // isSandbox also reports false.
        GreePlatform.initializeWithUnencryptedConsumerKeyAndSecret(Core.getContext(), Core.getAppId(),
                Core.getConsumerKey(), "wrong", new TreeMap<String, Object>(), false);
        plugin.login("Auth", "l");
        expect("l", "OnFailure");
        assertFalse(plugin.isAuthorized());
        assertFalse(plugin.isSandbox());
    }

    @Test
    public void sandboxComesFromTheConfiguration() {
        // With no re-initializing, the test configuration has sandbox on.
        assertTrue(plugin.isSandbox());
    }
}
