/*
 * Wraps android.util.Log with one global static switch that starts off: v and d are dropped until
 * setDebug(true) is called, while i, w, e and printStackTrace always write.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * SDK log: verbose and debug lines are written only while debug output is on.
 */
public class GLog {

    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void v(String tag, String msg) {
        if (sDebug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printStackTrace(String tag, Exception e) {
        // The exception's toString is the message, and passing the exception itself appends its
        // stack trace.
        Log.e(tag, e.toString(), e);
    }
}
