package com.xd.sdk.support.tap;

import android.app.Activity;
import android.os.Bundle;

import com.xd.sdk.common.utils.XDLogger;
import com.xd.sdk.support.tap.view.SupportDialog;

import java.lang.ref.WeakReference;

/**
 * Shows the support page in a {@link SupportDialog} on the activity set last.
 */
public class SupportDialogManager {
    public static final String TAG = "SupportDialog";

    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static void showDialog(String url) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            XDLogger.e("SupportDialogManager: no activity to show the support page on");
            return;
        }
        SupportDialog dialog = new SupportDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), TAG);
    }
}
