package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.request.RequestUtil;
import net.talveren.asdk.core.util.Url;

/**
 * A platform page in a dialog: serverUrl + "/ui/" + name in a WebView, the parameters in the
 * query (an id list joined by commas), a bitmap one as a base64 PNG in a POST body. Every task
 * event listener gets its class type when it opens (event 1) and closes (event 2).
 */
public abstract class PlatformDialog {

    private final Activity mActivity;
    private final String mName;
    private final int mClassType;
    private TreeMap<String, Object> mParams = new TreeMap<String, Object>();
    private Handler mHandler;
    private Dialog mDialog;

    protected PlatformDialog(Activity activity, String name, int classType) {
        mActivity = activity;
        mName = name;
        mClassType = classType;
    }

    public void setParams(TreeMap<String, Object> params) {
        mParams = params;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Runs on the UI thread. */
    public void show() {
        TreeMap<String, String> query = new TreeMap<String, String>();
        byte[] post = null;
        for (Map.Entry<String, Object> param : mParams.entrySet()) {
            Object value = param.getValue();
            if (value instanceof Bitmap) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, png);
                post = (param.getKey() + "="
                        + Uri.encode(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))).getBytes();
            } else if (value instanceof String[]) {
                StringBuilder ids = new StringBuilder();
                for (String id : (String[]) value) {
                    if (id != null) {
                        ids.append(ids.length() > 0 ? "," : "").append(id);
                    }
                }
                query.put(param.getKey(), ids.toString());
            } else {
                query.put(param.getKey(), String.valueOf(value));
            }
        }
        String url = Url.getServerUrl() + "/ui/" + mName
                + (query.isEmpty() ? "" : "?" + RequestUtil.toQueryString(query));

        WebView view = new WebView(mActivity);
        view.getSettings().setJavaScriptEnabled(true);
        // keeps the page's own links inside the dialog
        view.setWebViewClient(new WebViewClient());
        if (post != null) {
            view.postUrl(url, post);
        } else {
            view.loadUrl(url);
        }
        mDialog = new Dialog(mActivity, android.R.style.Theme_NoTitleBar);
        mDialog.setContentView(view);
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                GreePlatform.instance().notifyTaskEvent(mClassType, 1);
                onOpened();
            }
        });
        // dismiss and the back key both end here
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GreePlatform.instance().notifyTaskEvent(mClassType, 2);
                onClosed();
            }
        });
        mDialog.show();
    }

    /** Runs on the UI thread. */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /** The handler gets what 1. */
    protected void onOpened() {
        sendMessage(1, null);
    }

    /** The handler gets what 2. */
    protected void onClosed() {
        sendMessage(2, null);
    }

    protected void sendMessage(int what, Object obj) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
