package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/**
 * Receives the outcome of one request; responseBody is null when no response came.
 */
public interface ResponseHandler<T> {
    void onSuccess(int statusCode, HeaderIterator headers, T response);

    void onFailure(int statusCode, HeaderIterator headers, String responseBody, String message);
}
