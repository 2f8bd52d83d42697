/*
 * Reacts to a Firebase instance-ID token refresh by moving the device's registration on the
 * notification server from the old token to the new one. onTokenRefresh reads the new token and
 * asks IGGMobileDeviceService to unregister any token already stored in IGGFCMPushSession. It then
 * stores the new token and passes it to sendRegistrationToServer. That method, on its own thread,
 * registers the token under the current account session's IGG id together with the advertising id.
 */
package com.syvitia.sdk.push;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.util.DeviceUtil;

public class IGGFCMInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseInstanceID";

    @Override
    public void onTokenRefresh() {
        String currentToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + currentToken);

        // Save currentToken to local
        IGGFCMPushSession fcmPushSession = new IGGFCMPushSession(this.getApplicationContext());
        // Read the stored token before updateToken below overwrites it; otherwise the old
        // registration could not be found to unregister.
        String oldToken = fcmPushSession.currentToken();
        if (!TextUtils.isEmpty(oldToken)) {
            // Uninitialize it from notification server
            IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
            deviceService.unregisterDevice(oldToken, new IGGMobileDeviceService.DeviceRegistrationListener() {
                @Override
                public void onDeviceRegistrationFinished(IGGException e) {
                    // The outcome is only logged: a failed unregister does not stop the new token
                    // from being stored and registered.
                    if (e.isNone()) {
                        Log.i(TAG, "Fcm uninitialize notification server successfully");
                    } else {
                        Log.e(TAG, "Fcm uninitialize notification server  failed");
                    }
                }
            });
        }
        fcmPushSession.updateToken(currentToken);

        // Initialize it to notification server
        sendRegistrationToServer(currentToken);
    }

    /**
     * Registers the token with the notification server for the current IGG account,
     * if an account session with an IGG id exists.
     *
     * @param currentToken The new token.
     */
    private void sendRegistrationToServer(final String currentToken) {
        // A new thread runs the advertising-id lookup and the registration call, so neither runs
        // on the thread that called onTokenRefresh.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no session or a null IGG id, the new token stays stored locally but is not
                // sent to the server.
                if (IGGAccountSession.currentSession == null || IGGAccountSession.currentSession.getIGGId() == null) {
                    return;
                }
                AdvertisingIdClient.Info adIdInfo = DeviceUtil.getAdvertisingIdInfo(IGGFCMInstanceIDService.this.getApplicationContext());
                // An empty string is sent as the advertising id when DeviceUtil returns no info.
                String adId = adIdInfo != null ? adIdInfo.getId() : "";

                IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
                deviceService.registerDevice(IGGPushType.FCM.toString(), currentToken, IGGAccountSession.currentSession.getIGGId(), adId, new IGGMobileDeviceService.DeviceRegistrationListener()
                {
                    // The registration result is ignored, so a failure here is neither logged nor
                    // retried.
                    @Override
                    public void onDeviceRegistrationFinished(IGGException e)
                    {
                    }
                });
            }
        }).start();
    }
}
