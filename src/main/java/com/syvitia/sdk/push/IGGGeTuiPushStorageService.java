/*
 * Keeps the IGG id and the GeTui registration id under keys igg_id and reg_id in the LocalStorage
 * named igg_getui_push. Setting one leaves the other untouched.
 */
package com.syvitia.sdk.push;

import android.content.Context;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.LocalStorage;

/**
 * The IGG id and GeTui registration id that GeTui push works with.
 */
public class IGGGeTuiPushStorageService {
    private static final String IGG_ID = "igg_id";
    private static final String REG_ID = "reg_id";

    private final LocalStorage storage;

    public IGGGeTuiPushStorageService(Context context) {
        storage = new LocalStorage(context, "igg_getui_push");
    }

    public String currentIGGId() {
        return storage.readString(IGG_ID);
    }

    public void setIGGId(String iggId) {
        storage.writeString(IGG_ID, iggId);
    }

    public String currentRegId() {
        return storage.readString(REG_ID);
    }

    public void setRegId(String regId) {
        storage.writeString(REG_ID, regId);
    }

    /**
     * Not stored: it is read from IGGSDK on each call, so it follows the current setGameId value.
     */
    public String currentGameId() {
        return IGGSDK.sharedInstance().getGameId();
    }
}
