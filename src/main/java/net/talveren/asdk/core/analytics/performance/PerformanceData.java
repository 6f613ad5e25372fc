/*
 * Collects timestamped marks for one flow and index; flush renders them and empties the list, so
 * each flush reports only the marks made since the last one.
 */
package net.talveren.asdk.core.analytics.performance;

import java.util.ArrayList;
import java.util.List;

/**
 * The timed marks of one measured flow.
 */
public class PerformanceData {

    private final PerformanceIndexMap.PerformanceFlowIndex mFlow;
    private final int mIndex;
    private final List<String> mMarks = new ArrayList<String>();

    public PerformanceData(PerformanceIndexMap.PerformanceFlowIndex flow, int index) {
        mFlow = flow;
        mIndex = index;
    }

    public synchronized void mark(String name) {
        // Each entry is "name=epochMillis", e.g. "start=1500".
        mMarks.add(name + "=" + System.currentTimeMillis());
    }

    public synchronized String flush() {
        // List.toString gives e.g. "OS[2] [a=10, b=25]".
        String marks = mFlow + "[" + mIndex + "] " + mMarks;
        mMarks.clear();
        return marks;
    }
}
