/*
 * Keeps the Application and a weak reference to the most recent foreground Activity. init seeds
 * both and registers lifecycle callbacks that move the reference on create and resume, and clear
 * it when that Activity is destroyed. getApp returns null until init has run, and utilities such
 * as SP and EnvHelper call it.
 */
package com.xd.sdk.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 持有 Application 并跟踪栈顶 Activity
 */
public class LifeUtil {
    private static Application app;
    /**
     * A weak reference, so a tracked Activity can still be garbage collected once it is gone.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static void init(Activity activity) {
        topActivity = new WeakReference<>(activity);
        // Registering only when the Application changes keeps repeated init calls from adding
        // duplicate callbacks.
        if (app == activity.getApplication()) {
            return;
        }
        app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                topActivity = new WeakReference<>(a);
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                topActivity = new WeakReference<>(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // Clears only if the destroyed Activity is the tracked one, so destroying a
                // background Activity keeps the current top.
                if (topActivity.get() == a) {
                    topActivity = new WeakReference<>(null);
                }
            }
        });
    }

    public static Application getApp() {
        return app;
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }
}
