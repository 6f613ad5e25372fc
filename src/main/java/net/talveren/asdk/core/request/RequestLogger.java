/*
 * A single shared instance that forwards error lines to GLog.e, which writes them whatever the
 * debug switch.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;

public class RequestLogger {

    private static final RequestLogger sInstance = new RequestLogger();

    public static RequestLogger getInstance() {
        return sInstance;
    }

    public void e(String tag, String msg) {
        GLog.e(tag, msg);
    }
}
