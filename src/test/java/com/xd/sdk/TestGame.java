package com.xd.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.xd.example.GameHost;
import com.xd.sdk.account.bridge.BridgeAccount;
import com.xd.sdk.account.bridge.BridgeAccountImpl;
import com.xd.sdk.common.XDCommonCore;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.core.enginebridge.Bridge;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the bridge tests share: a new start of the game's SDK, the answers of a bridge command, taps and the screen. */
public final class TestGame {
    private TestGame() {
    }

    /** Forgets the bridge and the SDK's init, as a new start of the game does. */
    public static void forgetStart() throws Exception {
        field(Bridge.class, "_instance").set(null, null);
        field(XDCommonCore.class, "initialized").set(XDCommonCore.Companion.getInstance(), false);
    }

    /**
     * A new start of the game with the SDK inited (Global) and its agreement accepted; each user status the
     * game's callback gets comes into the list.
     */
    public static GameHost.Engine startAgreed(Activity activity, List<String> statuses) throws Exception {
        forgetStart();
        GameHost.Engine engine = GameHost.Engine.start(activity);
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
        Bridge.getInstance().register(BridgeAccount.class, new BridgeAccountImpl());
        send(engine, "XDGBridgeCommon", "initSDK", "{\"initSDK\":{\"lang\":2,\"channel\":\"muffin\"}}");
        tap(engine, "Agree to all");
        tap(engine, "Agree");
        engine.send(new JSONObject().put("service", "XDGBridgeAccount").put("method", "addUserStatusChangeCallback")
                .put("args", "{}").put("callback", true).put("callbackId", "status").put("onceTime", false).toString(),
                result -> statuses.add(content(result)));
        engine.settle();
        return engine;
    }

    /** The content of a bridge answer. */
    public static String content(String result) {
        try {
            return new JSONObject(result).getString("content");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a bridge command and answers the last result for it, or null. */
    public static JSONObject call(GameHost.Engine engine, String service, String method, String args) throws Exception {
        List<JSONObject> results = send(engine, service, method, args);
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    public static void tap(GameHost.Engine engine, String text) {
        assertTrue("no view to tap: " + text + " on " + screen(), GameHost.tap(text));
        engine.settle();
    }

    /** The texts the window on top shows. */
    public static String screen() {
        return String.valueOf(GameHost.visibleTexts(GameHost.topWindow()));
    }

    public static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sends a bridge command; its results (their content) come into the list answered. */
    public static List<JSONObject> send(GameHost.Engine engine, String service, String method, String args) throws Exception {
        List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());
        engine.send(new JSONObject().put("service", service).put("method", method).put("args", args)
                .put("callback", true).put("callbackId", method).put("onceTime", true).toString(), result -> {
            try {
                results.add(new JSONObject(content(result)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        engine.settle();
        return results;
    }
}
