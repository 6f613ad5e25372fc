/*
 * Forwards incentive-event requests from Unity to IncentiveController and sends each outcome back
 * through the inherited sendSuccessMessage and sendFailureMessage, addressed by the game object
 * name and guid the caller supplied. submitEvents posts one payload to a list of users.
 * updateEvents puts a list of event ids. loadEvents gets one page of events with the delivered
 * flag set to false. The update and load results arrive as an IncentiveEventArray, which
 * toHashMaps flattens into a list of plain maps before it is sent. One eagerly created instance
 * serves every call, and the instance holds no state between requests.
 */
package net.talveren.asdk.unity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.incentive.IncentiveController;
import net.talveren.asdk.api.incentive.callback.IncentiveGetListener;
import net.talveren.asdk.api.incentive.callback.IncentivePostListener;
import net.talveren.asdk.api.incentive.callback.IncentivePutListener;
import net.talveren.asdk.api.incentive.model.IncentiveEvent;
import net.talveren.asdk.api.incentive.model.IncentiveEventArray;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class IncentivePlugin extends UnityMessageSender{
	
	/** log tag. */
	private static final String TAG = "IncentivePlugin";
	
	/**
	 * Created when the class loads; the private constructor keeps this as the only instance, which
	 * getInstance returns.
	 */
	private static IncentivePlugin mInstance = new IncentivePlugin();
	
	private IncentivePlugin(){
		
	}
	
	public static IncentivePlugin getInstance(){
		return mInstance;
	}
	
	/**
	 * userIds is copied element by element into a list, so an empty array posts an empty user
	 * list; on success the raw response string is passed back unchanged.
	 */
	public void submitEvents(final String gameObjectName, final String guid, String[] userIds, int payloadType, String payload) {
		GLog.v(TAG, "submitEvents");
		List<String> users = new ArrayList<String>();
		
		for (String userId : userIds) {
			users.add(userId);
		}
		IncentiveController.post(users, payloadType, payload,
				new IncentivePostListener() {
					@Override
					public void onSuccess(String response) {
						sendSuccessMessage(gameObjectName, guid, response);
					}

					// Only the response body reaches the failure message; responseCode and headers
					// are dropped, here and in the other two listeners.
					@Override
					public void onFailure(int responseCode, HeaderIterator headers, String response) {
						sendFailureMessage(gameObjectName,guid,response);
					}
			
				});
	}
	
	/**
	 * Each string in events is taken as an event id. On success the returned events are converted
	 * by toHashMaps before they are sent.
	 */
	public void updateEvents(String gameObjectName, final String guid, String[] events) {
		GLog.v(TAG, "updateEvents");
		List<String> eventsId = new ArrayList<String>();

		for (String event : events) {
			eventsId.add(event);
		}
		IncentiveController.put(eventsId, new IncentivePutListener() {

			@Override
			public void onSuccess(IncentiveEventArray result) {
					sendSuccessMessage(gameObjectName, guid, toHashMaps(result));
			}

			@Override
			public void onFailure(int responseCode, HeaderIterator headers, String response) {
				sendFailureMessage(gameObjectName,guid,response);
			}
		});
	}

	public void loadEvents(String gameObjectName, final String guid, int payloadType, int startIndex, int count) {
		GLog.v(TAG, "loadEvents");
		boolean isDelivered = false;

		// TreeMap keeps the keys sorted (count, payload_type, startIndex), and all three values
		// are sent as decimal strings.
		Map<String, String> params = new TreeMap<String, String>();
		
		params.put("payload_type", Integer.toString(payloadType));
		params.put("startIndex", Integer.toString(startIndex));
		params.put("count", Integer.toString(count));

		// isDelivered is a local that is always false, so the flag passed to get never depends on
		// the arguments.
		IncentiveController.get(isDelivered, params,
				new IncentiveGetListener() {

					@Override
					public void onSuccess(IncentiveEventArray result) {
						sendSuccessMessage(gameObjectName, guid, toHashMaps(result));
					}

					@Override
					public void onFailure(int responseCode, HeaderIterator headers, String response) {
						sendFailureMessage(gameObjectName,guid,response);
					}

				});
	}
	
	/**
	 * Each event becomes a map of ten entries, in the order getEntry returns them. The event's id
	 * is stored under incentiveEventId and delivered holds a boolean. An empty entry array yields
	 * an empty list.
	 */
	private List<Map<String, Object>> toHashMaps(IncentiveEventArray array) {
		IncentiveEvent[] incentives = array.getEntry();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		for(IncentiveEvent info: incentives){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("appId", info.getAppId());
			map.put("ctime", info.getCtime());
			map.put("fromUserId", info.getFromUserId());
			map.put("incentiveEventId", info.getId());
			map.put("incentiveEventPayloadId", info.getIncentiveEventPayloadId());
			map.put("mtime", info.getMtime());
			map.put("payload", info.getPayload());
			map.put("payloadType", info.getPayloadType());
			map.put("toUserId", info.getToUserId());
			map.put("delivered", info.isDelivered());
			list.add(map);
		}

		return list;
	}
	
	
}
