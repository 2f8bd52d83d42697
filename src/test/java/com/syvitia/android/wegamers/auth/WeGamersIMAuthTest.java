/*
 * Robolectric tests of the auth bridge: AuthRequest reads a login stored in the "coliggidfile.xml"
 * preferences, asks the server for auth info and reports through the response hook set on
 * WeGamersIMAuth, while sendAuthInfo broadcasts a result as a DES-encrypted hex path segment. Each
 * test starts from GameFixture.setUp, which starts a new server; the auth URL property is then
 * pointed at it and a hook is installed that records every (return code, info) pair.
 */
package com.syvitia.android.wegamers.auth;

import static com.syvitia.GameFixture.app;
import static com.syvitia.GameFixture.await;
import static com.syvitia.GameFixture.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvitia.GameFixture;
import com.syvitia.server.StandInGameServer;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeGamersIMAuthTest {
    /**
     * Holds each reported (return code, info) pair in arrival order; the copy-on-write list can be
     * added to from another thread while await reads it.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        GameFixture.setUp();
        // Must come after GameFixture.setUp, because the server is only started there and its URL
        // is known only once it runs.
        System.setProperty("wegamers.auth.url", server.url() + "/permission/request?");
        WeGamersIMAuth.setAuthResponse((ret, info) -> results.add(new Object[] {ret, info}));
    }

    @Test
    public void fetchesAuthInfoForTheStoredLogin() throws Exception {
        StandInGameServer.Account account = server.addAccount("w@mail.test", "pw", "10010");
        // Stores the account's id and access key under the keys AuthRequest reads, as a login
        // would, so the request has credentials to send.
        app.getSharedPreferences("coliggidfile.xml", 0).edit()
                .putString(AuthRequest.IGGID_KEY_ID, account.iggId)
                .putString(AuthRequest.IGGSignKey_KEY_ID, account.accessKey).commit();
        new AuthRequest().getGameAuthInfo(app);
        // getGameAuthInfo returns before a successful answer arrives, so the test waits for the
        // hook.
        await(() -> results.size() == 1);
        assertEquals(0, results.get(0)[0]);
        AuthInfo info = (AuthInfo) results.get(0)[1];
        assertEquals("10010", info.getGameId());
        // In this setup the game user id and the user id both equal the account's id.
        assertEquals(account.iggId, info.getGameUserId());
        assertEquals(account.iggId, info.getUserIggId());
        assertFalse(info.getToken().isEmpty());
    }

    @Test
    public void withoutStoredOrWithRefusedLoginAnswersOne() throws Exception {
        new AuthRequest().getGameAuthInfo(app);
        // Read without await: with nothing stored, the answer 1 with null info is already recorded
        // when getGameAuthInfo returns.
        assertEquals(1, results.get(0)[0]);
        assertNull(results.get(0)[1]);

        app.getSharedPreferences("coliggidfile.xml", 0).edit()
                .putString(AuthRequest.IGGID_KEY_ID, "1").putString(AuthRequest.IGGSignKey_KEY_ID, "bad").commit();
        new AuthRequest().getGameAuthInfo(app);
        await(() -> results.size() == 2);
        assertEquals(1, results.get(1)[0]);
    }

    @Test
    public void sendsEncryptedAuthInfoToWeGamers() throws Exception {
        AuthInfo info = new AuthInfo();
        info.setGameId("10010");
        info.setToken("tok");
        info.setUserIggId("42");
        info.setGameUserId("42");
        info.setPackageName(app.getPackageName());
        WeGamersIMAuth.sendAuthInfo(app, 0, info);
        // sendAuthInfo emits a broadcast, captured by the shadow application, addressed explicitly
        // to a receiver class in another package.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("com.syvitia.android.wegamers", sent.getComponent().getPackageName());
        assertEquals("com.syvitia.android.authlib.AuthReceiver", sent.getComponent().getClassName());
        assertEquals("wegamersauth", sent.getData().getScheme());
        assertEquals("igg.android.wegamers", sent.getData().getHost());
        String hex = sent.getData().getLastPathSegment();
        // The encrypted payload travels as the only segment after "/respones/".
        assertEquals("/respones/" + hex, sent.getData().getPath());

        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AUTH_KEY".getBytes(), "DES"));
        // Parsing hex through BigInteger can add a sign byte: for "80ff" toByteArray gives {0x00,
        // 0x80, 0xff}, three bytes against hex.length()/2 = 2, so extra is 1 and decryption starts
        // at offset 1 over 2 bytes.
        byte[] bytes = new BigInteger(hex, 16).toByteArray();
        int extra = bytes.length - hex.length() / 2;
        // The decrypted text is JSON whose fields mirror the AuthInfo built above, with ERR_CODE
        // equal to the 0 passed to sendAuthInfo.
        JSONObject json = new JSONObject(new String(des.doFinal(bytes, extra, hex.length() / 2), "UTF-8"));
        assertEquals(0, json.getInt("ERR_CODE"));
        assertEquals("tok", json.getString("AUTH_TOKEN"));
        assertEquals("42", json.getString("AUTH_USERIGGID"));
        assertEquals("42", json.getString("AUTH_GAMEUSERID"));
        assertEquals("10010", json.getString("AUTH_GAMEID"));
        assertEquals(app.getPackageName(), json.getString("AUTH_PACKAGENAME"));
    }
}
