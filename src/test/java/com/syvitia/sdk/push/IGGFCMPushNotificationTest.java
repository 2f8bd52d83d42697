/*
 * Tests FCM push: support depends on the Play services packages, the server's device registration
 * follows initialize, uninitialize, login and logout, a token refresh moves the registration to
 * the new token, and a data message becomes both a broadcast and a notification. The server's
 * device(token) lookup, polled through await, shows the registration state, where null means none.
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

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.syvitia.GameFixture;
import com.syvitia.clashoflords2_fr.FCMMessagingDemoService;
import com.syvitia.clashoflords2_fr.R;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.service.IGGMobileDeviceService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IGGFCMPushNotificationTest {
    /**
     * Token from the Firebase instance in the test environment, used as the key the server files
     * registrations under.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    @Before
    public void setUp() throws Exception {
        GameFixture.setUp();
    }

    @Test
    public void unsupportedWithoutPlayServices() {
        // No Play services packages are installed by default, so push is unsupported.
        assertFalse(IGGFCMPushNotification.sharedInstance().isSupported());
    }

    @Test
    public void registersTokenUntilUninitializedAndAgainOnLogin() throws Exception {
        GameFixture.installPlayServices();
        IGGFCMPushNotification push = IGGFCMPushNotification.sharedInstance();
        assertTrue(push.isSupported());

        // The session must exist before initialize, so that the registration carries id 501.
        IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.IGG, "501", "k", true, 0, null, "");
        push.initialize("501");
        await(() -> server.device(token) != null);
        Map<String, String> device = server.device(token);
        assertEquals("FCM", device.get("type"));
        assertEquals("501", device.get("igg_id"));
        // The registration also carries the advertising id.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), device.get("ad_id"));

        push.uninitialize();
        await(() -> server.device(token) == null);

        // After uninitialize, logging in registers the token again under the new account's id.
        String second = GameFixture.login("f2@mail.test").iggId;
        await(() -> server.device(token) != null && second.equals(server.device(token).get("igg_id")));

        IGGAccountSession.currentSession = null;
        // Calls the observer method directly with not_logged_in after clearing the session, which
        // removes the registration.
        push.SDKValueChanged("IGGSessionState", "not_logged_in");
        await(() -> server.device(token) == null);
    }

    @Test
    public void tokenRefreshReplacesStoredToken() throws Exception {
        IGGFCMPushSession session = new IGGFCMPushSession(app);
        IGGFCMInstanceIDService service = Robolectric.setupService(IGGFCMInstanceIDService.class);
        // With no session, a refresh stores the new token but registers nothing.
        service.onTokenRefresh();
        assertEquals(token, session.currentToken());
        // The sleep and one idle pass give any pending registration time to land before checking
        // that none did.
        Thread.sleep(200);
        await(() -> true);
        assertNull(server.device(token));

        List<String> done = new CopyOnWriteArrayList<String>();
        // Registers "old-token" under id "1" and then stores it as the current token, as if an
        // earlier registration existed.
        new IGGMobileDeviceService().registerDevice("FCM", "old-token", "1", "", e -> done.add("old"));
        await(() -> done.size() == 1);
        session.updateToken("old-token");
        String iggId = GameFixture.login("t@mail.test").iggId;
        // With a session, the refresh removes the old token's registration and registers the
        // current token under the logged-in id.
        service.onTokenRefresh();
        await(() -> server.device("old-token") == null && server.device(token) != null);
        assertEquals(iggId, server.device(token).get("igg_id"));
        assertEquals(token, session.currentToken());
    }

    @Test
    public void dataMessageBecomesBroadcastAndNotification() throws Exception {
        List<Intent> received = new CopyOnWriteArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("action.IGGNotification_message_rceiver"));
        FCMMessagingDemoService service = Robolectric.setupService(FCMMessagingDemoService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message with no data gives neither a broadcast nor a notification.
        service.onMessageReceived(new RemoteMessage("sender", Map.of()));
        await(() -> true);
        assertTrue(received.isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // A message with text, id and display flag is broadcast and shown, and the server records
        // state "5" for its id "f9".
        service.onMessageReceived(new RemoteMessage("sender", Map.of("msg", "Gold", "m_qid", "f9", "m_display", "1")));
        await(() -> received.size() == 1 && "5".equals(server.messageState("f9")));
        assertEquals("1", received.get(0).getStringExtra("m_display"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Title comes from the app name, text from "msg", and the small icon from the app's icon
        // drawable.
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gold", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
    }
}
