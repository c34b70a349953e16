/*
 * Exercises the web page dialog and its JavaScript bridge under Robolectric. GameHost.PageShadow
 * records each loaded WebView and every script evaluated in one. A page message is injected with
 * GameHost.page and then the main looper is idled. Replies to the page are recovered by parsing
 * the scripts that start with PREFIX, and answer polls for a matching responseId because some
 * handlers reply from another thread. Game-side callbacks collect in actions as "type data". setUp
 * clears the shadow's static lists and starts a backend; tearDown destroys the activity and turns
 * the agreement UI back on.
 */
package com.xd.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.xd.sdk.TestGame;
import com.xd.example.GameHost;
import com.xd.sdk.common.R;
import com.xd.sdk.common.XDCommonCore;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.common.XDGCommon;
import com.xd.sdk.common.data.model.InitParams;
import com.xd.sdk.common.ui.WebFuncCustomTabActivity;
import com.xd.sdk.common.utils.EnvHelper;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.core.enginebridge.Bridge;
import com.xd.sdk.core.enginebridge.BridgeExtension;
import com.xd.sdk.web.bean.WebParams;
import com.xd.sdk.web.bridge.IWebFunction;
import com.xd.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The web page dialog and its JavaScript bridge, with the page's script played through the bridge's entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.PageShadow.class)
public class WebBridgeTest {
    /**
     * Every message the native side sends to a page is a script of this form. toPage drops this
     * prefix and the last two characters to get the JSON.
     */
    private static final String PREFIX = "window.xdBridgeReceive && window.xdBridgeReceive(";
    /**
     * Absolute file URL of the example page, resolved against the working directory; tests append
     * a query string to set page options.
     */
    private static final String PAGE = "file://" + new File("example/web/page.html").getAbsolutePath();

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<Activity> game;
    private Activity activity;
    /**
     * Started by GameHost for this activity; httpRequestGoesToTheServer reads what it recorded in
     * devicePreferences.
     */
    private BackendServer server;
    /**
     * Results of the game callback passed by open and by direct openWebPage calls, e.g. "0 null".
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        LifeUtil.init(activity);
        server = GameHost.startBackend(activity);
        // Both lists are static, so they would carry pages and scripts over from earlier tests if
        // they were not cleared here.
        GameHost.PageShadow.loaded.clear();
        GameHost.PageShadow.scripts.clear();
    }

    @After
    public void tearDown() {
        // The setting is global; initSdk and some tests switch it off, so it is switched back on
        // after each test.
        EnvHelper.setAgreementUIEnable(true);
        // the pages' dialogs go with the activity, and their close-button timers with them
        game.pause().stop().destroy();
    }

    private static void setInitialized(boolean initialized) throws Exception {
        // Sets the private initialized flag on the core singleton by reflection, so a test can run
        // as if the SDK were initialized or not.
        TestGame.field(XDCommonCore.class, "initialized").set(XDCommonCore.Companion.getInstance(), initialized);
    }

    /** Initializes the SDK as the game does, with the agreement screens off. */
    private void initSdk() throws Exception {
        // The flag is cleared and agreement screens are turned off before initSDK runs.
        setInitialized(false);
        EnvHelper.setAgreementUIEnable(false);
        List<Boolean> done = new ArrayList<>();
        XDGCommon.initSDK(activity, new InitParams.Builder().build(), (success, message) -> done.add(success));
        // The callback may come from another thread, so each round idles the main looper and then
        // sleeps: 100 rounds of 50 ms gives about 5 s. The assertion then requires exactly one
        // successful result.
        for (int i = 0; i < 100 && done.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(List.of(true), done);
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a page in the web page dialog; the game's callback is recorded as "type data". */
    private XDWebBridgeFragment open(String query) {
        // The callback records type and data, so a user close becomes "0 null".
        WebRequest.INSTANCE.openWebPage(WebParams.newBuilder().activity(activity).url(PAGE + query).build(),
                (type, data) -> actions.add(type + " " + data));
        idle();
        // Looks the dialog up by its fragment tag; the result is null if no dialog was added.
        return (XDWebBridgeFragment) activity.getFragmentManager().findFragmentByTag("XDWebBridgeFragment");
    }

    private static WebView lastPage() {
        // The most recently loaded WebView, for example the hidden page that evaluateJavascript
        // creates.
        return GameHost.PageShadow.loaded.get(GameHost.PageShadow.loaded.size() - 1);
    }

    /** Sends what the page's script sends, then runs the main looper. */
    private static void page(WebView view, String message) throws Exception {
        GameHost.page(view, message);
        idle();
    }

    private static List<JSONObject> toPage() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : GameHost.PageShadow.scripts) {
            // Answers and calls initiated by the native side both use PREFIX; any other script is
            // ignored.
            if (script.startsWith(PREFIX)) messages.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 2)));
        }
        return messages;
    }

    /** The answer the page got to its call with this callback id, waiting up to 5 s for one from another thread. */
    private static JSONObject answer(String callbackId) throws Exception {
        // Each round reparses every script sent so far. An answer that has already arrived is
        // therefore found again, so asking twice for "b" returns the same reply.
        for (int i = 0; i < 100; i++) {
            idle();
            for (JSONObject message : toPage()) {
                if (callbackId.equals(message.optString("responseId"))) return message.getJSONObject("responseData");
            }
            Thread.sleep(50);
        }
        // Null means nothing answered within about 5 s;
        // accountFunctionsAnswerFailedWithoutTheAccount asserts exactly this for
        // registerUserStatusListener.
        return null;
    }

    private static String call(String handlerName, String data, String callbackId) throws Exception {
        // data is parsed here, so it must be a JSON object string. With a null callbackId the
        // message carries no id, and the page expects no answer.
        JSONObject message = new JSONObject().put("handlerName", handlerName).put("data", new JSONObject(data));
        return (callbackId == null ? message : message.put("callbackId", callbackId)).toString();
    }

    @Test
    public void openWebPageAnswersThePageAndTheGame() throws Exception {
        TestGame.forgetStart();
        EnvHelper.setAgreementUIEnable(false);
        GameHost.Engine engine = GameHost.Engine.start(activity);
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
        List<String> results = new ArrayList<>();
        // initSDK's options arrive as an escaped JSON string inside args, sent with onceTime true.
        engine.send("{\"service\":\"XDGBridgeCommon\",\"method\":\"initSDK\",\"args\":\"{\\\"initSDK\\\":{\\\"lang\\\":2}}\","
                + "\"callback\":true,\"callbackId\":\"init\",\"onceTime\":true}", results::add);
        engine.settle();
        engine.send(new JSONObject().put("service", "XDGBridgeCommon").put("method", "openWebPage")
                .put("args", new JSONObject().put("openWebPage", PAGE + "?xdTitle=News").toString())
                .put("callback", true).put("callbackId", "web").put("onceTime", false).toString(), results::add);
        engine.settle();
        // The xdTitle value from the page URL is shown as text in the top window.
        assertTrue(GameHost.visibleTexts(GameHost.topWindow()).contains("News"));
        WebView page = lastPage();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(PAGE));

        page(page, call("getDeviceInfo", "{}", "cb_1"));
        JSONObject device = answer("cb_1");
        assertEquals("Success", device.getString("status"));
        assertEquals("7.3.3", device.getJSONObject("data").getString("sdkVer"));
        assertEquals("muffin-client", device.getJSONObject("data").getString("clientId"));
        // A handler name nobody registered still gets an answer, with status Failed.
        page(page, call("noSuchFunction", "{}", "cb_2"));
        assertEquals("Failed", answer("cb_2").getString("status"));

        // Without a callbackId, gameMessage goes to the engine: its content has actionType 1 and
        // the page's data as actionData.
        page(page, call("gameMessage", "{\"gift\":\"muffin\"}", null));
        engine.settle();
        JSONObject message = new JSONObject(new JSONObject(results.get(results.size() - 1)).getString("content"));
        assertEquals(1, message.getInt("actionType"));
        assertEquals("muffin", message.getJSONObject("actionData").getString("gift"));
        // closePage reports actionType 0 with the page's data and removes the dialog fragment.
        page(page, call("closePage", "{\"reason\":\"done\"}", null));
        engine.settle();
        JSONObject closed = new JSONObject(new JSONObject(results.get(results.size() - 1)).getString("content"));
        assertEquals(0, closed.getInt("actionType"));
        assertEquals("done", closed.getJSONObject("actionData").getString("reason"));
        assertNull(activity.getFragmentManager().findFragmentByTag("XDWebBridgeFragment"));
    }

    @Test
    public void protocolAnswersOnlyCallsWithAnIdAndFailsBadOnes() throws Exception {
        open("");
        WebView page = lastPage();
        ((XDBridgeWebView) page).registerHandler(new IWebFunction() {
            @Override public String getName() { return "broken"; }
            @Override public void handler(com.xd.sdk.web.bridge.IBridgeWebView webView, String data,
                                          com.xd.sdk.web.bridge.CallbackFunction callback) {
                throw new IllegalStateException("broken function");
            }
        });
        // A message that is not JSON is only logged.
        page(page, "not a message");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("web bridge message is not JSON")));
        // get without a callbackId sends nothing back to the page.
        page(page, call("get", "{\"key\":\"k\"}", null));
        assertTrue(toPage().isEmpty());
        page(page, call("nothing", "{}", "a"));
        assertEquals("no such function: nothing", answer("a").getString("message"));
        page(page, call("broken", "{}", "b"));
        assertEquals("Failed", answer("b").getString("status"));
        assertEquals("broken function", answer("b").getString("message"));

        // the SDK's call to a page that hasn't finished loading waits for it; the page's answer reaches the caller
        List<String> replies = new ArrayList<>();
        // A view that has loaded nothing yet; its callHandler call is held until loadUrl.
        XDBridgeWebView fresh = new XDBridgeWebView(activity);
        fresh.callHandler("sum", new JSONObject().put("a", 1), reply -> { replies.add(reply); return kotlin.Unit.INSTANCE; });
        idle();
        // No script naming the sum handler was evaluated before the page loaded.
        assertTrue(GameHost.PageShadow.scripts.stream().noneMatch(s -> s.contains("\"sum\"")));
        fresh.loadUrl(PAGE);
        idle();
        // The last message to the page is the held call, with a callbackId chosen by the view.
        JSONObject sent = toPage().get(toPage().size() - 1);
        assertEquals("sum", sent.getString("handlerName"));
        assertEquals(1, sent.getJSONObject("data").getInt("a"));
        // The page answers by echoing that id as responseId; responseData 3 reaches the reply as
        // the string "3".
        page(fresh, new JSONObject().put("responseId", sent.getString("callbackId")).put("responseData", 3).toString());
        assertEquals(List.of("3"), replies);
        // a dropped page hears nothing more
        fresh.destroy();
        // Only the live page's answer to "c" should add a script; the call to the destroyed view
        // adds none, hence sentBefore + 1.
        int sentBefore = GameHost.PageShadow.scripts.size();
        page(page, call("get", "{}", "c"));
        GameHost.page(fresh, call("get", "{}", "d"));
        idle();
        assertEquals(sentBefore + 1, GameHost.PageShadow.scripts.size());
    }

    @Test
    public void storageFunctionsKeepValues() throws Exception {
        open("");
        WebView page = lastPage();
        // put without a callbackId stores silently. get returns the stored value, or defaultValue
        // when the key is absent ("7" for "none").
        page(page, call("put", "{\"key\":\"visits\",\"value\":\"3\"}", null));
        page(page, call("get", "{\"key\":\"visits\",\"defaultValue\":\"0\"}", "1"));
        assertEquals("3", answer("1").getJSONObject("data").getString("value"));
        page(page, call("get", "{\"key\":\"none\",\"defaultValue\":\"7\"}", "2"));
        assertEquals("7", answer("2").getJSONObject("data").getString("value"));
        // Built by hand because data is a plain string, which call would reject; get answers
        // Failed for it.
        page(page, "{\"handlerName\":\"get\",\"data\":\"not json\",\"callbackId\":\"3\"}");
        assertEquals("Failed", answer("3").getString("status"));
    }

    @Test
    public void pageLookComesFromTheUrlAndTheUiFunctions() throws Exception {
        // xdNav=false hides the nav bar and xdClose=false makes the close button INVISIBLE rather
        // than GONE. xdBgColor F00 gives opaque red, 0xFFFF0000.
        XDWebBridgeFragment dialog = open("?xdNav=false&xdClose=false&xdBgColor=F00&xdTitle=Shop");
        View root = dialog.getView();
        WebView page = lastPage();
        View close = root.findViewById(R.id.iv_close);
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.v_nav).getVisibility());
        assertEquals(0xFFFF0000, ((ColorDrawable) root.findViewById(R.id.rl_root_container).getBackground()).getColor());

        page(page, call("navigation", "{\"visible\":true,\"title\":\"Muffins\"}", null));
        assertEquals(View.VISIBLE, root.findViewById(R.id.v_nav).getVisibility());
        assertTrue(GameHost.visibleTexts(root).contains("Muffins"));
        page(page, call("backgroundColor", "{\"backgroundColor\":\"#00FF0080\"}", null));
        // "#00FF0080" ends up as 0x8000FF00: the trailing 80 becomes the alpha byte, which is not
        // Android's usual #AARRGGBB reading.
        assertEquals(0x8000FF00, ((ColorDrawable) root.findViewById(R.id.rl_root_container).getBackground()).getColor());
        page(page, call("closeButton", "{\"visible\":true}", null));
        assertEquals(View.VISIBLE, close.getVisibility());
        // the user's close: the game hears code 0 with nothing
        close.performClick();
        idle();
        assertEquals(List.of("0 null"), actions);
    }

    @Test
    public void infoFunctionsAnswerTheDeviceAndScreen() throws Exception {
        // With the flag cleared, getDeviceInfo answers "sdk not initialized" until initSdk has
        // run.
        setInitialized(false);
        open("");
        WebView page = lastPage();
        page(page, call("getDeviceInfo", "{}", "1"));
        assertEquals("sdk not initialized", answer("1").getString("message"));
        initSdk();
        page(page, call("getDeviceInfo", "{}", "2"));
        JSONObject device = answer("2").getJSONObject("data");
        assertEquals("muffin-app", device.getString("appId"));
        assertEquals("7030030", device.getString("sdkVerCode"));
        assertEquals(activity.getPackageName(), device.getString("pkgName"));
        page(page, call("getScreenInfo", "{}", "3"));
        JSONObject screen = answer("3").getJSONObject("data");
        // The screen answer has orientationType 0 and carries top and bottom fields.
        assertEquals(0, screen.getInt("orientationType"));
        assertTrue(screen.has("top") && screen.has("bottom"));
    }

    @Test
    public void httpRequestGoesToTheServer() throws Exception {
        initSdk();
        open("");
        WebView page = lastPage();
        // The URL is relative and the request goes to the backend; its body comes back nested, so
        // configs sits under data.data.
        page(page, call("httpRequest", "{\"requestType\":\"get\",\"url\":\"api/init/v1/config\"}", "1"));
        JSONObject config = answer("1");
        assertEquals("Success", config.getString("status"));
        assertEquals("muffin-app", config.getJSONObject("data").getJSONObject("data").getJSONObject("configs").getString("appId"));
        page(page, call("httpRequest", "{\"requestType\":\"post\",\"url\":\"api/config/v1/device/set\","
                + "\"params\":{\"type\":\"PUSH\",\"from\":\"page\"}}", "2"));
        assertEquals("Success", answer("2").getString("status"));
        // post params reach the server, which records them; the latest entry carries from=page.
        assertEquals("page", server.devicePreferences.get(server.devicePreferences.size() - 1).getString("from"));
        page(page, call("httpRequest", "{\"requestType\":\"post\",\"url\":\"api/none\",\"params\":{}}", "3"));
        JSONObject notFound = answer("3");
        // An unknown path fails with this message, and the backend's 404 status appears in
        // errorCode.code.
        assertEquals("http request failed", notFound.getString("message"));
        assertEquals(404, notFound.getJSONObject("errorCode").getInt("code"));
        page(page, call("httpRequest", "{\"requestType\":\"put\",\"url\":\"api/init/v1/config\"}", "4"));
        // Only get and post requests are accepted; anything else is refused by name.
        assertEquals("requestType: put not supported", answer("4").getString("message"));
    }

    @Test
    public void clipboardToastLogLoadingAndTrack() throws Exception {
        open("");
        WebView page = lastPage();
        // Pasting from an empty clipboard fails with a message; copy writes the system clipboard
        // that paste later reads.
        page(page, call("clipboard", "{\"type\":\"paste\"}", "1"));
        assertEquals("clipboard is empty", answer("1").getString("message"));
        page(page, call("clipboard", "{\"type\":\"copy\",\"text\":\"MUFFIN-CODE\"}", null));
        assertEquals("MUFFIN-CODE", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        page(page, call("clipboard", "{\"type\":\"paste\"}", "2"));
        assertEquals("MUFFIN-CODE", answer("2").getJSONObject("data").getString("text"));

        page(page, call("log", "{\"logLevel\":\"WARN\",\"text\":\"from the page\"}", null));
        // The logLevel string picks the Android log priority, and the text is logged as given.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == android.util.Log.WARN && "from the page".equals(l.msg)));
        page(page, call("toast", "{\"message\":\"Muffin claimed\"}", null));
        assertNotNull(org.robolectric.shadows.ShadowToast.getLatestToast());
        page(page, call("loading", "{\"show\":true}", null));
        // show adds a LoadingDialog fragment. Hiding it needs one more idle before the fragment is
        // gone.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("LoadingDialog"));
        page(page, call("loading", "{\"show\":false}", null));
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("LoadingDialog"));
        page(page, call("trackEvent", "{\"trackEvent\":\"page_open\",\"eventsMap\":{\"from\":\"news\"}}", null));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("page_open")));
    }

    @Test
    public void openPageOpensANewPageReplacesOrGoesToTheBrowser() throws Exception {
        open("");
        WebView page = lastPage();
        // newPage stacks a second dialog fragment; replace loads the URL into the same WebView.
        page(page, call("openPage", "{\"url\":\"" + PAGE + "?second=1\",\"type\":\"newPage\"}", null));
        assertEquals(2, activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof XDWebBridgeFragment).count());
        page(page, call("openPage", "{\"url\":\"" + PAGE + "?replaced=1\",\"type\":\"replace\"}", null));
        assertEquals(PAGE + "?replaced=1", shadowOf(page).getLastLoadedUrl());
        // openBrowser with overlayMode starts WebFuncCustomTabActivity for a result; without
        // overlayMode it is a plain ACTION_VIEW intent.
        page(page, call("openPage", "{\"url\":\"https://shop.example/m\",\"type\":\"openBrowser\",\"overlayMode\":true}", null));
        // started for a result: the redirect comes back to the activity as its result
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebFuncCustomTabActivity.WEB_FUNC_CCT_REQUEST_CODE, forResult.requestCode);
        Intent tab = forResult.intent;
        assertEquals(WebFuncCustomTabActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("https://shop.example/m", tab.getStringExtra(WebFuncCustomTabActivity.EXTRA_LAUNCH_URL));
        page(page, call("openPage", "{\"url\":\"https://shop.example/b\",\"type\":\"openBrowser\"}", null));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/b", browser.getDataString());
    }

    @Test
    public void interceptorReachesTheEngineAndRelaysItsAnswer() throws Exception {
        List<String> calls = new ArrayList<>();
        // The registered engine function records name, onceTime and data, and answers at once.
        BridgeExtension.registerEngineFunction((name, data, onceTime, callback) -> {
            calls.add(name + " " + onceTime + " " + data);
            callback.onResult("{\"shop\":\"open\"}");
        });
        open("");
        WebView page = lastPage();
        page(page, call("interceptor", "{\"functionName\":\"openShop_callback\"}", "1"));
        // Here the openShop_callback call arrives with onceTime false, while vibrate below arrives
        // with true.
        assertEquals(List.of("interceptor false {\"functionName\":\"openShop_callback\"}"), calls);
        assertEquals("open", answer("1").getString("shop"));
        page(page, call("interceptor", "{\"functionName\":\"vibrate\"}", "2"));
        assertEquals("interceptor true {\"functionName\":\"vibrate\"}", calls.get(1));
        // without a functionName the engine isn't called
        page(page, call("interceptor", "{}", "3"));
        assertEquals(2, calls.size());
    }

    @Test
    public void accountFunctionsAnswerFailedWithoutTheAccount() throws Exception {
        // The SDK counts as initialized, yet every account call still fails.
        setInitialized(true);
        open("");
        WebView page = lastPage();
        page(page, call("getUserInfo", "{}", "1"));
        assertEquals("Failed", answer("1").getString("status"));
        page(page, call("auth", "{\"loginEntryType\":\"NOPE\"}", "2"));
        assertEquals("Failed", answer("2").getString("status"));
        page(page, call("bind", "{\"loginEntryType\":\"NOPE\"}", "3"));
        // bind reports its failure through errorCode.success being false.
        assertFalse(answer("3").getJSONObject("errorCode").getBoolean("success"));
        page(page, call("registerUserStatusListener", "{\"userStatus\":1,\"message\":\"m\"}", "4"));
        // registerUserStatusListener sends no answer within about 5 s; only the log line shows the
        // failure.
        assertNull(answer("4"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Failed to get user status change callback")));
    }

    @Test
    public void evaluateJavascriptCallsAFunctionOfAnotherPage() throws Exception {
        open("");
        WebView page = lastPage();
        // evaluateJavascript loads the URL into another WebView, calls functionName there with
        // data, and relays that page's answer.
        page(page, call("evaluateJavascript", "{\"url\":\"" + PAGE + "?calc=1\",\"functionName\":\"sum\",\"data\":{\"a\":1,\"b\":2}}", "1"));
        WebView hidden = lastPage();
        assertEquals(PAGE + "?calc=1", shadowOf(hidden).getLastLoadedUrl());
        JSONObject sent = toPage().get(toPage().size() - 1);
        assertEquals("sum", sent.getString("handlerName"));
        // The hidden page answers with "3", which reaches the first page under callback id "1" as
        // data.
        page(hidden, new JSONObject().put("responseId", sent.getString("callbackId")).put("responseData", "3").toString());
        assertEquals("3", answer("1").getString("data"));
    }

    @Test
    public void preloadIsDroppedAfterItsTimeAndNoUiPagesCloseThemselves() throws Exception {
        // The preloaded view's user agent ends in "; preload)". It survives 14 s of looper time
        // and is destroyed within the next 2 s.
        WebRequest.INSTANCE.preloadWebPage(WebParams.newBuilder().activity(activity).url(PAGE + "?preload=1").build());
        idle();
        WebView preloaded = lastPage();
        assertTrue(preloaded.getSettings().getUserAgentString().endsWith("; preload)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(shadowOf(preloaded).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(preloaded).wasDestroyCalled());

        // xdNoUI opens no dialog and loads the page in a view with no parent. closePage passes its
        // data as a map, "{gift=muffin}", and the view is destroyed.
        WebRequest.INSTANCE.openWebPage(WebParams.newBuilder().activity(activity).url(PAGE + "?xdNoUI=true").build(),
                (type, data) -> actions.add(type + " " + data));
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("XDWebBridgeFragment"));
        WebView hidden = lastPage();
        assertNull(hidden.getParent());
        page(hidden, call("closePage", "{\"gift\":\"muffin\"}", null));
        assertEquals(List.of("0 {gift=muffin}"), actions);
        assertTrue(shadowOf(hidden).wasDestroyCalled());
        // an invalid URL answers code 0 at once
        WebRequest.INSTANCE.openWebPage(WebParams.newBuilder().activity(activity).url("not a url").build(),
                (type, data) -> actions.add(type + " " + data));
        assertEquals("0 null", actions.get(1));
    }

    @Test
    public void aMissingPageShowsTheErrorViewThatRetries() throws Exception {
        // Appending "-missing" to the file path names a file that does not exist, so the error
        // view shows.
        View root = open("-missing").getView();
        View error = root.findViewById(R.id.ll_error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(GameHost.visibleTexts(root).contains(activity.getString(R.string.tds_loading_error_retry)));
        // Clicking the error view reloads the page once and hides the error view again.
        error.performClick();
        assertEquals(1, shadowOf((WebView) root.findViewById(R.id.containerWebView)).getReloadInvocations());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void webViewActivityShowsOnePageWithItsTitle() {
        // launchActivity only starts an intent, so the activity is built from the captured intent
        // in order to inspect it.
        com.xd.sdk.common.ui.XDWebViewActivity.Companion.launchActivity(activity, PAGE, "Terms");
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity terms = Robolectric.buildActivity(com.xd.sdk.common.ui.XDWebViewActivity.class, started).setup().get();
        assertTrue(GameHost.visibleTexts(terms.getWindow().getDecorView()).contains("Terms"));
        assertEquals(PAGE, shadowOf((WebView) terms.findViewById(R.id.web_container)).getLastLoadedUrl());
        // The back button finishes the activity.
        terms.findViewById(R.id.iv_back).performClick();
        assertTrue(terms.isFinishing());
    }
}
