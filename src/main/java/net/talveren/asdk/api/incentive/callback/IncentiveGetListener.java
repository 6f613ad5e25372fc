/*
 * Receives the events listed by IncentiveController.get, or its failure through FailureListener.
 */
package net.talveren.asdk.api.incentive.callback;

import net.talveren.asdk.api.incentive.model.IncentiveEventArray;
import net.talveren.asdk.core.request.FailureListener;

public interface IncentiveGetListener extends FailureListener {
    void onSuccess(IncentiveEventArray result);
}
