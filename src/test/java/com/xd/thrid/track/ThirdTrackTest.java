/*
 * Checks that SDK init registers the AppsFlyer and FirebaseAnalytics trackers and that each
 * tracking call reaches both. Neither service sends anything; each writes its events to the log
 * under the tag "XDGSDK" as "Service: event name {json} ...". The helpers read those lines back
 * from Robolectric's ShadowLog. Tests call the public tracking APIs and then parse the logged
 * event values.
 */
package com.xd.thrid.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.xd.sdk.SdkInit;
import com.xd.sdk.common.XDGCommon;
import com.xd.sdk.common.entities.RoleInfo;
import com.xd.sdk.core.analytics.EventTrackerManager;
import com.xd.sdk.core.isc.IscServiceManager;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThirdTrackTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init must run before any tracking call, since it is what registers the trackers the
        // tests read from.
        SdkInit.init(activity);
    }

    /** The SDK's log lines of that service (AppsFlyer or FirebaseAnalytics), less the service's name. */
    private static List<String> logs(String service) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XDGSDK")) {
            // The cut skips the name and the ": " after it; "AppsFlyer: event x {}" gives "event x
            // {}".
            if (item.msg.startsWith(service + ": ")) lines.add(item.msg.substring(service.length() + 2));
        }
        return lines;
    }

    /** The values of the last event of that name that the service's log shows, or null. */
    private static JSONObject event(String service, String name) throws Exception {
        JSONObject values = null;
        for (String line : logs(service)) {
            if (line.startsWith("event " + name + " ")) {
                // A later match replaces an earlier one, so the last event of that name wins;
                // JSONTokener reads only the first JSON value, so text after the object, such as
                // AppsFlyer's " uid=... customerUserId=...", is ignored.
                values = (JSONObject) new JSONTokener(line.substring(("event " + name + " ").length())).nextValue();
            }
        }
        return values;
    }

    @Test
    public void initRegistersTrackersThatGetEventsRolesAndTheCustomerId() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("source", "test");
        properties.put("count", 2);
        XDGCommon.trackEvent("muffin_baked", properties);
        XDGCommon.trackRole(RoleInfo.newBuilder().setRoleId("r42").setRoleLevel(7).build());
        XDGCommon.setAFCustomerId("player-42");

        assertEquals("test", event("AppsFlyer", "muffin_baked").getString("source"));
        assertEquals(2, event("AppsFlyer", "muffin_baked").getInt("count"));
        assertEquals(2, event("FirebaseAnalytics", "muffin_baked").getInt("count"));
        // The role's level 7 arrives as AppsFlyer's af_level and as Firebase's level_up level.
        assertEquals(7, event("AppsFlyer", "af_level_achieved").getInt("af_level"));
        assertEquals(7, event("FirebaseAnalytics", "level_up").getLong("level"));
        // Null properties are logged as an empty object, and the customer id set above now ends
        // the AppsFlyer line.
        XDGCommon.trackEvent("muffin_eaten", null);
        assertTrue(logs("AppsFlyer").stream().anyMatch(line -> line.startsWith("event muffin_eaten {}")
                && line.endsWith("customerUserId=player-42")));

        // the ids the cloud log reads, through the module's ISC service
        String uid = IscServiceManager.getService("XDThirdTrack").getMethod("getAppsflyerUID").call(activity);
        // The id from the ISC service must be the one in the first AppsFlyer line, which is logged
        // at launch.
        assertTrue(logs("AppsFlyer").get(0).contains("uid=" + uid));
        // A one-element array lets the lambda keep the id it reads; the Firebase id can be empty
        // at first, so settle repeats the read until it is not.
        String[] instanceId = {""};
        assertTrue(SdkInit.settle(() -> !(instanceId[0] = IscServiceManager.getService("XDThirdTrack")
                .getMethod("getFirebaseAppInstanceId").<String>call(activity)).isEmpty()));
        assertTrue(logs("FirebaseAnalytics").get(0).endsWith("appInstanceId=" + instanceId[0]));
    }

    @Test
    public void eachTrackingCallHasItsAppsFlyerAndFirebaseEvent() throws Exception {
        EventTrackerManager.INSTANCE.setUserId("user-1");
        EventTrackerManager.INSTANCE.trackAchievement();
        EventTrackerManager.INSTANCE.trackCompletedTutorial();
        EventTrackerManager.INSTANCE.trackCreateRole();
        EventTrackerManager.INSTANCE.trackPurchaseEvent("order-1", "muffin.box", "4.99", "USD", "2");

        // the user id itself goes to neither
        assertEquals(0, event("AppsFlyer", "tds_user_with_id").length());
        // setUserId still logs a tds_user_with_id event to each service, but with no values, and
        // "user-1" is absent from every AppsFlyer line.
        assertEquals(0, event("FirebaseAnalytics", "tds_user_with_id").length());
        assertFalse(logs("AppsFlyer").stream().anyMatch(line -> line.contains("user-1")));
        assertNotNull(event("AppsFlyer", "tds_archivement"));
        assertNotNull(event("FirebaseAnalytics", "tds_archivement"));
        assertEquals("TUTORIAL_ID", event("AppsFlyer", "af_tutorial_completion").getString("af_tutorial_id"));
        assertNotNull(event("FirebaseAnalytics", "tutorial_complete"));
        assertNotNull(event("AppsFlyer", "af_create_role"));
        assertNotNull(event("FirebaseAnalytics", "tds_create_role"));
        // The purchase's five strings are renamed for each service: order, content, revenue,
        // currency and quantity for AppsFlyer; transaction, item, price, currency and quantity for
        // Firebase.
        assertEquals("{\"af_order_id\":\"order-1\",\"af_content_id\":\"muffin.box\",\"af_revenue\":\"4.99\","
                + "\"af_currency\":\"USD\",\"af_quantity\":\"2\"}", sorted(event("AppsFlyer", "af_purchase"),
                "af_order_id", "af_content_id", "af_revenue", "af_currency", "af_quantity"));
        assertEquals("{\"transaction_id\":\"order-1\",\"item_id\":\"muffin.box\",\"price\":\"4.99\","
                + "\"currency\":\"USD\",\"quantity\":\"2\"}", sorted(event("FirebaseAnalytics", "purchase"),
                "transaction_id", "item_id", "price", "currency", "quantity"));
    }

    /** The object's values in this key order; it must have no other keys. */
    private static String sorted(JSONObject values, String... keys) throws Exception {
        // The count check makes a missing or extra key fail the test; rebuilding the object in the
        // listed key order makes the string comparison independent of the order in which the
        // parsed object holds its keys.
        assertEquals(keys.length, values.length());
        JSONObject ordered = new JSONObject();
        for (String key : keys) ordered.put(key, values.get(key));
        return ordered.toString();
    }
}
