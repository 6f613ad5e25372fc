/*
 * Stand-in for Unity's player (the host program, not rebuilt): it holds the current Activity and,
 * in place of a message to a game object, prints the message and keeps it for the example and the
 * tests to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message sent, as {gameObjectName, methodName, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObjectName + "." + methodName + " " + message);
        messages.add(new String[] {gameObjectName, methodName, message});
    }
}
