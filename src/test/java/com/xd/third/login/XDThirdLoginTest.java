package com.xd.third.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.xd.example.GameHost;
import com.xd.example.SignInServices;
import com.xd.sdk.TestGame;
import com.xd.sdk.account.bridge.AccountImpl;
import com.xd.sdk.account.bridge.BridgeAccount;
import com.xd.sdk.account.bridge.BridgeAccountImpl;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.common.global.GlobalUserStore;
import com.xd.sdk.core.enginebridge.Bridge;
import com.xd.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XDThirdLoginTest {
    private BackendServer server;
    private GameHost.Engine engine;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server's failing, users, identities and tokens are cleared next, so counts such as
        // the four users below start from zero in every test.
        server = GameHost.startBackend(activity);
        server.failing.clear();
        server.users.clear();
        server.identities.clear();
        server.tokens.clear();
        TestGame.forgetStart();
        engine = GameHost.Engine.start(activity);
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
        Bridge.getInstance().register(BridgeAccount.class, new BridgeAccountImpl());
        // Init must come first and shows two agreement prompts; each tap asserts that its button
        // was found, and settle lets the engine handle the tap before the next prompt is looked
        // for.
        call("XDGBridgeCommon", "initSDK", "{\"initSDK\":{\"lang\":2,\"channel\":\"muffin\"}}", null);
        assertTrue(GameHost.tap("Agree to all"));
        engine.settle();
        assertTrue(GameHost.tap("Agree"));
        engine.settle();
    }

    /** The SDKs keep their sign-in in statics, which outlive the test's app: sign out of both. */
    @After
    public void signOut() {
        LoginManager.getInstance().logOut();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    /** Sends a bridge command; the waiting sign-in screen, if any, gives this outcome; answers the last result. */
    private JSONObject call(String service, String method, String args, String outcome) throws Exception {
        // Collects every callback string the engine sends for this command; only the last one is
        // parsed.
        List<String> results = new ArrayList<>();
        // The callbackId is the method name, and onceTime marks the callback as sent once.
        engine.send(new JSONObject().put("service", service).put("method", method).put("args", args)
                .put("callback", true).put("callbackId", method).put("onceTime", true).toString(), results::add);
        engine.settle();
        // A null outcome is for commands that open no sign-in screen, such as an unknown type or
        // the "Default" auto-login; a non-null one fails the test if no screen is waiting.
        if (outcome != null) {
            assertTrue("no sign-in screen waits", SignInServices.answer(outcome) != null);
            engine.settle();
        }
        // Each result is an envelope whose "content" field is itself a JSON string, hence the
        // second parse; no callback gives null.
        return results.isEmpty() ? null : new JSONObject(new JSONObject(results.get(results.size() - 1)).getString("content"));
    }

    private JSONObject login(String type, String outcome) throws Exception {
        return call("XDGBridgeAccount", "loginByType", "{\"loginType\":\"" + type + "\"}", outcome);
    }

    private JSONObject bind(String type, String outcome) throws Exception {
        return call("XDGBridgeAccount", "bindByType", "{\"bindByType\":\"" + type + "\"}", outcome);
    }

    @Test
    public void eachTypeSignsInThroughItsSdkAndUnionLogsInItsAccount() throws Exception {
        String[] types = {"Google", "Facebook", "Line", "Twitter"};
        for (int i = 0; i < types.length; i++) {
            JSONObject user = login(types[i], "ok").getJSONObject("user");
            assertEquals(7 + i, user.getInt("loginType"));
            assertEquals(types[i], user.getString("loginTypeEntryName"));
            assertEquals(user.getString("id"), GlobalUserStore.INSTANCE.getCurrentXDUser().getId());
        }
        // Each provider account was new, so each sign-in made its own user.
        assertEquals(4, server.users.size());
        // a new token of the same provider account signs in to the same user
        assertEquals(GlobalUserStore.INSTANCE.getCurrentXDUser().getId(), login("Twitter", "ok").getJSONObject("user").getString("id"));
    }

    @Test
    public void bindAddsTheProviderAccountToTheUserAndRefusesOneAnotherUserHolds() throws Exception {
        // The Google user is current, so the bind below attaches the Facebook account to it.
        String id = login("Google", "ok").getJSONObject("user").getString("id");
        assertTrue(bind("Facebook", "ok").getBoolean("success"));
        assertTrue(GlobalUserStore.INSTANCE.getCurrentXDUser().getBoundAccounts().contains("facebook"));
        // Signing in with the bound Facebook account now reaches the Google user.
        assertEquals(id, login("Facebook", "ok").getJSONObject("user").getString("id"));

        login("Line", "ok");
        // The Line user is current now, but the Facebook account already belongs to the Google
        // user, so the bind is refused with 40902.
        JSONObject refused = bind("Facebook", "ok");
        assertFalse(refused.optBoolean("success"));
        assertEquals(40902, refused.getJSONObject("error").getInt("code"));
    }

    @Test
    public void bindingABoundTypeAgainKeepsOneEntry() throws Exception {
        login("Google", "ok");
        assertTrue(bind("Facebook", "ok").getBoolean("success"));
        assertTrue(bind("Facebook", "ok").getBoolean("success"));
        assertEquals(1, Collections.frequency(GlobalUserStore.INSTANCE.getCurrentXDUser().getBoundAccounts(), "facebook"));
    }

    @Test
    public void anUnknownTypeNameAnswersAnErrorObject() throws Exception {
        // No outcome is passed because an unknown type opens no sign-in screen; bind and the token
        // check both answer 60020.
        assertEquals(60020, bind("QQ", null).getJSONObject("error").getInt("code"));
        String active = "{\"isTokenActiveWithType\":\"QQ\"}";
        assertEquals(60020, call("XDGBridgeAccount", "isTokenActiveWithType", active, null).getJSONObject("error").getInt("code"));
    }

    @Test
    public void cancelAndFailureOfEachSdkAnswerTheirErrors() throws Exception {
        String canceled = "Login canceled.";
        // Each SDK words its errors its own way: Google prefixes a code ("7: offline"), Line is
        // checked by its code 9, Facebook and Twitter give the plain message.
        assertEquals(canceled, login("Google", "cancel").getJSONObject("error").getString("msg"));
        assertEquals("7: offline", login("Google", "offline").getJSONObject("error").getString("msg"));
        assertEquals(canceled, login("Facebook", "cancel").getJSONObject("error").getString("msg"));
        assertEquals("offline", login("Facebook", "offline").getJSONObject("error").getString("msg"));
        assertEquals(canceled, login("Line", "cancel").getJSONObject("error").getString("msg"));
        assertEquals(9, login("Line", "offline").getJSONObject("error").getInt("code"));
        // Twitter reports a cancel as a failure
        assertEquals("Authorization failed, request was canceled.", login("Twitter", "cancel").getJSONObject("error").getString("msg"));
        assertEquals("offline", login("Twitter", "offline").getJSONObject("error").getString("msg"));
        // No attempt succeeded, so no user is current and the server made none.
        assertNull(GlobalUserStore.INSTANCE.getCurrentXDUser());
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void thirdPartyTokensDecideAutoLoginAndRefresh() throws Exception {
        String active = "{\"isTokenActiveWithType\":\"Twitter\"}";
        // With no Twitter session yet, the token check answers false.
        assertFalse(call("XDGBridgeAccount", "isTokenActiveWithType", active, null).getBoolean("success"));
        String id = login("Twitter", "ok").getJSONObject("user").getString("id");
        assertTrue(call("XDGBridgeAccount", "isTokenActiveWithType", active, null).getBoolean("success"));
        // "Default" signs in with the stored Twitter session and opens no screen, reaching the
        // same user.
        assertEquals(id, login("Default", null).getJSONObject("user").getString("id"));
        // the player revoked the app at Twitter: the next auto-login needs a new sign-in
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        // With the session gone, the auto-login can't sign in and answers 62002.
        assertEquals(62002, login("Default", null).getJSONObject("error").getInt("code"));

        String facebookUser = login("Facebook", "ok").getJSONObject("user").getString("id");
        assertTrue(call("XDGBridgeAccount", "updateThirdPlatformTokenWithCallback", "{}", null).getBoolean("success"));
        // Identity keys are "type:provider user id"; 8 is Facebook's type, so after the refresh
        // the key held for this user must match the user id inside the SDK's current Facebook
        // token.
        assertEquals(server.identities.entrySet().stream().filter(e -> e.getValue().equals(facebookUser))
                .findFirst().get().getKey(), "8:" + new JSONObject(AccountImpl.getFacebookToken()).getString("userID"));
    }
}
