/*
 * Suppresses repeated calls from the same source line that come within 500 milliseconds. Each call
 * site is keyed by the caller's class, method and line number in a static map of last call times.
 */
package com.xd.sdk.common.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/***
 *
 * 处理高频点击
 *
 */

public class CheckClickHelper {

    /**
     * Holds the last call time for each call site. Once it passes 1000 entries it is cleared
     * completely, after which every site passes once.
     */
    private static Map<String, Long> records = new HashMap<>();

    /**
     * 用法：在需要过滤高频点击的方法前加上 if (CheckClickHelper.antiShakeClickWithTips()) return;
     * 说明：同一行代码在500毫秒内再次调用时返回true
     */
    public static boolean antiShakeClickWithTips() {

        //防止map无限添加不清除导致内存溢出
        if (records.size() > 1000) {
            records.clear();
        }

        //获取上一层调用者的栈信息
        StackTraceElement currentRecord = new Throwable().getStackTrace()[1];
        // Frame 1 is the method that called this helper, so the key names that call site, not this
        // helper.
        String className = currentRecord.getClassName();
        if (TextUtils.isEmpty(className)) {
            return false;
        }

        String methodName = currentRecord.getMethodName();
        int lineNumber = currentRecord.getLineNumber();
        String key = className + "." + methodName + "." + lineNumber;

        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("antiShakeClickWithTips key: " + key);
        }
        //极速点击过滤阈值
        final long MIN_CLICK_INTERVAL = 500; //毫秒

        //获取上次点击的时间戳
        Long preRecord = records.get(key);
        // A first call sees 0, so the interval equals the current time and is never under 500.
        long preTime = (preRecord == null) ? 0 : preRecord;

        //获取当前时间戳
        long currentTime = System.currentTimeMillis();
        //记录新的缓存
        records.put(key, currentTime);

        //判断差值
        long interval = currentTime - preTime;
        // The time is stored on every call, so steady clicks each under 500 ms apart all stay
        // blocked. Example: calls at 1000 and 1300 give an interval of 300 and return true. A gap
        // of 0, within the same millisecond, returns false.
        boolean isTooQuickClick = 0 < interval && interval < MIN_CLICK_INTERVAL;
        //需要由内部发出提示
        if (isTooQuickClick) {
            XDLogger.w("don't need call it quickly!");
        }
        return isTooQuickClick;
    }
}
