/*
 * Connects Unity to the platform core: it initializes the platform from an XML resource, answers
 * simple queries, and signs and sends OAuth requests for Unity scripts. initialize parses the
 * configuration resource into a map. When a Unity consumer key and secret are present, it passes
 * them through Util.decryptConsumer with a digest from the context before initializing; otherwise
 * it falls back to resource-based initialization. signRequest sends response metadata as JSON in
 * its message and stores the body in a shared static map under a random UUID, which Unity then
 * fetches once with getResponse. Platform arguments are kept on the instance and forwarded to the
 * GreeReceiver object.
 */
package net.talveren.asdk.unity;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Util;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GreePlatformPlugin extends UnityMessageSender {
    private static GreePlatformPlugin plugin = new GreePlatformPlugin();
    private static String TAG = "GreePlatformPlugin";
    /**
     * Bodies keyed by UUID. Entries are added in request callbacks and removed only by
     * getResponse, so a body that Unity never fetches stays in the map.
     */
    private static Map<String, String> response = new ConcurrentHashMap<String, String>();

    /**
     * Last value given to setPlatformArgs; null until then.
     */
    private JSONObject mArgs = null;
    
    private GreePlatformPlugin() {}

    public static GreePlatformPlugin getInstance() {
        return plugin;
    }

    public void initialize(final Context context) {

        GLog.v(TAG, "initialize");
        // Used only on the key-and-secret path; the fallback initialize calls take no such flag.
        final boolean debug = true;
        
        int resourceId = RR.xml("gree_platform_configuration");

        TreeMap<String, Object> configuration = new TreeMap<String, Object>();

        // There are three outcomes. If the parse fails, the platform is initialized from the
        // resource. If the parse works but the key or secret is missing, it uses the same fallback
        // and logs an error. If both are present, it initializes with the processed key and secret
        // plus the whole parsed map.
        if (loadPlatformConfiguration(resourceId, configuration)) {
            if (!configuration.containsKey("unityConsumerKey") || !configuration.containsKey("unityConsumerSecret")) {
                GLog.e(TAG, "consumer key and seret from Unity GUI not found.");
                GreePlatform.initialize(context, resourceId, null);
            } else {
                String unityConsumerKey = (String)configuration.get("unityConsumerKey");
                String unityConsumerSecret = (String)configuration.get("unityConsumerSecret");

                byte[] sDigest = Util.getScrambleDigest(context);
                // Read from the same parsed map; null if the resource has no applicationId
                // element.
                String appId = (String)configuration.get("applicationId");

                String unencryptedConsumerKey = Util.decryptConsumer(sDigest, unityConsumerKey);
                String unencryptedConsumerSecret = Util.decryptConsumer(sDigest, unityConsumerSecret);

                GreePlatform.initializeWithUnencryptedConsumerKeyAndSecret(context,
                                                                    appId,
                                                                    unencryptedConsumerKey,
                                                                    unencryptedConsumerSecret,
                                                                    configuration,
                                                                    debug);
            }
        } else {
            GLog.e(TAG, "gree_platform_configuration can not be loaded.");
            GreePlatform.initialize(context, resourceId, null);
        }
    }

    /**
     * Walks the pull events, remembering the latest start-tag name and storing each text event
     * under it, so <applicationId>abc</applicationId> becomes applicationId=abc. Values are
     * strings, and a repeated tag name overwrites the earlier value.
     */
    private boolean loadPlatformConfiguration(final int resourceId, TreeMap<String, Object> configuration) {
        boolean result = false;
        Context context = GreeUnityApplication.getStaticContext();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        if (parser != null) {
            String attrKey = null;
            try {
                int eventType = parser.getEventType();
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        attrKey = parser.getName();
                    } else if (parser.getEventType() == XmlPullParser.TEXT) {
                        configuration.put(attrKey, parser.getText());
                    }
                    parser.next();
                    eventType = parser.getEventType();
                }
                // Reached only if the whole document was read without an exception; an exception
                // leaves result false but keeps the entries already stored.
                result = true;
            } catch (Exception e) {
            }
            parser.close();
        }
        // Added whatever the parse outcome, and after parsing, so this Boolean replaces any value
        // for the key taken from the XML.
        configuration.put("suppressNotificationBoardAutoStart", true);
        return result; 
    }

    /**
     * Converts the local user with UserPlugin.toHashMap and serializes that map with Gson, so
     * Unity receives a JSON string.
     */
    public String getLocalUser() {
        GLog.v(TAG, "getLocalUser");
        GreeUser user = GreePlatform.getLocalUser();
        HashMap<String, Object> userMap = UserPlugin.toHashMap(user);
        Gson gson = new Gson();
        String json = gson.toJson(userMap);
        return json;
    }

    public String getApplicationId() {
        return Core.getAppId();
    }

    public String getAppVersion() {
        return GreePlatform.getAppVersion();
    }

    public String getSdkVersion() {
        return GreePlatform.getSdkVersion();
    }
    
    public String getSdkBuild() {
        return GreePlatform.getSdkBuild();
    }
    
    
    /**
     * requestParam must be a JSON object; each key becomes a form field, with its value read as a
     * string, so {"a":1} sends a=1. When options is non-empty, it is a JSON object of header names
     * to values; null or "" means no extra headers. Invalid JSON in either is logged, and then no
     * request is made and no message sent.
     */
    public void signRequest(final String gameObjectName, final String guid, final String endPoint, final String requestMethod, final String requestParam, final String options) {
        GLog.v(TAG, "signRequest");
        try {

            JSONObject jsonObject = new JSONObject(requestParam);    
            HttpEntity entity = null;
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            @SuppressWarnings("rawtypes")
            Iterator keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                params.add(new BasicNameValuePair(key, jsonObject.getString(key)));
            }
            entity = new UrlEncodedFormEntity(params);
            
            Map<String, String> headers = null;
            if (options != null && options.compareTo("") != 0) {
                headers = new HashMap<String, String>();
                JSONObject joHeaders = new JSONObject(options);
                @SuppressWarnings("rawtypes")
                Iterator iterator = joHeaders.keys();
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    headers.put(key, joHeaders.getString(key));
                }
            }


            new Request().oauth(endPoint, requestMethod, entity, headers, false, new OnResponseCallback<String>(){

                @Override
                public void onSuccess(int responseCode, HeaderIterator headerIterator, String responseBody) {
                    // The body is not put in the message; only its UUID travels, under the JSON
                    // key guid.
                    String uuid = UUID.randomUUID().toString();
                    response.put(uuid, responseBody);
                    sendSuccessMessage(gameObjectName, guid, createResponseJSON(responseCode, headerIterator, uuid));
                }

                @Override
                public void onFailure(int responseCode, HeaderIterator headerIterator, String responseBody) {
                    String uuid = UUID.randomUUID().toString();
                    
                    if (responseBody != null) {
                        response.put(uuid, responseBody);
                        GLog.w(TAG, "Request Failure with a response.");
                    } else {
                        // A missing body is stored as an empty string, so getResponse still finds
                        // an entry for the UUID.
                        response.put(uuid, "");
                        GLog.w(TAG, "Request Failure.");
                    }
                    
                    sendFailureMessage(gameObjectName, guid, createResponseJSON(responseCode, headerIterator, uuid));
                }

            });
            
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (UnsupportedEncodingException e) {
            GLog.printStackTrace(TAG, e);
        }
        
    }
    
    
    /**
     * Older form without options; it sends no extra headers.
     */
    @Deprecated
    public void signRequest(String gameObjectName, String guid, String endPoint, String requestMethod, String requestParam) {
        signRequest(gameObjectName, guid, endPoint, requestMethod, requestParam, null);
    }
    
    /**
     * Each body is returned once: reading removes the entry, so a second call with the same UUID
     * logs an error and returns null.
     */
    public String getResponse(String uuid) {
        String result = null;
        if (response.containsKey(uuid)) {
            result = response.remove(uuid);
        } else {
            GLog.e(TAG, "Not found response specified by uuid");
        }
        return result;
    }
    

    /**
     * Builds {"responseCode":…, "guid":uuid, "headers":{…}}, where guid holds the storage UUID and
     * not the caller's guid. Headers with a repeated name keep only the last value, because put
     * overwrites.
     */
    private String createResponseJSON(int responseCode, HeaderIterator headerIterator, String uuid) {
        
        JSONObject joHeaders = new JSONObject();
        if (headerIterator != null) {
            try {
                while (headerIterator.hasNext()) {
                    Header header = headerIterator.nextHeader();
                    joHeaders.put(header.getName(), header.getValue());
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
            
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("responseCode", responseCode);
        map.put("guid", uuid);
        map.put("headers", joHeaders);
        JSONObject joResponse = new JSONObject(map);
            
        return joResponse.toString();
    }
    
    /**
     * jsonObject must not be null. It is stored and at once sent as text to the
     * OnRequestAttributeReceived method of the GreeReceiver object.
     */
    public void setPlatformArgs(JSONObject jsonObject){
        mArgs = jsonObject;
        UnityPlayer.UnitySendMessage("GreeReceiver", "OnRequestAttributeReceived", mArgs.toString());
    }

    public String getPlatformArgs(){

        // Returns the URL-decoded JSON text, or "" before any arguments are set; the decoding also
        // turns each + into a space.
        return mArgs !=  null ? URLDecoder.decode(mArgs.toString()) : "";
    }
}
