// Stand-in for Play Asset Delivery's manager factory (the store's library is not served here).
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    private AssetPackManagerFactory() {
    }

    /** One manager for the application. */
    public static synchronized AssetPackManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AssetPackManager(app);
        }
        return instance;
    }
}
