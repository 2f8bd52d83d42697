// Stand-in for the GeTui SDK's PushManager: it keeps the push service and the intent service it is
// given, until its service is stopped.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager instance = new PushManager();

    private Class pushService;
    private Class intentService;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context, Class pushService) {
        this.pushService = pushService;
    }

    public void registerPushIntentService(Context context, Class intentService) {
        this.intentService = intentService;
    }

    public void stopService(Context context) {
        pushService = null;
    }

    public Class getPushService() {
        return pushService;
    }

    public Class getIntentService() {
        return intentService;
    }
}
