/*
 * Runs one payment through the Ping++ SDK and then closes. onCreate starts a spinner and calls
 * startPayment. sendPayRequest reads the item, user and URLs from the launching intent and sends a
 * GET to the charge URL. On success, the response JSON is handed to Pingpp.createPayment, which
 * opens the payment screen. Its result comes back through onActivityResult. Errors show an "AP-"
 * coded toast, and both paths end with onBackPressed.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.pingplusplus.android.Pingpp;
import com.todddavies.components.progressbar.ProgressWheel;

import org.json.JSONObject;

public class PingppActivity extends Activity {

	boolean paying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_proxy);

		((TextView) findViewById(R.id.buy_title)).setTypeface(FontHelper
				.getUbuntuTypeface(this));
		((TextView) findViewById(R.id.prepareText)).setTypeface(FontHelper
				.getUbuntuTypeface(this));

		ProgressWheel progressWheel = ((ProgressWheel) findViewById(R.id.progressWheelBuy));
		progressWheel.spin();

		// The request starts as soon as the layout is shown, so the spinner stays visible until
		// the activity finishes.
		startPayment();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void startPayment() {
		Pingpp.enableDebugLog(true);
		// The success handler opens the payment screen, and any network failure reports code 010.
		sendPayRequest(new AioJsonHandler(new AioJsonHandler.SuccessListener() {
			@Override
			public void onResult(JSONObject objJson) {
				try {

					String res = objJson.toString();
					Log.d("PingppActivity", "res=" + objJson.toString());
					// The whole response body is passed as the charge string, so the server must
					// return the charge object itself.
					Pingpp.createPayment(PingppActivity.this, res);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, new AioJsonHandler.FailureListener() {

			@Override
			public void onError() {
				showPayError("010");
			}
		}));
	}

	public void sendPayRequest(ResponseHandlerInterface callback) {
		Intent intent = getIntent();
		AioPayItem item = PayIntentUtils.getPayItem(intent);
		// With no item in the intent, no request is sent and the activity closes with code 020.
		if (item == null) {
			showPayError("020");
			return;
		}
		int payType = PayIntentUtils.getPayType(intent);
		String channel = null;
		// Pay type 2 maps to alipay, 4 to upacp and 8 to wx. Any other value leaves channel null.
		if (payType == 2) {
			channel = "alipay";
		} else if (payType == 4) {
			channel = "upacp";
		} else if (payType == 8) {
			channel = "wx";
		}

		AsyncHttpClient client = new AsyncHttpClient();
		// The client retries up to 3 times, waiting 1000 ms between retries.
		client.setMaxRetriesAndTimeout(3, 1000);
		RequestParams params = new RequestParams();
		params.put("payloadId", PayIntentUtils.getPayload(intent));
		params.put("userName", PayIntentUtils.getUserName(intent));
		params.put("channel", channel);
		// The item's desc is sent as both the product name and the product description.
		params.put("productName", item.desc);
		params.put("productDesc", item.desc);
		params.put("packageName", PayIntentUtils.getPackageName(intent));
		params.put("rootUrl", PayIntentUtils.getRootUrl(intent));
		String appVCode = PayIntentUtils.getAppVCode(intent);
		// appVCode is added only when the intent carries one.
		if (appVCode != null) {
			params.put("appVCode", appVCode);
		}
		client.get(PayIntentUtils.getPingppChargeUrl(intent), params, callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Pingpp.REQUEST_CODE_PAYMENT:
			// The SDK reports its outcome in the pay_result extra, with error_msg and extra_msg as
			// details.
			String result = data.getExtras().getString("pay_result");
			Log.d("PINGPP onActivityResult",
					String.format("result=%s err=%s extra=%s", result, data
							.getExtras().getString("error_msg"), data
							.getExtras().getString("extra_msg")));
			// The match ignores case. Any other result, such as a failure or a cancel, closes the
			// screen without a toast.
			if ((result != null) && result.equalsIgnoreCase("success")) {
				showPaySuccess();
			}

			break;

		}
		// The activity closes whatever the request code or result.
		onBackPressed();
	}

	private void showPayError(String errorMsg) {
		// For example, code "010" is shown through the pay_error string as "AP-010".
		Toast.makeText(getApplicationContext(), String.format(getString(R.string.pay_error), "AP-" + errorMsg),
				Toast.LENGTH_LONG).show();
		onBackPressed();
	}

	private void showPaySuccess() {
		Toast.makeText(getApplicationContext(), R.string.pay_success,
				Toast.LENGTH_LONG).show();
		onBackPressed();
	}

}
