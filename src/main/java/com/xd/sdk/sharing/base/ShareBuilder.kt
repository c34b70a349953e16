package com.xd.sdk.sharing.base

/**
 * 分享参数构建器：build 生成参数对象
 */
interface ShareBuilder<MODEL, BUILDER : ShareBuilder<MODEL, BUILDER>> {
    fun build(): MODEL
}
