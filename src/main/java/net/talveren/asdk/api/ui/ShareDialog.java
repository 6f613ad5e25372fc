/*
 * Shows the platform's share page in a dialog, with task class type 103.
 */
package net.talveren.asdk.api.ui;

import android.app.Activity;

/** Share dialog. */
public class ShareDialog extends PlatformDialog {

    public ShareDialog(Activity activity) {
        super(activity, "share", 103);
    }
}
