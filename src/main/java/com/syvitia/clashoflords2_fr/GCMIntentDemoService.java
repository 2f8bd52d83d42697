/*
 * Push-notification intent service that takes its notification title from the app_name string and
 * its icon from the icon drawable, inheriting the rest of its handling; enqueueWork queues every
 * intent under the one fixed JOB_ID.
 */
package com.syvitia.clashoflords2_fr;

import android.content.Context;
import android.content.Intent;

import com.syvitia.sdk.push.IGGGCMIntentService;

public class GCMIntentDemoService extends IGGGCMIntentService {

    static final int JOB_ID = 10111;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GCMIntentDemoService.class, JOB_ID, work);
    }

    @Override
    protected String notificationTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    protected int notificationIcon(Context context) {
        return R.drawable.icon;
    }

}
