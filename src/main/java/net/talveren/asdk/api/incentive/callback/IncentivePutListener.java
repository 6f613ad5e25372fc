/*
 * Receives the events that IncentiveController.put marked delivered, or the failure.
 */
package net.talveren.asdk.api.incentive.callback;

import net.talveren.asdk.api.incentive.model.IncentiveEventArray;
import net.talveren.asdk.core.request.FailureListener;

public interface IncentivePutListener extends FailureListener {
    void onSuccess(IncentiveEventArray result);
}
