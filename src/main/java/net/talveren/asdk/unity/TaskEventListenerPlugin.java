/*
 * Lets Unity subscribe to platform task events filtered by dialog type and event type.
 * registerTaskEventListener wraps the two codes in a TaskEventListener that drops any event whose
 * event type or class type does not match. It stores the listener in taskEventListenerList under a
 * key built from the callback method name, dialog type and event type, and registers it with
 * GreePlatform. unRegisterTaskEventListener rebuilds the same key and removes the listener from
 * both places. The two static lookup maps are filled by the private constructor, which runs when
 * the single instance is created during static initialization.
 */
package net.talveren.asdk.unity;

import java.util.Hashtable;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.GLog;

public class TaskEventListenerPlugin extends UnityMessageSender {

    private static String TAG = "TaskEventListenerPlugin";

    private static Hashtable<Integer, Integer> dialogTypeMap = new Hashtable<Integer, Integer>();
    /**
     * Maps the event type code passed from Unity to the event type value that has to appear in the
     * event data.
     */
    private static Hashtable<Integer, Integer> eventTypeMap = new Hashtable<Integer, Integer>();

    // Created after the maps, since the constructor fills them.
    private static TaskEventListenerPlugin plugin = new TaskEventListenerPlugin();

    private static Hashtable<String, GreePlatformListener.TaskEventListener> taskEventListenerList = new Hashtable<String, GreePlatformListener.TaskEventListener>();

	public static GreePlatformListener greePlatformListener;

	private TaskEventListenerPlugin() {
        populateDialogTypeMap();
        populateEventTypeMap();
	}

	public static TaskEventListenerPlugin getInstance() {
		return plugin;
	}

	/*
	 * Set a listener for the TaskListEvent. When a dialog shows a task list
	 * event you will be notified through the Listener 
	 * 
	 */
	public static void registerTaskEventListener(final String gameObjectName, final String guid, final int taskEventType, final int dialogType,
			 String callbackMethodName
			) {
		
		GLog.d(TAG, "registerTaskEventListener ");

        GreePlatformListener.TaskEventListener taskEventListener = new GreePlatformListener.TaskEventListener() {

            @Override
            public void onEvent(Map<String, Object> eventData) {

                int classType = GreePlatformListener.getClassType(eventData);
                int eventType = GreePlatformListener.getEventType(eventData);

                // The checks run in order: event type first, then whether the dialog type is known
                // at all, then the class type. A dialog type absent from dialogTypeMap, such as 9,
                // makes the listener ignore every event.
                if (!isTheRightEvent(taskEventType, eventType)) {
                    return;
                }

                if (!dialogTypeMap.containsKey(dialogType)) {
                    return;
                }

                // For example, dialogType 2 only lets through events whose class type is 101.
                if (classType != dialogTypeMap.get(dialogType)) {
                    return;
                }

                GLog.d(TAG,
                        "onEvent - eventType: " + eventType + " - DialogType: " + dialogType);
                // A match is reported with an empty payload; the event data itself is not
                // forwarded.
                sendSuccessTaskEventMessage(gameObjectName, guid, "");
            }
        };
        
        // The key joins method name, dialog type and event type; registering the same combination
        // again replaces the stored listener and unregisters the old one from the platform.
        GreePlatformListener.TaskEventListener previous = taskEventListenerList.put(callbackMethodName+"-"+dialogType+"-"+taskEventType, taskEventListener);
        GLog.d(TAG, "registerTaskEventListener");
        GreePlatform.instance().registerTaskEventListener(taskEventListener);
        if (previous != null) {
            GreePlatform.instance().unRegisterTaskEventListener(previous);
        }

	}
	
    /**
     * Must be called with the same three values used at registration, because the key is rebuilt
     * from them; an unknown key only logs a warning.
     */
    public void unRegisterTaskEventListener(int taskEventType, int dialogType, String callbackMethodName) {
        
        String callbackKey = callbackMethodName+"-"+dialogType+"-"+taskEventType;
        if (taskEventListenerList.containsKey(callbackKey)) {

            GLog.d(TAG, "unRegister TaskEvent Listener  - eventType" + taskEventType + " - DialogType: " + dialogType);
            GreePlatformListener.TaskEventListener listenerToErase = taskEventListenerList.get(callbackKey);
            taskEventListenerList.remove(callbackKey);
            GreePlatform.instance().unRegisterTaskEventListener(listenerToErase);
        }
        else{
            GLog.w(TAG, "unRegisterTaskEventListener fails. NO Listener registered with that key");
        }
    }
	
	// Maps the dialog type passed from Unity to the class type reported with the event.
	private void populateDialogTypeMap(){
	    
	    dialogTypeMap.put(0, 1);
	    dialogTypeMap.put(1, 2);
	    dialogTypeMap.put(2, 101);
	    dialogTypeMap.put(3, 102);
	    dialogTypeMap.put(4, 103);
	    dialogTypeMap.put(5, 104);
	    dialogTypeMap.put(6, 105);
	    dialogTypeMap.put(7, 0);
	    dialogTypeMap.put(8, 0);
	    dialogTypeMap.put(4096, 0);
	}
	
    /**
     * Compares event types through eventTypeMap: taskEventType 3 matches eventType 8, and 1 and 2
     * match themselves. taskEventType 2 also accepts eventType 3, and a code missing from the map,
     * such as 4, matches nothing.
     */
    private static boolean isTheRightEvent(int taskEventType, int eventType) {
        return (eventTypeMap.containsKey(taskEventType) && eventType == eventTypeMap.get(taskEventType))
                || (eventType == 3 && taskEventType == 2);
    }
	private void populateEventTypeMap(){
		
		eventTypeMap.put(1, 1);
		eventTypeMap.put(2, 2);
		eventTypeMap.put(3, 8);
 		
	}
}
