/*
 * Opens a share dialog for Unity, optionally with an image, and reports its open and close events
 * to the calling game object. setImage or setImageWithResize store a Bitmap in the static
 * mScreenShots map under a fresh UUID key and return that key. A later show call passes that key,
 * removes the image from the map and hands it, together with the Gson-parsed parameters, to a
 * ShareDialogThread posted to the UI thread. Its run method builds the dialog, keeps it in
 * mShareDialog so dismiss can reach it, and sets up a Handler that turns dialog messages into
 * Unity messages.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.api.ui.ShareDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

public class ShareDialogPlugin extends UnityMessageSender {

    private static final String TAG = "ShareDialogPlugin";

    private static ShareDialogPlugin plugin = new ShareDialogPlugin();
    private ShareDialog mShareDialog = null;

    // Cache while sending image data to the native.
    private static Map<String, Bitmap> mScreenShots = new ConcurrentHashMap<String, Bitmap>();

    private ShareDialogPlugin() {
    }

    public static ShareDialogPlugin getInstance() {
        return plugin;
    }

    public void show(String gameObjectName, String guid, String shareDialogParamJson, String imageKey) {
        GLog.v(TAG, "show");

        try {
            Gson gson = new Gson();
            ShareDialogParam param = gson.fromJson(shareDialogParamJson, ShareDialogParam.class);
            Bitmap image = null;
            // A key works only once, because remove takes the image out; a second show with the
            // same key, or an unknown or empty key, opens the dialog without an image.
            if (imageKey != null && imageKey.length() > 0 && mScreenShots.containsKey(imageKey)) {
                image = mScreenShots.remove(imageKey);
            }
            // runOnUiThread calls the object's run on the UI thread; no separate thread is
            // started.
            UnityPlayer.currentActivity.runOnUiThread(new ShareDialogThread(gameObjectName, guid, param, image));
        } catch (JsonSyntaxException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    public void dismiss() {
        GLog.v(TAG, "dismiss");

        // The check runs on the UI thread, after a show called just before has set the dialog.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mShareDialog != null) {
                    mShareDialog.dismiss();
                }
            }
        });
    }

    class ShareDialogParam {
        private String message;
        private String on;
    }

    class ShareDialogThread extends Thread {
        private String mGameObjectName;
        private String mGuid;
        private String mMessage;
        private String mOn;
        private Bitmap mImage;

        public ShareDialogThread(String gameObjectName, String guid, ShareDialogParam param, Bitmap image) {
            mGameObjectName = gameObjectName;
            mGuid = guid;
            // A null param, as from empty JSON, opens the dialog with no parameters.
            if (param != null) {
                mMessage = param.message;
                mOn = param.on;
            }
            mImage = image;
        }

        @Override
        public void run() {
            mShareDialog = new ShareDialog(UnityPlayer.currentActivity);
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            if (mMessage != null && mMessage.length() > 0) {
                params.put("message", mMessage);
            }
            if (mOn != null && mOn.length() > 0) {
                params.put("on", mOn);
            }
            // A recycled bitmap can no longer be drawn, so it is skipped; otherwise a copy made
            // with createBitmap is passed under the key image.
            if (mImage != null && !mImage.isRecycled()) {
                Bitmap newImage = Bitmap.createBitmap(mImage);
                params.put("image", newImage);
            }
			// Created in run on the UI thread, so the Handler is bound to that looper; what 1 is
			// reported as opened and what 2 as closed.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1: { // dialog opened
						sendOpenedMessage(mGameObjectName, mGuid, null);
						break;
					}
					case 2: { // dialog closed
						// The closing message's object, if present, is sent to Unity as a string;
						// otherwise null is sent.
						if (msg.obj != null) {
							sendClosedMessage(mGameObjectName, mGuid, msg.obj.toString());
						} else {
							sendClosedMessage(mGameObjectName, mGuid, null);
						}
						break;
					}
					default:
						break;
					}
				}
			};
            mShareDialog.setParams(params);
            mShareDialog.setHandler(handler);
            mShareDialog.show();
        }
    }

    /**
     * The screen shot image will be transfered only by this plugin.
     *
     * @return key handle string for the passed image
     */
    public String setImage(Bitmap image) {
        // A random UUID gives each stored image its own key, so images set before show do not
        // overwrite each other.
        String key = UUID.randomUUID().toString();
        mScreenShots.put(key, image);
        return key;
    }

    /**
     * Scales the image so that its shorter side equals captureSize, keeps the aspect ratio using
     * integer division, and never enlarges. For example, 2000x1000 with captureSize 500 becomes
     * 1000x500, 800x800 becomes 500x500, and 400x300 stays 400x300.
     */
    public String setImageWithResize(Bitmap originalImage, int captureSize) {
        int dstWidth = originalImage.getWidth();
        int dstHeight = originalImage.getHeight();
        // A tie goes to this branch, so a square image is limited by its width.
        if (dstWidth <= dstHeight && dstWidth > captureSize) {
            dstWidth = captureSize;
            dstHeight = originalImage.getHeight() * captureSize / originalImage.getWidth();
        } else if (dstHeight < dstWidth && dstHeight > captureSize) {
            dstHeight = captureSize;
            dstWidth = originalImage.getWidth() * captureSize / originalImage.getHeight();
        }
        GLog.d(TAG, "captureSize = " + captureSize);
        GLog.d(TAG, "width = " + dstWidth);
        GLog.d(TAG, "height = " + dstHeight);
        Bitmap targetImage = Bitmap.createScaledBitmap(originalImage, dstWidth, dstHeight, true);

        String key = UUID.randomUUID().toString();
        mScreenShots.put(key, targetImage);
        return key;
    }
}
