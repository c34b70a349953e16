package com.pellavo.androidstatshelper;

/** The battery figures that BatteryHelper samples. */
public enum Enum_FeaturePower {
    BATTERYLEVEL,
    ELECTRICITY,
    POWER
}
