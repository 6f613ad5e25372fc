/*
 * Shows the platform's invite page in a dialog, with task class type 102.
 */
package net.talveren.asdk.api.ui;

import android.app.Activity;

/** Invite dialog. */
public class InviteDialog extends PlatformDialog {

    public InviteDialog(Activity activity) {
        super(activity, "invite", 102);
    }
}
