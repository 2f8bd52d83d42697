package com.syvitia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * @return the advertising id info, or null when Play services cannot give it
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            Log.w(TAG, "no advertising id: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return whether a process of this app is running
     */
    public static boolean isAPPRun(Context context) {
        return appProcess(context) != null;
    }

    /**
     * @return this app's running process, or null when it is not running
     */
    public static ActivityManager.RunningAppProcessInfo appProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process;
                }
            }
        }
        return null;
    }
}
