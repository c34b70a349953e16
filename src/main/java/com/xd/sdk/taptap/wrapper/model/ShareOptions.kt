package com.xd.sdk.taptap.wrapper.model

import android.net.Uri

import java.util.ArrayList

/**
 * 事件分享参数
 * @param title 标题
 * @param contents 分享内容
 * @param hashtagIds 话题ID
 * @param appId 游戏Id
 * @param groupLabelId 标签Id
 * @param footerImageUrls 瀑布流图片
 * @param failUrl 分享失败之后跳转的连接地址
 */
data class ShareOptions(
    val title: String? = null,
    val contents: String? = null,
    val hashtagIds: String? = null,
    val appId: String? = null,
    val groupLabelId: String? = null,
    val footerImageUrls: ArrayList<Uri>? = null,
    val failUrl: String? = null
)
