/*
 * Drives the account module end to end from the game side: each test sends JSON bridge calls
 * through a GameHost engine to the "XDGBridgeAccount" service, taps dialogs on the rendered
 * screen, and checks both the answer and the state left behind in the local BackendServer and in
 * GlobalUserStore. Status callbacks the SDK sends to the game are collected in statuses, and tests
 * read the "code" of the last one. A registered ISC class answers the payment refund check that a
 * login makes. Tests that switch the region to CN restore "Global" in a finally block, because
 * XDConfigManager is read through a single getInstance().
 */
package com.xd.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.xd.sdk.TestGame.content;
import static com.xd.sdk.TestGame.screen;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.xd.example.GameHost;
import com.xd.sdk.SdkInit;
import com.xd.sdk.TestGame;
import com.xd.sdk.account.bridge.AccountImpl;
import com.xd.sdk.account.entity.LoginEntriesConfig;
import com.xd.sdk.account.ui.LoginFragment;
import com.xd.sdk.account.utils.TapComplianceHelper;
import com.xd.sdk.common.base.XDGError;
import com.xd.sdk.common.bean.XDAccessToken;
import com.xd.sdk.common.bean.XDGUser;
import com.xd.sdk.common.callback.Callback;
import com.xd.sdk.common.callback.CallbackStub;
import com.xd.sdk.common.entities.LoginEntryType;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.core.isc.IscMethod;
import com.xd.sdk.core.isc.IscService;
import com.xd.sdk.core.isc.IscServiceManager;
import com.xd.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.PageShadow.class)
public class XDAccountTest {
    private BackendServer server;
    private GameHost.Engine engine;
    private Activity activity;
    /**
     * Raw JSON of each status callback, in arrival order; tests parse the last entry.
     */
    private final List<String> statuses = new ArrayList<>();

    /** Stands in for the payment module: the refund check the login asks for. */
    @IscService("XDPayment")
    public static class PaymentModule {
        /**
         * Static, so it counts across tests; the test that asserts on it resets it to zero first.
         */
        static int refundChecks;

        @IscMethod("checkRefundStatusWithUI")
        public static void checkRefund(Activity activity, Callback<Boolean> callback) {
            refundChecks++;
            // Answers true with no error, so the login that waits on this check can go on.
            callback.onCallback(true, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = GameHost.startBackend(activity);
        // Clearing the server's maps and flags lets counts such as one user after a guest login
        // see only this test's data; emailConflict(0, null) turns off the conflict that one test
        // sets.
        server.failing.clear();
        server.users.clear();
        server.identities.clear();
        server.tokens.clear();
        server.realNameRequired = false;
        BackendServer.emailConflict(0, null);
        // The engine gets statuses as the collector for the status callbacks.
        engine = TestGame.startAgreed(activity, statuses);
    }

    private JSONObject call(String service, String method, String args) throws Exception {
        return TestGame.call(engine, service, method, args);
    }

    private void tap(String text) {
        TestGame.tap(engine, text);
    }

    /**
     * Builds {"loginType": type}; tests read "user" or "error" from the answer, and get null while
     * the login waits on a dialog.
     */
    private JSONObject login(String type) throws Exception {
        return call("XDGBridgeAccount", "loginByType", "{\"loginType\":\"" + type + "\"}");
    }

    @Test
    public void guestLoginAnswersTheServersUserAndStoresIt() throws Exception {
        PaymentModule.refundChecks = 0;
        // Registered before the login so the refund check reaches PaymentModule.
        IscServiceManager.register(PaymentModule.class);
        JSONObject user = login("Guest").getJSONObject("user");
        assertEquals(1, server.users.size());
        // The store holds exactly one user here, so its first key is the new guest's id.
        String id = server.users.keySet().iterator().next();
        assertEquals(id, user.getString("id"));
        assertEquals("Guest", user.getString("loginTypeEntryName"));
        assertEquals(id, GlobalUserStore.INSTANCE.getCurrentXDUser().getId());
        assertEquals(user.getJSONObject("accessToken").getString("kid"), GlobalUserStore.INSTANCE.getCurrentAccessToken().getKid());
        // after the login: the refund check through the payment module and the agreement confirmation
        assertEquals(1, PaymentModule.refundChecks);
        assertTrue(server.confirmedAgreements.containsKey(id));
    }

    @Test
    public void loginPickerShowsTheEntriesAndLogosLogsInAndCancels() throws Exception {
        List<String> answers = new ArrayList<>();
        // Records the user id on success or the error code as text on failure, so one list shows
        // every answer in order.
        CallbackStub<XDGUser> callback = new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser user, XDGError error) {
                answers.add(user != null ? user.getId() : String.valueOf(error.getCode()));
            }
        };
        LoginFragment picker = openPicker(callback);
        assertTrue(screen(), screen().contains("Log in with Guest") && screen().contains("Log in with TapTap"));
        // the game's logos, fetched from the server
        ViewGroup logos = picker.getView().findViewById(R.id.ll_logo_container);
        // settle returns whether the condition came true; the images load after the picker opens,
        // so both drawables are checked only once they are set.
        assertTrue(SdkInit.settle(() -> logos.getChildCount() == 2 && ((ImageView) logos.getChildAt(0)).getDrawable() != null
                && ((ImageView) logos.getChildAt(1)).getDrawable() != null));
        tap("Log in with Guest");
        // Exactly one answer so far: the id of the single user the guest login created.
        assertEquals(Arrays.asList(server.users.keySet().iterator().next()), answers);
        assertFalse(screen(), screen().contains("Log in with Guest"));
        // TapTap signs in through its auth task: the user of the TapTap account
        openPicker(callback);
        tap("Log in with TapTap");
        assertEquals(answers.toString(), 2, answers.size());
        // The second answer belongs to the TapTap login, and its server record carries login type
        // 5.
        assertEquals(5, server.users.get(answers.get(1)).getInt("loginType"));
        // close and back cancel
        openPicker(callback);
        tap("iv_close");
        openPicker(callback).getDialog().onBackPressed();
        engine.settle();
        // Items 0 and 1 are the two logins, so the subList from index 2 holds just the close and
        // back cancels, both 60010.
        assertEquals(Arrays.asList("60010", "60010"), answers.subList(2, answers.size()));
        assertFalse(screen(), screen().contains("Log in with Guest"));
    }

    @Test
    public void loginPickerRecreatedWithItsActivityStillAnswers() {
        List<String> answers = new ArrayList<>();
        // Uses its own activity controller so recreate() does not touch the shared activity field.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        LoginFragment.Companion.newInstance(new LoginEntriesConfig(Arrays.asList(LoginEntryType.GUEST)), new CallbackStub<XDGUser>() {
            @Override
            public void onCallback(XDGUser user, XDGError error) {
                answers.add(String.valueOf(error.getCode()));
            }
        }).show(game.get().getFragmentManager(), LoginFragment.TAG);
        engine.settle();
        // a rotation: the activity and its fragments are made again from the saved state
        game.recreate();
        ((LoginFragment) game.get().getFragmentManager().findFragmentByTag(LoginFragment.TAG)).getDialog().onBackPressed();
        engine.settle();
        assertEquals(Arrays.asList("60010"), answers);
    }

    /**
     * Offers Guest, TapTap and Google; settle() runs before returning so the view and dialog exist
     * for the caller.
     */
    private LoginFragment openPicker(CallbackStub<XDGUser> callback) {
        LoginFragment picker = LoginFragment.Companion.newInstance(new LoginEntriesConfig(
                Arrays.asList(LoginEntryType.GUEST, LoginEntryType.TAP_TAP, LoginEntryType.GOOGLE)), callback);
        picker.show(activity.getFragmentManager(), LoginFragment.TAG);
        engine.settle();
        return picker;
    }

    @Test
    public void defaultLoginOfTheNextRunAnswersTheStoredUser() throws Exception {
        String id = login("Guest").getJSONObject("user").getString("id");
        // the next run reads the stored user back
        GlobalUserStore.INSTANCE.init();
        // Only the requests made after this index, the ones from the Default login, are searched
        // for the refresh path.
        int requests = server.requests.size();
        assertEquals(id, login("Default").getJSONObject("user").getString("id"));
        assertTrue(server.requests.subList(requests, server.requests.size()).stream()
                .anyMatch(r -> r.uri.getPath().equals("/api/login/v1/token/refresh")));
    }

    @Test
    public void tapTapLoginUnionLogsInTheTapTapAccount() throws Exception {
        JSONObject user = login("TapTap").getJSONObject("user");
        assertEquals(5, user.getInt("loginType"));
        assertEquals("TapTap", user.getString("loginTypeEntryName"));
        // The key of the argument object is "isTokenActiveWithType", not "loginType".
        JSONObject active = call("XDGBridgeAccount", "isTokenActiveWithType", "{\"isTokenActiveWithType\":\"TapTap\"}");
        assertTrue(active.getBoolean("success"));
        // the same TapTap account signs in to the same user
        assertEquals(user.getString("id"), login("TapTap").getJSONObject("user").getString("id"));
    }

    @Test
    public void bindingTapTapAgainKeepsOneEntry() throws Exception {
        login("Guest");
        String bind = "{\"bindByType\":\"TapTap\"}";
        assertTrue(call("XDGBridgeAccount", "bindByType", bind).getBoolean("success"));
        assertTrue(call("XDGBridgeAccount", "bindByType", bind).getBoolean("success"));
        // Both binds succeed, yet "taptap" appears once in the bound accounts.
        assertEquals(1, Collections.frequency(GlobalUserStore.INSTANCE.getCurrentXDUser().getBoundAccounts(), "taptap"));
    }

    @Test
    public void tapTapLoginInCnAsksFirstInTheConfirmDialog() throws Exception {
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        try {
            // The compliance callback is registered before the login so the CN flow has it.
            TapComplianceHelper.INSTANCE.registerCallback();
            // no one-key phone module: the pre-approve dialog asks, with the configured permissions
            assertNull(login("TapTap"));
            assertTrue(screen(), screen().contains("获得您的 TapTap 头像、昵称"));
            tap("Confirm and log in");
            assertEquals(1, server.users.size());
            assertEquals(5, GlobalUserStore.INSTANCE.getCurrentXDUser().getLoginType());
        } finally {
            XDConfigManager.getInstance().getXdConfig().regionType = "Global";
        }
    }

    @Test
    public void coolingOffDialogCancelsTheDeletionOrLogsOut() throws Exception {
        String id = login("Guest").getJSONObject("user").getString("id");
        BackendServer.requestDeletion();
        // Null again: the Default login waits on the cooling-off dialog instead of answering.
        assertNull(login("Default"));
        assertTrue(screen(), screen().contains("Cancel deletion"));
        tap("Cancel deletion");
        assertFalse(server.users.get(id).optBoolean("deleteRequested"));
        assertNotNull(GlobalUserStore.INSTANCE.getCurrentXDUser());

        BackendServer.requestDeletion();
        List<String> results = new ArrayList<>();
        // Uses engine.send with a result collector rather than call, because this answer comes
        // only after the tap; onceTime and callbackId mark a single callback.
        engine.send(new JSONObject().put("service", "XDGBridgeAccount").put("method", "loginByType")
                .put("args", "{\"loginType\":\"Default\"}").put("callback", true).put("callbackId", "d")
                .put("onceTime", true).toString(), results::add);
        engine.settle();
        tap("Log out");
        assertEquals(40311, new JSONObject(content(results.get(0))).getJSONObject("error").getInt("code"));
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
    }

    @Test
    public void emailConflictDialogReportsTheError() throws Exception {
        // Sets the conflict code and the email shown in the dialog; setUp turns it off again.
        BackendServer.emailConflict(40901, "player@example.com");
        List<String> results = new ArrayList<>();
        engine.send(new JSONObject().put("service", "XDGBridgeAccount").put("method", "loginByType")
                .put("args", "{\"loginType\":\"Guest\"}").put("callback", true).put("callbackId", "g")
                .put("onceTime", true).toString(), results::add);
        engine.settle();
        assertTrue(screen(), screen().contains("player@example.com of your Guest account"));
        // Nothing is answered until the dialog is dismissed.
        assertTrue(results.isEmpty());
        tap("Got it");
        assertEquals(40901, new JSONObject(content(results.get(0))).getJSONObject("error").getInt("code"));
    }

    @Test
    public void unverifiedRealNameLogsOut() throws Exception {
        server.realNameRequired = true;
        List<String> results = new ArrayList<>();
        engine.send(new JSONObject().put("service", "XDGBridgeAccount").put("method", "loginByType")
                .put("args", "{\"loginType\":\"Guest\"}").put("callback", true).put("callbackId", "g")
                .put("onceTime", true).toString(), results::add);
        engine.settle();
        // the real-name page is open; closing it unverified fails the login and nothing stays signed in
        assertTrue(results.isEmpty());
        // Sends the page a closePage handler message; true is asserted as the result of page().
        assertTrue(GameHost.page("{\"handlerName\":\"closePage\",\"data\":{}}"));
        engine.settle();
        assertEquals(40312, new JSONObject(content(results.get(0))).getJSONObject("error").getInt("code"));
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
    }

    @Test
    public void logoutReachesTheStatusCallbackTwice() throws Exception {
        login("Guest");
        call("XDGBridgeAccount", "logout", "{}");
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertEquals(0, new JSONObject(statuses.get(statuses.size() - 1)).getInt("code"));
        // the agreement is asked again; agreeing sends status 3
        tap("Agree to all");
        tap("Agree");
        assertEquals(3, new JSONObject(statuses.get(statuses.size() - 1)).getInt("code"));
    }

    @Test
    public void unreadSupportMessagesReachTheStatusCallback() throws Exception {
        // Calls the XDAccount ISC method directly: true produces status 5 and false status 4.
        IscServiceManager.getService("XDAccount").getMethod("onSupportUnreadMessageChanged").call(true);
        engine.settle();
        assertEquals(5, new JSONObject(statuses.get(statuses.size() - 1)).getInt("code"));
        IscServiceManager.getService("XDAccount").getMethod("onSupportUnreadMessageChanged").call(false);
        engine.settle();
        assertEquals(4, new JSONObject(statuses.get(statuses.size() - 1)).getInt("code"));
    }

    @Test
    public void tokensOfTheSignedInUser() throws Exception {
        JSONObject user = login("Guest").getJSONObject("user");
        String session = call("XDGBridgeAccount", "loginSync", "{}").getString("sessionToken");
        // The session token is the user id followed by a dot and more text.
        assertTrue(session.startsWith(user.getString("id") + "."));
        assertEquals(user.getString("id"), new JSONObject(AccountImpl.getCurrentUser()).getString("id"));
        String header = AccountImpl.getRequestAuthorizationHeaderString(server.baseUrl() + "/x", "GET", 5);
        // The header carries the access token's kid and the timestamp passed in, 5, as ts.
        assertTrue(header, header.startsWith("MAC id=\"" + user.getJSONObject("accessToken").getString("kid") + "\",ts=\"5\""));
        // This guest-only test expects error 60001 from the Facebook token query.
        assertEquals(60001, new JSONObject(AccountImpl.getFacebookToken()).getJSONObject("error").getInt("code"));
        assertFalse(call("XDGBridgeAccount", "updateThirdPlatformTokenWithCallback", "{}").getBoolean("success"));
    }

    @Test
    public void expiredTokenFailsWith62002WithoutAsking() throws Exception {
        login("Guest");
        XDAccessToken token = GlobalUserStore.INSTANCE.getCurrentAccessToken();
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        // Expiry is in seconds: current millis divided by 1000, minus 1, so the token ran out one
        // second ago; the other two token fields are null.
        user.setAccessToken(new XDAccessToken(token.getKid(), token.getMacKey(), null, null, System.currentTimeMillis() / 1000 - 1));
        GlobalUserStore.INSTANCE.saveXDUser(user);
        long infoRequests = server.requests.stream().filter(r -> r.uri.getPath().equals("/api/account/v2/info")).count();
        assertEquals(62002, login("Default").getJSONObject("error").getInt("code"));
        // The count of info requests does not change, so the expired token fails the login before
        // any info request.
        assertEquals(infoRequests, server.requests.stream().filter(r -> r.uri.getPath().equals("/api/account/v2/info")).count());
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
    }

    @Test
    public void tokenTheServerNoLongerKnowsMapsTo62002() throws Exception {
        login("Guest");
        // The server forgets every token while the client still holds one.
        server.tokens.clear();
        assertEquals(62002, login("Default").getJSONObject("error").getInt("code"));
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
    }

    @Test
    public void unreachableServerFallsBackToTheCachedUser() throws Exception {
        String id = login("Guest").getJSONObject("user").getString("id");
        // Only the info request fails; the Default login answers with the user that was already
        // stored.
        server.failing.add("GET /api/account/v2/info");
        assertEquals(id, login("Default").getJSONObject("user").getString("id"));
    }

    @Test
    public void antiAddictionOutcomes() throws Exception {
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        try {
            complianceOutcomes();
        } finally {
            XDConfigManager.getInstance().getXdConfig().regionType = "Global";
        }
    }

    private void complianceOutcomes() throws Exception {
        TapComplianceHelper.INSTANCE.registerCallback();
        List<Result<Boolean>> outcomes = new ArrayList<>();
        // Reads the private "callback" field of TapTapCompliance by reflection, so the test can
        // drive compliance results directly.
        TapTapComplianceCallback compliance = (TapTapComplianceCallback) TestGame.field(TapTapCompliance.class, "callback").get(TapTapCompliance.INSTANCE);
        // the stand-in lets the user in
        TapComplianceHelper.INSTANCE.startup(activity, "u1", r -> { outcomes.add(r); return Unit.INSTANCE; });
        engine.settle();
        // This startup finishes with no result pushed by the test.
        assertEquals("Success(true)", outcomes.get(0).toString());
        // a stop for real name fails the pending login once
        TapComplianceHelper.INSTANCE.startup(activity, "u1", r -> { outcomes.add(r); return Unit.INSTANCE; });
        // Result 9002 is fed while the second startup is pending.
        compliance.onComplianceResult(9002, Collections.<String, Object>emptyMap());
        engine.settle();
        // Exactly one more outcome was added, so the pending login fails once.
        assertEquals(2, outcomes.size());
        assertTrue(outcomes.get(1).toString(), outcomes.get(1).toString().contains("real_name_stop"));
        // a switch of account with no login pending logs the user out
        login("Guest");
        // Result 1001 arrives after a completed login, with no startup pending; the user is
        // cleared and status 0 is sent.
        compliance.onComplianceResult(1001, Collections.<String, Object>emptyMap());
        engine.settle();
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertEquals(0, new JSONObject(statuses.get(statuses.size() - 1)).getInt("code"));
    }
}
