package com.xd.sdk.taptap.wrapper

/**
 * 触发时机: 开启防沉迷后返回的结果
 * 1.[AntiAddictionCode.Exited] 若在防沉迷界面点击关闭按钮，SDK 会回调此码，请游戏重新退回到登录环节。若需支持登出后再次登录，需要执行 ap.logout 和 ap.login
 * 2.[AntiAddictionCode.SwitchAccount] 当用户在游戏中切换账号时，SDK 会紧随切号流程回调此码表示触发了防沉迷切号。
 * 3.[AntiAddictionCode.LoginSuccess] 当用户在游戏中登录成功后，会回调此码，通常紧随切号流程之后，触发防沉迷检查。
 * 4.[AntiAddictionCode.PeriodRestrict] 游戏时长达到最长时限触发的 STOP 结果码
 * 5.[AntiAddictionCode.RealNameStop] 时检查统计结果，达到时长限制时建议提供按钮触发 subTapCallback 介入人工判定年龄链路
 * 6.[AntiAddictionCode.DurationLimit] 未成年人触发防沉迷时在指定时间段无法游戏，例如宵禁；非法时段会回调此处结果码，代表在指定时间无法游戏。
 * 7.[AntiAddictionCode.AgeLimit] 当用户返回未登录或登录失败时，SDK 会回调此码表示触发了防沉迷未登录。开发侧收到未登录回调可直接按需跳登录并重新触发实名认证接口，或直接再次触发实名认证，SDK 会再次验证用户登录状态，若仍未登录，则会再次触发登录后触发实名认证
 * 8.[AntiAddictionCode.InvalidClientOrNetworkError] 当调用防沉迷接口发生异常后返回此码，需引导用户检测网络。遇到此问题时引导用户打开网络后点击重试按钮，再次触发防沉迷接口
 * 9.[AntiAddictionCode.Unknown] 当调用防沉迷接口发生异常后返回此码，需引导用户打开网络后点击重试按钮
 */
fun interface AntiAddictionCallback {
    /**
     * 开启防沉迷后返回的结果
     */
    fun onCallback(code: AntiAddictionCode, extra: Map<String, Any>)
}
