/*
 * Each helper picks the name of a Unity callback method and passes it to send. send wraps the guid
 * and the result in a JSON object and delivers it to the named game object through
 * UnityPlayer.UnitySendMessage. The guid lets the game side match a reply to the call that caused
 * it.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.talveren.vendor.com.google.gson.Gson;

/**
 * Sends a plug-in's results to a Unity game object as {"guid":guid,"result":result}.
 */
public abstract class UnityMessageSender {

    protected static void sendSuccessMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnSuccess", guid, result);
    }

    protected static void sendFailureMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnFailure", guid, result);
    }

    protected static void sendCancelMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnCancel", guid, result);
    }

    protected static void sendOpenedMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnOpened", guid, result);
    }

    protected static void sendClosedMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnClosed", guid, result);
    }

    protected static void sendSuccessTaskEventMessage(String gameObjectName, String guid,
            Object result) {
        // This helper calls the game object's OnTaskEvent method.
        send(gameObjectName, "OnTaskEvent", guid, result);
    }

    private static void send(String gameObjectName, String method, String guid, Object result) {
        // LinkedHashMap keeps guid ahead of result in the JSON text.
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("guid", guid);
        message.put("result", result);
        // E.g. sendFailureMessage("Obj", "g1", "x") calls Obj.OnFailure with
        // {"guid":"g1","result":"x"}; a map or bean result becomes a nested JSON object.
        UnityPlayer.UnitySendMessage(gameObjectName, method, new Gson().toJson(message));
    }
}
