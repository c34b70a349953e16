/*
 * Runs one web payment and turns its outcome into a WebPayCallback call. onCreate reads the URL
 * from the arguments and starts XDWebPayCCTMainActivity for a result, or reports an error at once
 * if the URL is empty. onActivityResult maps the returned code and extras to payCompleted,
 * payCancel or payError. The empty-URL branch and every path in onActivityResult end by dismissing
 * the fragment.
 */
package com.xd.sdk.payment.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xd.sdk.common.utils.HttpUtils;
import com.xd.sdk.payment.analytics.PaymentLogger;

public class WebPaymentFragment extends DialogFragment {
	public static final String TAG = "WebPaymentFragment";
	private static final String EXTRA_PAYMENT_URL = "extra_payment_url";
	private String mPaymentUrl;
	private WebPayCallback mWebPayCallback;

	/**
	 * Only the URL goes into the arguments and the callback is a plain field, so after the system
	 * recreates the fragment no outcome is reported.
	 */
	public static WebPaymentFragment newInstance(String paymentUrl, WebPayCallback payCallback) {
		WebPaymentFragment fragment = new WebPaymentFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_PAYMENT_URL, paymentUrl);
		fragment.setArguments(bundle);
		fragment.setPaymentCallback(payCallback);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
		handleIntent();

		PaymentLogger.getInstance().callPaymentPage();

        if (TextUtils.isEmpty(mPaymentUrl)) {
            if (mWebPayCallback != null) {
                mWebPayCallback.payError("web pay url is empty!");
            }

            dismissAllowingStateLoss();
		} else {
		    Intent intent = new Intent(getActivity(), XDWebPayCCTMainActivity.class);

		    intent.putExtra(XDWebPayCCTMainActivity.EXTRA_ACTION, "action_directWebPay");

		    intent.putExtra(XDWebPayCCTMainActivity.EXTRA_URL, mPaymentUrl);
		    startActivityForResult(intent, XDWebPayCCTMainActivity.WEB_PAY_CCT_REQUEST_CODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != XDWebPayCCTMainActivity.WEB_PAY_CCT_REQUEST_CODE) {

			if (mWebPayCallback != null) {
				mWebPayCallback.payError("Invalid request code: " + requestCode);
			}

			dismissAllowingStateLoss();
			return;
		}

		// This is checked before the result code because a failed Custom Tab launch comes back as
		// RESULT_CANCELED with this flag, and it must be reported as an error, not a user cancel.
		if (data != null && data.getBooleanExtra(XDWebPayCCTMainActivity.NO_ACTIVITY_EXCEPTION, false)) {
			if (mWebPayCallback != null) {
				mWebPayCallback.payError("unsupported Chrome Custom Tabs Service.");
			}

			dismissAllowingStateLoss();
			return;
		}

		// Result codes other than OK and CANCELED fire no callback but still dismiss below.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				onWebPaymentComplete(data.getStringExtra(XDWebPayCCTMainActivity.EXTRA_URL));
			} else {
				if (mWebPayCallback != null) {
					mWebPayCallback.payError("result data is empty.");
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (mWebPayCallback != null) {
				mWebPayCallback.payCancel();
			}
		}

		dismissAllowingStateLoss();
	}

	/**
	 * Query and fragment parameters are merged, with fragment values overwriting query values that
	 * share a key, and the result key decides the outcome. For example, a URL ending in
	 * ?result=cancel#result=success counts as success, and a missing key reports "payment error
	 * result is null".
	 */
	private void onWebPaymentComplete(String responseUrl) {
		if (responseUrl != null) {
			Uri uri = Uri.parse(responseUrl);
			Bundle bundle = HttpUtils.parseUrlQueryString(uri.getQuery());
			bundle.putAll(HttpUtils.parseUrlQueryString(uri.getFragment()));

			String result = bundle.getString("result");

			if ("success".equals(result)) {
				if (mWebPayCallback != null) {
					mWebPayCallback.payCompleted();
				}
			} else if ("cancel".equals(result)) {
				if (mWebPayCallback != null) {
					mWebPayCallback.payCancel();
				}
			} else {
				if (mWebPayCallback != null) {
					mWebPayCallback.payError("payment error result is " + result);
				}
			}
		} else {
			if (mWebPayCallback != null) {
				mWebPayCallback.payError("redirect url is empty.");
			}
		}
	}

	private void handleIntent() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPaymentUrl = bundle.getString(EXTRA_PAYMENT_URL);
		}
	}

	public void setPaymentCallback(WebPayCallback callback) {
		this.mWebPayCallback = callback;
	}

	public interface WebPayCallback {
		void payCompleted();

		void payCancel();

		void payError(String error);
	}
}
