/*
 * Reports whether this app's own process, found by DeviceUtil's lookup by package name, currently
 * has foreground importance.
 */
package com.syvitia.util.backgroundcheck;

import android.app.ActivityManager;
import android.content.Context;

import com.syvitia.util.DeviceUtil;

public class SDKBackgroundUtil {
    /**
     * @return whether this app's process is in the foreground
     */
    public static boolean isIGGSDKAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo process = DeviceUtil.appProcess(context);
        // A missing process counts as not in the foreground, so a null lookup yields false instead
        // of failing.
        return process != null
                && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
