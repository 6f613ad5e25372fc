/*
 * Tests the leaderboard plugin against the seeded server: listing leaderboards, creating and
 * deleting the local user's score, loading scores by scope with ranks, icons, time scopes and
 * unknown ids. The ranks helper reduces a score list to userId:rank:formattedvalue, so one assert
 * shows the order, shared ranks and formatting at once. Leaderboard 1 formats with a pts suffix
 * and ranks higher values first. Leaderboard 2, Best Time, ranks lower values first and keeps the
 * better score.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;

public class LeaderboardPluginTest extends UnityTestCase {

    private final LeaderboardPlugin plugin = LeaderboardPlugin.getInstance();

    @Test
    public void loadLeaderboards() {
        signIn();
        plugin.loadLeaderboards("Lb", "l", 1, 10);
        JsonArray all = expect("l", "OnSuccess").getAsJsonArray();
        assertEquals(2, all.size());
        // The second leaderboard carries its display format: the sec suffix, two decimals and sort
        // order 1.
        JsonObject time = all.get(1).getAsJsonObject();
        assertEquals("Best Time", time.get("title").getAsString());
        assertEquals("sec", time.get("formatSuffix").getAsString());
        assertEquals(2, time.get("formatDecimal").getAsInt());
        assertEquals(1, time.get("sortOrder").getAsInt());
    }

    @Test
    public void createScoreThenLoadItRanked() {
        signIn();
        plugin.createScore("Lb", "c", "1", 700);
        expect("c", "OnSuccess");
        plugin.loadMyScores("Lb", "m", "1", 2);
        // My scores hold only user 1's 700, at rank 1.
        assertEquals("[1:1:700 pts]", ranks("m"));
        plugin.loadFriendsScores("Lb", "f", "1");
        // Friends' scores rank 700 first, ahead of users 2 and 3 with 500 and 300.
        assertEquals("[1:1:700 pts, 2:2:500 pts, 3:3:300 pts]", ranks("f"));
        plugin.loadAllScores("Lb", "a", "1");
        // All scores add user 5's 900, which pushes 700 to rank 2.
        assertEquals("[5:1:900 pts, 1:2:700 pts, 2:3:500 pts, 3:4:300 pts]", ranks("a"));
        // These arguments return the local user's own entry with its raw value and an empty
        // nickname.
        plugin.loadScores("Lb", "s", "1", 2, 2, 2, 1);
        JsonObject mine = expect("s", "OnSuccess").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("1", mine.get("leaderboardID").getAsString());
        assertEquals(700, mine.get("value").getAsLong());
        assertEquals("", mine.get("nickname").getAsString());
    }

    @Test
    public void deleteScoreGoneFromNextLoad() {
        signIn();
        plugin.createScore("Lb", "c", "1", 700);
        expect("c", "OnSuccess");
        plugin.deleteScore("Lb", "d", "1");
        expect("d", "OnSuccess");
        plugin.loadAllScores("Lb", "a", "1");
        // With the score deleted, the seeded ranks close up and 500 moves back to rank 2.
        assertEquals("[5:1:900 pts, 2:2:500 pts, 3:3:300 pts]", ranks("a"));
    }

    @Test
    public void loadIconUncachedAndCachedThenGetIconOnce() {
        signIn();
        // a page without leaderboard 1 leaves it out of the cache
        plugin.loadLeaderboards("Lb", "p", 2, 1);
        expect("p", "OnSuccess");
        // The thumbnail load and the icon load each answer with a uuid for bytes held by the
        // plugin, and both give images of the same length.
        plugin.loadThumbnail("Lb", "t", "1");
        String first = expect("t", "OnSuccess").getAsString();
        plugin.loadIcon("Lb", "i", "1");
        String second = expect("i", "OnSuccess").getAsString();
        byte[] png = plugin.getIcon(first);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(png.length, plugin.getIcon(second).length);
        // Each uuid is good for one getIcon only.
        assertNull(plugin.getIcon(first));
    }

    @Test
    public void sortOrderDecidesRankAndWhichScoreIsKept() {
        signIn();
        // Best Time ranks lower first; its format is not 0, so the value is the plain number
        plugin.createScore("Lb", "c1", "2", 5000);
        expect("c1", "OnSuccess");
        plugin.loadAllScores("Lb", "a1", "2");
        // 5000 ranks below user 4's 4200 because lower is better on this board.
        assertEquals("[4:1:4200, 1:2:5000]", ranks("a1"));
        // 3000 beats the kept 5000 and replaces it, while 6000 is worse and is not kept, so user 1
        // leads with 3000.
        plugin.createScore("Lb", "c2", "2", 3000);
        expect("c2", "OnSuccess");
        plugin.createScore("Lb", "c3", "2", 6000);
        expect("c3", "OnSuccess");
        plugin.loadAllScores("Lb", "a2", "2");
        assertEquals("[1:1:3000, 4:2:4200]", ranks("a2"));
        // an equal score shares the rank
        plugin.createScore("Lb", "c4", "1", 500);
        expect("c4", "OnSuccess");
        plugin.loadFriendsScores("Lb", "f", "1");
        // The two 500s share rank 1, and the next score takes rank 3, not 2.
        assertEquals("[1:1:500 pts, 2:1:500 pts, 3:3:300 pts]", ranks("f"));
    }

    @Test
    public void timeScopeLeavesOutOlderScores() {
        signIn();
        // User 5's 900, present in loadAllScores, is missing under both time scopes 0 and 1, so it
        // lies outside them.
        plugin.loadScores("Lb", "d", "1", 2, 0, 1, 10);
        assertEquals("[2:1:500 pts, 3:2:300 pts]", ranks("d"));
        plugin.loadScores("Lb", "w", "1", 2, 1, 1, 10);
        assertEquals("[2:1:500 pts, 3:2:300 pts]", ranks("w"));
    }

    @Test
    public void unknownLeaderboardFails() {
        signIn();
        plugin.loadAllScores("Lb", "x", "99");
        // Score loads pass the server's error body through, while the thumbnail fails with the
        // plugin's own message.
        assertEquals("{\"error\":\"unknown leaderboard\"}", expect("x", "OnFailure").getAsString());
        plugin.createScore("Lb", "y", "99", 1);
        expect("y", "OnFailure");
        plugin.loadThumbnail("Lb", "z", "99");
        assertEquals("Leaderboard not found", expect("z", "OnFailure").getAsString());
    }

    /** The scores of a load as userId:rank:formattedvalue. */
    private String ranks(String guid) {
        StringBuilder s = new StringBuilder("[");
        for (JsonElement e : expect(guid, "OnSuccess").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            // The separator goes before every item but the first, detected by the builder holding
            // more than the opening bracket.
            s.append(s.length() > 1 ? ", " : "").append(o.get("userId").getAsString()).append(':')
                    .append(o.get("rank").getAsInt()).append(':').append(o.get("formattedvalue").getAsString());
        }
        return s.append(']').toString();
    }
}
