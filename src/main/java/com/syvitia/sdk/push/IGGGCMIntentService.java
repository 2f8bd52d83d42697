package com.syvitia.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Handles the GCM messages that the game's IGGGcmBroadcastReceiver hands on: each becomes the
 * in-app broadcast and, through IGGPushMessageHandler, a notification with the subclass's title
 * and icon.
 */
public abstract class IGGGCMIntentService extends JobIntentService {

    @Override
    public void onHandleWork(Intent intent) {
        final Context context = this;
        new IGGPushMessageHandler(context) {
            @Override
            protected int notificationIcon() {
                return IGGGCMIntentService.this.notificationIcon(context);
            }

            @Override
            protected String notificationTitle() {
                return IGGGCMIntentService.this.notificationTitle(context);
            }
        }.handle(intent);
        // Releases the wake lock of a receiver that started this service with startWakefulService.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected abstract String notificationTitle(Context context);

    protected abstract int notificationIcon(Context context);
}
