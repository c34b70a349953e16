/*
 * Drives the engine bridge end to end. A GameHost.Engine sends commands as JSON strings, the
 * bridge routes them by service and method name to the registered implementations, and the answers
 * come back through result callbacks as JSON carrying code, callbackId and content or message.
 * setUp sets Bridge's _instance to null by reflection and starts a new engine, so each test
 * registers its services on a fresh singleton. send clears results, lets the engine settle and
 * returns the last answer, recording the thread each answer ran on.
 */
package com.xd.sdk.core.enginebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.xd.sdk.TestGame;
import com.xd.example.GameHost;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.core.enginebridge.annotation.BridgeMethod;
import com.xd.sdk.core.enginebridge.annotation.BridgeParam;
import com.xd.sdk.core.enginebridge.annotation.BridgeService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Names the service TestEcho and its method echo; each parameter is matched to a JSON key by
     * its BridgeParam name.
     */
    @BridgeService("TestEcho")
    public interface Echo extends IBridgeService {
        @BridgeMethod("echo")
        String echo(@BridgeParam("n") int n, @BridgeParam("tags") List<String> tags);
    }

    public static class EchoImpl implements Echo {
        @Override
        public String echo(int n, List<String> tags) {
            // Joins n and the list's toString; for example, 2 and [a, b] give "2:[a, b]", and a
            // missing tags list prints as null.
            return n + ":" + tags;
        }
    }

    private GameHost.Engine engine;
    private final List<String> results = new ArrayList<>();
    /**
     * Thread names of every answer in arrival order; send does not clear this list, so it spans
     * the whole test.
     */
    private final List<String> threads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a fresh bridge for each test, bound to this test's engine thread
        TestGame.field(Bridge.class, "_instance").set(null, null);
        engine = GameHost.Engine.start(Robolectric.buildActivity(Activity.class).setup().get());
        // register gets the implementation class; registerTakesTheAnnotatedInterface shows the
        // bridge keys it by the annotated Echo interface.
        Bridge.getInstance().register(EchoImpl.class, new EchoImpl());
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
    }

    /**
     * args is put in as a string, so the command carries it as JSON text inside the JSON, not as a
     * nested object.
     */
    private static String command(String service, String method, String args, String id, boolean callback, boolean onceTime)
            throws Exception {
        return new JSONObject().put("service", service).put("method", method).put("args", args)
                .put("callback", callback).put("callbackId", id).put("onceTime", onceTime).toString();
    }

    private JSONObject send(String service, String method, String args, String id, boolean onceTime) throws Exception {
        results.clear();
        engine.send(command(service, method, args, id, true, onceTime), result -> {
            results.add(result);
            threads.add(Thread.currentThread().getName());
        });
        // settle lets the engine deliver answers before results is read; null means no answer
        // came.
        engine.settle();
        return results.isEmpty() ? null : new JSONObject(results.get(results.size() - 1));
    }

    @Test
    public void commandReachesTheServiceMethod() throws Exception {
        // n is given as the string "2" and still reaches the int parameter.
        JSONObject result = send("TestEcho", "echo", "{\"n\":\"2\",\"tags\":[\"a\",\"b\"]}", "c1", false);
        assertEquals(0, result.getInt("code"));
        assertEquals("c1", result.getString("callbackId"));
        // content is the return value serialized as JSON, hence the quotes around 2:[a, b].
        assertEquals("\"2:[a, b]\"", result.getString("content"));
        // the activity and the callback are injected; the method answers by itself
        JSONObject content = new JSONObject(send("XDGBridgeCommon", "openWebPage", "{\"openWebPage\":\"\"}", "c2", false)
                .getString("content"));
        assertEquals("url is null or empty", content.getString("message"));
        // The answer ran on the thread named UnityMain.
        assertEquals("UnityMain", threads.get(threads.size() - 1));
    }

    @Test
    public void errorsReachTheEngine() throws Exception {
        assertTrue(send("Nothing", "echo", "{}", "e1", false).getString("message").startsWith("Service异常"));
        // An empty service name fails the same way as an unknown one.
        assertTrue(send("", "echo", "{}", "e2", false).getString("message").startsWith("Service异常"));
        assertTrue(send("TestEcho", "nothing", "{}", "e3", false).getString("message").startsWith("Method异常"));
        assertTrue(send("TestEcho", "echo", "{bad", "e4", false).getString("message").startsWith("json解析错误"));
        // "two" cannot become an int: the answer has code -1 and still carries callbackId e5, so
        // the engine can match the failure to its call.
        JSONObject argsError = send("TestEcho", "echo", "{\"n\":\"two\",\"tags\":[]}", "e5", false);
        assertEquals(-1, argsError.getInt("code"));
        assertTrue(argsError.getString("message").startsWith("参数匹配错误"));
        assertEquals("e5", argsError.getString("callbackId"));
        assertTrue(threads.stream().allMatch("UnityMain"::equals));
        // a line that is no command answers nothing
        engine.send("not json", results::add);
        // The non-JSON line adds nothing, so results still holds only the e5 answer.
        engine.settle();
        assertEquals(1, results.size());
    }

    @Test
    public void onceTimeCallbackIsDroppedAfterItsResult() throws Exception {
        List<String> keep = new ArrayList<>();
        List<String> once = new ArrayList<>();
        engine.send(command("TestEcho", "echo", "{\"n\":1}", "keep", true, false), keep::add);
        // Both calls store a callback under their id; only "once" is marked onceTime.
        engine.send(command("TestEcho", "echo", "{\"n\":1}", "once", true, true), once::add);
        engine.settle();
        // later results for the same ids, sent with no callback of their own, reach the stored ones
        engine.send(command("TestEcho", "echo", "{\"n\":3}", "keep", false, false), null);
        // These commands have callback false and a null callback, so their results can only reach
        // callbacks stored under the same id: keep gets a second result, and once does not.
        engine.send(command("TestEcho", "echo", "{\"n\":3}", "once", false, false), null);
        engine.settle();
        assertEquals(2, keep.size());
        assertEquals(1, once.size());
    }

    @Test
    public void commandFromAThreadWithoutALooperRunsAndReturns() throws Exception {
        String json = command("TestEcho", "echo", "{\"n\":5}", "t1", true, true);
        // A new thread has no Looper; registerHandler must still return, so join sees the thread
        // end within five seconds.
        Thread caller = new Thread(() -> Bridge.getInstance().registerHandler(json, results::add));
        // A daemon, so a thread stuck in registerHandler cannot keep the test JVM running.
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse("the calling thread is held", caller.isAlive());
        engine.settle();
        // tags is missing from args, so the list parameter arrives as null.
        assertEquals("\"5:null\"", new JSONObject(results.get(0)).getString("content"));
    }

    @Test
    public void registerTakesTheAnnotatedInterface() {
        // The entry for TestEcho is keyed by Echo, found through its annotation from EchoImpl;
        // registering under the unannotated base interface throws ServiceError.
        assertEquals(Echo.class, BridgeHolder.INSTANCE.getBridgeService("TestEcho").getKey());
        assertThrows(BridgeException.ServiceError.class,
                () -> Bridge.getInstance().register(IBridgeService.class, new EchoImpl()));
    }

    @Test
    public void engineFunctionReachesTheRegisteredHandler() {
        List<String> calls = new ArrayList<>();
        // The handler records the name and data, then answers through the callback, so calls holds
        // both entries in that order.
        BridgeExtension.registerEngineFunction((name, data, onceTime, callback) -> {
            calls.add(name + "/" + data);
            callback.onResult("done");
        });
        BridgeExtension.callEngineFunction("interceptor", "{}", false, calls::add);
        assertEquals(List.of("interceptor/{}", "done"), calls);
        // An empty function name never reaches the handler: the third entry is an error JSON with
        // code -1.
        BridgeExtension.callEngineFunction("", "{}", false, calls::add);
        assertTrue(calls.get(2).contains("\"code\":-1"));
    }
}
