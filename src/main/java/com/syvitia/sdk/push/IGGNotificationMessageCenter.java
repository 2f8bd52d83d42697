package com.syvitia.sdk.push;

import android.content.Context;

import com.syvitia.util.LocalStorage;

/**
 * Where pushed messages go in the app. Its config tells whether the game handles pushes itself
 * instead of letting the SDK post notifications; it is stored, as pushes arrive while the game is
 * not running.
 */
public class IGGNotificationMessageCenter {
    private static IGGNotificationMessageCenter instance;

    private Context context;
    private final Config config = new Config();

    public static synchronized IGGNotificationMessageCenter sharedInstance() {
        if (instance == null) {
            instance = new IGGNotificationMessageCenter();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {
        private static final String STORAGE_NAME = "igg_notification_config";
        private static final String CUSTOM_HANDLE = "custom_handle";

        public boolean isCustomHandle(Context context) {
            return "1".equals(new LocalStorage(context, STORAGE_NAME).readString(CUSTOM_HANDLE));
        }

        public void setCustomHandle(Context context, boolean customHandle) {
            new LocalStorage(context, STORAGE_NAME).writeString(CUSTOM_HANDLE, customHandle ? "1" : "0");
        }
    }
}
