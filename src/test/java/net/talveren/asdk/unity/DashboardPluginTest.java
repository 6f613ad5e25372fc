/*
 * Checks the URL the dashboard plugin shows for a tab and a JSON parameter string, and that
 * malformed JSON shows no dialog.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.talveren.asdk.core.util.Url;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class DashboardPluginTest extends UnityTestCase {

    private final DashboardPlugin plugin = DashboardPlugin.getInstance();

    @Test
    public void launchOnTabWithParameters() {
        plugin.launch(2, "{\"user_id\":\"3\",\"community_thread_id\":\"7\",\"app_id\":\"\"}");
        // Query parameters come out sorted by name, community_thread_id is sent as thread_id, and
        // the empty app_id is dropped.
        assertEquals(Url.getServerUrl() + "/ui/dashboard?tab_id=2&thread_id=7&user_id=3", shownUrl());
        plugin.launch(0, "");
        assertEquals(Url.getServerUrl() + "/ui/dashboard?tab_id=0", shownUrl());
    }

    @Test
    public void badJsonIsLoggedAndShowsNothing() {
        plugin.launch(1, "{\"user_id\":");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The parse error is logged under the plugin's tag as the latest log entry.
        assertEquals("DashboardPlugin", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).tag);
    }
}
