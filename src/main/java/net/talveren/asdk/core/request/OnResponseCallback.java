/*
 * onSuccess receives a typed response, and onFailure receives the status, headers and a text
 * describing the failure.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

public interface OnResponseCallback<T> {
    void onSuccess(int statusCode, HeaderIterator headers, T response);

    void onFailure(int statusCode, HeaderIterator headers, String response);
}
