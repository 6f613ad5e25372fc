/*
 * Handles the local user's friend code through the friendcode API: reading it, creating one with
 * an optional expiry, verifying another user's code, deleting it, and listing who verified it or
 * whose code was verified. Every call builds a Request with a JSON callback. codeRequest serves
 * both reading and creating a code, and done serves the calls whose answers carry nothing the
 * caller needs. The private holder classes unwrap the answer's entry field before the listener
 * sees it. requestCode checks the date locally before anything is sent.
 */
package net.talveren.asdk.api;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TreeMap;

import net.talveren.asdk.core.request.FailureListener;
import net.talveren.asdk.core.request.JsonCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * The local user's friend code: another user who verifies it becomes the owner's friend.
 */
public class FriendCode {

    /** The one format requestCode takes for an expiration date. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public interface CodeListener extends FailureListener {
        void onSuccess(Code code);
    }

    public interface SuccessListener extends FailureListener {
        void onSuccess();
    }

    public interface EntryListGetListener extends FailureListener {
        void onSuccess(int startIndex, int itemsPerPage, int totalResults, Data[] datas);
    }

    public interface OwnerGetListener extends FailureListener {
        void onSuccess(Data owner);
    }

    /** A code and its expiration date, empty when it does not expire. */
    public static class Code {
        private String code;
        private String expireTime;

        public String getCode() {
            return code;
        }

        public String getExpireTime() {
            return expireTime;
        }
    }

    public static class Data {
        private String userId;

        public String getUserId() {
            return userId;
        }
    }

    /**
     * A GET on the same path that requestCode posts to, so both answer with a single code entry.
     */
    public static void loadCode(CodeListener listener) {
        codeRequest("GET", null, listener);
    }

    /**
     * Asks for a new code expiring at expireDate (yyyy-MM-dd HH:mm:ss); a null or empty date asks
     * for one that does not expire. Returns false, sending nothing, for a date in another format.
     */
    public static boolean requestCode(String expireDate, CodeListener listener) {
        // With no date the map stays empty and a POST still goes out, asking for a code that does
        // not expire.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        if (expireDate != null && expireDate.length() > 0) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            // Strict parsing refuses out-of-range fields, such as a thirteenth month or a
            // thirtieth of February, which lenient parsing would roll over into a later date.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            // parse returns null when it fails and stops at the first character it cannot use, so
            // comparing the index with the length also refuses a valid date followed by extra
            // characters.
            if (format.parse(expireDate, position) == null || position.getIndex() != expireDate.length()) {
                return false;
            }
            // The string is sent as the caller gave it, not reformatted.
            params.put("expireTime", expireDate);
        }
        codeRequest("POST", params, listener);
        return true;
    }

    /**
     * The code goes out as the form field code, and the answer body is not used.
     */
    public static void verifyCode(String code, SuccessListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("code", code);
        done(Url.getApiEndpoint() + "/friendcode/@me/@verify", "POST", params, listener);
    }

    public static void deleteCode(SuccessListener listener) {
        done(Url.getApiEndpoint() + "/friendcode/@me", "DELETE", null, listener);
    }

    /** The users who verified the local user's code. */
    public static void loadFriends(int startIndex, int count, final EntryListGetListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));
        // Same paging parameters as the other list calls, on the @friends path.
        new Request().oauthGree(Url.getApiEndpoint() + "/friendcode/@me/@friends", "GET", params,
                null, false, new JsonCallback<DataList>(DataList.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, DataList list) {
                        // All three counters arrive as strings and are parsed; the entry array is
                        // passed on as is.
                        listener.onSuccess(Integer.parseInt(list.startIndex),
                                Integer.parseInt(list.itemsPerPage),
                                Integer.parseInt(list.totalResults), list.entry);
                    }
                });
    }

    /** The owner of the code that the local user verified. */
    public static void loadOwner(final OwnerGetListener listener) {
        new Request().oauthGree(Url.getApiEndpoint() + "/friendcode/@me/@owner", "GET", null,
                null, false, new JsonCallback<OwnerEntry>(OwnerEntry.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, OwnerEntry owner) {
                        // Only the answer's entry, the owner's Data, reaches the listener.
                        listener.onSuccess(owner.entry);
                    }
                });
    }

    /**
     * Shared by loadCode (a GET with no parameters) and requestCode (a POST with an optional
     * expireTime).
     */
    private static void codeRequest(String method, TreeMap<String, Object> params,
            final CodeListener listener) {
        new Request().oauthGree(Url.getApiEndpoint() + "/friendcode/@me", method, params, null,
                false, new JsonCallback<CodeEntry>(CodeEntry.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, CodeEntry code) {
                        listener.onSuccess(code.entry);
                    }
                });
    }

    /**
     * For calls whose answer is only an acknowledgement: it is parsed as a plain Object, set
     * aside, and onSuccess is called.
     */
    private static void done(String url, String method, TreeMap<String, Object> params,
            final SuccessListener listener) {
        new Request().oauthGree(url, method, params, null, false,
                new JsonCallback<Object>(Object.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, Object value) {
                        listener.onSuccess();
                    }
                });
    }

    /**
     * Each holder mirrors an answer that keeps its payload under entry.
     */
    private static class CodeEntry {
        Code entry;
    }

    private static class OwnerEntry {
        Data entry;
    }

    private static class DataList {
        String startIndex;
        String itemsPerPage;
        String totalResults;
        Data[] entry;
    }
}
