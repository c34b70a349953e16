// Stand-in for Play Asset Delivery's answer to a state query (the store's library is not served here).
package com.google.android.play.core.assetpacks;

import java.util.Map;

public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
