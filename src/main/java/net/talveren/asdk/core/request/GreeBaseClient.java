/*
 * Sends HTTP requests through one pooled client, either on the caller's thread or on a thread
 * pool. request wraps execute in a task. execute builds the request, copies the caller's headers,
 * adds a Cookie header from the shared map and an OAuth Authorization header from authorization,
 * then reads the status and body and calls the handler's onSuccess or onFailure. authorization
 * signs with the consumer secret from Core and, for three-legged calls, with the access token
 * secret from Authorizer, and pct does every encoding step.
 */
package net.talveren.asdk.core.request;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The shared HTTP client: signs each request with OAuth 1.0 (HMAC-SHA1), sends the original
 * cookies, and hands the outcome to the handler, on a worker thread unless sync is set.
 */
public class GreeBaseClient {

    private static final String TAG = "GreeBaseClient";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Plain HTTP only: the SSL socket factory of this HttpClient clashes with the legacy
     * org.apache.http classes of the Android runtime.
     */
    private final CloseableHttpClient mClient = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
                    .<ConnectionSocketFactory> create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
            .build();
    /**
     * A cached pool reuses idle threads and creates new ones when all are busy, so async requests
     * do not wait behind each other.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Every request of this client reads this map; ConcurrentHashMap lets setCookie run while
     * worker threads read it, and it rejects null names or values.
     */
    private final Map<String, String> mCookies = new ConcurrentHashMap<String, String>();

    public void setCookie(String name, String value) {
        mCookies.put(name, value);
    }

    public <T> void request(final URI uri, final Constants.HTTP_METHOD method,
            final Map<String, String> headers, final HttpEntity entity, boolean sync,
            final ResponseHandler<T> handler, final IConverter<T> converter,
            final Constants.OAUTH_TYPE oauthType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                execute(uri, method, headers, entity, handler, converter, oauthType);
            }
        };
        // With sync, the whole exchange, handler calls included, runs on the caller's thread and
        // blocks it; otherwise request returns at once and the handler runs on a pool thread.
        if (sync) {
            task.run();
        } else {
            mExecutor.execute(task);
        }
    }

    private <T> void execute(URI uri, Constants.HTTP_METHOD method, Map<String, String> headers,
            HttpEntity entity, ResponseHandler<T> handler, IConverter<T> converter,
            Constants.OAUTH_TYPE oauthType) {
        HttpRequestBase request;
        // GET, and any method not listed, builds an HttpGet.
        switch (method) {
            case POST:
                request = new HttpPost(uri);
                break;
            case PUT:
                request = new HttpPut(uri);
                break;
            case DELETE:
                request = new HttpDelete(uri);
                break;
            default:
                request = new HttpGet(uri);
                break;
        }
        // Only POST and PUT carry a body; an entity passed with GET or DELETE is neither sent nor
        // signed.
        if (entity != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setHeader replaces earlier values, so the Cookie and Authorization headers set
                // below win over caller headers of the same name.
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        if (!mCookies.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            // The TreeMap copy is a snapshot sorted by name, e.g. {b=2, a=1} becomes "a=1; b=2".
            for (Map.Entry<String, String> c : new TreeMap<String, String>(mCookies).entrySet()) {
                cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=')
                        .append(c.getValue());
            }
            request.setHeader("Cookie", cookie.toString());
        }

        String body = null;
        try {
            // Signing inside the try means a signing error reaches onFailure just like a network
            // error; each call gets a fresh nonce and timestamp.
            request.setHeader("Authorization", authorization(method.name(), uri,
                    request instanceof HttpEntityEnclosingRequestBase ? entity : null, oauthType));
            CloseableHttpResponse response = mClient.execute(request);
            int status;
            byte[] data;
            try {
                status = response.getStatusLine().getStatusCode();
                // Status and body are read before close, because the entity stream is gone
                // afterwards; a response without an entity gives an empty array.
                data = response.getEntity() == null ? new byte[0]
                        : EntityUtils.toByteArray(response.getEntity());
            } finally {
                response.close();
            }
            // body is set before the status check so a failure carries the server's text; it stays
            // null when the exception comes before a response is read.
            body = new String(data, UTF_8);
            // Any status outside 200..299 fails: 204 succeeds with an empty body, while 304 and
            // 404 fail.
            if (status / 100 != 2) {
                handler.onFailure(status, response.headerIterator(), body,
                        response.getStatusLine().getReasonPhrase());
                return;
            }
            // If the converter throws IOException, as the bitmap converter does for non-image
            // bytes, the catch reports status 0 with the decoded body.
            T value = converter.convert(data);
            handler.onSuccess(status, response.headerIterator(), value);
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
            // Status 0 and null headers mark a failure without a usable response.
            handler.onFailure(0, null, body, e.toString());
        }
    }

    /**
     * The OAuth 1.0 Authorization header: the signature covers the method, the URI without its
     * query, the oauth parameters, the query parameters and a form body's parameters.
     */
    private String authorization(String method, URI uri, HttpEntity entity,
            Constants.OAUTH_TYPE oauthType) throws IOException {
        TreeMap<String, String> oauth = new TreeMap<String, String>();
        oauth.put("oauth_consumer_key", Core.getConsumerKey());
        // 32 hex characters: a random UUID with its hyphens removed.
        oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");
        // Empty for two-legged calls and when no user is authorized, so the key ends in "&" and no
        // oauth_token is sent.
        String tokenSecret = "";
        if (oauthType == Constants.OAUTH_TYPE._3LEGGED && Authorizer.isAuthorized()) {
            oauth.put("oauth_token", Authorizer.getOAuthAccessToken());
            tokenSecret = Authorizer.getOAuthAccessTokenSecret();
        }

        List<String[]> params = new ArrayList<String[]>();
        for (Map.Entry<String, String> p : oauth.entrySet()) {
            params.add(new String[] {pct(p.getKey()), pct(p.getValue())});
        }
        // Query parameters are decoded so pct can re-encode them; a form-urlencoded body adds its
        // own, while other bodies, e.g. JSON, are not signed.
        List<NameValuePair> plain = new ArrayList<NameValuePair>(URLEncodedUtils.parse(uri, "UTF-8"));
        if (entity != null && entity.getContentType() != null && entity.getContentType().getValue()
                .startsWith("application/x-www-form-urlencoded")) {
            plain.addAll(URLEncodedUtils.parse(entity));
        }
        for (NameValuePair p : plain) {
            // A parameter without a value, e.g. ?flag, is signed as flag=.
            params.add(new String[] {pct(p.getName()), pct(p.getValue() == null ? "" : p.getValue())});
        }
        // Sorted by encoded name and then by value, so a=2&a=1 is signed as a=1&a=2.
        Collections.sort(params, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] p : params) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
        }
        String baseUri = uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + uri.getRawPath();
        // The joined list is encoded a second time, so = becomes %3D, & becomes %26 and an encoded
        // space %20 becomes %2520.
        String base = method + "&" + pct(baseUri) + "&" + pct(normalized.toString());
        // E.g. consumer secret cs and token secret ts give the key cs&ts.
        String key = pct(Core.getConsumerSecret()) + "&" + pct(tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
            // The signature enters the map after signing, so it is not part of the base string but
            // does appear in the header.
            oauth.put("oauth_signature",
                    Base64.encodeToString(mac.doFinal(base.getBytes(UTF_8)), Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> p : oauth.entrySet()) {
            // "OAuth " is six characters, so a comma goes only before the second and later
            // parameters; the signature's Base64 characters + / = are percent-encoded too.
            header.append(header.length() > 6 ? ", " : "").append(p.getKey()).append("=\"")
                    .append(pct(p.getValue())).append('"');
        }
        return header.toString();
    }

    /** RFC 3986 percent-encoding. */
    private static String pct(String s) throws UnsupportedEncodingException {
        // URLEncoder does form encoding, so spaces become %20 instead of +, * becomes %2A and ~
        // stays literal; a literal + was already %2B. "a b*~" gives "a%20b%2A~", and null gives
        // "".
        return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20")
                .replace("*", "%2A").replace("%7E", "~");
    }
}
