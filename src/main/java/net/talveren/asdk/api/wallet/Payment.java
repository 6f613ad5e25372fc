/*
 * Runs a payment in two steps: request posts the message, callback URL and items, then shows the
 * payment page for the returned paymentId in a PaymentDialog on the UI thread. Closing that dialog
 * reads the payment's status with a GET, and verify does the same read on demand without a dialog.
 * status turns the answer into one listener call and, for the dialog, a handler message. The
 * Payment's handler is read when each message is sent, so setHandler also affects a dialog that is
 * already showing.
 */
package net.talveren.asdk.api.wallet;

import android.app.Activity;
import android.os.Handler;

import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.api.ui.PlatformDialog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.HeaderIterator;

/**
 * A payment: request posts it and shows its page in a dialog; when the dialog closes, and on
 * verify, its status is read and reported: paid is success, cancelled is cancel, any other
 * status failure.
 */
public class Payment {

    public interface VerifyListener {
        void onSuccess(int responseCode, HeaderIterator headers, String paymentId);

        void onCancel(int responseCode, HeaderIterator headers, String paymentId);

        void onFailure(int responseCode, HeaderIterator headers, String paymentId, String response);
    }

    public interface PaymentListener extends VerifyListener {
    }

    private final String mMessage;
    private final List<PaymentItem> mItems;
    private String mCallbackUrl;
    private Handler mHandler;

    public Payment(String message, List<PaymentItem> items) {
        mMessage = message;
        mItems = items;
    }

    public void setCallbackUrl(String callbackUrl) {
        mCallbackUrl = callbackUrl;
    }

    /**
     * The handler gets what 7 when the dialog opens, and 8, 9 or 10 (paid, cancelled, other) when
     * it closes.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void request(final Activity activity, final PaymentListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("message", mMessage);
        params.put("callbackUrl", mCallbackUrl);
        params.put("items", mItems);
        // The items list goes into the JSON body as an array through Request.oauthGree.
        new Request().oauthGree(path(""), "POST", params, null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                // The dialog is built on the callback thread but shown only on the UI thread, as
                // PlatformDialog.show requires.
                final PaymentDialog dialog = new PaymentDialog(activity, read(response).paymentId, listener);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                // No payment exists yet, so the payment id passed is null.
                listener.onFailure(statusCode, headers, null, response);
            }
        });
    }

    public static void verify(String paymentId, VerifyListener listener) {
        // No handler, so a plain verify sends no messages.
        status(paymentId, listener, null);
    }

    /** Reads the status and reports it, and to the dialog's handler, if any, the what of its close. */
    private static void status(final String paymentId, final VerifyListener listener,
            final Handler handler) {
        new Request().oauthGree(path("/" + paymentId), "GET", null, null, false,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                        // Example: {"entry":{"paymentId":"p1","status":"pending"}} is neither paid
                        // nor cancelled, so it takes the onFailure path: what 10, then
                        // listener.onFailure with "p1" and the whole body.
                        String status = read(response).status;
                        if ("paid".equals(status)) {
                            send(handler, 8);
                            listener.onSuccess(statusCode, headers, paymentId);
                        } else if ("cancelled".equals(status)) {
                            send(handler, 9);
                            listener.onCancel(statusCode, headers, paymentId);
                        } else {
                            onFailure(statusCode, headers, response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String response) {
                        send(handler, 10);
                        listener.onFailure(statusCode, headers, paymentId, response);
                    }
                });
    }

    private static void send(Handler handler, int what) {
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    private static String path(String tail) {
        // path("") is the collection that request posts to, and path("/p1") addresses payment p1.
        return Url.getApiEndpoint() + "/payment/@me/@self" + tail;
    }

    private static Answer read(String response) {
        // Unwraps the outer entry object and returns the inner Answer that holds paymentId and
        // status.
        return Injector.getInstance(Gson.class).fromJson(response, Answer.class).entry;
    }

    /** {"entry":{"paymentId":..,"status":..}} */
    private static class Answer {
        Answer entry;
        String paymentId;
        String status;
    }

    private class PaymentDialog extends PlatformDialog {

        private final String mPaymentId;
        private final VerifyListener mListener;

        PaymentDialog(Activity activity, String paymentId, VerifyListener listener) {
            super(activity, "payment", 104);
            mPaymentId = paymentId;
            mListener = listener;
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            params.put("paymentId", paymentId);
            setParams(params);
        }

        @Override
        protected void onOpened() {
            // mHandler here is the enclosing Payment's field, since PlatformDialog's own handler
            // field is private; overriding replaces the base dialog's what 1.
            send(mHandler, 7);
        }

        @Override
        protected void onClosed() {
            // Overriding replaces the base what 2 message; the close outcome is reported only
            // after the status answer arrives, as what 8, 9 or 10.
            status(mPaymentId, mListener, mHandler);
        }
    }
}
