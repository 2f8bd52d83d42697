/*
 * Turns each incoming FCM data message into an Intent whose extras carry the payload's "msg",
 * "m_qid" and "m_display" values. It passes that Intent to the handler that a concrete subclass
 * supplies. Messages without a data payload are only logged, and if the handler is null nothing is
 * handled.
 */
package com.syvitia.sdk.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class IGGFCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            Map<String, String> data = remoteMessage.getData();
            // A key missing from the payload gives null from data.get, so that extra is stored as
            // null.
            bundle.putString("msg", data.get("msg"));
            bundle.putString("m_qid", data.get("m_qid"));
            bundle.putString("m_display", data.get("m_display"));
            intent.putExtras(bundle);

            IGGPushMessageHandler iggPushMessageHandler = getIGGPushMessageHandler();
            if (iggPushMessageHandler != null) {
                iggPushMessageHandler.handle(intent);
            }
        }
    }


    /**
     * Subclasses supply the handler; if they return null, data messages are dropped after logging.
     */
    protected abstract IGGPushMessageHandler getIGGPushMessageHandler();
}
