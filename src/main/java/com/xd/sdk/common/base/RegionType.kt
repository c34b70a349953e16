/*
 * Two service regions; XDConfig.getRegionType falls back to CN for anything but Global.
 */
package com.xd.sdk.common.base

/**
 * 服务区域
 */
enum class RegionType {
    CN,
    Global
}
