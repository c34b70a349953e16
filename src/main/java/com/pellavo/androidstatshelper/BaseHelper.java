package com.pellavo.androidstatshelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Feature switches shared by the helpers. Every feature is on until the game switches it off, and
 * a run() skips the sampling of a feature that is off, keeping its last value.
 */
public class BaseHelper {

    // 被关闭的功能名 eg. "ELECTRICITY"
    private final Set<String> disabledFeatures = new HashSet<>();

    /** Switches one feature of Enum_FeaturePower or Enum_FeatureCPU on or off, by its name. */
    public void SetFeatureEnable(String feature, boolean enable) {
        if (enable) {
            disabledFeatures.remove(feature);
        } else {
            disabledFeatures.add(feature);
        }
    }

    protected boolean CheckFeatureEnable(Enum<?> feature) {
        return !disabledFeatures.contains(feature.name());
    }
}
