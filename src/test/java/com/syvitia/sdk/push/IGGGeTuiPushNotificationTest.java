/*
 * Exercises the GeTui push path under Robolectric: IGGGeTuiPushNotification hands its service
 * classes to PushManager, and a GeTuiIntentDemoReceiver service receives the GeTui callbacks
 * directly from the tests. Client ids are expected to be saved in IGGGeTuiPushStorageService and
 * registered with the local game server, and transmitted JSON payloads to become message
 * broadcasts, collected in received, and sometimes notifications. The tests also cover
 * uninitialize and login resetting the stored ids, payloads that post nothing, and the foreground
 * check.
 */
package com.syvitia.sdk.push;

import static com.syvitia.GameFixture.GAME_ID;
import static com.syvitia.GameFixture.app;
import static com.syvitia.GameFixture.await;
import static com.syvitia.GameFixture.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.syvitia.GameFixture;
import com.syvitia.clashoflords2_fr.GeTuiDemoPushService;
import com.syvitia.clashoflords2_fr.GeTuiIntentDemoReceiver;
import com.syvitia.clashoflords2_fr.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IGGGeTuiPushNotificationTest {
    /**
     * Thread-safe because the tests poll it through await while broadcasts arrive.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    private IGGGeTuiPushStorageService storage;
    private GeTuiIntentDemoReceiver service;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        GameFixture.setUp();
        // Reads the same stored ids the push code writes, so tests can check or seed them.
        storage = new IGGGeTuiPushStorageService(app);
        service = Robolectric.setupService(GeTuiIntentDemoReceiver.class);
        // Notifications are read back through the service's NotificationManager.
        nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Collects each broadcast sent with the message action.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("action.IGGNotification_message_rceiver"));
    }

    @Test
    public void initializesOnceThenUninitializesAndReinitializesOnLogin() throws Exception {
        IGGGeTuiPushNotification push = IGGGeTuiPushNotification.sharedInstance();
        push.initialize("301", GeTuiDemoPushService.class, GeTuiIntentDemoReceiver.class);
        // A second initialize is expected to be ignored: the igg id stays 301 and PushManager
        // keeps the classes from the first call.
        push.initialize("302", null, null);
        assertEquals("301", storage.currentIGGId());
        assertEquals(GeTuiDemoPushService.class, PushManager.getInstance().getPushService());
        assertEquals(GeTuiIntentDemoReceiver.class, PushManager.getInstance().getIntentService());

        // A client id from GeTui is expected to be registered with the server as the device.
        service.onReceiveClientId(service, "cid-1");
        await(() -> server.device("cid-1") != null);
        // uninitialize should unregister cid-1, clear both stored ids and stop the push service;
        // PushManager.stopService only clears the push service, so the intent service stays set.
        push.uninitialize();
        await(() -> server.device("cid-1") == null);
        assertEquals("", storage.currentIGGId());
        assertEquals("", storage.currentRegId());
        assertNull(PushManager.getInstance().getPushService());

        // The one-argument initialize works again after uninitialize; logging in is then expected
        // to unregister cid-2 and store the new account's iggId with an empty reg id.
        push.initialize("303");
        service.onReceiveClientId(service, "cid-2");
        await(() -> server.device("cid-2") != null);
        String iggId = GameFixture.login("gt@mail.test").iggId;
        await(() -> server.device("cid-2") == null);
        assertEquals(iggId, storage.currentIGGId());
        assertEquals("", storage.currentRegId());
    }

    @Test
    public void clientIdIsRegisteredAsGeTui() throws Exception {
        storage.setIGGId("301");
        // The reg id is stored before the call returns, while registration with the server happens
        // later and is awaited.
        service.onReceiveClientId(service, "cid-9");
        assertEquals("cid-9", storage.currentRegId());
        await(() -> server.device("cid-9") != null);
        Map<String, String> device = server.device("cid-9");
        assertEquals("GETUI", device.get("type"));
        assertEquals("301", device.get("igg_id"));
        assertEquals(GAME_ID, device.get("game_id"));
    }

    private void push(String payload) {
        // Turns the text into payload bytes in the platform's default charset and hands them to
        // the service as a transmitted message.
        service.onReceiveMessageData(service, new GTTransmitMessage(payload.getBytes()));
    }

    @Test
    public void payloadBecomesBroadcastAndNotification() throws Exception {
        // Every payload field, id included, should reach the broadcast, with m_state 5 added and
        // state 5 reported for g1; the notification's icon is ic_stat_gcm, not the icon drawable
        // the GCM path uses.
        push("{\"msg\":\"Hi\",\"m_qid\":\"g1\",\"id\":\"7\"}");
        await(() -> received.size() == 1 && "5".equals(server.messageState("g1")));
        Intent in = received.get(0);
        assertEquals("Hi", in.getStringExtra("msg"));
        assertEquals("g1", in.getStringExtra("m_qid"));
        assertEquals("7", in.getStringExtra("id"));
        assertEquals("5", in.getStringExtra("m_state"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_gcm, n.getSmallIcon().getResId());
    }

    @Test
    public void payloadsThatPostNoNotification() throws Exception {
        // None of these may post a notification: m_crm set, an empty msg, text that is not JSON,
        // no m_qid, and a custom-handled payload.
        push("{\"msg\":\"Offer\",\"m_qid\":\"g2\",\"m_crm\":\"c\"}");
        push("{\"msg\":\"\",\"m_qid\":\"g3\"}");
        push("not json");
        push("{\"msg\":\"No id\"}");
        IGGNotificationMessageCenter.sharedInstance().getConfig().setCustomHandle(app, true);
        push("{\"msg\":\"Mine\",\"m_qid\":\"g4\"}");
        // The other callbacks are expected to post nothing either.
        service.onReceiveServicePid(service, 1);
        service.onReceiveOnlineState(service, true);
        service.onReceiveCommandResult(service, new GTCmdMessage(10001));
        GTNotificationMessage shown = new GTNotificationMessage("a", "t", "m", "p", "c", "title", "text");
        service.onNotificationMessageArrived(service, shown);
        service.onNotificationMessageClicked(service, shown);
        // Three broadcasts are expected: the m_crm payload first, the custom-handled g4 last, and
        // one of the three payloads pushed between them.
        await(() -> received.size() == 3);
        assertEquals("c", received.get(0).getStringExtra("m_crm"));
        assertEquals("g4", received.get(2).getStringExtra("m_qid"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void foregroundIsThisPackageOnTop() {
        // isAppInForeground is expected to look at the top activity of the running tasks: false
        // with no tasks, true when it belongs to this package, false for another package.
        assertFalse(service.isAppInForeground(service));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "android.app.NativeActivity");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(List.of(task));
        assertTrue(service.isAppInForeground(service));
        // topActivity is changed on the same task object already handed to setTasks.
        task.topActivity = new ComponentName("other.game", "Main");
        assertFalse(service.isAppInForeground(service));
    }
}
