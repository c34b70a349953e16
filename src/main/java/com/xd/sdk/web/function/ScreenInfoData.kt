package com.xd.sdk.web.function

/**
 * Holds an orientation and four edge values, stored as given with no range checks.
 */
data class ScreenInfoData(
    //朝向
    val orientationType: Int,
    //屏幕left值
    val left: Int,
    //屏幕top值
    val top: Int,
    //屏幕right值
    val right: Int,
    //屏幕bottom值
    val bottom: Int,
) {

}
