/*
 * Robolectric tests that run SDK init against the backend server and then hand the app's messaging
 * service the intents the push service sends: a token intent, then messages that carry a
 * notification and data. Tokens that were set are read back from the backend's devicePreferences
 * list, counting only entries added after the size recorded in setUp. Notifications are checked
 * through the shadow NotificationManager. A tap is followed by sending the notification's
 * PendingIntent and then starting whichever service the recorded intent resolves to, which must
 * pass the message to the callback set on the XDPush service.
 */
package com.xd.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.xd.example.GameHost;
import com.xd.sdk.SdkInit;
import com.xd.sdk.core.isc.IscServiceManager;
import com.xd.sdk.push.global.callback.IFcmPushCallback;
import com.xd.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Activity activity;
    private BackendServer backend;
    /**
     * Size of the backend's devicePreferences before init; pushIds reads only entries at or after
     * this index, so with 3 earlier uploads the sublist starts at index 3.
     */
    private int uploadsBefore;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The backend is started and its size read before SdkInit.init, so uploads made by init
        // itself count as new for this test.
        uploadsBefore = GameHost.startBackend(activity).devicePreferences.size();
        backend = SdkInit.init(activity);
    }

    /** The push ids the device set at the backend since this test began, in order. */
    private List<String> pushIds() throws Exception {
        List<String> ids = new ArrayList<>();
        // Works on a copy, so entries the backend adds later cannot change the range read by
        // subList.
        List<JSONObject> uploads = new ArrayList<>(backend.devicePreferences);
        for (JSONObject preferences : uploads.subList(uploadsBefore, uploads.size())) {
            JSONObject config = preferences.getJSONObject("config");
            // Uploads without a pushId are skipped, and each kept upload becomes "type:id", for
            // example "FIREBASE:token-2", which is the form the assertions search for.
            if (config.has("pushId")) ids.add(config.getString("pushType") + ":" + config.getString("pushId"));
        }
        return ids;
    }

    /** Starts the app's service that the system finds for that intent with this intent, as the system does. */
    private void deliver(Intent findBy, Intent intent) throws Exception {
        // resolveService with flags 0 returns the manifest service matching the intent, or null,
        // which fails the assertion with the intent in its message.
        ResolveInfo service = activity.getPackageManager().resolveService(findBy, 0);
        assertNotNull("no service handles " + findBy, service);
        // The manifest's class name is loaded and run with the delivered intent, with create
        // followed by startCommand using start id 1, the lifecycle the system would drive.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);
    }

    /** Delivers as the push service does: to the app's messaging service. */
    private void push(Intent intent) throws Exception {
        // The service is found by the messaging-event action limited to this package, while the
        // intent actually delivered can carry another action such as NEW_TOKEN or RECEIVE.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName()), intent);
    }

    @Test
    public void tokenIsUploadedAndAMessageShowsANotificationWhoseTapIsHandled() throws Exception {
        // init made the notification channel, fetched the FCM token through the XDPush service and set it as
        // the device's push id
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token upload happens after init returns, so it is waited for through SdkInit.settle
        // with a condition, and matched with contains because the list can hold other ids as well.
        assertTrue(SdkInit.settle(() -> pushIds().contains("FIREBASE:" + token)));
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("xd_general_notifications");
        assertEquals("Muffin news", channel.getName().toString());

        // the push service hands the app a new token: it is set too
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertTrue(SdkInit.settle(() -> pushIds().contains("FIREBASE:token-2")));

        // a message with a notification and data
        Bundle message = new Bundle();
        message.putString("from", "muffin-sender");
        message.putString("google.message_id", "m-1");
        message.putString("gcm.notification.title", "Fresh muffins");
        message.putString("gcm.notification.body", "The oven is done");
        message.putString("reward", "muffin-3");
        // Extras with the gcm.notification prefix supply the title and body; the plain "reward"
        // key is message data.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("xd_general_notifications", notification.getChannelId());
        assertEquals("Fresh muffins", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The oven is done", notification.extras.getString(Notification.EXTRA_TEXT));

        // the tap: its intent reaches the app's handler, which hands it to the push callback
        Object[] opened = new Object[3];
        IFcmPushCallback callback = (title, summary, extras) -> {
            opened[0] = title;
            opened[1] = summary;
            opened[2] = extras;
        };
        // The callback is registered before the tap is delivered, since the handler hands the tap
        // to whatever callback is set at that moment.
        IscServiceManager.getService("XDPush").getMethod("setNotificationCallback").call(callback);
        notification.contentIntent.send();
        // Sending the PendingIntent under Robolectric only records the started service; the
        // recorded intent is used both to find the service and as the intent it receives.
        Intent tap = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(tap);
        deliver(tap, tap);
        assertEquals("Fresh muffins", opened[0]);
        assertEquals("The oven is done", opened[1]);
        assertEquals("muffin-3", ((Map<?, ?>) opened[2]).get("reward"));
        // The extras hold the message's data key "reward" but not "from", although both were set
        // on the message.
        assertNull(((Map<?, ?>) opened[2]).get("from"));
    }

    @Test
    public void aLaterMessageLeavesTheEarlierNotificationShown() throws Exception {
        // Two messages are pushed one after the other; the second must add a notification rather
        // than replace the first, giving a count of 2.
        for (String title : new String[]{"Fresh muffins", "Muffin sale"}) {
            Bundle message = new Bundle();
            message.putString("from", "muffin-sender");
            message.putString("gcm.notification.title", title);
            message.putString("gcm.notification.body", "Come and see");
            push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
        }
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, shown.size());
    }
}
