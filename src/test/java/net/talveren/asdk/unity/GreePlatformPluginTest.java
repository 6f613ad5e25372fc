/*
 * Tests the platform plugin: values read from the configuration, the local user as JSON, signed
 * requests with their one-time responses, and platform arguments. The sign helper sends a signed
 * request, waits for the Unity message and unwraps it. The message's third field is JSON whose
 * result is itself a JSON string holding a guid and a response code. The body is fetched once by
 * that guid, so the helper also checks that a second fetch gives null.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.core.request.GreeBaseClient;
import net.talveren.asdk.core.request.GreeHttpClientFactory;
import net.talveren.asdk.core.util.Url;
import net.talveren.server.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;

public class GreePlatformPluginTest extends UnityTestCase {

    private final GreePlatformPlugin plugin = GreePlatformPlugin.getInstance();
    private final String me = Url.getServerUrl() + "/api/rest/people/@me/@self";

    /** Sends a signed request and gives {message, its responseCode, the body from getResponse}. */
    private Object[] sign(String endPoint, String method) {
        // Parameters and headers go in as JSON text.
        plugin.signRequest("Receiver", "s", endPoint, method, "{\"a\":\"b c\"}", "{\"X-Test\":\"1\"}");
        String[] message = await("s");
        JsonObject result = JsonParser.parseString(
                JsonParser.parseString(message[2]).getAsJsonObject().get("result").getAsString()).getAsJsonObject();
        String uuid = result.get("guid").getAsString();
        String body = plugin.getResponse(uuid);
        assertNull(plugin.getResponse(uuid));
        // message[1] is the callback name, OnSuccess or OnFailure.
        return new Object[] {message[1], result.get("responseCode").getAsInt(), body};
    }

    @Test
    public void initializesFromTheConfiguration() {
        assertEquals("12697", plugin.getApplicationId());
        assertEquals("1.0.0", plugin.getAppVersion());
        assertEquals("3.0.0", plugin.getSdkVersion());
        assertEquals("1", plugin.getSdkBuild());
    }

    @Test
    public void localUserIsEmptyUntilSignIn() {
        // Before sign-in the local user is an empty JSON object, not null.
        assertEquals("{}", plugin.getLocalUser());
        signIn();
        assertTrue(plugin.getLocalUser().contains("\"id\":\"1\""));
    }

    @Test
    public void signRequestThenGetResponse() {
        signIn();
        Object[] answer = sign(me, "GET");
        assertEquals("OnSuccess", answer[0]);
        assertEquals(200, answer[1]);
        assertTrue((String) answer[2], ((String) answer[2]).contains("\"id\":\"1\""));
    }

    @Test
    public void refusedSignatureAnswersFailure() {
        signIn();
        PlatformServer.reset(); // the server forgets the token
        Object[] answer = sign(me, "GET");
        assertEquals("OnFailure", answer[0]);
        // Both the server's 401 status and its error body reach Unity.
        assertEquals(401, answer[1]);
        assertTrue(((String) answer[2]).contains("invalid signature"));
    }

    @Test
    public void requestFailsLocallyWithoutClientOrWithBadUrl() {
        GreeBaseClient client = GreeHttpClientFactory.getClient();
        // With no HTTP client the plugin answers locally with 400 and a plain message. The client
        // is restored before the asserts so a failing assert cannot leave it unset for later
        // tests.
        GreeHttpClientFactory.setClient(null);
        Object[] answer = sign(me, "GET");
        GreeHttpClientFactory.setClient(client);
        assertEquals(400, answer[1]);
        assertEquals("client is null", answer[2]);

        // A URL with no scheme cannot become a URI and fails with its own message.
        answer = sign("localhost/api/rest", "GET");
        assertEquals("OnFailure", answer[0]);
        assertEquals("url could not convert to uri", answer[2]);
    }

    @Test
    public void platformArgsAreSentAndDecoded() throws Exception {
        assertEquals("", plugin.getPlatformArgs());
        // Setting the arguments also sends OnRequestAttributeReceived to GreeReceiver, and the
        // stored value is percent-decoded, so a%20b reads back as a b.
        plugin.setPlatformArgs(new JSONObject("{\"q\":\"a%20b\"}"));
        String[] sent = UnityPlayer.messages.get(0);
        assertEquals("GreeReceiver", sent[0]);
        assertEquals("OnRequestAttributeReceived", sent[1]);
        assertEquals("{\"q\":\"a b\"}", plugin.getPlatformArgs());
    }
}
