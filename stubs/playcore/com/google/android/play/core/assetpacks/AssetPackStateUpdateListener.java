// Stand-in for Play Asset Delivery's asset pack update listener (the store's library is not served here).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
