/*
 * Exposes the Authorizer calls to Unity scripts through one shared instance, and reports each
 * outcome as a success, failure or cancel message addressed by a game object name and a guid.
 * Login, direct login, logout, direct logout and upgrade each post their Authorizer call to the
 * current Unity activity's UI thread and return at once, so results arrive only through the
 * listener callbacks. For login and direct login, success is reported from the local-user update
 * rather than from onAuthorized. That update first records the plugin name, and a version built
 * from manifest meta-data, as cookies. The token, sandbox and authorized-state queries pass
 * straight through.
 */
package net.talveren.asdk.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.auth.Authorizer.AuthorizeListener;
import net.talveren.asdk.api.auth.Authorizer.LogoutListener;
import net.talveren.asdk.api.auth.Authorizer.UpdatedLocalUserListener;
import net.talveren.asdk.api.auth.Authorizer.UpgradeListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.Url;

public class AuthorizerPlugin extends UnityMessageSender {
    /**
     * Created when the class loads; with the private constructor below, getInstance always hands
     * out this one object.
     */
    private static AuthorizerPlugin plugin = new AuthorizerPlugin();
    private static final String TAG = "AuthorizerPlugin";
    /**
     * Sent as the mdName cookie once a login or direct login succeeds.
     */
    private static final String MD_NAME = "Unity";

    private AuthorizerPlugin() {}

    public static AuthorizerPlugin getInstance() {
        return plugin;
    }

    public boolean isAuthorized() {
        return Authorizer.isAuthorized();
    }

    public boolean isSandbox() {
        return Url.isSandbox();
    }

    /**
     * Leads into the same flow as login, with the same receiver and guid.
     */
    public void authorize(final String gameObjectName, final String guid) {
        login(gameObjectName, guid);
    }
    
    /**
     * Token and secret are read from Authorizer on each call; nothing is kept in this class.
     */
    public String getOAuthAccessToken() {
        return Authorizer.getOAuthAccessToken();
    }

    public String getOAuthAccessTokenSecret() {
        return Authorizer.getOAuthAccessTokenSecret();
    }

    public void login(final String gameObjectName, final String guid) {
        GLog.v(TAG, "login");
  
        // The Authorizer call is posted to the activity's UI thread, so login returns before
        // authorization starts and the caller learns the result only from the messages sent below.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
        @Override
        public void run(){
                Authorizer.authorize(
                        UnityPlayer.currentActivity,
                            new AuthorizeListener() {
                            // Left empty on purpose: Unity hears of success only from
                            // onUpdateLocalUser, after the local user has been refreshed.
                            @Override
                            public void onAuthorized() {}
                            @Override
                            public void onError() {
                                sendFailureMessage(gameObjectName, guid, null);
                            }
                            @Override
                            public void onCancel() {
                                sendCancelMessage(gameObjectName, guid, null);
                            }
                    },
                    new UpdatedLocalUserListener() {
                        @Override
                        public void onUpdateLocalUser() {   
                            GLog.v(TAG, "setOriginalCookie");
                            // Combines the two manifest values: a version "X" and revision 5 give
                            // "X Rev. 5", and a missing version key gives "null Rev. 0".
                            String versionName = getSdkVersion() + " Rev. " + getSdkRevision();
                            GLog.v(TAG, versionName);
                            // Both cookies are set before sendSuccessMessage, so they are already
                            // recorded when the success is reported.
                            GreePlatform.setOriginalCookie("mdName", MD_NAME);
                            GreePlatform.setOriginalCookie("mdVersion", versionName);
                            sendSuccessMessage(gameObjectName, guid, null);
                        }
                    }
                );
            }
        });
    }

    /**
     * Same flow as login, but user_grade is passed to Authorizer.authorize as an extra argument;
     * unlike upgrade, the grade is not checked here.
     */
    public void directLogin(final String gameObjectName, final String guid, final int user_grade) {
        GLog.v(TAG, "directLogin");
  
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
        @Override
        public void run(){
                Authorizer.authorize(
                        UnityPlayer.currentActivity,
                                new AuthorizeListener() {
                                @Override
                                public void onAuthorized() {}
                                @Override
                                public void onError() {
                                    sendFailureMessage(gameObjectName, guid, null);
                                }
                                @Override
                                public void onCancel() {
                                    sendCancelMessage(gameObjectName, guid, null);
                                }
                        },
                        new UpdatedLocalUserListener() {
                            @Override
                            public void onUpdateLocalUser()  {
                                // Repeats the cookie setup of login, so both login paths record
                                // the same name and version.
                                GLog.v(TAG, "setOriginalCookie");
                                String versionName = getSdkVersion() + " Rev. " + getSdkRevision();
                                GLog.v(TAG, versionName);
                                GreePlatform.setOriginalCookie("mdName", MD_NAME);
                                GreePlatform.setOriginalCookie("mdVersion", versionName);
                                sendSuccessMessage(gameObjectName, guid, null);
                            }
                        },
                        user_grade
                );
            }
        });
    }

    /**
     * One Authorizer.logout call carries two outcomes: the logout result goes to logoutReceiver
     * with logoutGuid, and the result of the login reported through the listeners after it goes to
     * loginReceiver with loginGuid. Unlike login, a login success here sets no cookies.
     */
    public void logout(final String logoutReceiver, final String loginReceiver, final String logoutGuid, final String loginGuid) {
        GLog.v(TAG, "logout");

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
        @Override
        public void run(){
                Authorizer.logout(
                        UnityPlayer.currentActivity,
                        new LogoutListener() {
                            @Override
                            public void onLogout() {
                                sendSuccessMessage(logoutReceiver, logoutGuid, null);
                            }
                            @Override
                            public void onError() {
                                sendFailureMessage(logoutReceiver, logoutGuid, null);
                            }
                            @Override
                            public void onCancel() {
                                sendCancelMessage(logoutReceiver, logoutGuid, null);
                            }
                    },
                    new AuthorizeListener() {
                                // As in login, success for the login part is reported from
                                // onUpdateLocalUser instead.
                                @Override
                                public void onAuthorized() {}
                                @Override
                                public void onError() {
                                    sendFailureMessage(loginReceiver, loginGuid, null);
                                }
                                @Override
                                public void onCancel() {
                                    sendCancelMessage(loginReceiver, loginGuid, null);
                                }
                    },
                    new UpdatedLocalUserListener() {
                            @Override
                            public void onUpdateLocalUser()  {
                                sendSuccessMessage(loginReceiver, loginGuid, null);
                            }
                    }
                );
            }
        });
    }

    /**
     * Reports only the logout outcome; no login listeners are passed, and the trailing false is
     * handed to Authorizer.directLogout unchanged.
     */
    public void directLogout(final String logoutReceiver, final String logoutGuid) {
        GLog.v(TAG, "directLogout");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
        @Override
        public void run(){
                Authorizer.directLogout(
                        UnityPlayer.currentActivity,
                        new LogoutListener() {
                            @Override
                            public void onLogout() {
                                sendSuccessMessage(logoutReceiver, logoutGuid, null);
                            }
                            @Override
                            public void onError() {
                                sendFailureMessage(logoutReceiver, logoutGuid, null);
                            }
                            @Override
                            public void onCancel() {
                                sendCancelMessage(logoutReceiver, logoutGuid, null);
                            }
                    },
                    false
                );
            }
        });
    }

    /**
     * Only grades 2 and 3 are accepted. Any other value fails at once on the calling thread, with
     * no UI work posted; grade 1, for example, sends "Invalid user grade: 1".
     */
    public void upgrade(final String gameObjectName, final String guid, final int grade) {
        GLog.v(TAG, "upgrade = " + grade);
        if (grade != 2 
                && grade != 3) {
            sendFailureMessage(gameObjectName, guid, "Invalid user grade: " + grade);
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
        @Override
        public void run(){
                Authorizer.upgrade(
                        UnityPlayer.currentActivity, 
                        grade,
                        new UpgradeListener() {
                            // Success waits for the local-user update, as in login, so onUpgrade
                            // itself sends nothing.
                            @Override
                            public void onUpgrade() {}
                            @Override
                            public void onError() {
                                sendFailureMessage(gameObjectName, guid, null);
                            }
                            @Override
                            public void onCancel() {
                                sendCancelMessage(gameObjectName, guid, null);
                            }
                    },
                    new UpdatedLocalUserListener() {
                        @Override
                        public void onUpdateLocalUser() {
                            sendSuccessMessage(gameObjectName, guid, null);
                        }
                    }
                );
            }
        });
      
    }

    /**
     * Reads the string meta-data "GreeUnityPluginVer" from the application's manifest. A missing
     * key, or a manifest with no meta-data at all, gives null, which becomes "null" in the version
     * name.
     */
    public String getSdkVersion(){

        // The context comes from GreeUnityApplication.getStaticContext, not from
        // UnityPlayer.currentActivity.
        Context context = GreeUnityApplication.getStaticContext();
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed for appInfo.metaData to be filled in; without that flag the
            // Bundle stays null and this method returns null.
            appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch(NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo.metaData == null ? null : appInfo.metaData.getString("GreeUnityPluginVer");
    }

    /**
     * Reads the integer meta-data "GreeUnityPluginRev". Bundle.getInt returns 0 for a missing key,
     * so the result is then "0", as it is with no meta-data at all.
     */
    public String getSdkRevision() {
        
        // Same lookup as getSdkVersion, repeated on every call rather than cached, so building one
        // version name queries the package manager twice.
        Context context = GreeUnityApplication.getStaticContext();
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch(NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(appInfo.metaData == null ? 0 : appInfo.metaData.getInt("GreeUnityPluginRev"));
    }
}
