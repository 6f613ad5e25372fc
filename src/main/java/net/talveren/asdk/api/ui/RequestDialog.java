/*
 * Shows the platform's request page in a dialog, with task class type 101.
 */
package net.talveren.asdk.api.ui;

import android.app.Activity;

/** Request dialog. */
public class RequestDialog extends PlatformDialog {

    public RequestDialog(Activity activity) {
        super(activity, "request", 101);
    }
}
