package com.xd.sdk.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内的简单广播：按名称取得管理器，每个管理器只有一个接收者，广播在发送线程上同步送达
 */
public class SimpleLocalBroadcastManager {

    private static final Map<String, SimpleLocalBroadcastManager> MANAGERS = new ConcurrentHashMap<>();

    private volatile BroadcastReceiver receiver;

    public interface BroadcastReceiver {
        void onReceive(int code, Map<String, Object> extras);
    }

    public static SimpleLocalBroadcastManager getBroadCastManager(String name) {
        return MANAGERS.computeIfAbsent(name, key -> new SimpleLocalBroadcastManager());
    }

    public static void removeBroadCastManager(String name) {
        MANAGERS.remove(name);
    }

    /**
     * 注册接收者，替换之前的接收者
     */
    public void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void unRegisterReceiver() {
        this.receiver = null;
    }

    public void sendBroadcast(int code) {
        sendBroadcast(code, null);
    }

    /**
     * 没有接收者时广播被丢弃
     */
    public void sendBroadcast(int code, Map<String, ?> extras) {
        BroadcastReceiver current = receiver;
        if (current == null) {
            XDLogger.w("SimpleLocalBroadcastManager: no receiver for code " + code);
            return;
        }
        current.onReceive(code, extras == null ? null : new HashMap<String, Object>(extras));
    }
}
