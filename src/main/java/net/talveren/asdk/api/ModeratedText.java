/*
 * Reads, creates, updates and deletes moderated texts through the moderation endpoint, and each
 * call sends one OAuth-signed request through Request.oauthGree. Static calls that yield texts go
 * through load, which parses the answer's entry array and hands it to the listener. Instance calls
 * go through done, which targets this text's id and reports only success or failure. Instances are
 * filled from the JSON answer, so delete and update need a textId set by an earlier load or
 * create.
 */
package net.talveren.asdk.api;

import android.text.TextUtils;

import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.FailureListener;
import net.talveren.asdk.core.request.JsonCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * A text of the application that the platform moderates; the fields are the JSON keys of the
 * moderation API.
 */
public class ModeratedText {

    private static final String TAG = "ModeratedText";

    public interface ModeratedTextListener extends FailureListener {
        void onSuccess(ModeratedText[] moderatedTextList);
    }

    public interface SuccessListener extends FailureListener {
        void onSuccess();
    }

    private String textId;
    private String appId;
    private String authorId;
    private String content;
    private String status;

    public static void create(String text, ModeratedTextListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("content", text);
        // POST with no id in the path; the content goes as a JSON body such as {"content":"hi"},
        // and the created text comes back as the answer's entry array.
        load(url(null), "POST", params, listener);
    }

    /** The texts of the ids that exist, in the order asked. */
    public static void loadFromIds(String[] textIds, ModeratedTextListener listener) {
        // Ids are joined by commas into the path, so {"a","b"} sends a GET to
        // .../moderation/@app/a,b.
        load(url(TextUtils.join(",", textIds)), "GET", null, listener);
    }

    public static void logTextInfo(ModeratedText[] texts) {
        for (ModeratedText text : texts) {
            GLog.d(TAG, "textId:" + text.textId + " appId:" + text.appId + " authorId:"
                    + text.authorId + " status:" + text.status + " content:" + text.content);
        }
    }

    public void delete(SuccessListener listener) {
        done("DELETE", null, listener);
    }

    /** Replaces the content; the text goes back to moderation. */
    public void update(String newContent, SuccessListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("content", newContent);
        done("PUT", params, listener);
    }

    public String getTextId() {
        return textId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }

    private static String url(String ids) {
        // A null ids gives the collection path endpoint + "/moderation/@app"; otherwise the ids
        // follow one more slash.
        return Url.getApiEndpoint() + "/moderation/@app" + (ids == null ? "" : "/" + ids);
    }

    private static void load(String url, String method, TreeMap<String, Object> params,
            final ModeratedTextListener listener) {
        new Request().oauthGree(url, method, params, null, false,
                new JsonCallback<TextList>(TextList.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, TextList list) {
                        listener.onSuccess(list.entry);
                    }
                });
    }

    private void done(String method, TreeMap<String, Object> params, final SuccessListener listener) {
        // Uses this instance's textId in the path, so the id must have been set from a server
        // answer; the answer body is parsed as Object and ignored.
        new Request().oauthGree(url(textId), method, params, null, false,
                new JsonCallback<Object>(Object.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, Object value) {
                        listener.onSuccess();
                    }
                });
    }

    private static class TextList {
        ModeratedText[] entry;
    }
}
