package com.syvitia.sdk.push;

import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * The game's GCM receiver extends this and hands each message to its IGGGCMIntentService.
 */
public abstract class IGGGcmBroadcastReceiver extends WakefulBroadcastReceiver {
}
