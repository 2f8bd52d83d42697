package com.syvitia.sdk.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKObservior;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.util.DeviceUtil;

/**
 * A process-wide singleton that also observes SDK session changes, so it re-registers the FCM
 * token when the session state changes, or unregisters it when no session is left.
 */
public class IGGFCMPushNotification implements IGGSDKObservior, IIGGPushNotification {
    private static final String TAG = "FCMPushNotification";
    private static IGGFCMPushNotification instance;
    private boolean isInitialized =false ; // FCM already initialized(register) in this device or not
    private boolean isSupported =true; // FCM is supported on this android device or not
    private Context  context;

    /**
     * IGGSDKObservior
     * @param valueType
     * @param value
     */
    @Override
    public void SDKValueChanged(String valueType, String value) {
        // A logout leaves no current session: the device is unregistered, not registered again.
        if (IGGAccountSession.currentSession == null) {
            uninitialize();
            return;
        }
        // The flag is cleared so the initialize call below registers again for the session that is
        // now current.
        this.isInitialized = false;
        //valueType is IGGSessionState,value is logged_in or not_logged_in
        Log.e(TAG, "=========== SDKValueChanged ============ value:" + value);
        if (sharedInstance().isSupported()) {
            sharedInstance().initialize(IGGAccountSession.currentSession.getIGGId());
        }

    }

    /**
     * Create and return a singleton in memory: instance
     *
     * @return return a singleton in memory: instance
     */
    public static IGGFCMPushNotification sharedInstance() {
        // The instance is created lazily on first use. Only construction registers the observer,
        // so this happens once per instance.
        if (instance == null) {
            instance = new IGGFCMPushNotification();
        }

        return instance;
    }

    private IGGFCMPushNotification() {
        IGGSDK.sharedInstance().addValueObservor(this);
        context = IGGSDK.sharedInstance().getApplication();

        // Support is decided once, here. Nothing shown sets isSupported back to true.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (status != ConnectionResult.SUCCESS) {
            Log.i(TAG, "This device FCM is not supported. No valid Google Play Services APK found");
            this.isSupported = false;
        }
    }

    /**
     * @return When device is support FCM notification,it will return true,otherwise, is false.
     */
    @Override
    public boolean isSupported() {
        return this.isSupported;
    }

    /**
     * @param iggId iggId of the current account
     */
    @Override
    public void initialize(final String iggId) {
        // The flag is set before the asynchronous registration runs. Repeated calls are no-ops
        // even if that registration later fails, until SDKValueChanged or uninitialize clears the
        // flag.
        if (!this.isInitialized) {
            this.isInitialized = true;
            fcmRegisterDevice(iggId);
        }
    }

    private void fcmRegisterDevice(final String iggId) {
        new Thread(new Runnable() {
            public void run() {
                AdvertisingIdClient.Info adIdInfo = DeviceUtil.getAdvertisingIdInfo(IGGSDK.sharedInstance().getApplication());
                // When the advertising-id info is null, an empty ad id is sent.
                String adId = adIdInfo != null ? adIdInfo.getId() : "";

                // The token is read on the worker thread at send time. FirebaseInstanceId.getToken
                // returns null while no token has been generated yet.
                final String registrationId = FirebaseInstanceId.getInstance().getToken();

                IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
                deviceService.registerDevice(IGGPushType.FCM.toString(), registrationId, iggId, adId, new IGGMobileDeviceService.DeviceRegistrationListener()
                {
                    @Override
                    public void onDeviceRegistrationFinished(IGGException e)
                    {
                    }
                });
            }
        }).start();
    }


    /**
     * If FCM push is initialized, the current token is unregistered from the notification server.
     * Otherwise, nothing will happen.
     */
    @Override
    public void uninitialize() {
        // The flag is cleared first, so a second call does nothing until initialize runs again.
        if (this.isInitialized) {
            Log.i(TAG, "Fcm start uninitialize");
            this.isInitialized = false;
            // This unregisters the token Firebase reports now, not a locally stored one. A null or
            // empty token skips the server call.
            final String registrationId = FirebaseInstanceId.getInstance().getToken();

            Log.i("registrationId","uninitialize get regid:" + registrationId);
            if (registrationId != null && !registrationId.equals("")) {
                IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
                deviceService.unregisterDevice(registrationId, new IGGMobileDeviceService.DeviceRegistrationListener() {
                    @Override
                    public void onDeviceRegistrationFinished(IGGException e)
                    {
                        if (e.isNone()) {
                            Log.i(TAG, "Fcm uninitialize notification server successfully");
                        } else {
                            Log.e(TAG, "Fcm uninitialize notification server  failed");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
    }

}
