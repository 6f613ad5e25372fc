/*
 * Represents a platform user and its calls on the people and ignore-list APIs: loading users and
 * friends, listing or checking ignored users, fetching a thumbnail in one of several sizes, and
 * registering a nickname. User and friend lookups go through PeopleRequest with a start index and
 * a count. The ignore-list lookups share loadIgnoreList, which turns the answer's entries into
 * plain id strings. Instance methods put this user's id into the path, so they need an object the
 * server has filled in. registerNickname always targets @me and updates this object's nickname
 * only once the server answers.
 */
package net.talveren.asdk.api;

import java.util.TreeMap;

import net.talveren.asdk.core.request.FailureListener;
import net.talveren.asdk.core.request.JsonCallback;
import net.talveren.asdk.core.socialgraph.request.PeopleRequest;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * A platform user; the fields are the JSON keys of the people API.
 */
public class GreeUser {

    public interface GreeUserListener extends FailureListener {
        void onSuccess(int index, int count, GreeUser[] users);
    }

    public interface GreeIgnoredUserListener extends FailureListener {
        void onSuccess(int index, int count, String[] ignoredUserIds);
    }

    public interface RegisterNicknameListener extends FailureListener {
        void onSuccess(String newNickname);
    }

    private String id;
    private String nickname;
    private String displayName;
    private int userGrade;
    private String region;
    private String subregion;
    private String language;
    private String timezone;
    private String aboutMe;
    private String birthday;
    private String thumbnailUrl;
    private String thumbnailUrlSmall;
    private String thumbnailUrlLarge;
    private String thumbnailUrlXlarge;
    private String thumbnailUrlHuge;
    private String gender;
    private String age;
    private String bloodType;
    private String hasApp;
    private String userHash;
    private String userType;

    public static void loadUserWithId(String userId, GreeUserListener listener) {
        // The same as the three-argument form with isLimited set to false.
        loadUserWithId(userId, false, listener);
    }

    public static void loadUserWithId(String userId, boolean isLimited, GreeUserListener listener) {
        // Passes 1 and 1 in the positions where loadFriends passes startIndex and count, so it
        // asks for a page of one user.
        new PeopleRequest().getPeople(Url.getApiEndpoint() + "/people/" + userId + "/@self",
                isLimited, 1, 1, listener);
    }

    public void loadFriends(int startIndex, int count, GreeUserListener listener) {
        new PeopleRequest().getPeople(Url.getApiEndpoint() + "/people/" + id + "/@friends",
                startIndex, count, listener);
    }

    public void loadIgnoredUserIds(int startIndex, int count, GreeIgnoredUserListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));
        // startIndex and count go as decimal strings, as in the other paged calls.
        loadIgnoreList(Url.getApiEndpoint() + "/ignorelist/" + id + "/@all", params, listener);
    }

    /** Gives a list holding the user's id when this user ignores it, else an empty list. */
    public void isIgnoringUserWithId(String userId, GreeIgnoredUserListener listener) {
        // The other user's id is appended to the path, and no paging parameters are sent.
        loadIgnoreList(Url.getApiEndpoint() + "/ignorelist/" + id + "/@all/" + userId, null, listener);
    }

    private static void loadIgnoreList(String url, TreeMap<String, Object> params,
            final GreeIgnoredUserListener listener) {
        new Request().oauthGree(url, "GET", params, null, false,
                new JsonCallback<IgnoreList>(IgnoreList.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, IgnoreList list) {
                        // Keeps each entry's ignorelistId in order; an empty entry array gives an
                        // empty ids array.
                        String[] ids = new String[list.entry.length];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = list.entry[i].ignorelistId;
                        }
                        // The count the listener gets is totalResults, not the number of ids on
                        // this page.
                        listener.onSuccess(Integer.parseInt(list.startIndex),
                                Integer.parseInt(list.totalResults), ids);
                    }
                });
    }

    /** Sizes 1 small, 2 standard, 3 large, 4 xlarge, 5 huge; any other gives the standard one. */
    public void loadThumbnail(int size, IconDownloadListener listener) {
        // Slots 0 and 2 both hold the standard url, so size can index the array directly; size 3,
        // for example, picks thumbnailUrlLarge.
        String[] urls = {thumbnailUrl, thumbnailUrlSmall, thumbnailUrl, thumbnailUrlLarge,
                thumbnailUrlXlarge, thumbnailUrlHuge};
        // Sizes 0, negatives and 6 or more fall back to thumbnailUrl, and the check keeps the
        // index inside the array.
        new Request().image(size > 0 && size < urls.length ? urls[size] : thumbnailUrl, listener);
    }

    public void registerNickname(final String newNickname, final RegisterNicknameListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("nickname", newNickname);
        // A PUT on @me, so it changes the signed-in user's nickname whichever user this object
        // holds.
        new Request().oauthGree(Url.getApiEndpoint() + "/people/@me/@self", "PUT", params, null,
                false, new JsonCallback<Entry>(Entry.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, Entry entry) {
                        // The nickname stored and reported is the one in the server's answer,
                        // which can differ from newNickname.
                        nickname = entry.entry.nickname;
                        listener.onSuccess(nickname);
                    }
                });
    }

    public boolean isNicknameRegistered() {
        // Both null and empty count as not registered.
        return nickname != null && nickname.length() > 0;
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUserGrade() {
        return userGrade;
    }

    public String getRegion() {
        return region;
    }

    public String getSubregion() {
        return subregion;
    }

    public String getLanguage() {
        return language;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getBloodType() {
        return bloodType;
    }

    public String getHasApp() {
        return hasApp;
    }

    public String getUserHash() {
        return userHash;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * Holder the ignore-list answer is parsed into; the counters stay strings until onParsed
     * parses them.
     */
    private static class IgnoreList {
        String startIndex;
        String totalResults;
        IgnoredUser[] entry;
    }

    private static class IgnoredUser {
        String ignorelistId;
    }

    /**
     * Wraps the user returned by the nickname update under entry.
     */
    private static class Entry {
        GreeUser entry;
    }
}
