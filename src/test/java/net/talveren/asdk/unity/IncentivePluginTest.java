/*
 * Tests the incentive plugin: posting events with a payload type to users, loading the received
 * events of one type, marking them delivered, and a post with no recipients. submit posts from the
 * local user 1 to users 1 and 2, so user 1 receives its own events. loadEvents reads them with
 * paging arguments 1 and 10.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class IncentivePluginTest extends UnityTestCase {

    private final IncentivePlugin plugin = IncentivePlugin.getInstance();

    /** Posts to the local user 1 and to user 2; gives the raw answer. */
    private JsonArray submit(int payloadType, String payload) {
        plugin.submitEvents("Inc", "s", new String[] {"1", "2"}, payloadType, payload);
        // The answer is a JSON string whose entry array holds one item per recipient, so it is
        // parsed before use.
        return JsonParser.parseString(expect("s", "OnSuccess").getAsString()).getAsJsonObject()
                .getAsJsonArray("entry");
    }

    private JsonArray loadEvents(int payloadType) {
        plugin.loadEvents("Inc", "l", payloadType, 1, 10);
        return expect("l", "OnSuccess").getAsJsonArray();
    }

    @Test
    public void submitEventsToTwoUsers() {
        signIn();
        JsonArray sent = submit(3, "gift");
        assertEquals(2, sent.size());
        assertEquals("2", sent.get(1).getAsJsonObject().get("toUserId").getAsString());
        assertEquals(3, sent.get(1).getAsJsonObject().get("payloadType").getAsInt());
    }

    @Test
    public void loadEventsAsReceiverByPayloadType() {
        signIn();
        submit(3, "gift");
        submit(4, "coins");
        // Only the type 3 event comes back, though user 1 received both a type 3 and a type 4
        // event.
        JsonArray events = loadEvents(3);
        assertEquals(1, events.size());
        JsonObject event = events.get(0).getAsJsonObject();
        assertEquals("1", event.get("toUserId").getAsString());
        assertEquals("1", event.get("fromUserId").getAsString());
        assertEquals("gift", event.get("payload").getAsString());
        assertEquals(3, event.get("payloadType").getAsInt());
        // A freshly loaded event is not yet delivered.
        assertFalse(event.get("delivered").getAsBoolean());
        assertEquals("coins", loadEvents(4).get(0).getAsJsonObject().get("payload").getAsString());
    }

    @Test
    public void deliveredEventsAreNoLongerLoaded() {
        signIn();
        submit(3, "gift");
        String id = loadEvents(3).get(0).getAsJsonObject().get("incentiveEventId").getAsString();
        // Marking by id answers with the updated events, now delivered, and delivered events drop
        // out of the next load.
        plugin.updateEvents("Inc", "u", new String[] {id});
        JsonArray updated = expect("u", "OnSuccess").getAsJsonArray();
        assertEquals(id, updated.get(0).getAsJsonObject().get("incentiveEventId").getAsString());
        assertTrue(updated.get(0).getAsJsonObject().get("delivered").getAsBoolean());
        assertEquals(0, loadEvents(3).size());
    }

    /** A post the server refuses reaches Unity as a failure. */
    @Test
    public void postToNoUserFails() {
        signIn();
        plugin.submitEvents("Inc", "none", new String[0], 3, "gift");
        expect("none", "OnFailure");
    }
}
