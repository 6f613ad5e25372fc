/*
 * Opens a request dialog for Unity and relays its open and close events back to the calling game
 * object. show parses a JSON parameter string with Gson into RequestDialogParam, copies it into a
 * ShowRequestDialogThread and posts that object to the UI thread. Its run method builds the dialog
 * and stores it in the shared mRequestDialog field. dismiss reads that same field on the UI
 * thread, so it acts on the dialog created most recently. Opened and closed notifications come
 * back through a Handler and go out with the guid that was given to show.
 */
package net.talveren.asdk.unity;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.RequestDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDialogPlugin extends UnityMessageSender {

    private static final String TAG = "RequestDialogPlugin";

    private static RequestDialogPlugin plugin = new RequestDialogPlugin();
    /**
     * Set by ShowRequestDialogThread.run and read by dismiss, both inside runnables posted to the
     * UI thread.
     */
    private RequestDialog mRequestDialog = null;

    private RequestDialogPlugin() {
    }

    public static RequestDialogPlugin getInstance() {
        return plugin;
    }

    public void show(String gameObjectName, String guid, String requestDialogParamJson) {
        GLog.v(TAG, "show");

        try {
            Gson gson = new Gson();
            // Malformed JSON throws JsonSyntaxException, which is only logged, so no dialog opens
            // and Unity gets no message for that guid.
            RequestDialogParam param = gson.fromJson(requestDialogParamJson, RequestDialogParam.class);
            // The thread object is used only as a Runnable: runOnUiThread calls its run on the UI
            // thread and no new thread is started.
            UnityPlayer.currentActivity.runOnUiThread(new ShowRequestDialogThread(gameObjectName, guid, param));
        } catch (JsonSyntaxException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    public void dismiss() {
        GLog.v(TAG, "dismiss");

        // The check runs on the UI thread, after a show called just before has set the dialog.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mRequestDialog != null) {
                    mRequestDialog.dismiss();
                }
            }
        });
    }

    /**
     * Gson fills these fields by matching the JSON keys to the field names, so renaming a field
     * stops its key from being read.
     */
    class RequestDialogParam {
        private String title;
        private String list_type;
        private String attrs;
        private String body;
        private String[] to_user_id;
        private String expire_time;
    }

    class ShowRequestDialogThread extends Thread {
        private String mGameObjectName;
        private String mGuid;
        private String mListType;
        private String mTitle;
        private String mMessage;
        private String[] mUserIds;
        private String mExpireTime;
        private JSONObject mAttr;

        public ShowRequestDialogThread(String gameObjectName, String guid, RequestDialogParam param) {
            mGameObjectName = gameObjectName;
            mGuid = guid;
            if (param != null) {
                mListType = param.list_type;
                mTitle = param.title;
                mMessage = param.body;
                mUserIds = param.to_user_id;
                // At most 15 recipients are kept; for example, 20 ids are cut to the first 15 and
                // a warning is logged.
                if (mUserIds != null && mUserIds.length > 15) {
                    GLog.w(TAG, "to_user_ids is too many.");
                    mUserIds = new String[15];
                    for (int i = 0; i < 15; i++) {
                        mUserIds[i] = param.to_user_id[i];
                    }
                }
                mExpireTime = param.expire_time;
                if (param.attrs != null) {
                    try {
                        // attrs arrives as a JSON string and is parsed here; a string that cannot
                        // be parsed is logged and the attribute is left out, and the dialog still
                        // opens.
                        mAttr = new JSONObject(param.attrs);
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                        mAttr = null;
                    }
                } else {
                    mAttr = null;
                }
            }
        }

        public void run() {
            mRequestDialog = new RequestDialog(UnityPlayer.currentActivity);
            // Only non-empty values are added, so a missing or empty field is left out of the
            // parameters rather than sent as an empty value.
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            if (mTitle != null && mTitle.length() > 0) {
                params.put("title", mTitle);
            }
            if (mMessage != null && mMessage.length() > 0) {
                params.put("body", mMessage);
            }
            if (mListType != null && mListType.length() > 0) {
                params.put("list_type", mListType);
            }
            if (mUserIds != null && mUserIds.length > 0) {
                params.put("to_user_id", mUserIds);
            }
            if (mExpireTime != null && mExpireTime.length() > 0) {
                params.put("expire_time", mExpireTime);
            }
            if (mAttr != null) {
                params.put("attrs", mAttr);
            }
            mRequestDialog.setParams(params);
			// Created inside run on the UI thread, so the no-argument Handler is bound to that
			// thread's looper and handles its messages there.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1: { // dialog opened
						sendOpenedMessage(mGameObjectName, mGuid, null);
						break;
					}
					case 2: { // dialog closed
						// A close message may carry a result object; its string form goes to
						// Unity, or null when there is none.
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
            mRequestDialog.setHandler(handler);
            mRequestDialog.show();
        }
    }

}
