/*
 * Subclass of IGGGeTuiIntentService supplying the app name as notification title and the
 * ic_stat_gcm drawable as notification icon.
 */
package com.syvitia.clashoflords2_fr;

import android.content.Context;

import com.syvitia.sdk.push.IGGGeTuiIntentService;

public class GeTuiIntentDemoReceiver extends IGGGeTuiIntentService {

    @Override
    protected String notificationTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    protected int notificationIcon(Context context) {
        return R.drawable.ic_stat_gcm;
    }
}
