package net.talveren.asdk.api;

import java.util.Map;

/**
 * Task events: each is a map {"classType": c, "eventType": e}.
 */
public class GreePlatformListener {

    public interface TaskEventListener {
        void onEvent(Map<String, Object> eventData);
    }

    public static int getClassType(Map<String, Object> eventData) {
        // Unboxing throws NullPointerException if the key is absent.
        return (Integer) eventData.get("classType");
    }

    public static int getEventType(Map<String, Object> eventData) {
        return (Integer) eventData.get("eventType");
    }
}
