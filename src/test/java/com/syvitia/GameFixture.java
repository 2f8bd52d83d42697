package com.syvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.syvitia.android.wegamers.auth.WeGamersIMAuth;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.account.emailauthentication.IGGAccountEmailAuthentication;
import com.syvitia.sdk.account.emailauthentication.IGGEmailPasswordDialogManager;
import com.syvitia.sdk.push.IGGFCMPushNotification;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGGeTuiPushNotification;
import com.syvitia.server.StandInGameServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Sets the SDK up as the game does, on a new stand-in server, with the singletons of earlier tests dropped. */
public final class GameFixture {
    public static final String GAME_ID = "10010";
    public static final String SECRET_KEY = "game-secret";
    public static Application app;
    public static StandInGameServer server;

    public static void setUp() throws Exception {
        drop(IGGSDK.class, IGGGCMPushNotification.class, IGGFCMPushNotification.class,
                IGGGeTuiPushNotification.class, IGGEmailPasswordDialogManager.class);
        // A new test is a new process: JobIntentService's enqueuers hold the last one's JobScheduler.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        IGGAccountSession.currentSession = null;
        WeGamersIMAuth.setAuthResponse(null);
        app = RuntimeEnvironment.getApplication();
        IGGSDK sdk = IGGSDK.sharedInstance();
        sdk.setApplication(app);
        sdk.setGameId(GAME_ID);
        sdk.setSecretKey(SECRET_KEY);
        sdk.setLanguage("en");
        sdk.setGCMSenderId("1234567890");
        if (server != null) {
            server.stop();
        }
        server = StandInGameServer.start();
        IGGURLHelper.setCGIBaseURL(server.url());
    }

    /** Drops the singletons, so that the next sharedInstance() makes a new one. */
    public static void drop(Class<?>... singletons) throws Exception {
        for (Class<?> c : singletons) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Logs in by email, as the game does, to an account the server holds. */
    public static StandInGameServer.Account login(String email) throws Exception {
        StandInGameServer.Account account = server.addAccount(email, "pw", GAME_ID);
        new IGGAccountEmailAuthentication(app).loginWithEmail(email, "pw", (e, session) -> { });
        await(() -> IGGAccountSession.currentSession != null
                && account.iggId.equals(IGGAccountSession.currentSession.getIGGId()));
        return account;
    }

    /** Gives the device Play services and the Google services framework. */
    public static void installPlayServices() {
        for (String name : new String[] {"com.google.android.gms", "com.google.android.gsf"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }
}
