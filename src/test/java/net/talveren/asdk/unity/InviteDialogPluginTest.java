/*
 * Checks that the invite dialog opens on the invite URL built from its JSON parameters and tells
 * Unity when it opens and when it closes.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.talveren.asdk.core.util.Url;

import org.junit.Test;

public class InviteDialogPluginTest extends UnityTestCase {

    private final InviteDialogPlugin plugin = InviteDialogPlugin.getInstance();

    @Test
    public void showThenDismiss() {
        plugin.show("Invite", "i", "{\"body\":\"Join me\",\"to_user_id\":[\"2\",\"3\"],\"tab_type\":\"all\"}");
        assertNull(expect("i", "OnOpened"));
        // Recipient ids are joined with a comma, sent encoded as %2C, and spaces become plus
        // signs.
        assertEquals(Url.getServerUrl() + "/ui/invite?body=Join+me&tab_type=all&to_user_id=2%2C3", shownUrl());
        plugin.dismiss();
        assertNull(expect("i", "OnClosed"));
    }

    @Test
    public void emptyParameterSendsNoIds() {
        plugin.show("Invite", "e", "");
        expect("e", "OnOpened");
        // Empty parameters still send an empty to_user_id.
        assertEquals(Url.getServerUrl() + "/ui/invite?to_user_id=", shownUrl());
    }
}
