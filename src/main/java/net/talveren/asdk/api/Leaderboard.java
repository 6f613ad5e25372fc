/*
 * Lists the application's leaderboards, reads ranked scores for a user scope and a period, and
 * posts or deletes the signed-in user's own score. Each call builds a Request with a JSON
 * callback, and a private holder class unwraps the answer before the listener sees it. getScore
 * turns the numeric scopes into a path segment and a period name through two index tables.
 * createScore and deleteScore share changeScore, which always targets the user's own score on one
 * leaderboard.
 */
package net.talveren.asdk.api;

import java.util.TreeMap;

import net.talveren.asdk.core.request.FailureListener;
import net.talveren.asdk.core.request.JsonCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * A leaderboard of the application and its scores; the fields are the JSON keys of the
 * leaderboard and score APIs.
 */
public class Leaderboard {

    public interface LeaderboardListener extends FailureListener {
        void onSuccess(int startIndex, int totalListSize, Leaderboard[] leaderboards);
    }

    public interface ScoreListener extends FailureListener {
        void onSuccess(Score[] scores);
    }

    public interface SuccessListener extends FailureListener {
        void onSuccess();
    }

    /** User scopes 0, 1, 2 and time scopes 0, 1, 2 as the server names them. */
    private static final String[] USER_SCOPES = {"@self", "@friends", "@all"};
    /**
     * Indexed directly by getScore, so both scopes must be 0, 1 or 2.
     */
    private static final String[] PERIODS = {"daily", "weekly", "total"};

    private String id;
    private String name;
    private int format;
    private String formatSuffix;
    private int formatDecimal;
    private boolean secret;
    private int sort;
    private String thumbnailUrl;

    /** One user's score, ranked within the requested scope. */
    public static class Score {
        private String id;
        private String nickname;
        private int rank;
        /**
         * A long, so scores beyond the int range fit.
         */
        private long score;

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public int getRank() {
            return rank;
        }

        public long getScore() {
            return score;
        }

        /**
         * Plain decimal digits of the raw score; the leaderboard's format, formatSuffix and
         * formatDecimal are not applied here.
         */
        public String getScoreAsString() {
            return Long.toString(score);
        }
    }

    public static void loadLeaderboards(int startIndex, int count,
            final LeaderboardListener listener) {
        // startIndex and count go as decimal strings, the same as in the other paged calls.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));
        new Request().oauthGree(Url.getApiEndpoint() + "/leaderboard/@me/@app", "GET", params,
                null, false, new JsonCallback<LeaderboardList>(LeaderboardList.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers,
                            LeaderboardList list) {
                        // Both counters arrive as strings and must hold integers, or parseInt
                        // throws inside the callback.
                        listener.onSuccess(Integer.parseInt(list.startIndex),
                                Integer.parseInt(list.totalResults), list.entry);
                    }
                });
    }

    public static void getScore(String leaderboardId, int userScope, int timeScope,
            int startIndex, int count, final ScoreListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // A timeScope or userScope outside 0 to 2 throws ArrayIndexOutOfBoundsException here,
        // before any request is built.
        params.put("period", PERIODS[timeScope]);
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));
        new Request().oauthGree(Url.getApiEndpoint() + "/score/@me/" + USER_SCOPES[userScope] + "/"
                + leaderboardId, "GET", params, null, false,
                new JsonCallback<ScoreList>(ScoreList.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers,
                            ScoreList list) {
                        // Only the entries are passed on, because ScoreList reads no paging
                        // counters.
                        listener.onSuccess(list.entry);
                    }
                });
    }

    /** The server keeps the posted score only when it beats the user's own for the sort order. */
    public static void createScore(String leaderboardId, long score, SuccessListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // The score goes out as a decimal string.
        params.put("score", Long.toString(score));
        changeScore(leaderboardId, "POST", params, listener);
    }

    public static void deleteScore(String leaderboardId, SuccessListener listener) {
        // A DELETE with no parameters on the user's own score path for that leaderboard.
        changeScore(leaderboardId, "DELETE", null, listener);
    }

    private static void changeScore(String leaderboardId, String method,
            TreeMap<String, Object> params, final SuccessListener listener) {
        new Request().oauthGree(Url.getApiEndpoint() + "/score/@me/@self/" + leaderboardId, method,
                params, null, false, new JsonCallback<Object>(Object.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, Object value) {
                        listener.onSuccess();
                    }
                });
    }

    public void loadThumbnail(IconDownloadListener listener) {
        // Uses the thumbnailUrl from the leaderboard answer; the image reaches the listener as a
        // Bitmap.
        new Request().image(thumbnailUrl, listener);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    public int getFormatDecimal() {
        return formatDecimal;
    }

    public String getFormatSuffix() {
        return formatSuffix;
    }

    public boolean isSecret() {
        return secret;
    }

    public int getSort() {
        return sort;
    }

    /**
     * Holder the leaderboard list is parsed into; the counters stay strings until onParsed parses
     * them.
     */
    private static class LeaderboardList {
        String startIndex;
        String totalResults;
        Leaderboard[] entry;
    }

    private static class ScoreList {
        Score[] entry;
    }
}
