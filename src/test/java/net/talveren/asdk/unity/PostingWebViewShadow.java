package net.talveren.asdk.unity;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps the body a WebView posts, which Robolectric's own shadow drops (robolectric.properties). */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {

    public byte[] postData;

    @Implementation
    protected void postUrl(String url, byte[] data) {
        // Going through loadUrl leaves the posted URL as the page's last URL, just as for a plain
        // load.
        loadUrl(url);
        postData = data;
    }
}
