/*
 * Receives the server's raw answer text after IncentiveController.post succeeds.
 */
package net.talveren.asdk.api.incentive.callback;

import net.talveren.asdk.core.request.FailureListener;

public interface IncentivePostListener extends FailureListener {
    void onSuccess(String response);
}
