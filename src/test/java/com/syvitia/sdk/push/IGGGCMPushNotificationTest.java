/*
 * Exercises the GCM push path of IGGGCMPushNotification under Robolectric, with GameFixture
 * supplying the app, a local game server and an await helper. One BroadcastReceiver, collector,
 * stores each status or message Intent in received, and statuses() reads the status text out of
 * them. The tests cover when GCM counts as supported, device registration and unregistration
 * against the server, message state reporting, and the trip from a receiver through the
 * GCMIntentDemoService job to a broadcast and a notification. deliver() drives that last trip by
 * hand, so the tests that use it control when the job's work runs.
 */
package com.syvitia.sdk.push;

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
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syvitia.GameFixture;
import com.syvitia.clashoflords2_fr.GCMIntentDemoService;
import com.syvitia.clashoflords2_fr.MyGCMBroadcastReceiver;
import com.syvitia.clashoflords2_fr.MyGCMBroadcastReceiver1;
import com.syvitia.clashoflords2_fr.R;
import com.syvitia.util.LocalStorage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IGGGCMPushNotificationTest {
    /**
     * A thread-safe list, because the tests poll it through await while onReceive adds intents.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    /**
     * Registered either through the push instance's registerReceiver or directly on app with the
     * message action, depending on the test.
     */
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        GameFixture.setUp();
    }

    /**
     * One entry per received intent, holding its BROADCAST_EXTRA_KEY extra, or null for an intent
     * without it.
     */
    private List<String> statuses() {
        return received.stream().map(i -> i.getStringExtra(IGGGCMPushNotification.BROADCAST_EXTRA_KEY)).toList();
    }

    /**
     * Reads the registration id that the push code saved under PROPERTY_REG_ID in the GCMInfo_file
     * storage.
     */
    private static String storedRegId() {
        return new LocalStorage(app, "GCMInfo_file").readString(IGGGCMPushNotification.PROPERTY_REG_ID);
    }

    @Test
    public void supportNeedsPlayServicesAndPassingGcmChecks() throws Exception {
        // Before any call to installPlayServices, GCM is expected to be unsupported.
        assertFalse(IGGGCMPushNotification.sharedInstance().isSupported());
        IGGGCMPushNotification.sharedInstance().onDestroy();
        GameFixture.installPlayServices();
        // Play services alone are not enough: without com.google.android.gsf,
        // GCMRegistrar.checkDevice throws, and support is expected to be false.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
        GameFixture.drop(IGGGCMPushNotification.class);
        assertFalse(IGGGCMPushNotification.sharedInstance().isSupported());
        // Reinstalling brings gsf back, so both GCMRegistrar checks pass and support is expected.
        GameFixture.installPlayServices();
        GameFixture.drop(IGGGCMPushNotification.class);
        assertTrue(IGGGCMPushNotification.sharedInstance().isSupported());
        // Emptying the requested permissions removes the package's .permission.C2D_MESSAGE entry,
        // which GCMRegistrar.checkManifest looks for, so support is expected to be false again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        GameFixture.drop(IGGGCMPushNotification.class);
        assertFalse(IGGGCMPushNotification.sharedInstance().isSupported());
    }

    @Test
    public void registersOnceUntilUninitializedOrLoggedIn() throws Exception {
        GameFixture.installPlayServices();
        IGGGCMPushNotification push = IGGGCMPushNotification.sharedInstance();
        push.registerReceiver(collector);
        // The first initialize should register once, broadcast one success status and store the
        // new registration id.
        push.initialize("777");
        await(() -> received.size() == 1);
        assertEquals(List.of("From GCM Server: successfully added device!"), statuses());
        String first = storedRegId();
        // device() returns the form fields that the server received with /public/registerDevice
        // for that id, so type, igg_id and ad_id below are what the push code sent.
        Map<String, String> device = server.device(first);
        assertEquals("GCM", device.get("type"));
        assertEquals("777", device.get("igg_id"));
        // AdvertisingIdClient keeps one id for the whole run, so reading it here gives the same
        // value the push code sent.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), device.get("ad_id"));

        // A second initialize with the same id must not register again; the sleep gives any such
        // broadcast time to arrive before the count is checked.
        push.initialize("777");
        Thread.sleep(200);
        await(() -> true);
        assertEquals(1, received.size());

        // uninitialize should unregister the device, which removes its entry from the server.
        push.uninitialize();
        await(() -> server.device(first) == null);

        // Logging in is expected to register again, with a second success broadcast, under the new
        // account's iggId; storedRegId() is read afresh because GoogleCloudMessaging.register
        // returns a new id on every call.
        String iggId = GameFixture.login("g@mail.test").iggId;
        await(() -> received.size() == 2);
        assertEquals(iggId, server.device(storedRegId()).get("igg_id"));

        // After onDestroy the collector must no longer be among the app's registered receivers.
        push.onDestroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == collector));
    }

    @Test
    public void failedGcmRegistrationIsBroadcast() throws Exception {
        // Play services are not installed in this test, so GoogleCloudMessaging.register throws
        // IOException and the failure status is expected, with no registration id stored.
        IGGGCMPushNotification push = IGGGCMPushNotification.sharedInstance();
        push.registerReceiver(collector);
        push.initialize("777");
        await(() -> received.size() == 1);
        assertEquals(List.of("From GCM Server: failed added device!"), statuses());
        assertEquals("", storedRegId());
    }

    @Test
    public void marksMessagesWithTheAppState() throws Exception {
        // onMessage is expected to report q1 with the state it was given, while
        // onMessageUpdateState is expected to send nothing for state 5 (q2 never reaches the
        // server) and to report state 2 as 3 (q3).
        IGGGCMPushNotification.onMessage(new Intent().putExtra("messageId", "q1").putExtra("messageState", "4"));
        IGGGCMPushNotification.onMessageUpdateState(new Intent().putExtra("messageId", "q2").putExtra("messageState", "5"));
        IGGGCMPushNotification.onMessageUpdateState(new Intent().putExtra("messageId", "q3").putExtra("messageState", "2"));
        await(() -> server.messageState("q1") != null && server.messageState("q3") != null);
        assertEquals("4", server.messageState("q1"));
        assertEquals("3", server.messageState("q3"));
        assertNull(server.messageState("q2"));

        // With Robolectric's default process list getAPPState gives 5; with this package listed as
        // IMPORTANCE_CACHED it gives 2, and with no processes listed at all it still gives 2.
        assertEquals("5", IGGGCMPushNotification.getAPPState(app));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(process));
        assertEquals("2", IGGGCMPushNotification.getAPPState(app));
        shadowOf(am).setProcesses(List.of());
        assertEquals("2", IGGGCMPushNotification.getAPPState(app));
    }

    /**
     * Runs one message through the receive path by hand: the receiver must schedule a job for
     * GCMIntentDemoService, the job is cancelled and its work is run directly with the same
     * intent, and the call waits for that work's single broadcast. Clearing received first makes
     * the size check count only this delivery, so even a message that posts no notification must
     * still broadcast. Cancelling also keeps get(0) on the next call pointing at that call's job.
     * Returns every notification posted through the NotificationManager.
     */
    private List<Notification> deliver(BroadcastReceiver receiver, Intent message) throws Exception {
        received.clear();
        receiver.onReceive(app, message);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(GCMIntentDemoService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        jobs.cancelAll();
        GCMIntentDemoService service = Robolectric.setupService(GCMIntentDemoService.class);
        service.onHandleWork(message);
        await(() -> received.size() == 1);
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void gcmMessageBecomesBroadcastAndNotification() throws Exception {
        // Listens on the app for the action that message broadcasts use.
        app.registerReceiver(collector, new IntentFilter("action.IGGNotification_message_rceiver"));
        Intent message = new Intent().putExtra("msg", "Walls done").putExtra("m_qid", "q7");
        // The broadcast should pass msg and m_qid through and add m_state 5; the notification
        // takes its title from app_name and its text from msg, and opens
        // android.app.NativeActivity with the id and state as messageId and messageState.
        Notification n = deliver(new MyGCMBroadcastReceiver(), message).get(0);
        Intent in = received.get(0);
        assertEquals("Walls done", in.getStringExtra("msg"));
        assertEquals("q7", in.getStringExtra("m_qid"));
        assertEquals("5", in.getStringExtra("m_state"));
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Walls done", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("android.app.NativeActivity", open.getComponent().getClassName());
        assertEquals("q7", open.getStringExtra("messageId"));
        assertEquals("5", open.getStringExtra("messageState"));
        // Delivery also reports state 5 for q7 to the server.
        await(() -> "5".equals(server.messageState("q7")));

        // The second receiver class must go the same way, ending with one notification listed.
        assertEquals(1, deliver(new MyGCMBroadcastReceiver1(), message).size());
    }

    @Test
    public void customHandlingCrmAndEmptyMessagesPostNoNotification() throws Exception {
        app.registerReceiver(collector, new IntentFilter("action.IGGNotification_message_rceiver"));
        // Each of these still has to broadcast, since deliver waits for one, but none may post a
        // notification: no msg, m_crm set, or sent after setCustomHandle(true), whose broadcast
        // still carries its msg.
        assertTrue(deliver(new MyGCMBroadcastReceiver(), new Intent().putExtra("m_qid", "q8")).isEmpty());
        assertTrue(deliver(new MyGCMBroadcastReceiver(),
                new Intent().putExtra("msg", "Offer").putExtra("m_qid", "q8").putExtra("m_crm", "c")).isEmpty());
        IGGNotificationMessageCenter.sharedInstance().getConfig().setCustomHandle(app, true);
        assertTrue(deliver(new MyGCMBroadcastReceiver(), new Intent().putExtra("msg", "Hi").putExtra("m_qid", "q8")).isEmpty());
        assertEquals("Hi", received.get(0).getStringExtra("msg"));
    }
}
