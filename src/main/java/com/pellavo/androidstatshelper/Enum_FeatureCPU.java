package com.pellavo.androidstatshelper;

/** The CPU figures that CPUHelper samples. */
public enum Enum_FeatureCPU {
    CPUFREQUENCIES,
    CPUUSAGE
}
