// Stand-in for Play Asset Delivery's location of an installed asset pack (the store's library is not served here).
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** The folder that holds the pack's assets. */
    public String assetsPath() {
        return assetsPath;
    }
}
