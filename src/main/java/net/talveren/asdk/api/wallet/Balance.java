/*
 * Reads the signed-in user's balance with one GET to the wallet endpoint and reports it as a long.
 */
package net.talveren.asdk.api.wallet;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.request.FailureListener;
import net.talveren.asdk.core.request.JsonCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;

/**
 * The signed-in user's balance.
 */
public class Balance {

    public interface BalanceListener extends FailureListener {
        void onSuccess(long balance);
    }

    public void load(final BalanceListener listener) {
        new Request().oauthGree(Url.getApiEndpoint() + "/wallet/@me/balance", "GET", null, null, false,
                new JsonCallback<Answer>(Answer.class, listener) {
                    @Override
                    protected void onParsed(int statusCode, HeaderIterator headers, Answer answer) {
                        // The balance arrives as a string, so "0" becomes 0; text that is not a
                        // whole number makes Long.parseLong throw.
                        listener.onSuccess(Long.parseLong(answer.entry.balance));
                    }
                });
    }

    /** {"entry":{"balance":"0"}} */
    private static class Answer {
        /**
         * The class nests itself so that one type reads both the outer entry object and its
         * balance.
         */
        Answer entry;
        String balance;
    }
}
