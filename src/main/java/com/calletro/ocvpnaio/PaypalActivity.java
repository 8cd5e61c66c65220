/*
 * Runs a PayPal one-time payment through Braintree for the item carried in the launching Intent.
 * It fetches a client token from the server root found in that Intent, creates a BraintreeFragment
 * with it, requests the payment, and sends the resulting nonce back to the server with the price,
 * currency, payload and user name. Each stage updates the prepare text. Success and every failure
 * both show a toast and close the screen through onBackPressed, and each failure carries a "PP-"
 * code.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.todddavies.components.progressbar.ProgressWheel;

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalActivity extends Activity {
    com.braintreepayments.api.BraintreeFragment brainTreeClient;
    /**
     * Set by fetchClientToken's success handler, just before initBrainTree reads it.
     */
    String clientToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_proxy);

        TextView buyTitle = (TextView)findViewById(R.id.buy_title);
        buyTitle.setTypeface(FontHelper.getUbuntuTypeface(this));
        TextView prepareText = (TextView)findViewById(R.id.prepareText);
        prepareText.setTypeface(FontHelper.getUbuntuTypeface(this));

        ProgressWheel pw = (ProgressWheel) findViewById(R.id.progressWheelBuy);
        pw.spin();

        fetchClientToken();

    }

    private TextView getPrepareTextView() {
        return (TextView)findViewById(R.id.prepareText);
    }

    private void fetchClientToken() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Up to two retries 1500 ms apart, with a 30-second timeout per request.
        client.setMaxRetriesAndTimeout(2, 1500);
        client.setTimeout(30000);
        client.get(PayIntentUtils.getRootUrl(this.getIntent()) + "/braintree/clienttoken", params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    clientToken = response.getString("clientToken");
                    initBrainTree();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without "clientToken" and a network failure both report code 010.
                    showPaymentError("010");
                }
            }
        }, new AioJsonHandler.FailureListener() {
            @Override
            public void onError() {
                showPaymentError("010");
            }
        }));
    }

    /**
     * Called with the nonce created by Braintree. Error codes: 030 when the Intent has no item,
     * 033 on network failure, 034 when "res" is missing, 035 when "res" is anything other than
     * "ok" in any case.
     */
    private void sendPaymentNonce(String nonce) {
        getPrepareTextView().setText(R.string.pay_process_gateway);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        client.setMaxRetriesAndTimeout(2, 1500);
        client.setTimeout(30000);
        params.add("paymentMethodNonce", nonce);
        AioPayItem payItem = PayIntentUtils.getPayItem(this.getIntent());
        if (payItem == null) {
            showPaymentError("030");
            return;
        }

        params.add("currency", payItem.paypalCurrency);
        // The price is sent as text built by string concatenation.
        params.add("price", "" + payItem.paypalPrice);
        params.put("payload", PayIntentUtils.getPayload(this.getIntent()));
        params.put("userName", PayIntentUtils.getUserName(this.getIntent()));
        client.get(PayIntentUtils.getRootUrl(this.getIntent()) + "/braintree/receivenonce", params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    if(response.getString("res").equalsIgnoreCase("ok")) {
                        getPrepareTextView().setText(R.string.pay_success);
                        onPaymentSuccess();
                    } else {
                        showPaymentError("035");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showPaymentError("034");
                }
            }
        }, new AioJsonHandler.FailureListener() {
            @Override
            public void onError() {
                showPaymentError("033");
            }
        }));
    }

    private void initBrainTree() {
        try {
            getPrepareTextView().setText(R.string.pay_connect_gateway);
            brainTreeClient = com.braintreepayments.api.BraintreeFragment.newInstance(this, clientToken);

            // All three listeners are registered before requestOneTimePayment, so no result can
            // arrive before a listener is in place.
            com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener listener = new com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    String nonce = paymentMethodNonce.getNonce();
                    sendPaymentNonce(nonce);
                }
            };
            brainTreeClient.addListener(listener);

            com.braintreepayments.api.interfaces.BraintreeCancelListener callback = new com.braintreepayments.api.interfaces.BraintreeCancelListener() {
                @Override
                public void onCancel(int requestCode) {
                    // Cancelling in the PayPal flow closes this screen without a toast.
                    PaypalActivity.this.onBackPressed();
                }
            };
            brainTreeClient.addListener(callback);

            com.braintreepayments.api.interfaces.BraintreeErrorListener errorListener = new com.braintreepayments.api.interfaces.BraintreeErrorListener() {
                @Override
                public void onError(Exception error) {
                    showPaymentError("040");
                }
        };
        brainTreeClient.addListener(errorListener);

        AioPayItem item = PayIntentUtils.getPayItem(this.getIntent());
        // Error code 020 is used both for a missing item and for an InvalidArgumentException
        // thrown while creating the fragment.
        if(item == null) {
            showPaymentError("020");
            return;
        }
        PayPalRequest request = new PayPalRequest("" + item.paypalPrice)
                .currencyCode(item.paypalCurrency)
                .intent("authorize");

        com.braintreepayments.api.PayPal.requestOneTimePayment(brainTreeClient, request);

        } catch (com.braintreepayments.api.exceptions.InvalidArgumentException e) {
            e.printStackTrace();
            showPaymentError("020");
        }
    }

    private void showPaymentError(String errCode) {
        // Formats the pay_error string with the prefixed code, giving for example "PP-010", then
        // leaves the screen.
        Toast.makeText(getApplicationContext(), String.format(getString(R.string.pay_error), "PP-" + errCode), Toast.LENGTH_LONG).show();
        onBackPressed();
    }

    private void onPaymentSuccess() {
        Toast.makeText(getApplicationContext(), R.string.pay_success, Toast.LENGTH_LONG).show();
        onBackPressed();
    }
}
