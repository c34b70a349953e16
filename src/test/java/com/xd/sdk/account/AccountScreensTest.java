/*
 * Drives the account screens end to end under Robolectric: each test sends bridge commands through
 * a GameHost engine, works the dialogs and web pages that open by tapping and typing by view text
 * or id name, and checks the JSON answers, the user status callbacks collected in statuses, and
 * the backend's users, identities, mailbox and session codes. setUp clears the backend's accounts
 * and risk check and the loaded pages before starting an agreed game, so no test sees another's
 * ids; tearDown puts the region back to Global because some tests switch it to CN.
 */
package com.xd.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.xd.sdk.TestGame.content;
import static com.xd.sdk.TestGame.screen;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.xd.example.GameHost;
import com.xd.example.SignInServices;
import com.xd.example.SystemHost;
import com.xd.sdk.TestGame;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.net.HostManager;
import com.xd.sdk.common.utils.SimpleLocalBroadcastManager;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The account screens through the bridge, as the game opens them: OTP, CN phone, Apple, Steam, user center, dashboard, deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.PageShadow.class)
public class AccountScreensTest {
    private BackendServer server;
    private GameHost.Engine engine;
    private Activity activity;
    /**
     * Every user status the game's callback receives, in arrival order; lastStatus reads its tail.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = GameHost.startBackend(activity);
        // The backend's users, identities and tokens are emptied before the game starts, so each
        // test's ids and bindings begin from nothing.
        server.users.clear();
        server.identities.clear();
        server.tokens.clear();
        // With null, no scene asks for the security check until a test names one, as the OTP test
        // does with otp_send.
        BackendServer.riskCheck(null);
        // Tests read loaded from its end to find the newest page, so pages from an earlier test
        // are dropped here.
        GameHost.PageShadow.loaded.clear();
        engine = TestGame.startAgreed(activity, statuses);
    }

    @After
    public void tearDown() {
        // regionType is shared config that the CN tests change; resetting it keeps every later
        // test on Global.
        XDConfigManager.getInstance().getXdConfig().regionType = "Global";
    }

    /** Sends a bridge command; its results come in the list as they arrive. */
    private List<String> send(String service, String method, String args) throws Exception {
        // The list fills as answers arrive, so a login left waiting on a dialog answers into it
        // later; tests check it only after the taps that complete the flow.
        List<String> results = new ArrayList<>();
        // callbackId is the method name and onceTime is true, so each command gets a one-shot
        // callback, unlike the status callback set up at start.
        engine.send(new JSONObject().put("service", service).put("method", method).put("args", args)
                .put("callback", true).put("callbackId", method).put("onceTime", true).toString(), r -> results.add(content(r)));
        settle();
        return results;
    }

    private List<String> account(String method, String args) throws Exception {
        return send("XDGBridgeAccount", method, args);
    }

    private void settle() {
        // SystemHost.follow sits between two engine settles so that work it sets off is drained
        // too before the test checks anything.
        engine.settle();
        SystemHost.follow(activity);
        engine.settle();
    }

    private void tap(String text) {
        // Fails with the current screen's texts when no view shows the given text.
        assertTrue("no view to tap: " + text + " on " + screen(), GameHost.tap(text));
        settle();
    }

    private void enter(String text, String field) {
        assertTrue("no field " + field + " on " + screen(), GameHost.enter(text, field));
    }

    private String lastStatus() {
        // Throws if no status has arrived yet.
        return statuses.get(statuses.size() - 1);
    }

    /** Sends the code to the address typed in, then types the code its mailbox shows and taps the dialog's button. */
    private void codeDialog(String account, String address) {
        // A null account keeps whatever the account field already holds, as when the dialog is
        // opened with an address filled in.
        if (account != null) enter(account, "et_account_input");
        tap("tv_send_code");
        // The mailbox entry proves the backend sent a code before anything is typed.
        assertNotNull(server.accountScreens.mailbox.get(address));
        enter("{mailbox:" + address + "}", "et_code_input");
        tap("tv_log_in");
    }

    private static JSONObject user(List<String> results) throws Exception {
        // Exactly one answer is expected; the failure message lists them all otherwise.
        assertEquals(results.toString(), 1, results.size());
        return new JSONObject(results.get(0)).getJSONObject("user");
    }

    @Test
    public void emailOtpLoginAnswersTheUserAndAWrongCodeShowsTheError() throws Exception {
        // The login answers only once the dialog completes, so results stays empty through the
        // wrong-code attempt.
        List<String> results = account("loginByType", "{\"loginType\":\"Email\"}");
        enter("player@example.com", "et_account_input");
        tap("tv_send_code");
        enter("12345", "et_code_input");
        tap("tv_log_in");
        assertTrue(screen(), screen().contains("The verification code is incorrect or has expired."));
        // A wrong code shows the error and leaves the login unanswered, with the dialog still open
        // for another try.
        assertTrue(results.isEmpty());
        enter("{mailbox:player@example.com}", "et_code_input");
        tap("tv_log_in");
        JSONObject user = user(results);
        assertEquals(13, user.getInt("loginType"));
        assertEquals(user.getString("id"), server.identities.get("13:player@example.com"));
    }

    @Test
    public void otpRulesValidationTimerAndCaptcha() throws Exception {
        List<String> results = account("loginByType", "{\"loginType\":\"Email\"}");
        // both fields are checked on one tap
        tap("tv_log_in");
        assertTrue(screen(), screen().contains("Please enter a valid email address.") && screen().contains("Please enter a valid code."));
        // the server asks for the security check: the captcha page opens, and its signature resends the code
        BackendServer.riskCheck("otp_send");
        enter("player@example.com", "et_account_input");
        tap("tv_send_code");
        // No code goes out while the security check is pending.
        assertNull(server.accountScreens.mailbox.get("player@example.com"));
        // The captcha page is the most recently loaded WebView.
        WebView captcha = GameHost.PageShadow.loaded.get(GameHost.PageShadow.loaded.size() - 1);
        String url = ((ShadowWebView) Shadow.extract(captcha)).getLastLoadedUrl();
        assertTrue(url, url.contains("/captcha?scene=otp_send"));
        SystemHost.webTap("I am human");
        settle();
        // Passing the check on the page resends the code, which now reaches the mailbox.
        assertNotNull(server.accountScreens.mailbox.get("player@example.com"));
        // the resend button counts down from the server's resend time, then offers a retry
        TextView sendCode = (TextView) findById("tv_send_code");
        assertFalse(sendCode.isEnabled());
        assertTrue(sendCode.getText().toString(), sendCode.getText().toString().endsWith(" s"));
        // Idling the looper past 61 seconds outlasts the resend countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Retry", sendCode.getText().toString());
        assertTrue(sendCode.isEnabled());
        // closing the dialog fails the login
        tap("iv_close");
        assertEquals(1, results.size());
        // The single answer is an error rather than a user.
        assertTrue(results.get(0), new JSONObject(results.get(0)).has("error"));
    }

    private static android.view.View findById(String name) {
        android.view.View top = GameHost.topWindow();
        // Ids are looked up by name at runtime in the top window's package resources.
        return top.findViewById(top.getResources().getIdentifier(name, "id", top.getContext().getPackageName()));
    }

    @Test
    public void phoneOtpLoginWithAnAreaCode() throws Exception {
        List<String> results = account("loginByType", "{\"loginType\":\"Phone\"}");
        // The area code picked here prefixes the typed number, so the code goes to 886 912345678
        // and the identity key is 12:886 912345678.
        tap("tv_phone_area_code");
        tap("TW +886 台灣地區");
        codeDialog("912345678", "886 912345678");
        JSONObject user = user(results);
        assertEquals(12, user.getInt("loginType"));
        assertEquals(user.getString("id"), server.identities.get("12:886 912345678"));
    }

    @Test
    public void cnPhoneCodeLoginSignsInThePhone() throws Exception {
        // Switching to CN routes phone login to the CN sign-in fragment; tearDown switches it
        // back.
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        com.xd.sdk.account.utils.TapComplianceHelper.INSTANCE.registerCallback();
        List<String> results = account("loginByType", "{\"loginType\":\"Phone\"}");
        // the dialog is the child of the phone sign-in fragment
        android.app.Fragment wrapper = activity.getFragmentManager().findFragmentByTag("XDG_SignInFragment");
        // The views are found under the child dialog's own decor view and clicked directly rather
        // than through the tap helper.
        android.view.View dialog = ((android.app.DialogFragment) wrapper.getChildFragmentManager()
                .findFragmentByTag("PhoneVerificationCodeSignInFragment")).getDialog().getWindow().getDecorView();
        assertTrue(GameHost.visibleTexts(dialog).contains("+86"));
        ((TextView) child(dialog, "et_account_input")).setText("13800000000");
        child(dialog, "tv_send_code").performClick();
        settle();
        ((TextView) child(dialog, "et_code_input")).setText(server.accountScreens.mailbox.get("86 13800000000"));
        child(dialog, "tv_log_in").performClick();
        settle();
        JSONObject user = user(results);
        assertEquals(12, user.getInt("loginType"));
        assertEquals(user.getString("id"), server.identities.get("12:86 13800000000"));
    }

    private static android.view.View child(android.view.View root, String name) {
        return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
    }

    @Test
    public void appleAndSteamLoginCompleteThroughTheirPages() throws Exception {
        List<String> apple = account("loginByType", "{\"loginType\":\"Apple\"}");
        // answer reports which sign-in service it answered.
        assertEquals("Apple", SignInServices.answer("ok"));
        settle();
        assertEquals(6, user(apple).getInt("loginType"));
        // a cancel on Apple's page fails the login
        List<String> cancelled = account("loginByType", "{\"loginType\":\"Apple\"}");
        SignInServices.answer("cancel");
        settle();
        // The cancelled attempt answers with an error.
        assertTrue(cancelled.toString(), new JSONObject(cancelled.get(0)).has("error"));

        List<String> steam = account("loginByType", "{\"loginType\":\"Steam\"}");
        SystemHost.webTap("Sign in through Steam");
        settle();
        assertEquals(11, user(steam).getInt("loginType"));
        // an answer for another attempt (its state) is refused
        List<String> forged = account("loginByType", "{\"loginType\":\"Steam\"}");
        Map<String, Object> params = new HashMap<>();
        params.put("state", "another");
        params.put("token", "76561197960265729.x");
        // Sends the answer straight on the broadcast_steam_auth channel, skipping the page.
        SimpleLocalBroadcastManager.getBroadCastManager("broadcast_steam_auth").sendBroadcast(0, params);
        settle();
        assertTrue(forged.toString(), new JSONObject(forged.get(0)).has("error"));
    }

    @Test
    public void bindAndUnbindReachTheStatusCallback() throws Exception {
        // A guest login first, so the binds that follow attach to that id.
        String id = user(account("loginByType", "{\"loginType\":\"Guest\"}")).getString("id");
        // bindByType (v2 email): the code dialog binds
        List<String> bound = account("bindByType", "{\"bindByType\":\"Email\"}");
        codeDialog("player@example.com", "player@example.com");
        assertTrue(new JSONObject(bound.get(0)).getBoolean("success"));
        // After binding, the email's identity points at the guest's id.
        assertEquals(id, server.identities.get("13:player@example.com"));
        // the user center lists it; unbinding it reaches the status callback
        account("openUserCenter", "{}");
        assertTrue(screen(), screen().contains("Email, Unlink, Phone, Link"));
        tap("Unlink");
        // An unbind reaches the status callback with code 2 and the provider name in the message;
        // a bind gives code 1, as checked below.
        assertEquals(2, new JSONObject(lastStatus()).getInt("code"));
        assertEquals("EMAIL", new JSONObject(lastStatus()).getString("message"));
        assertNull(server.identities.get("13:player@example.com"));
        // binding from the user center: a phone another user holds is refused, then a free one binds
        server.identities.put("12:852 900000001", "999999");
        tap("Link");
        // The phone field gets the number only; the area code shown makes the address 852
        // 900000001.
        codeDialog("900000001", "852 900000001");
        assertTrue(screen(), screen().contains("bound to another user"));
        codeDialog("900000002", "852 900000002");
        assertEquals(1, new JSONObject(lastStatus()).getInt("code"));
        assertEquals("PHONE", new JSONObject(lastStatus()).getString("message"));
        // After the bind, the user center row offers Unlink for the phone.
        assertTrue(screen(), screen().contains("Phone, Unlink"));
    }

    @Test
    public void userCenterLinksAndUnlinksAGoogleAccountThroughTheThirdPartyLoginModule() throws Exception {
        String id = user(account("loginByType", "{\"loginType\":\"Guest\"}")).getString("id");
        account("openUserCenter", "{}");
        assertTrue(screen(), GameHost.tap("Link", "Google"));
        settle();
        assertEquals("Google", SignInServices.answer("ok"));
        settle();
        assertEquals(1, new JSONObject(lastStatus()).getInt("code"));
        assertEquals("GOOGLE", new JSONObject(lastStatus()).getString("message"));
        // A Google identity key starts with 7:, so a match on that prefix with the guest's id
        // proves the link.
        assertTrue(server.identities.toString(), server.identities.entrySet().stream().anyMatch(e -> e.getKey().startsWith("7:") && e.getValue().equals(id)));
        assertTrue(screen(), GameHost.tap("Unlink", "Google"));
        settle();
        assertEquals(2, new JSONObject(lastStatus()).getInt("code"));
        // After unlinking, no identity with that prefix is left at all.
        assertFalse(server.identities.toString(), server.identities.keySet().stream().anyMatch(k -> k.startsWith("7:")));
    }

    @Test
    public void guestDeletionAsksForTheWordThenLogsOut() throws Exception {
        user(account("loginByType", "{\"loginType\":\"Guest\"}"));
        account("openUserCenter", "{}");
        tap("Delete account");
        enter("delete", "et_alert_confirm");
        tap("Confirm");
        // Lowercase delete is refused; the confirmation text must match as DELETE.
        assertTrue(screen(), screen().contains("The text does not match."));
        enter("DELETE", "et_alert_confirm");
        tap("Confirm");
        // Some status on the way has code 2, and the last one is code 0, with no current user left
        // and the backend's identities emptied.
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.contains("\"code\":2")));
        assertEquals(0, new JSONObject(lastStatus()).getInt("code"));
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertTrue(server.identities.isEmpty());
    }

    @Test
    public void dashboardOpensInCnWithTheRoleAndASessionCode() throws Exception {
        user(account("loginByType", "{\"loginType\":\"Guest\"}"));
        String role = "{\"openUserDashboard\":{\"serverId\":\"s1\",\"roleId\":\"r7\",\"roleName\":\"Muffin Knight\"}}";
        account("openUserDashboard", role);
        // In the Global region the dashboard takes no session code.
        assertTrue(server.accountScreens.sessionCodes.isEmpty());
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        account("openUserDashboard", role);
        assertTrue(GameHost.PageShadow.pages().toString(), GameHost.PageShadow.pages().stream()
                .anyMatch(p -> p.contains("/personal-info?roleId=r7&roleName=Muffin%20Knight&serverId=s1")));
        String code = server.accountScreens.sessionCodes.keySet().iterator().next();
        // The issued session code is handed to the page by a script that sets authCode.
        assertTrue(GameHost.PageShadow.scripts.stream().anyMatch(s -> s.contains("authCode = '" + code + "'")));
    }

    @Test
    public void dashboardPageThatFailsToLoadKeepsItsRetryView() throws Exception {
        user(account("loginByType", "{\"loginType\":\"Guest\"}"));
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        String host = "https://accounts-cn.sdk-platform.example";
        String served = HostManager.getReplacedHost(host);
        // The CN host is pointed at a missing file URL so the page fails to load; the finally puts
        // the served host back so later tests still reach it.
        HostManager.addReplacedHostPair(host, "file:///missing");
        try {
            account("openUserDashboard", "{\"openUserDashboard\":{\"serverId\":\"s1\",\"roleId\":\"r7\",\"roleName\":\"Muffin Knight\"}}");
        } finally {
            HostManager.addReplacedHostPair(host, served);
        }
        // The error view stays visible after the failed load.
        assertEquals(android.view.View.VISIBLE, findById("ll_error_view").getVisibility());
    }

    @Test
    public void deletionPageCarriesTheTokenAndLogsOutOnceDone() throws Exception {
        JSONObject user = user(account("loginByType", "{\"loginType\":\"Guest\"}"));
        account("openAccountDeletion", "{}");
        WebView page = GameHost.PageShadow.loaded.get(GameHost.PageShadow.loaded.size() - 1);
        String url = ((ShadowWebView) Shadow.extract(page)).getLastLoadedUrl();
        // The deletion URL carries the access token's kid and the client id muffin-client.
        assertTrue(url, url.contains("kid=" + user.getJSONObject("accessToken").getString("kid")) && url.contains("client_id=muffin-client"));
        // the page's link requests the deletion and goes to its success page; closing the dialog then logs out
        SystemHost.webTap("Delete my account");
        // The page's tap reaches the backend, which marks the user with deleteRequested.
        assertTrue(server.users.get(user.getString("id")).optBoolean("deleteRequested"));
        tap("iv_close");
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        // Closing the dialog after deletion logs out, which reaches the status callback as code 0.
        assertEquals(0, new JSONObject(lastStatus()).getInt("code"));
    }
}
