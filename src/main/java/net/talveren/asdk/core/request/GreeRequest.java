package net.talveren.asdk.core.request;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import net.talveren.asdk.core.Injector;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;

/**
 * Fluent request builder: each setter returns this so calls chain, and request() hands the
 * collected state to the shared client.
 */
public class GreeRequest {

    /** TAG */
    private static final String TAG = GreeRequest.class.getSimpleName();

    /** request url. */
    protected String mUrl;

    /** OAuth type. */
    protected Constants.OAUTH_TYPE mOauthType = Constants.OAUTH_TYPE._3LEGGED;

    /** HTTP method type. */
    protected Constants.HTTP_METHOD mMethodType;

    /** HTTP header field. */
    protected Map<String, String> mHeaders = null;

    /** HTTP entity to send. */
    protected HttpEntity mEntity = null;

    /** whether send as sync request or not. */
    protected boolean mSync = false;

    /** instance of Gson. */
    protected Gson mGson;

    /**
     * constructor.
     * 
     * @param url request URL
     * @param methodType HTTP method
     */
    public GreeRequest(String url, Constants.HTTP_METHOD methodType) {
        mUrl = url;
        mMethodType = methodType;
        // Gson comes from the Injector, so every request shares whatever instance is bound there.
        mGson = Injector.getInstance(Gson.class);
    }

    /**
     * set OAuth type.
     */
    public GreeRequest oauth(Constants.OAUTH_TYPE oauthType) {
        this.mOauthType = oauthType;
        return this;
    }

    /**
     * set header.
     */
    public GreeRequest header(Map<String, String> header) {
        mHeaders = header;
        return this;
    }

    /**
     * set entity.
     */
    public GreeRequest entity(HttpEntity entity) {
        mEntity = entity;
        return this;
    }

    /**
     * set Sync request or not.
     * 
     * @param sync true Sync request, false not Sync request
     */
    public GreeRequest sync(boolean sync) {
        mSync = sync;
        return this;
    }

    /**
     * set parameter.
     * 
     * @param para parameters 
     */
    public GreeRequest parameter(Map<String, String> para) {
        if (para != null && !para.isEmpty()) {
            // if have parameters, set parameter as query strings.
            mUrl = mUrl + "/?" + RequestUtil.toQueryString(para);
        }
        return this;
    }

    /**
     * execute request.
     * 
     * @param converter converter to convert data format
     * @param handler callback handler
     */
    public <T> void request(IConverter<T> converter, ResponseHandler<T> handler) {
        // The checks below run in order and stop at the first failure; each reports through
        // handler.onFailure with 400 and no headers or body, so the handler must be non-null.
        GreeBaseClient httpClient = GreeHttpClientFactory.getClient();

        // GreeBaseClient is null.
        if (null == httpClient) {
            redirect2fail(handler, "client is null");
            return;
        }

        // URL is null.
        if (null == mUrl) {
            redirect2fail(handler, "url is null");
            return;
        }

        // URL to URI.
        URI uri = getUri(mUrl);
        // getUri returns null for both a malformed URL and one that cannot become a URI, so both
        // cases end here with the same message.
        if (null == uri) {
            redirect2fail(handler, "url could not convert to uri");
            return;
        }

        // execute request.
        httpClient.request(uri, mMethodType, mHeaders, mEntity, mSync, handler, converter,
                mOauthType);
    }

    /**
     * execute callback.
     * 
     * @param handler callback handler
     * @param msg message to notice
     */
    private <T> void redirect2fail(ResponseHandler<T> handler, String msg) {
        // Status 400 is used for local precondition failures too, so a handler cannot tell them
        // apart from a server 400 except by the message.
        handler.onFailure(HttpStatus.SC_BAD_REQUEST, null, null, msg);
    }

    /**
     * convert URL to URI.
     *  
     * @param url URL to convert
     * @return URI
     */
    private URI getUri(String url) {
        try {
            // Going through URL first rejects strings without a known protocol, which URI alone
            // would accept as relative.
            return new URL(url).toURI();
        } catch (URISyntaxException e) {
            RequestLogger.getInstance().e(TAG, e.getMessage());
        } catch (MalformedURLException e) {
            RequestLogger.getInstance().e(TAG, e.getMessage());
        }

        // if catch exception, return null.
        return null;
    }

    /**
     * return URL.
     * 
     * @return URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * return HTTP method type.
     * 
     * @return HTTP method type
     */
    public Constants.HTTP_METHOD getMethodType() {
        return mMethodType;
    }

    /**
     * return OAuth type.
     * 
     * @return OAuth type
     */
    public Constants.OAUTH_TYPE getOauthType() {
        return mOauthType;
    }

    /**
     * return header fields.
     * 
     * @return header fields
     */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * return entity to send.
     * 
     * @return entity
     */
    public HttpEntity getEntity() {
        return mEntity;
    }

    /**
     * return whether send as sync request or not.
     */
    public boolean isSync() {
        return mSync;
    }
}
