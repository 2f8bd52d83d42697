package com.syvitia.clashoflords2_fr;

import static com.syvitia.GameFixture.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syvitia.GameFixture;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.account.emailauthentication.IGGAccountEmailAuthentication;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.server.StandInGameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the game's part (configure the SDK, log in by email, start GCM push) and the host's
 * part (a device with Play services, the game's server, delivering a GCM message and running the
 * scheduled work), under Robolectric. Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // The host: a device with Play services, and the game's server on this machine.
        Application app = RuntimeEnvironment.getApplication();
        GameFixture.installPlayServices();
        StandInGameServer server = StandInGameServer.start();

        // The game configures the SDK and starts GCM push.
        IGGSDK sdk = IGGSDK.sharedInstance();
        sdk.setApplication(app);
        sdk.setGameId("10010");
        sdk.setSecretKey("example-secret");
        sdk.setLanguage("en");
        sdk.setGCMSenderId("1234567890");
        IGGURLHelper.setCGIBaseURL(server.url());
        IGGGCMPushNotification push = IGGGCMPushNotification.sharedInstance();
        final List<String> status = new ArrayList<String>();
        push.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getStringExtra(IGGGCMPushNotification.BROADCAST_EXTRA_KEY));
            }
        });
        final List<String> messages = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("msg") + " (state " + intent.getStringExtra("m_state") + ")");
            }
        }, new IntentFilter("action.IGGNotification_message_rceiver"));
        System.out.println("GCM push supported: " + push.isSupported());

        // The player creates an account by email; the login starts GCM registration.
        IGGAccountEmailAuthentication auth = new IGGAccountEmailAuthentication(app);
        final String email = "player@mail.test";
        final List<String> done = new ArrayList<String>();
        auth.sendVerificationCodeForCreating(email, (error, result) -> done.add("sent"));
        await(() -> done.contains("sent"));
        auth.createAccountAndLoginWithEmail(email, "player-password", server.verificationCode(email),
                (error, session) -> done.add("logged in"));
        await(() -> done.contains("logged in"));
        System.out.println("Logged in: IGG id " + IGGAccountSession.currentSession.getIGGId());
        await(() -> !status.isEmpty());
        System.out.println("Push status: " + status.get(0));

        // The host delivers a GCM message, then runs the work the receiver scheduled.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg", "Your castle walls are finished").putExtra("m_qid", "q-1001");
        new MyGCMBroadcastReceiver().onReceive(app, message);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        System.out.println("Scheduled work: " + jobs.getAllPendingJobs().get(0).getService().getClassName());
        GCMIntentDemoService service = Robolectric.setupService(GCMIntentDemoService.class);
        service.onHandleWork(message);
        await(() -> server.messageState("q-1001") != null);

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("In-app message: " + messages.get(0));
        System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                + n.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("Server marked message q-1001 with state " + server.messageState("q-1001"));
        server.stop();
    }
}
