/*
 * Maps each type to one shared instance, filled once when the class loads; getInstance returns
 * that same object on every call.
 */
package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceManager;
import net.talveren.vendor.com.google.gson.Gson;

/**
 * Serves the instances that the SDK shares.
 */
public class Injector {

    private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();

    static {
        sInstances.put(Gson.class, new Gson());
        sInstances.put(IPerformanceManager.class, new PerformanceManager());
    }

    public static <T> T getInstance(Class<T> type) {
        // An unregistered type gives null, because cast lets null through.
        return type.cast(sInstances.get(type));
    }
}
