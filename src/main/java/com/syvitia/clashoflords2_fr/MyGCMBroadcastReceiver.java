/*
 * Receives push broadcasts, logs the msg and m_qid extras, and hands the same intent on to
 * GCMIntentDemoService for processing.
 */
package com.syvitia.clashoflords2_fr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syvitia.sdk.push.IGGGcmBroadcastReceiver;

public class MyGCMBroadcastReceiver extends IGGGcmBroadcastReceiver {
    private final static String TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "--------onReceive------");
        // 通知內容
        String msg = intent.getExtras().getString("msg");

        String qid = intent.getExtras().getString("m_qid");

        Log.e(TAG, "msg:" + msg + ",qid:" + qid);

        // On Android 8.0 and later the intent is queued as job work under JOB_ID; on older
        // releases it is redirected to the service by setting its component and started as a
        // wakeful service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GCMIntentDemoService.enqueueWork(context, intent);
        } else {
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GCMIntentDemoService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, intent.setComponent(comp));
        }

    }
}
