/*
 * Checks the request dialog. Its JSON parameters become query parameters of the request URL,
 * recipients are capped at 15, and attrs is passed only when it is valid JSON. Unity hears when
 * the dialog opens and when it closes, by dismiss or by the back key.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RequestDialogPluginTest extends UnityTestCase {

    private final RequestDialogPlugin plugin = RequestDialogPlugin.getInstance();

    @Test
    public void showThenDismiss() {
        plugin.show("Request", "r", "{\"title\":\"Help\",\"body\":\"Send lives\",\"to_user_id\":[\"2\"],"
                + "\"attrs\":\"{\\\"gift\\\":\\\"life\\\"}\"}");
        assertNull(expect("r", "OnOpened"));
        Uri url = Uri.parse(shownUrl());
        assertEquals("/ui/request", url.getPath());
        assertEquals("Help", url.getQueryParameter("title"));
        assertEquals("Send lives", url.getQueryParameter("body"));
        assertEquals("2", url.getQueryParameter("to_user_id"));
        // attrs arrives as a JSON string nested inside the parameter JSON and is sent as that
        // string.
        assertEquals("{\"gift\":\"life\"}", url.getQueryParameter("attrs"));
        plugin.dismiss();
        assertNull(expect("r", "OnClosed"));
    }

    @Test
    public void recipientsCappedAt15AndBackKeyCloses() {
        StringBuilder ids = new StringBuilder("1");
        // Builds ids 1 to 20 joined so that the JSON array holds twenty id strings.
        for (int i = 2; i <= 20; i++) {
            ids.append("\",\"").append(i);
        }
        plugin.show("Request", "c", "{\"to_user_id\":[\"" + ids + "\"],\"attrs\":\"not json\"}");
        expect("c", "OnOpened");
        Uri url = Uri.parse(shownUrl());
        // Only the first 15 ids are sent, joined with commas.
        assertEquals("1,2,3,4,5,6,7,8,9,10,11,12,13,14,15", url.getQueryParameter("to_user_id"));
        // An attrs value that is not JSON is left out entirely.
        assertNull(url.getQueryParameter("attrs"));
        // The back key closes the dialog and sends OnClosed just as dismiss does.
        ShadowDialog.getLatestDialog().onBackPressed();
        expect("c", "OnClosed");
    }
}
