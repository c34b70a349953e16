package com.xd.sdk.sharing.base

/**
 * 分享平台，type 为引擎桥接 JSON 中 "type" 字段的取值
 */
enum class SharePlatformType(val type: Int) {
    QQ(0),
    WeChat(1),
    Weibo(2),
    DouYin(3),
    XHS(4),
    Facebook(5),
    Twitter(6),
    Line(7),
    TapTap(8),
    TikTok(9),
    Instagram(10),
    KuaiShou(11)
}
