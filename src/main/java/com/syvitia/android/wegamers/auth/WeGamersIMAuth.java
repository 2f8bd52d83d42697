/*
 * Holds one process-wide auth callback and relays results to it, and separately sends auth results
 * to a fixed receiver component as an encrypted payload. responseAuthResult forwards to whatever
 * listener setAuthResponse last stored and does nothing when none is set. sendAuthInfo turns the
 * result into JSON, encrypts that text with DesUtils, embeds it in a custom-scheme URI and
 * broadcasts it as an explicit intent.
 */
package com.syvitia.android.wegamers.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class WeGamersIMAuth {
    /**
     * Static, so a later setAuthResponse call replaces the earlier listener for every caller.
     */
    private static IAuthResponse mAuthResponse;

    public static void setAuthResponse(IAuthResponse response) {
        mAuthResponse = response;
    }

    public static void responseAuthResult(int ret, AuthInfo info) {
        if (mAuthResponse != null) {
            mAuthResponse.onComplete(ret, info);
        }
    }

    public static void sendAuthInfo(Context context, int ret, AuthInfo authInfo) {
        String content = authInfo2Json(ret, authInfo);
        sendBroadcast(context, content);
    }

    private static String authInfo2Json(int ret, AuthInfo authInfo) {
        String token = "";
        String userIggId = "";
        String gameUserId = "";
        String gameId = "";
        String packageName = "";
        JSONObject json = new JSONObject();

        // A null AuthInfo still produces a payload: the error code plus empty strings for every
        // field.
        if (authInfo != null) {
            token = authInfo.getToken();
            userIggId = authInfo.getUserIggId();
            gameUserId = authInfo.getGameUserId();
            gameId = authInfo.getGameId();
            packageName = authInfo.getPackageName();
        }

        try {
            json.put("ERR_CODE", ret);
            json.put("AUTH_TOKEN", token);
            json.put("AUTH_USERIGGID", userIggId);
            json.put("AUTH_GAMEUSERID", gameUserId);
            json.put("AUTH_GAMEID", gameId);
            json.put("AUTH_PACKAGENAME", packageName);
            DesUtils des = new DesUtils("AUTH_KEY_PLACEHOLDER");
            return des.encrypt(json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when building or encrypting the JSON throws; sendBroadcast then appends the text
        // null to the URI.
        return null;
    }

    private static void sendBroadcast(Context context, String content) {
        //generate URI
        Uri uri = Uri.parse("wegamersauth://igg.android.wegamers/respones/" + content);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // Explicit component, so only that receiver class in that package gets the broadcast.
        intent.setComponent(new ComponentName("com.syvitia.android.wegamers", "com.syvitia.android.authlib.AuthReceiver"));
        //send out the broadcast
        context.sendBroadcast(intent);
    }

}
