/*
 * Exercises the common bridge by sending JSON messages for "XDGBridgeCommon" through a GameHost
 * engine and reading the "content" of each answer. Covered here are SDK init gated on the
 * agreement dialog, declining and exiting, a failing init, when the agreement is asked again,
 * which modules the manifest loads, language changes, forwarding to event trackers and the
 * tracking module, and the store review intent. setUp restarts the engine, resets the backend's
 * failures and agreement version, and registers BridgeCommonImpl before any message is sent.
 * Singletons such as AgreementManager and XDConfigManager are touched directly, and the tests that
 * change them put them back.
 */
package com.xd.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xd.sdk.TestGame;
import com.xd.example.GameHost;
import com.xd.sdk.common.bridge.BridgeCommon;
import com.xd.sdk.common.bridge.BridgeCommonImpl;
import com.xd.sdk.common.entities.RoleInfo;
import com.xd.sdk.common.utils.AgreementManager;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.common.utils.Res;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.core.analytics.EventTrackerManager;
import com.xd.sdk.core.analytics.IEventTracker;
import com.xd.sdk.core.enginebridge.Bridge;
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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XDGCommonTest {
    private BackendServer server;
    private GameHost.Engine engine;
    private Activity activity;
    /**
     * Each raw answer string from send, in order; lastAnswer reads the newest.
     */
    private final List<String> results = new ArrayList<>();

    /** Stands in for the tracking module: the ISC service customerId reaches. */
    @IscService("XDThirdTrack")
    public static class TrackModule {
        /**
         * Static and never cleared, so it collects every id forwarded in this process.
         */
        static final List<String> customerIds = new ArrayList<>();

        @IscMethod("setAppsflyerCustomerUserId")
        public static void setCustomerId(String id) {
            customerIds.add(id);
        }
    }

    /** Records what the tracker manager hands on. */
    static class RecordingTracker implements IEventTracker {
        /**
         * Only trackRole and trackEvent record here; the other callbacks do nothing.
         */
        final List<String> seen = new ArrayList<>();

        @Override public void setUserId(String userId) { }
        @Override public void trackRole(RoleInfo roleInfo) { seen.add("role " + roleInfo.getRoleName() + " " + roleInfo.getRoleLevel()); }
        @Override public void trackAchievement() { }
        @Override public void trackCompletedTutorial() { }
        @Override public void trackCreateRole() { }
        @Override public void trackPurchaseEvent(String orderId, String productId, String revenue, String currency, String quantity) { }
        @Override public void trackEvent(String eventName, Map<String, ?> params) { seen.add("event " + eventName + " " + params); }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = GameHost.startBackend(activity);
        server.failing.clear();
        // Reset to "1.0.0" because one test moves the server to "1.1.0".
        server.agreementVersion = "1.0.0";
        TestGame.forgetStart();
        engine = GameHost.Engine.start(activity);
        // BridgeCommonImpl must be registered on the Bridge singleton before send, or the messages
        // have no implementation to reach.
        Bridge.getInstance().register(BridgeCommon.class, new BridgeCommonImpl());
    }

    private static void setInitialized(boolean initialized) throws Exception {
        // Sets the private "initialized" field on the XDCommonCore instance by reflection, leaving
        // the state a finished init would.
        TestGame.field(XDCommonCore.class, "initialized").set(XDCommonCore.Companion.getInstance(), initialized);
    }

    private void send(String method, String args) throws Exception {
        // The callbackId equals the method name; settle() runs before returning so the answer is
        // already in results.
        engine.send(new JSONObject().put("service", "XDGBridgeCommon").put("method", method).put("args", args)
                .put("callback", true).put("callbackId", method).put("onceTime", true).toString(), results::add);
        engine.settle();
    }

    private void initSDK() throws Exception {
        send("initSDK", "{\"initSDK\":{\"lang\":2,\"channel\":\"muffin\",\"packageType\":\"Android-Normal\"}}");
    }

    private String lastAnswer() throws Exception {
        // Null when nothing has answered yet; otherwise the "content" string of the newest answer.
        return results.isEmpty() ? null : new JSONObject(results.get(results.size() - 1)).getString("content");
    }

    private boolean agreementShown() {
        return activity.getFragmentManager().findFragmentByTag("AgreementNativeDialogFragment") != null;
    }

    private void tap(String text) {
        TestGame.tap(engine, text);
    }

    private boolean logged(String text) {
        // Searches Robolectric's captured log for a message containing the text; null messages are
        // skipped.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains(text));
    }

    @Test
    public void initSdkWaitsForTheAgreementThenAnswersSuccess() throws Exception {
        initSDK();
        assertTrue(agreementShown());
        // initSDK has not answered while the agreement is on screen.
        assertTrue(results.isEmpty());
        // the required option unticked: the tips ask first, and accepting all of them agrees
        tap("Agree");
        tap("Accept all");
        assertEquals("{\"success\":true,\"message\":\"\"}", lastAnswer());
        assertTrue(XDGCommon.isInitialized());
        assertTrue(server.devicePreferences.stream().anyMatch(p -> p.toString().contains("\"enabled\":true")));
        assertTrue(server.cloudLogs.stream().anyMatch(log -> "sdkprotocol_privacy_agree".equals(log.optString("name"))));
        initSDK();
        // A second init is refused with the exact message, trailing space included.
        assertEquals("{\"success\":false,\"message\":\"sdk has been initialized. \"}", lastAnswer());
    }

    @Test
    public void declineShowsTheTipsAndExitEndsTheGame() throws Exception {
        List<String> exits = new ArrayList<>();
        AgreementManager.Companion.getInstance().setMExitCallback(() -> exits.add("exit"));
        initSDK();
        tap("Decline");
        // "Back" from the tips returns to the agreement without exiting.
        tap("Back");
        assertTrue(agreementShown());
        assertTrue(exits.isEmpty());
        tap("Decline");
        tap("Exit game");
        assertEquals(List.of("exit"), exits);
        assertTrue(results.isEmpty());
        // The exit callback lives on the AgreementManager singleton, so it is cleared for later
        // tests.
        AgreementManager.Companion.getInstance().setMExitCallback(null);
    }

    @Test
    public void emptyClientIdFailsInit() throws Exception {
        List<String> answers = new ArrayList<>();
        XDGCommon.initSDK(activity, new com.xd.sdk.common.data.model.InitParams.Builder().build(),
                (success, message) -> answers.add(success + " " + message));
        // the config file has been read; the server config is still on its way
        XDConfigManager.getInstance().getXdConfig().clientId = "";
        engine.settle();
        assertEquals(List.of("false transform local config file: XDConfig.json error, please check!"), answers);
        // The failing init never shows the agreement.
        assertFalse(agreementShown());
    }

    @Test
    public void agreementIsAskedAgainOnlyForANewerVersion() throws Exception {
        List<String> agreed = new ArrayList<>();
        AgreementManager agreements = AgreementManager.Companion.getInstance();
        initSDK();
        tap("Agree to all");
        tap("Agree");
        // a login confirms the agreement with the server, which is when the device remembers it
        agreements.uploadAgreementConfirm("user-1");
        engine.settle();
        assertEquals("1.0.0", server.confirmedAgreements.get("user-1").getString("agreementVersion"));
        // the option ticked in the dialog goes up as ticked
        assertTrue(server.confirmedAgreements.get("user-1").getJSONObject("extras").getBoolean("age16"));
        // The signed version now matches the server's, so the callback runs and no dialog appears.
        agreements.checkAgreementSignedStatus(activity, () -> { agreed.add("remembered"); return null; });
        engine.settle();
        assertFalse(agreementShown());
        // with the server down, the cached config decides: the same version, so nothing is asked
        server.failing.add("GET /api/init/v2/agreement");
        agreements.checkAgreementSignedStatus(activity, () -> { agreed.add("cached"); return null; });
        engine.settle();
        assertEquals(List.of("remembered", "cached"), agreed);
        // a newer version is asked for again, with the texts for changed terms
        server.failing.clear();
        server.agreementVersion = "1.1.0";
        // The server's version is now newer than the confirmed "1.0.0", so the dialog opens.
        agreements.checkAgreementSignedStatus(activity, () -> { agreed.add("updated"); return null; });
        engine.settle();
        assertTrue(agreementShown());
        assertTrue(GameHost.visibleTexts(GameHost.topWindow()).contains("Our terms have changed"));
    }

    @Test
    public void modulesLoadOnlyWhereTheManifestTurnsThemOn() throws Exception {
        Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData;
        assertTrue(metaData.getBoolean("com.xd.sdk.account.loader"));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putBoolean("com.xd.sdk.payment.loader", false);
        initSDK();
        tap("Agree to all");
        tap("Agree");
        assertTrue(logged("init XDThirdLogin success"));
        assertTrue(logged("init XDPush success"));
        // The payment module, switched off, leaves no init-failed message.
        assertFalse(logged("init XDPayment failed"));
    }

    @Test
    public void setLanguageChangesTheSdkLanguage() throws Exception {
        send("setLanguage", "{\"langType\":6}");
        assertEquals("ja_JP", Res.INSTANCE.getLang());
        send("setLanguage", "{\"langType\":99}");
        // The unknown type 99 falls back to the device default locale as language_country.
        assertEquals(java.util.Locale.getDefault().getLanguage() + "_" + java.util.Locale.getDefault().getCountry(), Res.INSTANCE.getLang());
    }

    @Test
    public void trackRoleAndEventReachEveryTracker() throws Exception {
        RecordingTracker first = new RecordingTracker();
        RecordingTracker second = new RecordingTracker();
        EventTrackerManager.INSTANCE.addTracker(first);
        EventTrackerManager.INSTANCE.addTracker(second);
        send("trackRole", "{\"trackRole\":{\"serverId\":\"s1\",\"roleId\":\"r42\",\"roleName\":\"Muffin\",\"roleLevel\":7}}");
        // properties is a JSON string nested inside the arguments; the number 8 comes out as 8.0.
        send("trackEvent", "{\"eventName\":\"level_up\",\"properties\":\"{\\\"level\\\":8}\"}");
        // properties that are no JSON are dropped, the event still goes
        send("trackEvent", "{\"eventName\":\"quit\",\"properties\":\"{bad\"}");
        List<String> expected = List.of("role Muffin 7", "event level_up {level=8.0}", "event quit {}");
        // Only the last three entries are compared, since each tracker may already hold earlier
        // ones.
        assertEquals(expected, first.seen.subList(first.seen.size() - 3, first.seen.size()));
        assertEquals(expected, second.seen.subList(second.seen.size() - 3, second.seen.size()));
    }

    @Test
    public void customerIdReachesTheTrackingModuleOrIsDropped() throws Exception {
        // no module loaded yet in this process
        ((Map<?, ?>) TestGame.field(IscServiceManager.class, "services").get(null)).remove("XDThirdTrack");
        send("customerId", "{\"customerId\":\"player-42\"}");
        assertTrue(logged("setAppsflyerCustomerUserId failed"));
        IscServiceManager.register(TrackModule.class);
        send("customerId", "{\"customerId\":\"\"}");
        send("customerId", "{\"customerId\":\"player-42\"}");
        // The empty id is not forwarded; only the call after registration with "player-42" reaches
        // the module.
        assertEquals(List.of("player-42"), TrackModule.customerIds);
    }

    @Test
    public void storeReviewOpensTheStorePage() throws Exception {
        send("storeReview", "{}");
        // Before init, storeReview starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // as an init leaves it
        LifeUtil.init(activity);
        setInitialized(true);
        send("storeReview", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
        // The intent opens the market details URL for this package in the Play Store app.
        assertEquals("com.android.vending", intent.getPackage());
    }
}
