// Stand-in for the Facebook SDK (com.facebook). The registry serves com.facebook.android:facebook-share,
// but its start fetches the app's settings from Facebook's servers and its app-event logging sends
// events there, which no run here may reach; its tree (facebook-core, androidx fragment, appcompat,
// activity) also needs androidx.core newer than what links against this build's API 29 resources.
// This one keeps the app id and client token, sends nothing anywhere, and shares through the
// installed Facebook app (see ShareDialog).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;
    private static String clientToken;
    private static Context applicationContext;
    private static boolean autoLogAppEvents;
    private static boolean advertiserIdCollection;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return applicationContext != null && applicationId != null && clientToken != null;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setClientToken(String token) {
        clientToken = token;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The app's context; an error before sdkInitialize, as the SDK's. */
    public static Context getApplicationContext() {
        if (applicationContext == null) throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        return applicationContext;
    }

    /** Kept only: the stand-in logs no app events. */
    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEvents = enabled;
    }

    /** Kept only: the stand-in collects no advertiser id. */
    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollection = enabled;
    }

    /** The stand-in has no settings to fetch: initialized is all it needs. */
    public static void fullyInitialize() {
        if (!isInitialized()) throw new FacebookException("sdkInitialize must be called with an app id and client token first");
    }
}
