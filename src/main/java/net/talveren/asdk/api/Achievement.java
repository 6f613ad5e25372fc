/*
 * Loads the application's achievements a page at a time and locks or unlocks one for the signed-in
 * user through the achievement API. Each call builds a Request whose JSON callback parses the
 * answer and passes it to the caller's listener. The listing is parsed into the private
 * AchievementList holder, and its string counters become ints. lock and unlock both go through
 * change, which sets the kept unlocked flag only in the success callback, so a call that does not
 * reach onParsed leaves the old state in place.
 */
package net.talveren.asdk.api;

import java.util.TreeMap;

import net.talveren.asdk.core.request.FailureListener;
import net.talveren.asdk.core.request.JsonCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * An achievement of the application and the signed-in user's state of it; the fields are the JSON
 * keys of the achievement API.
 */
public class Achievement {

    /**
     * index and totalListSize are the answer's startIndex and totalResults, parsed from strings.
     */
    public interface AchievementListUpdateListener extends FailureListener {
        void onSuccess(int index, int totalListSize, Achievement[] requestedElements);
    }

    public interface AchievementChangeListener extends FailureListener {
        void onSuccess();
    }

    private String id;
    private String name;
    private String description;
    private boolean secret;
    private int score;
    private String thumbnailUrl;
    private boolean unlocked;

    /**
     * startIndex and count go out as decimal strings in a sorted parameter map; the listener is
     * also handed to the callback as its FailureListener.
     */
    public static void loadAchievements(int startIndex, int count,
            final AchievementListUpdateListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));
        new Request().oauthGree(Url.getApiEndpoint() + "/achievement/@me/@all", "GET", params, null,
                false, new JsonCallback<AchievementList>(AchievementList.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers,
                            AchievementList list) {
                        // Both counters arrive as JSON strings and must hold integers, or parseInt
                        // throws inside the callback.
                        listener.onSuccess(Integer.parseInt(list.startIndex),
                                Integer.parseInt(list.totalResults), list.entry);
                    }
                });
    }

    /**
     * Uses the thumbnailUrl this object was filled with; the image reaches the listener as a
     * Bitmap.
     */
    public void loadThumbnail(IconDownloadListener listener) {
        new Request().image(thumbnailUrl, listener);
    }

    public void lock(AchievementChangeListener listener) {
        change("DELETE", false, listener);
    }

    public void unlock(AchievementChangeListener listener) {
        change("POST", true, listener);
    }

    /** POST unlocks, DELETE locks; the new state is kept once the server has taken it. */
    private void change(String method, final boolean state,
            final AchievementChangeListener listener) {
        // The id is appended to the path as it stands, so id a1 gives /achievement/@me/a1; no
        // parameters are sent.
        new Request().oauthGree(Url.getApiEndpoint() + "/achievement/@me/" + id, method, null,
                null, false, new JsonCallback<Object>(Object.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, Object value) {
                        // Changed only here, after the server has answered, so the local flag
                        // follows the server; the parsed body is not used.
                        unlocked = state;
                        listener.onSuccess();
                    }
                });
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSecret() {
        return secret;
    }

    public int getScore() {
        return score;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Holder the list answer is parsed into; the counters are kept as the strings they arrive as.
     */
    private static class AchievementList {
        String startIndex;
        String totalResults;
        Achievement[] entry;
    }
}
