/*
 * Timing a flow takes three calls in order: create a data object, record named marks on it, then
 * flush it.
 */
package net.talveren.asdk.core.analytics.performance;

public interface IPerformanceManager {
    PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flow, int index);

    void recordData(PerformanceData data, String mark);

    void flushData(PerformanceData data);
}
