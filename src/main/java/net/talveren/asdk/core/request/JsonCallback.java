/*
 * Receives the body as a string and parses it with the shared Gson into mType; a parse error and a
 * failed request both go to the listener's onFailure. Subclasses handle only the parsed value, in
 * onParsed.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.Injector;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.HeaderIterator;

/**
 * Parses a successful response into type T; a body that does not parse, and a failed request,
 * go to the listener's onFailure.
 */
public abstract class JsonCallback<T> implements OnResponseCallback<String> {

    private final Class<T> mType;
    private final FailureListener mListener;

    public JsonCallback(Class<T> type, FailureListener listener) {
        mType = type;
        mListener = listener;
    }

    protected abstract void onParsed(int statusCode, HeaderIterator headers, T value);

    @Override
    public void onSuccess(int statusCode, HeaderIterator headers, String body) {
        T value;
        try {
            // Gson reports malformed JSON or a type mismatch with runtime exceptions, which the
            // catch turns into a failure.
            value = Injector.getInstance(Gson.class).fromJson(body, mType);
        } catch (RuntimeException e) {
            // Keeps the success status, e.g. 200, and the message joins the exception text and the
            // raw body.
            onFailure(statusCode, headers, e.toString() + ":" + body);
            return;
        }
        onParsed(statusCode, headers, value);
    }

    @Override
    public void onFailure(int statusCode, HeaderIterator headers, String response) {
        // With a null listener, failures are dropped without a trace.
        if (mListener != null) {
            mListener.onFailure(statusCode, headers, response);
        }
    }
}
