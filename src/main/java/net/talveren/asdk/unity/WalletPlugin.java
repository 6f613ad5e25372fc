/*
 * Bridges wallet calls from Unity to the Payment and Balance APIs and reports results through the
 * inherited message senders, keyed by game object name and guid. verify and loadBalance call the
 * API directly. request hands its work to the UI thread as a RequestPaymentThread runnable, whose
 * run builds the Payment, attaches a Handler for dialog open and close events, and starts the
 * request. A payment request carries two correlation ids: guid for the final success, failure or
 * cancel result, and guidDialog for the dialog events.
 */
package net.talveren.asdk.unity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.wallet.Balance;
import net.talveren.asdk.api.wallet.Payment;
import net.talveren.asdk.api.wallet.PaymentItem;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class WalletPlugin extends UnityMessageSender {
    /**
     * Logs under the tag "PaymentPlugin" rather than the class name.
     */
    private final static String TAG = "PaymentPlugin";
    private static WalletPlugin plugin = new WalletPlugin();

    private WalletPlugin() {}

    public static WalletPlugin getInstance() {
        return plugin;
    }

    public void verify(final String gameObjectName, final String guid,
            String id) {
        GLog.v(TAG, "verify");

        // A null or empty id is rejected locally with a failure message before any call. Otherwise
        // success and cancel send the payment id, and failure sends the response text.
        if (id != null && id.length() > 0) {
            Payment.verify(id, new Payment.VerifyListener() {
                public void onSuccess(int responseCode,
                        HeaderIterator headerIterator, String paymentId) {
                    sendSuccessMessage(gameObjectName, guid, paymentId);
                }

                public void onCancel(int responseCode,
                        HeaderIterator headerIterator, String paymentId) {
                    sendCancelMessage(gameObjectName, guid, paymentId);
                }

                public void onFailure(int statusCode,
                        HeaderIterator headerIterator, String paymentId,
                        String response) {
                    sendFailureMessage(gameObjectName, guid, response);
                }
            });
        } else {
            sendFailureMessage(gameObjectName, guid,
                    "Payment ID is null or its length is zero.");
        }
    }

    public void request(final String gameObjectName, final String guid,
            final String guidDialog, final String message,
            final PaymentItem[] items, final String callbackURL) {
        GLog.v(TAG, "request");

        // A null or empty item array fails at once with a null message, and no payment is built.
        if (items != null && items.length != 0) {
            // Copied into a List because the Payment constructor in run takes a List.
            List<PaymentItem> itemList = new ArrayList<PaymentItem>();
            for (PaymentItem pi : items) {
                itemList.add(pi);
            }

            // Passed to runOnUiThread as a Runnable, so only run executes, on the UI thread, and
            // the thread itself is never started. This matters because the Handler created inside
            // run binds to the looper of the thread that creates it.
            UnityPlayer.currentActivity
                    .runOnUiThread(new RequestPaymentThread(gameObjectName,
                            guid, guidDialog, message, itemList, callbackURL));
        } else {
            sendFailureMessage(gameObjectName, guid, null);
        }
    }

    /**
     * Holds the request arguments so run can use them later, when the UI thread executes it.
     */
    @SuppressLint("HandlerLeak")
    class RequestPaymentThread extends Thread {
        private String mGameObjectName;
        private String mGuid;
        private String mGuidDialog;
        private String mMessage;
        private List<PaymentItem> mItems;
        private String mCallbackUrl;

        public RequestPaymentThread(final String gameObjectName,
                final String guid, final String guidDialog,
                final String message, final List<PaymentItem> items,
                final String callbackURL) {
            super();
            mGameObjectName = gameObjectName;
            mGuid = guid;
            mGuidDialog = guidDialog;
            mMessage = message;
            mItems = items;
            mCallbackUrl = callbackURL;
        }

        public void run() {
            Payment payment = new Payment(mMessage, mItems);
            payment.setCallbackUrl(mCallbackUrl);
            payment.setHandler(new Handler() {

                public void handleMessage(Message msg) {
                    // The event text is msg.obj converted with toString when present, else null.
                    String mes = null;
                    if (msg.obj != null) {
                        mes = msg.obj.toString();
                    }

                    // 7: dialog opened, 8-10: dialog closed
                    switch (msg.what) {
                    case 7:
                        GLog.v(TAG, "OPENED");
                        // Dialog events are reported under mGuidDialog, not mGuid, so Unity can
                        // tell them apart from the payment result.
                        sendOpenedMessage(mGameObjectName, mGuidDialog, mes);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        GLog.v(TAG, "CLOSED");
                        sendClosedMessage(mGameObjectName, mGuidDialog, mes);
                        break;
                    default:
                        break;
                    }
                }
            });

            // Hosts the request on the current Unity activity; the three outcome callbacks all
            // report under mGuid.
            payment.request(UnityPlayer.currentActivity,
                    new Payment.PaymentListener() {
                        public void onSuccess(int responseCode,
                                HeaderIterator headerIterator, String paymentId) {
                            sendSuccessMessage(mGameObjectName, mGuid, paymentId);
                        }

                        public void onFailure(int statusCode,
                                HeaderIterator headerIterator, String paymentId,
                                String response) {
                            sendFailureMessage(mGameObjectName, mGuid, response);
                        }

                        public void onCancel(int responseCode,
                                HeaderIterator headerIterator, String paymentId) {
                            sendCancelMessage(mGameObjectName, mGuid, paymentId);
                        }
                    });
        }
    }

    public void loadBalance(final String gameObjectName, final String guid) {
        GLog.v(TAG, "loadBalance");

        Balance bl = new Balance();
        bl.load(new Balance.BalanceListener() {
            // The balance is sent as a decimal string, so 1500 becomes "1500"; failures forward
            // the response text.
            public void onSuccess(long balance) {
                GLog.v(TAG, "balance: " + String.valueOf(balance));
                sendSuccessMessage(gameObjectName, guid,
                        String.valueOf(balance));
            }

            public void onFailure(int statusCode,
                    HeaderIterator headerIterator, String response) {
                sendFailureMessage(gameObjectName, guid, response);
            }
        });
    }
}
