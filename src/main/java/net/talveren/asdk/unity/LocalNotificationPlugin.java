package net.talveren.asdk.unity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.talveren.asdk.api.alarm.ScheduledNotification;
import net.talveren.asdk.api.alarm.ScheduledNotificationListener;
import net.talveren.asdk.core.GLog;

/**
 * Local notification unity plugin.
 */
public class LocalNotificationPlugin extends UnityMessageSender {

	/** Singleton instance. */
	private static LocalNotificationPlugin plugin = new LocalNotificationPlugin();

	/** Log tag. */
	private static final String TAG = "LocalNotificationPlugin";
	
	/**
	 * Links the caller's notifyId to the internal mMsgId that is embedded in the callback
	 * parameter, so a fired notification can find its list entry.
	 */
	private class ScheduledNotificationInfo {
		int mMsgId;
		int mNotifyId;
		ScheduledNotification mObj;
	}
	
	/** Constructor (Singleton). */
	private LocalNotificationPlugin() {
		
	}
	
	/** Next internal message id; it starts from the clock and counts up, so each set gets its own. */
	private AtomicInteger mNextMsgId = new AtomicInteger((int)System.currentTimeMillis());

	/** Synchronized list of scheduled notifications. */
	private List<ScheduledNotificationInfo> mList = Collections.synchronizedList(new LinkedList<ScheduledNotificationInfo>());

	/**
	 * Get instance. (Singleton)
	 * @return LocalNotificationPlugin instance.
	 */
	public static LocalNotificationPlugin getInstance() {
		return plugin;
	}

	/**
	 * Set scheduled notification(alarm notification).
	 * sendSuccessMessage: String. Callback parameter.
	 * @param gameObjectName Game object name for message send.
	 * @param guid guid name.
	 * @param notifyId User assigned notification ID.
	 * @param title The heading that is displayed in the system notification.
	 * @param message The message that is displayed in the system notification.
	 * @param barTitle Message displayed in the status bar, upon activation of the schedule notification.
	 * @param interval Notification interval.
	 * @param cbParam Callback parameter.
	 * @return Result.
	 */
	public boolean set(final String gameObjectName, final String guid, int notifyId, String title, String message, String barTitle, int interval, String cbParam) {
		GLog.v(TAG, "set notifyId = " + notifyId);
		
		ScheduledNotificationInfo info = new ScheduledNotificationInfo();
		// The id may be negative, as the millisecond clock it starts from is cut to int.
		info.mMsgId = mNextMsgId.getAndIncrement();
		info.mNotifyId = notifyId;
		info.mObj = new ScheduledNotification();
		
		// Iteration needs a lock on the synchronized list; locking here keeps add consistent with
		// those loops.
		synchronized(mList){
			mList.add(info);
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("message", message);
		map.put("barMessage", barTitle);
		map.put("interval", Integer.toString(interval));
		map.put("notifyId", Integer.toString(notifyId));
		map.put("callbackParam", cbParam);
		// Overwrites the previous put. The form "msgId=<id>&data=<cbParam>" is what onNotified
		// parses back.
		map.put("callbackParam", "msgId=" + info.mMsgId + "&data=" + cbParam);
		
		ScheduledNotificationListener notificationListener = new ScheduledNotificationListener() {
			
			@Override
			public void onNotified(String callbackParam) {
				GLog.v(TAG, "callbackParam = " + callbackParam);
				
				// Expects "msgId=" followed by digits before the first '&'. A missing '&' makes
				// substring throw; a non-numeric id makes valueOf throw.
				int splitIndex = callbackParam.indexOf('&');
				Integer indexNum = Integer.valueOf(callbackParam.substring(0, splitIndex).replace("msgId=", ""));
				GLog.d(TAG, "List data remove. index=" + indexNum.toString());
				
				try {
					synchronized(mList){
						Iterator<ScheduledNotificationInfo> it = mList.iterator();
						while(it.hasNext()){
							ScheduledNotificationInfo delTarget = it.next();
							// Compares Integer to int by unboxing, so this is a value comparison.
							// Only the first matching entry is removed.
							if(delTarget.mMsgId == indexNum){
								it.remove();
								break;
							}
						}
					}
					
				} catch (IndexOutOfBoundsException e) {
					GLog.e(TAG, "Exception detected. [" + e.toString() +"]");
				}
				
				// Everything after the first "&data=" is the caller's data, even where cbParam
				// itself contains "&data=".
				String[] tokens = callbackParam.split("&data=", 2);
				if(tokens != null && tokens.length >= 2)
					sendSuccessMessage(gameObjectName, guid, tokens[1]);
				else
					sendSuccessMessage(gameObjectName, guid, "");
			}
			
		};
		
		// The entry was added to the list before this call, so it is taken out again when set
		// returns false.
		boolean ret = info.mObj.set(map, notificationListener);
		
		if(ret)
			GLog.d(TAG, "Timer set success!");
		else {
			GLog.d(TAG, "Timer set failed.");
			mList.remove(info);
		}
		
		return ret;
	}
	
	/**
	 * Cancel scheduled notification(alarm notification).
	 * @param notifyId User assigned notification ID.
	 * @return Result.
	 */
	public boolean cancel(int notifyId) {
		GLog.v(TAG, "cancel");
		synchronized(mList){
			// mList is never reassigned after construction, so this branch is always taken.
			if(mList != null){
				Iterator<ScheduledNotificationInfo> it = mList.iterator();
				while(it.hasNext()){
					ScheduledNotificationInfo info = it.next();
					if(info.mNotifyId == notifyId){
						info.mObj.cancel();
						it.remove();
						GLog.v(TAG, "canceled id=" + notifyId);
					}
				}
			}else{
				return false;
			}
		}
		return true;
	}

}
