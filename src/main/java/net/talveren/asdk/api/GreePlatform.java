/*
 * Starts the platform from a configuration XML resource or from keys given directly, holds the
 * signed-in user for the session, and passes task events on to registered listeners. initialize
 * flattens the XML into a map of element names to text and merges the caller's options over it. It
 * then calls initializeWithUnencryptedConsumerKeyAndSecret, which sets the debug flag, initializes
 * Core, installs a new GreeBaseClient and clears the session, in that order. setOriginalCookie
 * depends on that installed client and does nothing when the factory returns none. The singleton
 * holds the listener list, and the local user is a static volatile field.
 */
package net.talveren.asdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.GreeBaseClient;
import net.talveren.asdk.core.request.GreeHttpClientFactory;

import org.xmlpull.v1.XmlPullParser;

/**
 * The platform's start, its session's local user, and the task events of its dialogs.
 */
public class GreePlatform {

    private static final String TAG = "GreePlatform";
    private static final String SDK_VERSION = "3.0.0";
    private static final String SDK_BUILD = "1";

    /**
     * Created eagerly; instance() returns this one object.
     */
    private static final GreePlatform sInstance = new GreePlatform();
    /**
     * volatile, so a user set on one thread is seen by readers on other threads; null until
     * setLocalUser is called.
     */
    private static volatile GreeUser sLocalUser;

    /**
     * Copy-on-write, so listeners can register or unregister while notifyTaskEvent is looping;
     * each loop runs over a snapshot.
     */
    private final List<GreePlatformListener.TaskEventListener> mTaskEventListeners = new CopyOnWriteArrayList<GreePlatformListener.TaskEventListener>();

    public static GreePlatform instance() {
        return sInstance;
    }

    /**
     * Reads the configuration XML (each element's text under its name), lets options override
     * it, and starts with its applicationId, consumerKey and consumerSecret. Debug output is on
     * unless developmentMode is production.
     */
    public static void initialize(Context context, int resourceId, TreeMap<String, Object> options) {
        TreeMap<String, Object> configuration = new TreeMap<String, Object>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            // Text is stored under the most recent start tag, so <consumerKey>abc</consumerKey>
            // puts consumerKey=abc into the map.
            String name = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (type == XmlPullParser.TEXT) {
                    configuration.put(name, parser.getText());
                }
            }
        } catch (Exception e) {
            // A read failure is only logged; whatever was read up to that point is kept, and
            // initialization goes on.
            GLog.printStackTrace(TAG, e);
        } finally {
            parser.close();
        }
        if (options != null) {
            // Options replace XML values that have the same key.
            configuration.putAll(options);
        }
        // Missing keys reach the next step as null, and the casts expect String values. Any
        // developmentMode other than exactly production, absent included, turns debug on.
        initializeWithUnencryptedConsumerKeyAndSecret(context,
                (String) configuration.get("applicationId"), (String) configuration.get("consumerKey"),
                (String) configuration.get("consumerSecret"), configuration,
                !"production".equals(configuration.get("developmentMode")));
    }

    public static void initializeWithUnencryptedConsumerKeyAndSecret(Context context, String appId,
            String consumerKey, String consumerSecret, TreeMap<String, Object> configuration,
            boolean debug) {
        GLog.setDebug(debug);
        Core.initialize(context, appId, consumerKey, consumerSecret, configuration);
        GreeHttpClientFactory.setClient(new GreeBaseClient());
        Authorizer.clearSession();
        GLog.i(TAG, "initialized application " + appId);
    }

    public static GreeUser getLocalUser() {
        return sLocalUser;
    }

    public static void setLocalUser(GreeUser user) {
        sLocalUser = user;
    }

    /** The versionName of the application's package. */
    public static String getAppVersion() {
        // Takes its context from Core, so it needs initialization to have run.
        Context context = Core.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GLog.printStackTrace(TAG, e);
            // Returns null, after logging, if the package cannot be found.
            return null;
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getSdkBuild() {
        return SDK_BUILD;
    }

    /** A cookie that goes with every request from now on. */
    public static void setOriginalCookie(String name, String value) {
        // Sets the cookie on the client the factory currently holds; a client installed later does
        // not get it.
        GreeBaseClient client = GreeHttpClientFactory.getClient();
        if (client != null) {
            client.setCookie(name, value);
        }
    }

    public void registerTaskEventListener(GreePlatformListener.TaskEventListener listener) {
        mTaskEventListeners.add(listener);
    }

    public void unRegisterTaskEventListener(GreePlatformListener.TaskEventListener listener) {
        mTaskEventListeners.remove(listener);
    }

    /** Sends the task event {"classType": classType, "eventType": eventType} to every listener. */
    public void notifyTaskEvent(int classType, int eventType) {
        // A new map for each event, but the same instance goes to every listener in turn, so a
        // change made by one listener is seen by the ones after it.
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("classType", classType);
        event.put("eventType", eventType);
        for (GreePlatformListener.TaskEventListener listener : mTaskEventListeners) {
            listener.onEvent(event);
        }
    }
}
