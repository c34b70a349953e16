/*
 * Robolectric tests of the customer-service support page, driven through the engine bridge. setUp
 * clears the backend server's lists and flags and the page shadow's recorded URLs and scripts,
 * resets several singleton fields by reflection, then starts the engine and registers the common
 * and account bridges. Tests call initSDK, tap through the agreement dialogs, usually log in as a
 * guest and open customer service. Loaded URLs and the scripts the app runs are read from
 * GameHost.PageShadow, messages from the page are injected with GameHost.page, and answers are
 * parsed from the last script run. Timed behavior such as the close-button timer and unread
 * polling advances with pass, which moves the main looper's clock.
 */
package com.xd.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.xd.sdk.TestGame;
import com.xd.example.GameHost;
import com.xd.sdk.account.XDAccountCore;
import com.xd.sdk.account.bridge.BridgeAccount;
import com.xd.sdk.account.bridge.BridgeAccountImpl;
import com.xd.sdk.account.utils.UserManager;
import com.xd.sdk.common.XDCommonCore;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.core.enginebridge.Bridge;
import com.xd.sdk.support.R;
import com.xd.sdk.support.tap.view.JavaScriptBridgeWebView;
import com.xd.sdk.support.tap.view.SupportDialog;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.PageShadow.class)
public class SupportTest {
    /**
     * Prefix of each script the app runs to answer the page; lastAnswer strips it along with the
     * script's last two characters.
     */
    private static final String ANSWER = "WebViewJavascriptBridge._handleMessageFromNative(";
    /**
     * Request path counted by unreadRequests.
     */
    private static final String UNREAD = "/api/support/v1/unread";

    private ActivityController<Activity> game;
    private Activity activity;
    private BackendServer server;
    private GameHost.Engine engine;
    /**
     * Codes the user status callback received, in order.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        LifeUtil.init(activity);
        server = GameHost.startBackend(activity);
        // The server's lists and flags are emptied so requests, users and failures from earlier
        // tests are not counted here.
        server.failing.clear();
        server.users.clear();
        server.identities.clear();
        server.tokens.clear();
        server.realNameRequired = false;
        server.requests.clear();
        GameHost.PageShadow.loaded.clear();
        GameHost.PageShadow.scripts.clear();
        set(Bridge.class, null, "_instance", null);
        set(XDCommonCore.class, XDCommonCore.Companion.getInstance(), "initialized", false);
        // no user and no status callback left from another test
        set(XDAccountCore.class, XDAccountCore.Companion.getInstance(), "userStatusCallback", null);
        GlobalUserStore.INSTANCE.logout();
        UserManager.Companion.getInstance().setUserLogin(false);
        // the looper's queue (and the polling task in it) goes with each test
        set(XDSupportManager.class, XDSupportManager.getInstance(), "polling", false);
        set(XDSupportManager.class, XDSupportManager.getInstance(), "hasUnread", false);
        // The engine starts after Bridge's instance field was set to null, so the registrations
        // below go to a fresh Bridge.
        engine = GameHost.Engine.start(activity);
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
        Bridge.getInstance().register(BridgeAccount.class, new BridgeAccountImpl());
    }

    @After
    public void tearDown() {
        // xdGame goes back to true after each test, because init sets it to whatever the test asks
        // for.
        server.xdGame = true;
        game.pause().stop().destroy();
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        TestGame.field(type, name).set(target, value);
    }

    /** initSDK through the agreement, the server config saying whether the game is the maker's own. */
    private void init(boolean xdGame) throws Exception {
        // xdGame is set before initSDK so that the server config read during init carries it.
        server.xdGame = xdGame;
        call("XDGBridgeCommon", "initSDK", "{\"initSDK\":{\"lang\":2,\"channel\":\"muffin\"}}");
        // The two agreement buttons are tapped in order by their labels, with a settle after each
        // so the next dialog can appear.
        GameHost.tap("Agree to all");
        engine.settle();
        GameHost.tap("Agree");
        engine.settle();
    }

    private void addStatusCallback() throws Exception {
        // onceTime false keeps the callback for many answers; each answer's nested code is
        // appended to statuses.
        engine.send(new JSONObject().put("service", "XDGBridgeAccount").put("method", "addUserStatusChangeCallback")
                .put("args", "{}").put("callback", true).put("callbackId", "status").put("onceTime", false).toString(),
                result -> statuses.add(code(result)));
        engine.settle();
    }

    private static int code(String result) {
        try {
            // The result's "content" is itself a JSON string, and the code is read from inside it;
            // any parse failure is rethrown unchecked so the lambda can use it.
            return new JSONObject(new JSONObject(result).getString("content")).getInt("code");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void call(String service, String method, String args) throws Exception {
        // Each call uses the method name as its callbackId and discards the answer.
        engine.send(new JSONObject().put("service", service).put("method", method).put("args", args)
                .put("callback", true).put("callbackId", method).put("onceTime", true).toString(), result -> { });
        engine.settle();
    }

    private String loginGuest() throws Exception {
        call("XDGBridgeAccount", "loginByType", "{\"loginType\":\"Guest\"}");
        // Takes the first user the server holds, which is the guest only because setUp emptied the
        // users map.
        return server.users.keySet().iterator().next();
    }

    /** Opens customer service and waits until the URL's request has been answered and its page or error shows. */
    private void openCustomerService() throws Exception {
        int pages = GameHost.PageShadow.pages().size();
        call("XDGBridgeAccount", "openCustomerService", "{\"openCustomerService\":{\"serverId\":\"s1\",\"roleId\":\"r7\","
                + "\"roleName\":\"Muffin Knight\"},\"path\":\"/faq\",\"params\":\"{\\\"vip\\\":\\\"3\\\"}\"}");
        // Settles up to 20 times, stopping early once a new page URL is recorded or the error view
        // shows; if neither happens, it returns without failing.
        for (int i = 0; i < 20 && GameHost.PageShadow.pages().size() == pages && !errorShown(); i++) {
            engine.settle();
        }
    }

    private boolean errorShown() {
        Fragment support = fragment("XDSupportDialogFragment");
        // True only when the error fragment exists, has a view and its error view is visible.
        return support != null && support.getView() != null
                && support.getView().findViewById(R.id.ll_error_view).getVisibility() == View.VISIBLE;
    }

    private Fragment fragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private SupportDialog supportDialog() {
        return (SupportDialog) fragment("SupportDialog");
    }

    private static String lastPageUrl() {
        List<String> pages = GameHost.PageShadow.pages();
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** The last answer the page got from the app, or null. */
    private static JSONObject lastAnswer() throws Exception {
        List<String> scripts = GameHost.PageShadow.scripts;
        String last = scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
        if (!last.startsWith(ANSWER)) return null;
        // Null when the last script is not an answer, including when no script was run at all.
        return new JSONObject(last.substring(ANSWER.length(), last.length() - 2));
    }

    private void page(String message) throws Exception {
        assertTrue(GameHost.page(message));
        engine.settle();
    }

    private void pass(int seconds) {
        // idleFor runs the main looper's tasks due within the given seconds before the engine
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        engine.settle();
    }

    private int unreadRequests() {
        // Counts requests whose path is UNREAD while holding the requests list's lock.
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r.uri.getPath().equals(UNREAD)).count();
        }
    }

    @Test
    public void customerServiceOpensTheSupportPageWhichGetsTheDeviceInfo() throws Exception {
        init(false);
        String user = loginGuest();
        openCustomerService();
        // With a guest logged in and a non-maker game, the page opens in the SupportDialog and the
        // error fragment is absent; the URL puts the role query parameters first, encodes the
        // space as %20, includes vip from the params JSON and ends with the user.
        assertNotNull(supportDialog());
        assertNull(fragment("XDSupportDialogFragment"));
        assertEquals(server.baseUrl() + "/support/faq?role_id=r7&role_name=Muffin%20Knight&server_id=s1&vip=3&user=" + user,
                lastPageUrl());
        // A page call that has a callbackId must be answered with that id as responseId.
        page("{\"handlerName\":\"getDeviceInfo\",\"callbackId\":\"cb_1\"}");
        JSONObject answer = lastAnswer();
        assertEquals("cb_1", answer.getString("responseId"));
        JSONObject device = answer.getJSONObject("responseData");
        assertEquals("Android", device.getString("PLT"));
        assertEquals(7030030, device.getInt("VERSION_CODE"));
        assertFalse(device.getString("UUID").isEmpty());
    }

    @Test
    public void thePagesHandlersDriveTheDialog() throws Exception {
        init(false);
        loginGuest();
        openCustomerService();
        View view = supportDialog().getView();
        View loading = view.findViewById(R.id.gv_support_loading);
        View close = view.findViewById(R.id.ib_support_loading_close);
        page("{\"handlerName\":\"loadComplete\"}");
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // the close button hides for the duration the page gives
        page("{\"handlerName\":\"hideCloseButton\",\"data\":{\"duration\":2000}}");
        // The page asks for 2000 ms, so the button is hidden now and visible again after pass(2).
        assertEquals(View.INVISIBLE, close.getVisibility());
        pass(2);
        assertEquals(View.VISIBLE, close.getVisibility());
        // openBrowser opens the URL-safe Base64 URL; what is no string opens nothing
        String url = "https://help.example/articles/42?lang=en";
        // Data given as a URL-safe, unwrapped Base64 string opens a VIEW intent for the decoded
        // URL; data given as an object opens nothing.
        page("{\"handlerName\":\"openBrowser\",\"data\":\""
                + Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + "\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        page("{\"handlerName\":\"openBrowser\",\"data\":{\"url\":\"" + url + "\"}}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a rotation tells the page, with the new orientation
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        supportDialog().onConfigurationChanged(landscape);
        engine.settle();
        List<String> scripts = GameHost.PageShadow.scripts;
        // The rotation message is a handler call rather than an answer, so the prefix and the
        // trailing ");" are stripped to reach its handlerName and data.
        JSONObject status = new JSONObject(scripts.get(scripts.size() - 1).substring(ANSWER.length()).replaceAll("\\);$", ""));
        assertEquals("deviceStatusDidChange", status.getString("handlerName"));
        assertTrue(status.getJSONObject("data").has("ORIENTATION"));
        // the page's window.close() closes the dialog
        WebView web = view.findViewById(R.id.webview_support);
        // Fetches the interface registered under NATIVE_INTERFACE and calls closeWindow on it
        // directly, as page script would.
        JavaScriptBridgeWebView.NativeBridge bridge = (JavaScriptBridgeWebView.NativeBridge)
                shadowOf(web).getJavascriptInterface(JavaScriptBridgeWebView.NATIVE_INTERFACE);
        bridge.closeWindow();
        engine.settle();
        assertNull(supportDialog());
    }

    @Test
    public void aNewWindowLinkNoAppTakesLeavesTheDialogOpen() throws Exception {
        init(false);
        loginGuest();
        openCustomerService();
        WebView web = supportDialog().getView().findViewById(R.id.webview_support);
        // A main-looper Message carrying a WebViewTransport, the form WebView passes to
        // onCreateWindow; the chrome client puts the new window's WebView into the transport.
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        opened.obj = transport;
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, opened);
        // no app handles the link's scheme
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an activity that nothing resolves throws instead of
        // being recorded, so the custom scheme cannot be opened.
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "muffinchat://room/7");
        engine.settle();
        assertNotNull(supportDialog());
    }

    @Test
    public void theBridgeAnswersOnlyCallsWithACallbackIdToHandlersItHas() throws Exception {
        init(false);
        loginGuest();
        openCustomerService();
        // The script count before the calls; a call with no callbackId, an unknown handler and
        // text that is not JSON each add no script and leave the dialog open.
        int sent = GameHost.PageShadow.scripts.size();
        page("{\"handlerName\":\"getDeviceInfo\"}");
        page("{\"handlerName\":\"noSuchHandler\",\"callbackId\":\"cb_2\"}");
        page("not json");
        assertEquals(sent, GameHost.PageShadow.scripts.size());
        assertNotNull(supportDialog());
    }

    @Test
    public void aFailedRequestShowsTheRetryViewAndRetryOpensThePage() throws Exception {
        init(false);
        loginGuest();
        // A failing entry of the form "METHOD path" makes that request fail, so the error fragment
        // shows instead of the page.
        server.failing.add("GET /api/support/v1/url");
        openCustomerService();
        View view = fragment("XDSupportDialogFragment").getView();
        View errorView = view.findViewById(R.id.ll_error_view);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fl_title_bar).getVisibility());
        assertNull(supportDialog());
        server.failing.clear();
        // Tapping the error view after the failures are cleared retries the request, which
        // replaces the error fragment with the SupportDialog.
        errorView.performClick();
        engine.settle();
        assertNotNull(supportDialog());
        assertNull(fragment("XDSupportDialogFragment"));
    }

    @Test
    public void theMakersOwnGameOpensTheUrlAsAWebPageWithoutTheUserBeforeLogin() throws Exception {
        // With xdGame true and no login, the URL has no user and opens in XDWebBridgeFragment
        // rather than the SupportDialog.
        init(true);
        openCustomerService();
        assertNull(supportDialog());
        assertEquals(server.baseUrl() + "/support/faq?role_id=r7&role_name=Muffin%20Knight&server_id=s1&vip=3", lastPageUrl());
        assertNotNull(fragment("XDWebBridgeFragment"));
    }

    @Test
    public void anUnreadMessageReachesTheStatusCallbackUntilThePageIsOpened() throws Exception {
        init(false);
        addStatusCallback();
        loginGuest();
        BackendServer.supportReply();
        pass(60);
        // After supportReply, a 60-second pass delivers status 5 exactly once.
        assertEquals(List.of(5), statuses);
        // nothing new: no status
        pass(60);
        // A second quiet pass adds nothing.
        assertEquals(List.of(5), statuses);
        openCustomerService();
        pass(60);
        // After the page has been opened, the next pass adds status 4.
        assertEquals(List.of(5, 4), statuses);
    }

    @Test
    public void pollingWaitsForTheStatusCallbackAndAUser() throws Exception {
        init(false);
        loginGuest();
        BackendServer.supportReply();
        pass(60);
        // Without a status callback, no unread request is made in 60 seconds even with a user
        // logged in.
        assertEquals(0, unreadRequests());
        // the callback starts it, and the first poll comes at once
        addStatusCallback();
        // Adding the callback makes the first request at once, and its reply already gives status
        // 5.
        assertEquals(1, unreadRequests());
        assertEquals(List.of(5), statuses);
        call("XDGBridgeAccount", "logout", "{}");
        pass(60);
        // After logout, another 60 seconds bring no further requests.
        assertEquals(1, unreadRequests());
    }
}
