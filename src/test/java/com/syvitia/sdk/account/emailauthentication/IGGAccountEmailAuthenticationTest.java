/*
 * Drives IGGAccountEmailAuthentication against the server: sending verification codes, checking
 * where an email is bound, logging in, creating accounts, keeping the history email and running
 * the resend countdown. Each helper starts one asynchronous call whose listener appends its
 * arguments to results; next() then runs the main looper until an entry exists and removes the
 * oldest, so calls must be issued and consumed one at a time. Failures are checked by the SDK's
 * own code together with the code of the underlying exception.
 */
package com.syvitia.sdk.account.emailauthentication;

import static com.syvitia.GameFixture.GAME_ID;
import static com.syvitia.GameFixture.SECRET_KEY;
import static com.syvitia.GameFixture.app;
import static com.syvitia.GameFixture.await;
import static com.syvitia.GameFixture.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.syvitia.GameFixture;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.account.emailauthentication.IGGAccountEmailAuthentication.IGGCandidateState;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.server.StandInGameServer;
import com.syvitia.util.MD5;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IGGAccountEmailAuthenticationTest {
    private IGGAccountEmailAuthentication auth;
    /**
     * Queue of listener arguments: each helper pushes one entry and next() pops from the front, so
     * entries pair with calls in order.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        GameFixture.setUp();
        auth = new IGGAccountEmailAuthentication(app);
    }

    private Object[] send(boolean creating, String email) throws Exception {
        IGGEmailVerficationCodeSenderListener l = (e, r) -> results.add(new Object[] {e, r});
        // Both purposes post to the same endpoint; only the creating request carries the "switch"
        // scenario, which also enters the signature checked below.
        if (creating) auth.sendVerificationCodeForCreating(email, l); else auth.sendVerificationCodeForBinding(email, l);
        return next();
    }

    private Object[] check(String email) throws Exception {
        auth.checkCandidate(email, (e, state, id) -> results.add(new Object[] {e, state, id}));
        return next();
    }

    private Object[] login(String email, String password) throws Exception {
        auth.loginWithEmail(email, password, (e, s) -> results.add(new Object[] {e, s}));
        return next();
    }

    private Object[] create(String email, String password, String code) throws Exception {
        auth.createAccountAndLoginWithEmail(email, password, code, (e, s) -> results.add(new Object[] {e, s}));
        return next();
    }

    /**
     * Uses GameFixture.await, so a call whose listener never answers fails with "timed out" after
     * ten seconds.
     */
    private Object[] next() throws Exception {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Compares the SDK-level code and the code of the wrapped cause, for example 111615 wrapping
     * 100010 for a malformed address.
     */
    private static void assertError(String code, String underlying, Object error) {
        IGGException e = (IGGException) error;
        assertEquals(code, e.getCode());
        assertEquals(underlying, e.getUnderlyingException().getCode());
    }

    @Test
    public void sendsSignedCodeRequestsAndMarksResends() throws Exception {
        Object[] sent = send(false, "a@mail.test");
        assertTrue(((IGGException) sent[0]).isNone());
        // With no session, the request sends an empty signed_key and no scenario, and the result
        // reports the server's countdown of 60.
        assertEquals(60, ((IGGEmailVerficationCodeSenderResult) sent[1]).getCountdown());
        Map<String, String> form = server.lastForm("/public/sendVerificationCodeEmail");
        assertEquals("0", form.get("resend"));
        assertEquals(GAME_ID, form.get("m_game_id"));
        assertEquals("", form.get("signed_key"));
        assertNull(form.get("scenario"));
        // Signature rule: MD5 of email, game id, the scenario when there is one, the secret key
        // and the request's own m_key, joined without separators.
        assertEquals(new MD5().getMD5ofStr("a@mail.test" + GAME_ID + SECRET_KEY + form.get("m_key")), form.get("m_data"));

        // With the server's countdown cleared, the result reports 0.
        server.countdown = null;
        sent = send(true, "a@mail.test");
        assertEquals(0, ((IGGEmailVerficationCodeSenderResult) sent[1]).getCountdown());
        form = server.lastForm("/public/sendVerificationCodeEmail");
        // The binding request above does not count as an earlier send for creating; only the
        // repeated creating request below is marked with resend 1.
        assertEquals("0", form.get("resend"));
        assertEquals("switch", form.get("scenario"));
        assertEquals(new MD5().getMD5ofStr("a@mail.test" + GAME_ID + "switch" + SECRET_KEY + form.get("m_key")), form.get("m_data"));
        send(true, "a@mail.test");
        assertEquals("1", server.lastForm("/public/sendVerificationCodeEmail").get("resend"));

        // An address without "@" fails with 111615 wrapping 100010.
        assertError("111615", "100010", send(true, "not-an-email")[0]);
    }

    @Test
    public void checksWhereAnEmailIsBound() throws Exception {
        Object[] checked = check("new@mail.test");
        assertTrue(((IGGException) checked[0]).isNone());
        // An unknown email is available; the id is not checked.
        assertEquals(IGGCandidateState.AVALIABLE, checked[1]);

        String other = server.addAccount("other@mail.test", "pw", "20020").iggId;
        checked = check("other@mail.test");
        // Bound only to an account of game 20020: available, and the callback carries that
        // account's id.
        assertEquals(IGGCandidateState.AVALIABLE_BOUND_IN_OTHER_GAME, checked[1]);
        assertEquals(other, checked[2]);

        String here = server.addAccount("here@mail.test", "pw", GAME_ID).iggId;
        checked = check("here@mail.test");
        // Bound in this game: unavailable, again with the bound id.
        assertEquals(IGGCandidateState.UNAVAIABLE, checked[1]);
        assertEquals(here, checked[2]);

        checked = check("bad");
        assertError("111620", "100010", checked[0]);
        // Invalid input still reports UNAVAIABLE next to the error, so the state alone does not
        // tell success from failure.
        assertEquals(IGGCandidateState.UNAVAIABLE, checked[1]);
    }

    @Test
    public void createsAccountWithTheMailedCodeAndTellsObservers() throws Exception {
        List<String> told = new ArrayList<String>();
        // Records each value change the SDK announces, as "type=value".
        IGGSDK.sharedInstance().addValueObservor((type, value) -> told.add(type + "=" + value));
        send(true, "c@mail.test");

        // A wrong code fails with 111628 wrapping 100030 and leaves no session.
        assertError("111628", "100030", create("c@mail.test", "pw", "wrong")[0]);
        assertNull(IGGAccountSession.currentSession);

        // Uses the code the server generated for this address.
        Object[] created = create("c@mail.test", "pw", server.verificationCode("c@mail.test"));
        assertTrue(((IGGException) created[0]).isNone());
        assertSame(IGGAccountSession.currentSession, created[1]);
        // The assertions below rely on addAccount returning the account that creation just made,
        // giving its id and key to compare.
        StandInGameServer.Account account = server.addAccount("c@mail.test", "pw", GAME_ID);
        assertEquals(account.iggId, IGGAccountSession.currentSession.getIGGId());
        assertEquals(account.accessKey, IGGAccountSession.currentSession.getAccessKey());
        // Exactly one announcement, logged_in, from the successful creation; the failed attempt
        // announced nothing.
        assertEquals(List.of("IGGSessionState=logged_in"), told);
        // No log message may contain the access key.
        ShadowLog.getLogs().forEach(item -> assertFalse(item.msg.contains(account.accessKey)));
    }

    @Test
    public void logsInWithThePassword() throws Exception {
        StandInGameServer.Account account = server.addAccount("l@mail.test", "secret", GAME_ID);
        // A wrong password fails with 111624 wrapping 100040 and leaves no session.
        assertError("111624", "100040", login("l@mail.test", "guess")[0]);
        assertNull(IGGAccountSession.currentSession);

        Object[] logged = login("l@mail.test", "secret");
        assertTrue(((IGGException) logged[0]).isNone());
        assertEquals(account.iggId, IGGAccountSession.currentSession.getIGGId());
        assertEquals(account.accessKey, IGGAccountSession.currentSession.getAccessKey());
        ShadowLog.getLogs().forEach(item -> assertFalse(item.msg.contains(account.accessKey)));
    }

    @Test
    public void keepsHistoryEmail() {
        auth.setHistoryEmail("h@mail.test");
        // A new instance reads the same value, so the history email is kept in storage, not in the
        // object.
        assertEquals("h@mail.test", new IGGAccountEmailAuthentication(app).getHistoryEmail());
    }

    @Test
    public void countdownTicksThenFinishesOrStops() throws Exception {
        IGGEmailVerficationCodeSenderResult result = new IGGEmailVerficationCodeSenderResult();
        List<String> events = new ArrayList<String>();
        IGGEmailVerficationCodeResendingCountdownTimer.IGGEmailVerficationCodeResendingCountdownTimerListener l =
                new IGGEmailVerficationCodeResendingCountdownTimer.IGGEmailVerficationCodeResendingCountdownTimerListener() {
                    public void onTick(long left) { events.add("tick"); }
                    public void onFinish() { events.add("finish"); }
                };
        result.setCountdown(3);
        result.getCountdownTimer().start(l);
        // Runs on the main looper's virtual clock: after 2.5 of 3 seconds at least two ticks have
        // fired but no finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(events.contains("finish"));
        assertTrue(events.size() >= 2);
        // Two more seconds pass the 3-second end, and finish is the last event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("finish", events.get(events.size() - 1));

        events.clear();
        result.setCountdown(0);
        result.getCountdownTimer().start(l);
        // A zero countdown finishes inside start itself, with no looper idling and no tick.
        assertEquals(List.of("finish"), events);

        events.clear();
        result.setCountdown(5);
        IGGEmailVerficationCodeResendingCountdownTimer timer = result.getCountdownTimer();
        timer.start(l);
        // Stopping before expiry suppresses finish even after 6 seconds, past the 5-second end.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(events.contains("finish"));
    }

    @Test
    public void mapsNetworkFaultsPerCall() throws Exception {
        // Server on a free local port: paths under "/drop" close the connection without answering
        // while drops is positive, "/text" answers HTML, and anything else answers a JSON success.
        HttpServer faulty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger drops = new AtomicInteger();
        faulty.createContext("/", ex -> {
            // getAndDecrement reads then lowers the counter, so with drops set to 1 only the first
            // request is dropped and the next one succeeds.
            if (ex.getRequestURI().getPath().startsWith("/drop") && drops.getAndDecrement() > 0) {
                ex.close();
                return;
            }
            byte[] body = (ex.getRequestURI().getPath().startsWith("/text") ? "<html>" : "{\"errCode\":0,\"result\":{}}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        faulty.start();
        String base = "http://127.0.0.1:" + faulty.getAddress().getPort();
        // Binding then closing yields a local port with nothing listening, so connections there
        // are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Each row: base URL, expected underlying code, then the SDK codes for send, check, login
        // and create; refused connection gives 4000, a missing path 5000, and a 200 with non-JSON
        // body 5001, which shares the SDK codes of the 5000 row.
        String[][] faults = {
                {"http://127.0.0.1:" + closed.getLocalPort(), "4000", "111613", "111618", "111622", "111626"},
                {server.url() + "/missing", "5000", "111614", "111619", "111623", "111627"},
                {base + "/text", "5001", "111614", "111619", "111623", "111627"}};
        for (String[] fault : faults) {
            IGGURLHelper.setCGIBaseURL(fault[0]);
            assertError(fault[2], fault[1], send(true, "f@mail.test")[0]);
            assertError(fault[3], fault[1], check("f@mail.test")[0]);
            assertError(fault[4], fault[1], login("f@mail.test", "pw")[0]);
            assertError(fault[5], fault[1], create("f@mail.test", "pw", "1")[0]);
        }

        IGGURLHelper.setCGIBaseURL(base + "/drop");
        drops.set(1);
        // Without transport security, a single dropped connection fails with the connection code.
        assertError("111613", "4000", send(true, "f@mail.test")[0]);
        IGGSDK.sharedInstance().setUMSTransportSecurityEnabled(true);
        drops.set(1);
        // With UMS transport security on, the call reports success despite the one dropped
        // connection.
        assertTrue(((IGGException) send(true, "f@mail.test")[0]).isNone());
        faulty.stop(0);
    }
}
