/*
 * Base class for alert dialogs that share one layout: subclasses supply the content view, an
 * optional size, the left and right buttons and the close handler, and initView binds these into
 * the layout. A button with no event or with empty text is hidden. Dialogs created without
 * arguments close themselves once their view exists.
 */
package com.xd.sdk.common.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.sdk.common.R;
import com.xd.sdk.common.utils.ActivityUtils;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.core.ui.BaseDialogFragment;

public abstract class AbstractAlertDialog extends BaseDialogFragment {

	@Override
	protected void setupDialogSize(int width, int height) {
		// The subclass size wins when getLayoutParams returns non-null; index 0 is used as width
		// and index 1 as height, so the array needs at least two entries.
		if (null != getLayoutParams()) {
			super.setupDialogSize(getLayoutParams()[0], getLayoutParams()[1]);
		} else {
			super.setupDialogSize(width, height);
		}
	}

	public AbstractAlertDialog() {

	}

	@Override
	public int getLayoutResId() {
		return R.layout.tds_alert;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// dismissAllowingStateLoss does not throw if the host's state has already been saved.
		if (null == getArguments()) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void initView(View view) {
		Activity activity = getActivity();
		// Stops binding when the activity is gone, since the id lookups below use it.
		if (ActivityUtils.isActivityNotAlive(activity)) return;

		ImageView ivClose = view.findViewById(R.id.iv_close);
		TextView tvLeft = view.findViewById(Res.getViewId(activity, "tv_alert_left"));
		TextView tvRight = view.findViewById(Res.getViewId(activity, "tv_alert_right"));
		LinearLayout llContentContainer = view.findViewById(R.id.ll_content_container);

		// A button shows only when its event exists and has text; otherwise it is GONE and takes
		// no space.
		if (leftEvent() != null && !TextUtils.isEmpty(leftEvent().text)) {
			tvLeft.setText(leftEvent().text);
			tvLeft.setOnClickListener(leftEvent().listener);
			tvLeft.setVisibility(View.VISIBLE);
		} else {
			tvLeft.setVisibility(View.GONE);
		}
		if (rightEvent() != null && !TextUtils.isEmpty(rightEvent().text)) {
			tvRight.setText(rightEvent().text);
			tvRight.setOnClickListener(rightEvent().listener);
			tvRight.setVisibility(View.VISIBLE);
		} else {
			tvRight.setVisibility(View.GONE);
		}
		if (closeEvent() != null) {
			ivClose.setOnClickListener(closeEvent());
		}

		View contentView = getContentView();
		if (contentView != null) {
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Inserted at index 0 so the content comes before any children the container already
			// holds.
			llContentContainer.addView(contentView, 0, layoutParams);
		}
	}

	public abstract View getContentView();

	public abstract int[] getLayoutParams();

	public abstract Event leftEvent();

	public abstract Event rightEvent();

	public abstract View.OnClickListener closeEvent();

	/**
	 * The fields are package-private, so only code in this package can read the text and the
	 * listener.
	 */
	public static class Event {
		String text;
		View.OnClickListener listener;

		public Event(String text, View.OnClickListener listener) {
			this.text = text;
			this.listener = listener;
		}
	}

	public interface AlertClickCallback {
		void onLeftClick();

		void onRightClick();

		void onCloseClick();
	}
}
