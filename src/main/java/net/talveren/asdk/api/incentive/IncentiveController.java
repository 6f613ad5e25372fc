/*
 * Works with incentive events on the local user's incentive endpoint, using the same URL for every
 * call and letting the HTTP method choose the action. post and put send their parameters as a JSON
 * body and get sends them as a query string, as Request.oauthGree decides by method. put and get
 * parse the answer into an IncentiveEventArray, while post hands the raw answer text through.
 */
package net.talveren.asdk.api.incentive;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.api.incentive.callback.IncentiveGetListener;
import net.talveren.asdk.api.incentive.callback.IncentivePostListener;
import net.talveren.asdk.api.incentive.callback.IncentivePutListener;
import net.talveren.asdk.api.incentive.model.IncentiveEventArray;
import net.talveren.asdk.core.request.JsonCallback;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * Sends incentive events to users, lists the local user's, and marks them delivered.
 */
public class IncentiveController {

    /** Posts one event to each user; the listener gets the server's answer as it came. */
    public static void post(List<String> userIds, int payloadType, String payload,
            final IncentivePostListener listener) {
        // Lists go into the JSON body as arrays: userIds ["10","20"], type 1 and payload "x" give
        // {"payload":"x","payloadType":1,"toUserId":["10","20"]}.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("toUserId", userIds);
        params.put("payloadType", payloadType);
        params.put("payload", payload);
        new Request().oauthGree(url(), "POST", params, null, false,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                        listener.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String response) {
                        // Failures pass the body, or the local message when there is none, as
                        // Request's handler chose it.
                        listener.onFailure(statusCode, headers, response);
                    }
                });
    }

    /** Marks the local user's events delivered; the listener gets those that were. */
    public static void put(List<String> eventIds, final IncentivePutListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("incentiveEventId", eventIds);
        // A PUT, so the id list goes as a JSON array in the body rather than in the query.
        new Request().oauthGree(url(), "PUT", params, null, false,
                new JsonCallback<IncentiveEventArray>(IncentiveEventArray.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers,
                            IncentiveEventArray array) {
                        listener.onSuccess(array);
                    }
                });
    }

    /** Lists the events sent to the local user; params are added to the query. */
    public static void get(boolean isDelivered, Map<String, String> params,
            final IncentiveGetListener listener) {
        // params must not be null, since the TreeMap copy constructor needs a map; the copy leaves
        // the caller's map untouched.
        TreeMap<String, Object> query = new TreeMap<String, Object>(params);
        // Put after the copy so it wins over any is_delivered key in params; false gives
        // is_delivered=false in the query.
        query.put("is_delivered", Boolean.toString(isDelivered));
        new Request().oauthGree(url(), "GET", query, null, false,
                new JsonCallback<IncentiveEventArray>(IncentiveEventArray.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers,
                            IncentiveEventArray array) {
                        listener.onSuccess(array);
                    }
                });
    }

    private static String url() {
        return Url.getApiEndpoint() + "/incentive/@me/@self";
    }
}
