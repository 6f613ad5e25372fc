/*
 * Tests the moderated text plugin: creating a text as the signed-in user, loading texts by id,
 * updating and deleting, and the refusals for empty input, unknown ids and another author's text.
 * The create and load helpers return the new text's id and the loaded list. Text 900 is a seeded
 * text by user 2, so the local user 1 can read it but not change it.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ModeratedTextPluginTest extends UnityTestCase {

    private final ModeratedTextPlugin plugin = ModeratedTextPlugin.getInstance();

    /** Creates a text as the signed-in user and gives its id. */
    private String create(String content) {
        plugin.create("Text", "c", content);
        return expect("c", "OnSuccess").getAsJsonArray().get(0).getAsJsonObject().get("textId").getAsString();
    }

    private JsonArray load(String... ids) {
        plugin.load("Text", "l", ids);
        return expect("l", "OnSuccess").getAsJsonArray();
    }

    @Test
    public void createAndRefuseEmptyText() {
        signIn();
        plugin.create("Text", "c", "Hello");
        JsonArray created = expect("c", "OnSuccess").getAsJsonArray();
        assertEquals(1, created.size());
        JsonObject text = created.get(0).getAsJsonObject();
        assertEquals("Hello", text.get("content").getAsString());
        assertEquals("1", text.get("authorId").getAsString());
        // A new text has status 0 and the signed-in user 1 as author.
        assertEquals("0", text.get("status").getAsString());
        plugin.create("Text", "e", "");
        // Empty content fails with a fixed message.
        assertEquals("text input is null or its length is zero.", expect("e", "OnFailure").getAsString());
    }

    @Test
    public void loadSeveralIds() {
        signIn();
        String id = create("Mine");
        // The answer holds the texts in the order the ids were given.
        JsonArray texts = load(id, "900");
        assertEquals(2, texts.size());
        assertEquals("Mine", texts.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("Hello from Riku", texts.get(1).getAsJsonObject().get("content").getAsString());
        assertEquals("2", texts.get(1).getAsJsonObject().get("authorId").getAsString());
    }

    @Test
    public void updateIsSeenInTheNextLoad() {
        signIn();
        String id = create("Old");
        plugin.update("Text", "u", id, "New");
        expect("u", "OnSuccess");
        assertEquals("New", load(id).get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void deleteAndRefuseEmptyId() {
        signIn();
        String id = create("Gone soon");
        plugin.delete("Text", "d", id);
        expect("d", "OnSuccess");
        // A deleted text is simply absent: loading its id succeeds with an empty list.
        assertEquals(0, load(id).size());
        plugin.delete("Text", "e", "");
        // An empty id is treated as a missing one.
        assertEquals("textId is null", expect("e", "OnFailure").getAsString());
    }

    /** Update and delete act only on one loaded text, and only on the author's own. */
    @Test
    public void unknownOrOthersTextIsNotChanged() {
        signIn();
        // For an unknown id, update and delete fail with different messages.
        plugin.update("Text", "uu", "404", "x");
        assertEquals("cannot update textinfo", expect("uu", "OnFailure").getAsString());
        plugin.delete("Text", "du", "404");
        assertEquals("cannot load textinfo", expect("du", "OnFailure").getAsString());
        plugin.update("Text", "uo", "900", "x");
        expect("uo", "OnFailure");
        plugin.delete("Text", "do", "900");
        expect("do", "OnFailure");
        // The other author's text is unchanged after both refused calls.
        assertEquals("Hello from Riku", load("900").get(0).getAsJsonObject().get("content").getAsString());
    }
}
