package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/** The failure half that the SDK's listeners share. */
public interface FailureListener {
    /**
     * JsonCallback forwards both failed requests and unparsable bodies here.
     */
    void onFailure(int statusCode, HeaderIterator headers, String response);
}
