package net.talveren.asdk.core.analytics.performance;

public class PerformanceIndexMap {

    /** The flows whose timings are measured. */
    public enum PerformanceFlowIndex {
        /**
         * PerformanceData prints the constant's name, so renaming it changes the logged text.
         */
        OS
    }
}
