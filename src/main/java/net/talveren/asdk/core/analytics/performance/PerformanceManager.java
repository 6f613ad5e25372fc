package net.talveren.asdk.core.analytics.performance;

import net.talveren.asdk.core.GLog;

/**
 * Keeps the marks of each PerformanceData and logs them when it is flushed.
 */
public class PerformanceManager implements IPerformanceManager {

    private static final String TAG = "Performance";

    @Override
    public PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flow, int index) {
        // Each call gives a fresh record, and nothing is kept here.
        return new PerformanceData(flow, index);
    }

    @Override
    public void recordData(PerformanceData data, String mark) {
        data.mark(mark);
    }

    @Override
    public void flushData(PerformanceData data) {
        // The flush runs even when debug is off, so those marks are cleared without being logged.
        GLog.d(TAG, data.flush());
    }
}
