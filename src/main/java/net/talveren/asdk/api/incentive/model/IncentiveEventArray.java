package net.talveren.asdk.api.incentive.model;

/**
 * A page of incentive events as the incentive API lists them.
 */
public class IncentiveEventArray {

    private IncentiveEvent[] entry;

    public IncentiveEvent[] getEntry() {
        return entry;
    }
}
