/*
 * Checks that a listener registered for an event type and a dialog class gets an OnTaskEvent
 * message under its own guid only when a dialog of that class fires that event, and gets nothing
 * once it is unregistered. Messages are matched by guid through the UnityTestCase helpers, so each
 * dialog's own OnOpened is consumed separately from the listener's message.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TaskEventListenerPluginTest extends UnityTestCase {

    /**
     * Event types and dialog class types as passed to registerTaskEventListener; CLOSED and
     * REQUEST share the value 2 but fill different arguments.
     */
    private static final int OPENED = 1, CLOSED = 2, DASHBOARD = 0, REQUEST = 2, INVITE = 3, SHARE = 4;

    @Test
    public void listenerGetsItsDialogsEventUntilUnregistered() {
        TaskEventListenerPlugin.registerTaskEventListener("Events", "ev", OPENED, INVITE, "OnInviteOpened");
        InviteDialogPlugin.getInstance().show("Invite", "i1", "{}");
        assertEquals("", expect("ev", "OnTaskEvent").getAsString());
        TaskEventListenerPlugin.getInstance().unRegisterTaskEventListener(OPENED, INVITE, "OnInviteOpened");
        InviteDialogPlugin.getInstance().show("Invite", "i2", "{}");
        expect("i2", "OnOpened");
        // assertNoMessage polls for 300 ms, so an event still dispatched to the unregistered
        // listener would fail here.
        assertNoMessage("ev");
    }

    @Test
    public void eachDialogSendsItsClassTypeOnOpenAndClose() {
        TaskEventListenerPlugin.registerTaskEventListener("Events", "req", CLOSED, REQUEST, "m");
        TaskEventListenerPlugin.registerTaskEventListener("Events", "share", OPENED, SHARE, "m");
        TaskEventListenerPlugin.registerTaskEventListener("Events", "dash", CLOSED, DASHBOARD, "m");
        try {
            RequestDialogPlugin.getInstance().show("Request", "r", "{}");
            expect("r", "OnOpened");
            assertNoMessage("req");
            RequestDialogPlugin.getInstance().dismiss();
            expect("req", "OnTaskEvent");
            assertNoMessage("share");
            DashboardPlugin.getInstance().launch(1, "");
            assertNoMessage("dash");
            ShadowDialog.getLatestDialog().onBackPressed();
            expect("dash", "OnTaskEvent");
        } finally {
            TaskEventListenerPlugin.getInstance().unRegisterTaskEventListener(CLOSED, REQUEST, "m");
            TaskEventListenerPlugin.getInstance().unRegisterTaskEventListener(OPENED, SHARE, "m");
            TaskEventListenerPlugin.getInstance().unRegisterTaskEventListener(CLOSED, DASHBOARD, "m");
        }
    }
}
