/*
 * Signs the user in by posting a 2-legged OAuth request for an access token, storing the returned
 * token pair in static fields, then loading the "@me" user as the platform's local user. Sign-in,
 * upgrade and the sign-in half of logout all go through signIn, which differs only in whether a
 * user_grade form field is sent. Any failure along the way logs, clears the whole session and
 * calls onError, so a failed user load does not leave the token set. The token pair is shared
 * process-wide and read through the getters.
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs the user in (an access token from the server, then the local user), and out.
 */
public class Authorizer {

    private static final String TAG = "Authorizer";

    /**
     * Volatile so that a sign-in finished on a callback thread is seen by readers on other
     * threads; a non-null token is what isAuthorized tests.
     */
    private static volatile String sToken;
    private static volatile String sTokenSecret;

    public interface AuthorizeListener {
        void onAuthorized();

        void onError();

        void onCancel();
    }

    public interface LogoutListener {
        void onLogout();

        void onError();

        void onCancel();
    }

    public interface UpdatedLocalUserListener {
        void onUpdateLocalUser();
    }

    public interface UpgradeListener {
        void onUpgrade();

        void onError();

        void onCancel();
    }

    public static boolean isAuthorized() {
        return sToken != null;
    }

    public static String getOAuthAccessToken() {
        return sToken;
    }

    public static String getOAuthAccessTokenSecret() {
        return sTokenSecret;
    }

    /** Forgets the token and the local user. */
    public static void clearSession() {
        sToken = null;
        sTokenSecret = null;
        GreePlatform.setLocalUser(null);
    }

    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener) {
        // A null grade leaves user_grade out of the form.
        signIn(null, listener, updatedListener);
    }

    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener, int userGrade) {
        signIn(userGrade, listener, updatedListener);
    }

    /** Signs in again with the new grade. */
    public static void upgrade(Activity activity, int userGrade, final UpgradeListener listener,
            UpdatedLocalUserListener updatedListener) {
        // Maps the sign-in outcome onto the upgrade listener's callbacks one to one.
        signIn(userGrade, new AuthorizeListener() {
            @Override
            public void onAuthorized() {
                listener.onUpgrade();
            }

            @Override
            public void onError() {
                listener.onError();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        }, updatedListener);
    }

    /** Forgets the session, then signs in again with the given listeners. */
    public static void logout(Activity activity, LogoutListener logoutListener,
            AuthorizeListener authorizeListener, UpdatedLocalUserListener updatedListener) {
        // Logout finishes synchronously, so onLogout runs before the new sign-in request is
        // started.
        directLogout(activity, logoutListener, false);
        authorize(activity, authorizeListener, updatedListener);
    }

    public static void directLogout(Activity activity, LogoutListener listener, boolean withDialog) {
        clearSession();
        listener.onLogout();
    }

    private static void signIn(Integer userGrade, final AuthorizeListener listener,
            final UpdatedLocalUserListener updatedListener) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        if (userGrade != null) {
            form.add(new BasicNameValuePair("user_grade", userGrade.toString()));
        }
        GreeRequest request = new GreeRequest(Url.getServerUrl() + "/oauth/access_token",
                Constants.HTTP_METHOD.POST).oauth(Constants.OAUTH_TYPE._2LEGGED);
        try {
            // UTF-8 is always supported, so the checked exception cannot occur in practice and is
            // rethrown unchecked.
            request.entity(new UrlEncodedFormEntity(form, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        request.request(new StringConverter(), new ResponseHandler<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                String token = null;
                String secret = null;
                // The body is form-encoded: "oauth_token=abc&oauth_token_secret=xyz" yields token
                // abc and secret xyz, and any other pairs are ignored.
                for (NameValuePair pair : URLEncodedUtils.parse(body, java.nio.charset.Charset.forName("UTF-8"))) {
                    if ("oauth_token".equals(pair.getName())) {
                        token = pair.getValue();
                    } else if ("oauth_token_secret".equals(pair.getName())) {
                        secret = pair.getValue();
                    }
                }
                // Both values are required; a body carrying only one of them counts as a failure.
                if (token == null || secret == null) {
                    fail("no access token in " + body);
                    return;
                }
                // The secret is written before the token, so a thread that reads the volatile
                // token as non-null also sees the secret written before it.
                sTokenSecret = secret;
                sToken = token;
                GreeUser.loadUserWithId("@me", new GreeUser.GreeUserListener() {
                    @Override
                    public void onSuccess(int index, int count, GreeUser[] users) {
                        if (users == null || users.length == 0) {
                            fail("no local user");
                            return;
                        }
                        // The first user of the answer becomes the local user before onAuthorized
                        // runs; updatedListener, when given, is called after it.
                        GreePlatform.setLocalUser(users[0]);
                        listener.onAuthorized();
                        if (updatedListener != null) {
                            updatedListener.onUpdateLocalUser();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String response) {
                        fail(statusCode + " " + response);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String responseBody,
                    String message) {
                fail(statusCode + " " + message);
            }

            // Shared end of every failure path: the log, clearing the token pair and local user,
            // then onError; signIn itself never calls onCancel.
            private void fail(String why) {
                GLog.e(TAG, "sign-in failed: " + why);
                clearSession();
                listener.onError();
            }
        });
    }
}
