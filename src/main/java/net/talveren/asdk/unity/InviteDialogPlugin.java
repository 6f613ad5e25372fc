package net.talveren.asdk.unity;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.InviteDialog;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

/**
 * Invite dialog unity plugin.
 */
public class InviteDialogPlugin extends UnityMessageSender {
	
	/**
	 * Created eagerly, so every caller shares this instance and its mInviteDialog.
	 */
	private static InviteDialogPlugin plugin = new InviteDialogPlugin();
	/** log tag. */
	private static final String TAG = "InviteDialogPlugin";
	
	/**
	 * Last dialog shown; dismiss acts on this one only. It is set on the UI thread and read by
	 * dismiss.
	 */
	private InviteDialog mInviteDialog = null;
	
	/** invite dialog param. */
	class InviteDialogParam{
		/** message body(initial value). */
		private String body;
		/** tab-setting(initial value). */
		private String tab_type;
		/** invite specified by the friends. */
		private String to_user_id[];
	}
	
	/**
	 * Although it extends Thread, this is only passed to runOnUiThread as a Runnable, so run()
	 * executes on the UI thread and no new thread is started.
	 */
	class InviteDialogThread extends Thread{
		private String mGameObjectName;
		private String mGuid;
		/** message. */
		private String mMessage;
		/** invite user ids. */
		private String mUserIds[];
		/** tab type. */
		private String mTabType;
		
		public InviteDialogThread(String gameObjectName, String guid, InviteDialogParam obj){
			mGameObjectName = gameObjectName;
			mGuid = guid;
			
			if (obj != null) {
				mMessage = obj.body;
				mTabType = obj.tab_type;
				if (obj.to_user_id != null) {
					// Caps the invite list at 15 ids; for example, 20 ids give a 15-slot array and
					// 3 ids give a 3-slot array. Null ids leave null slots.
					int size = 15;
					if(obj.to_user_id.length <= size)
					  size = obj.to_user_id.length;
					mUserIds = new String[size];
					for (int i = 0; i < size; i++) {
						if (obj.to_user_id[i] != null) {
							mUserIds[i] = obj.to_user_id[i];
						}
					}
				} else {
					mUserIds = null;
				}
			} else {
				mMessage = "";
				mUserIds = new String[15];
				mTabType = "";
			}
		}
		
		@Override
		public void run() {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				if (mMessage != null && mMessage.length() > 0) {
					params.put("body", mMessage);
				}
				// Any non-empty array is sent, even one whose slots are all null.
				if (mUserIds != null && mUserIds.length > 0) {
					params.put("to_user_id", mUserIds);
				}
				if (mTabType != null && mTabType.length() > 0) {
					params.put("tab_type", mTabType);
				}
				
				mInviteDialog = new InviteDialog(UnityPlayer.currentActivity);
				mInviteDialog.setParams(params);
				
				// Created on the UI thread, so the Handler binds to the main looper.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 1: dialog opened, 2: dialog closed
						switch (msg.what) {
						case 2:
							if(msg.obj != null){
								// msg.obj, when present, is forwarded as its string form with the
								// closed event.
								sendClosedMessage(mGameObjectName, mGuid, msg.obj.toString());
							} else {
								sendClosedMessage(mGameObjectName,mGuid,null);
							}
							break;
						case 1:
							sendOpenedMessage(mGameObjectName,mGuid,null);
							break;
						}
					}
				};
		        mInviteDialog.setHandler(handler);
		        mInviteDialog.show();
			}
	}
	
	/** Private constructor (Singleton). */
	private InviteDialogPlugin() {}

	/**
	 * Get instance. (Singleton)
	 * @return InviteDialogPlugin instance.
	 */
	public static InviteDialogPlugin getInstance() {
		return plugin;
	}
	
	/**
	 * Open invite dialog.
	 * @param gameObjectName unity gameobject name
	 * @param guid guid
	 * @param obj request object for invite dialog.
	 */
	public void show(String gameObjectName, String guid, String obj) {
		GLog.v(TAG, "show");
		
		// Bad JSON is only logged; no failure message reaches Unity in that case.
		Gson gson = new Gson();
		try {
			InviteDialogParam param = gson.fromJson(obj, InviteDialogParam.class);    
			UnityPlayer.currentActivity.runOnUiThread(new InviteDialogThread(gameObjectName, guid, param));
		}catch(JsonSyntaxException e){
			GLog.printStackTrace(TAG, e);
		}
	}
	
	/**
	 * Close invite dialog.
	 */
	public void dismiss() {
		GLog.v(TAG, "dismiss");
		// Does nothing if no dialog has been shown; the check runs on the UI thread, after a show
		// called just before has set the dialog.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			if (mInviteDialog != null) {
    				mInviteDialog.dismiss();
    			}
            }
    	});
	}
}
