/*
 * Stores the FCM token under key "token" in the LocalStorage named igg_fcm_push_session.
 * currentToken returns whatever the last updateToken wrote through any instance.
 */
package com.syvitia.sdk.push;

import android.content.Context;

import com.syvitia.util.LocalStorage;

/**
 * The FCM token this device last registered.
 */
public class IGGFCMPushSession {
    private static final String TOKEN = "token";

    private final LocalStorage storage;

    public IGGFCMPushSession(Context context) {
        storage = new LocalStorage(context, "igg_fcm_push_session");
    }

    public String currentToken() {
        return storage.readString(TOKEN);
    }

    public void updateToken(String token) {
        storage.writeString(TOKEN, token);
    }
}
