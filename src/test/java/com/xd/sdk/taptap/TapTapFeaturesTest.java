/*
 * Drives the licence, moment, review and update bridge services the way the game engine does. Each
 * test sends a JSON command string through the engine host, lets it settle, then checks the
 * callback payloads, the log lines or the intents the activity started. setUp clears the Bridge
 * singleton by reflection before it registers the four implementations, so every test starts from
 * just these registrations. send clears the shared results list on each call, which means a
 * returned list holds only the answers to the latest command. It also fails on any answer whose
 * code is not 0 before it unwraps that answer's content.
 */
package com.xd.sdk.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.xd.sdk.TestGame;
import com.xd.example.GameHost;
import com.xd.sdk.common.utils.LifeUtil;
import com.xd.sdk.common.utils.XDConfigManager;
import com.xd.sdk.core.enginebridge.Bridge;
import com.xd.sdk.taptap.bridge.license.BridgeLicense;
import com.xd.sdk.taptap.bridge.license.BridgeLicenseImpl;
import com.xd.sdk.taptap.bridge.moment.BridgeMoment;
import com.xd.sdk.taptap.bridge.moment.BridgeMomentImpl;
import com.xd.sdk.taptap.bridge.review.BridgeReview;
import com.xd.sdk.taptap.bridge.review.BridgeReviewImpl;
import com.xd.sdk.taptap.bridge.update.BridgeUpdate;
import com.xd.sdk.taptap.bridge.update.BridgeUpdateImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The TapTap features as the engine reaches them through the bridge (jobs F1–F4). */
@RunWith(RobolectricTestRunner.class)
public class TapTapFeaturesTest {
    /**
     * Started on a fresh activity in setUp; tests read its activity to see which intents were
     * started.
     */
    private GameHost.Engine engine;
    /**
     * Raw answer strings for the command in progress. Shared by every send call and cleared at the
     * start of each one.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Dropping the singleton discards registrations left by other tests, so the four register
        // calls below start from an empty bridge.
        TestGame.field(Bridge.class, "_instance").set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LifeUtil.init(activity);
        engine = GameHost.Engine.start(activity);
        Bridge.getInstance().register(BridgeLicense.class, new BridgeLicenseImpl());
        Bridge.getInstance().register(BridgeMoment.class, new BridgeMomentImpl());
        Bridge.getInstance().register(BridgeReview.class, new BridgeReviewImpl());
        Bridge.getInstance().register(BridgeUpdate.class, new BridgeUpdateImpl());
    }

    /** Sends a command and returns the contents the engine got for it, parsed. */
    private List<JSONObject> send(String service, String method, String args, String callbackId) throws Exception {
        // Clearing first keeps answers from earlier commands out of the list this call returns.
        results.clear();
        // The args travel as a string nested inside the command JSON, not as an object; each
        // answer the engine produces is appended to results.
        engine.send(new JSONObject().put("service", service).put("method", method).put("args", args)
                .put("callback", true).put("callbackId", callbackId).put("onceTime", false).toString(), results::add);
        // Lets queued work run so that answers delivered later still land in results before the
        // loop below reads them.
        engine.settle();
        List<JSONObject> contents = new ArrayList<>();
        for (String result : results) {
            JSONObject json = new JSONObject(result);
            // A non-zero code fails the test with the raw answer as its message. The content field
            // is itself a JSON string, so it is parsed a second time.
            assertEquals(result, 0, json.getInt("code"));
            contents.add(new JSONObject(json.getString("content")));
        }
        return contents;
    }

    /**
     * Scans every entry Robolectric captured from android.util.Log. Entries with a null message
     * are skipped, so a match needs real text containing the fragment.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void licenceIsRefusedAndDlcNotOwned() throws Exception {
        // Registers the licence callback before the check; the answers to this registration are
        // not inspected.
        send("XDGBridgeLicense", "registerLicenseCallback", "{}", "license");
        // the refusal: the licence callback never hears of success
        assertTrue(send("XDGBridgeLicense", "checkLicense", "{\"forceCheck\":true}", "check").isEmpty());
        assertTrue(logged("no licence for this game"));

        // DLC follows the same order: register the callback, then query and purchase under their
        // own callback ids.
        send("XDGBridgeLicense", "registerDLCCallback", "{}", "dlc");
        JSONObject query = send("XDGBridgeLicense", "queryDLC", "{\"skuList\":[\"a\",\"b\"]}", "q").get(0)
                .getJSONObject("queryResult");
        // Each sku requested in skuList comes back as a key of resultList, here with the value 0
        // for both.
        assertEquals(0, query.getJSONObject("resultList").getInt("a"));
        assertEquals(0, query.getJSONObject("resultList").getInt("b"));
        JSONObject purchase = send("XDGBridgeLicense", "purchaseDLC", "{\"skuId\":\"a\"}", "p").get(0)
                .getJSONObject("purchaseResult");
        assertEquals("a", purchase.getString("skuId"));
        assertEquals(0, purchase.getInt("status"));
        // an empty sku reaches no store
        assertTrue(send("XDGBridgeLicense", "purchaseDLC", "{\"skuId\":\"\"}", "p2").isEmpty());
    }

    @Test
    public void momentCallsAnswerTheCallback() throws Exception {
        send("XDGBridgeMoment", "setCallback", "{}", "moment");
        // openScene answers with the scene name in msg, closeWithTitle with code 2 and publish
        // with code 3, so the code field tells the moment events apart.
        assertEquals("scene-1", send("XDGBridgeMoment", "openScene", "{\"openScene\":\"scene-1\"}", "m").get(0).getString("msg"));
        assertEquals(2, send("XDGBridgeMoment", "closeWithTitle", "{\"closeWithTitle\":\"Bye\",\"content\":\"c\"}", "m")
                .get(0).getInt("code"));
        JSONObject published = send("XDGBridgeMoment", "publish", "{\"publish\":{\"content\":\"hi\"}}", "m").get(0);
        assertEquals(3, published.getInt("code"));
        // a null message reaches the engine as ""
        assertEquals("", send("XDGBridgeMoment", "close", "{}", "m").get(0).getString("msg"));
        // malformed metadata publishes nothing
        assertTrue(send("XDGBridgeMoment", "publish", "{\"publish\":\"{not json\"}", "m").isEmpty());
    }

    @Test
    public void reviewOpensFromTheEngine() throws Exception {
        // openReview sends the engine no answer at all; only the log line shows that it ran.
        assertTrue(send("XDGBridgeReview", "openReview", "{}", "review").isEmpty());
        assertTrue(logged("no review page to open"));
    }

    @Test
    public void updateOpensTheStoreOutsideCnAndTheSdkUpdateInCn() throws Exception {
        // With the region left at its default, updateGame answers nothing and starts a view intent
        // whose URI carries appId 42. The "|" in the source parameter shows up percent-encoded as
        // %7C.
        assertTrue(send("XDGBridgeUpdate", "updateGame", "{\"appId\":\"42\"}", "update").isEmpty());
        Intent opened = shadowOf(engine.activity).getNextStartedActivity();
        assertEquals("tapglobal://taptap.tw/app?app_id=42&source=outer%7Cupdate", opened.getDataString());
        send("XDGBridgeUpdate", "checkForceUpdate", "{}", "force");
        assertTrue(logged("Global region type not supported"));

        // The region lives on the shared config singleton, so the finally block restores "Global"
        // for the tests that follow.
        XDConfigManager.getInstance().getXdConfig().regionType = "CN";
        try {
            // In CN the same call answers at once with cancel true instead of starting an
            // activity.
            assertTrue(send("XDGBridgeUpdate", "updateGame", "{\"appId\":\"42\"}", "update").get(0).getBoolean("cancel"));
            send("XDGBridgeUpdate", "checkForceUpdate", "{}", "force");
            assertTrue(logged("no forced update"));
        } finally {
            XDConfigManager.getInstance().getXdConfig().regionType = "Global";
        }
    }

    @Test
    public void updateFallsBackToTheWebWithoutTheClient() throws Exception {
        // only a browser is installed, and only what resolves starts
        shadowOf(engine.activity.getApplication()).checkActivities(true);
        // With checkActivities on, an intent that no activity resolves cannot start. This browser,
        // with its https VIEW filter, is the only handler, so the client deep link fails and
        // updateGame falls back to the web URL.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(engine.activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(engine.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        send("XDGBridgeUpdate", "updateGame", "{\"appId\":\"42\"}", "update");
        assertEquals("https://tap.io/GNYwFaZr?subc1=42",
                shadowOf(engine.activity).getNextStartedActivity().getDataString());
        // The second read is null, so the web URL was the only activity started.
        assertNull(shadowOf(engine.activity).getNextStartedActivity());
    }

    @Test
    public void updateWithoutActivityAnswers60020() throws Exception {
        List<String> answers = new ArrayList<>();
        // Calls the implementation directly with a null activity, bypassing the bridge; the answer
        // is error JSON whose error.code is 60020.
        new BridgeUpdateImpl().updateGame(null, "42", answers::add);
        assertEquals(60020, new JSONObject(answers.get(0)).getJSONObject("error").getInt("code"));
    }
}
