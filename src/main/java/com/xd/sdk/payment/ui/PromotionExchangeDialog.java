/*
 * Shows a two-button confirmation dialog and reports the user's choice through an
 * AlertClickCallback. newInstance stores the title, body and button labels in the fragment
 * arguments and keeps the callback in a field. getContentView fills in the title and body, while
 * leftEvent and rightEvent give the base dialog each button's label and handler. Back press, the
 * close control and the left button all report onLeftClick, and only the right button reports
 * onRightClick. The button and close handlers then dismiss with state loss allowed.
 */
package com.xd.sdk.payment.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.widget.AbstractAlertDialog;
import com.xd.sdk.payment.analytics.PaymentLogger;

public class PromotionExchangeDialog extends AbstractAlertDialog {

	private static final String CONFIRM_TITLE = "CONFIRM_TITLE";
	private static final String CONFIRM_CONTENT = "CONFIRM_CONTENT";
	private static final String CONFIRM_NEGATIVE = "CONFIRM_NEGATIVE";
	private static final String CONFIRM_POSITIVE = "CONFIRM_POSITIVE";
	private static final String CONFIRM = "CONFIRM";
	public static final String TAG = PromotionExchangeDialog.class.getSimpleName();
	private AlertClickCallback mCallback;

	/**
	 * The callback is held only in the field, not in the arguments, so an instance the system
	 * rebuilds from its arguments has a null callback and its buttons only dismiss.
	 */
	public static PromotionExchangeDialog newInstance(String title, String content, String negativeText, String positiveText, AlertClickCallback callback) {
		PromotionExchangeDialog dialog = new PromotionExchangeDialog();
		dialog.mCallback = callback;
		Bundle bundle = new Bundle();
		bundle.putString(CONFIRM_TITLE, title);
		bundle.putString(CONFIRM_CONTENT, content);
		bundle.putString(CONFIRM_NEGATIVE, negativeText);
		bundle.putString(CONFIRM_POSITIVE, positiveText);
		
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public View getContentView() {
		Activity activity = getActivity();
		// When the host activity is finishing or gone, no view is built and null goes back to the
		// base dialog.
		if (ActivityUtils.isActivityNotAlive(activity)) {
			return null;
		}
		
		Bundle arguments = getArguments();
		
		// Without arguments there is no text to show, so the dialog closes itself instead of
		// showing empty fields.
		if (arguments == null) {
			dismissAllowingStateLoss();
			return null;
		}
		
		View rootView = LayoutInflater.from(activity).inflate(Res.getLayoutId(activity, "tds_promotion_exchange_content"), null, false);
		TextView title = (TextView) rootView.findViewById(Res.getViewId(activity, "tv_alert_confirm_title"));
		title.setText(arguments.getString(CONFIRM_TITLE));
		
		TextView content = (TextView) rootView.findViewById(Res.getViewId(activity, "tv_alert_confirm_content"));
		content.setText(arguments.getString(CONFIRM_CONTENT));
		PaymentLogger.getInstance().restoreTip();
		return rootView;
	}

	@Override
	protected void onDialogBackPressed() {
		if (mCallback != null) {
			mCallback.onLeftClick();
		}
		super.onDialogBackPressed();
	}

	@Override
	public Event leftEvent() {
		
		return new Event(getArguments().getString(CONFIRM_NEGATIVE), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onLeftClick();
				}
				dismissAllowingStateLoss();
			}
		});
	}

	@Override
	public Event rightEvent() {
		
		return new Event(getArguments().getString(CONFIRM_POSITIVE), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onRightClick();
				}
				dismissAllowingStateLoss();
			}
		});
	}

	@Override
	public View.OnClickListener closeEvent() {
		
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mCallback != null) {
					mCallback.onLeftClick();
				}
				dismissAllowingStateLoss();
			}
		};
	}

	@Override
	public int[] getLayoutParams() {
		Activity activity = getActivity();
		// Holds width then height; if the activity is gone, both stay 0 because Java zero-fills
		// new arrays.
		int[] attrs = new int[2];
		if (ActivityUtils.isActivityNotAlive(activity)) {
			return attrs;
		}
		
		// A fixed 335 dp width is converted to pixels for this activity, and the height follows
		// the content.
		attrs[0] = Res.dip2px(activity, 335);
		attrs[1] = ViewGroup.LayoutParams.WRAP_CONTENT;
		return attrs;
	}
}
