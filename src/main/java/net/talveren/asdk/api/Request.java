/*
 * Builds and sends OAuth-signed HTTP requests through GreeRequest. It picks a converter for the
 * answer, text or bitmap, and adapts GreeRequest's four-argument failure callback to the callers'
 * three-argument one. oauth passes a prepared entity through unchanged, while oauthGree decides
 * from the method how a parameter map travels. Every string request goes through handler, so
 * callers see the server's body when there is one and the local message otherwise.
 */
package net.talveren.asdk.api;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.BitmapConverter;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.ResponseHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * OAuth-signed requests to the platform's server.
 */
public class Request {

    /** Sends the entity as it is. */
    public void oauth(String url, String method, HttpEntity entity, Map<String, String> headers,
            boolean sync, OnResponseCallback<String> callback) {
        new GreeRequest(url, Constants.HTTP_METHOD.valueOf(method)).entity(entity).header(headers)
                .sync(sync).request(new StringConverter(), handler(callback));
    }

    /** Sends params in the query for GET and DELETE, and as a JSON body for POST and PUT. */
    public void oauthGree(String url, String method, TreeMap<String, Object> params,
            Map<String, String> headers, boolean sync, OnResponseCallback<String> callback) {
        // The method name must match a HTTP_METHOD constant exactly; Enum.valueOf throws
        // IllegalArgumentException for anything else, such as "get" in lower case.
        Constants.HTTP_METHOD methodType = Constants.HTTP_METHOD.valueOf(method);
        GreeRequest request = new GreeRequest(url, methodType).header(headers).sync(sync);
        if (params != null) {
            // Query parameters are strings, so each value goes through String.valueOf: Boolean
            // true becomes "true", and a null value becomes the text "null".
            if (methodType == Constants.HTTP_METHOD.GET || methodType == Constants.HTTP_METHOD.DELETE) {
                TreeMap<String, String> query = new TreeMap<String, String>();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    query.put(param.getKey(), String.valueOf(param.getValue()));
                }
                request.parameter(query);
            } else {
                // Any other method, such as POST or PUT, serializes the whole map with the
                // injected Gson; the TreeMap iterates keys in sorted order, so {"b":1,"a":2} is
                // written with a first.
                request.entity(new StringEntity(Injector.getInstance(Gson.class).toJson(params),
                        ContentType.APPLICATION_JSON));
            }
        }
        request.request(new StringConverter(), handler(callback));
    }

    /** Downloads an image, such as a thumbnail whose URL came in an entry. */
    public void image(String url, final IconDownloadListener listener) {
        new GreeRequest(url, Constants.HTTP_METHOD.GET).request(new BitmapConverter(),
                new ResponseHandler<Bitmap>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, Bitmap image) {
                        listener.onSuccess(image);
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers,
                            String responseBody, String message) {
                        // Same body-or-message fallback as handler, for bitmap answers.
                        listener.onFailure(statusCode, headers,
                                responseBody != null ? responseBody : message);
                    }
                });
    }

    /** A failure without a response body reports the local message instead. */
    private static ResponseHandler<String> handler(final OnResponseCallback<String> callback) {
        return new ResponseHandler<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                callback.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String responseBody,
                    String message) {
                // When responseBody is null the caller gets message instead, so the third argument
                // holds the body if there is one and the local message otherwise.
                callback.onFailure(statusCode, headers, responseBody != null ? responseBody : message);
            }
        };
    }
}
