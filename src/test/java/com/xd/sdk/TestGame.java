package com.xd.sdk;

import com.xd.example.GameHost;
import com.xd.sdk.common.XDCommonCore;
import com.xd.sdk.core.enginebridge.Bridge;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the bridge tests share: a new start of the game's SDK, and the answers of a bridge command. */
public final class TestGame {
    private TestGame() {
    }

    /** Forgets the bridge and the SDK's init, as a new start of the game does. */
    public static void forgetStart() throws Exception {
        Field bridge = Bridge.class.getDeclaredField("_instance");
        bridge.setAccessible(true);
        bridge.set(null, null);
        Field initialized = XDCommonCore.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(XDCommonCore.Companion.getInstance(), false);
    }

    /** Sends a bridge command; its results (their content) come into the list answered. */
    public static List<JSONObject> send(GameHost.Engine engine, String service, String method, String args) throws Exception {
        List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());
        engine.send(new JSONObject().put("service", service).put("method", method).put("args", args)
                .put("callback", true).put("callbackId", method).put("onceTime", true).toString(), result -> {
            try {
                results.add(new JSONObject(new JSONObject(result).getString("content")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        engine.settle();
        return results;
    }
}
