/*
 * Holds the platform's context, app id, consumer credentials and configuration in static fields
 * that initialize overwrites together. Every getter returns the last stored value, so all of them
 * return null until initialize has run. The request client reads the consumer key and secret from
 * here when it signs each request.
 */
package net.talveren.asdk.core;

import android.content.Context;

import java.util.TreeMap;

/**
 * The platform's settings, as initialize sets them.
 */
public class Core {

    private static Context sContext;
    private static String sAppId;
    private static String sConsumerKey;
    private static String sConsumerSecret;
    private static TreeMap<String, Object> sConfiguration = new TreeMap<String, Object>();

    public static void initialize(Context context, String appId, String consumerKey,
            String consumerSecret, TreeMap<String, Object> configuration) {
        sContext = context;
        sAppId = appId;
        sConsumerKey = consumerKey;
        sConsumerSecret = consumerSecret;
        // A null configuration becomes an empty map, so get never has to check the map itself for
        // null.
        sConfiguration = configuration != null ? configuration : new TreeMap<String, Object>();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static String getConsumerKey() {
        return sConsumerKey;
    }

    public static String getConsumerSecret() {
        return sConsumerSecret;
    }

    /** A configuration value as a string, or null when it is not set. */
    public static String get(String key) {
        Object value = sConfiguration.get(key);
        // A value that is not a string comes back through toString, e.g. an Integer 3 gives "3"; a
        // null key makes the TreeMap throw NullPointerException.
        return value != null ? value.toString() : null;
    }
}
