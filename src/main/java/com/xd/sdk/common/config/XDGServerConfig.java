/*
 * Holds the returned TDSConfig in configs, which stays null when never set.
 */
package com.xd.sdk.common.config;

/**
 * GET /api/init/v1/config 的返回
 */
public class XDGServerConfig {
    private TDSConfig configs;

    public TDSConfig getConfigs() {
        return configs;
    }
}
