package com.pellavo.androidstatshelper;

/** Settings of the game's sampling of the helpers. */
public class XDPerfBridge {

    // 采样间隔 (ms): the game calls each helper's run() once per interval
    public static final int RECORD_DATA_INTERVAL = 1000;
}
