/*
 * Tests WalletPlugin's balance, payment request and verify calls against the seeded server.
 * request opens a payment dialog and reads the payment id from its /ui/payment URL. Each test then
 * sets that payment's status on the server with setPaymentStatus. Closing the dialog, or calling
 * verify, reports the status under the request guid as OnSuccess, OnCancel or OnFailure.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import net.talveren.asdk.api.wallet.PaymentItem;
import net.talveren.server.PlatformServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WalletPluginTest extends UnityTestCase {

    private final WalletPlugin plugin = WalletPlugin.getInstance();

    /** Requests two items; gives the id of the payment whose dialog opened. */
    private String request(String guid) {
        // The dialog answers under the guid plus -dialog, apart from the payment outcome, which
        // comes under the guid itself.
        plugin.request("Wallet", guid, guid + "-dialog", "Starter pack", new PaymentItem[] {
                new PaymentItem("sword", "Sword", 100, 1), new PaymentItem("potion", "Potion", 20, 3)},
                "http://game.example/paid");
        assertNull(expect(guid + "-dialog", "OnOpened"));
        Uri url = Uri.parse(shownUrl());
        assertEquals("/ui/payment", url.getPath());
        return url.getQueryParameter("paymentId");
    }

    /** Closes the payment dialog as the back key does. */
    private void close(String guid) {
        // In each test the payment outcome under the request guid is read only after this close.
        ShadowDialog.getLatestDialog().onBackPressed();
        expect(guid + "-dialog", "OnClosed");
    }

    @Test
    public void loadBalanceIsZeroAtStart() {
        signIn();
        plugin.loadBalance("Wallet", "b");
        assertEquals("0", expect("b", "OnSuccess").getAsString());
    }

    @Test
    public void requestOfUnpaidPaymentFailsOnClose() {
        signIn();
        request("p");
        close("p");
        assertTrue(expect("p", "OnFailure").getAsString().contains("\"status\":\"unpaid\""));
        // An empty item list fails at once with a null result and opens no second dialog, so the
        // one opened by request is the only dialog shown.
        plugin.request("Wallet", "e", "e-dialog", "Nothing", new PaymentItem[0], null);
        assertNull(expect("e", "OnFailure"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void requestReportsPaidAndCancelled() {
        signIn();
        String paid = request("p");
        // The status is changed on the server while the dialog is still open, and the close that
        // follows reports it.
        PlatformServer.setPaymentStatus(paid, "paid");
        close("p");
        assertEquals(paid, expect("p", "OnSuccess").getAsString());
        String cancelled = request("c");
        PlatformServer.setPaymentStatus(cancelled, "cancelled");
        close("c");
        assertEquals(cancelled, expect("c", "OnCancel").getAsString());
    }

    @Test
    public void verifyReportsEachStatus() {
        signIn();
        String id = request("p");
        plugin.verify("Wallet", "unpaid", id);
        assertTrue(expect("unpaid", "OnFailure").getAsString().contains("unpaid"));
        PlatformServer.setPaymentStatus(id, "paid");
        plugin.verify("Wallet", "paid", id);
        assertEquals(id, expect("paid", "OnSuccess").getAsString());
        PlatformServer.setPaymentStatus(id, "cancelled");
        plugin.verify("Wallet", "cancelled", id);
        assertEquals(id, expect("cancelled", "OnCancel").getAsString());
        // An unknown id and an empty one both end in OnFailure.
        plugin.verify("Wallet", "unknown", "P9");
        expect("unknown", "OnFailure");
        plugin.verify("Wallet", "empty", "");
        assertEquals("Payment ID is null or its length is zero.", expect("empty", "OnFailure").getAsString());
    }
}
