/*
 * Registers the device for GCM push through a singleton that also observes SDK value changes. A
 * change while a session exists re-runs registration for the session's IGG id, and a change with
 * no session unregisters. Registration runs on a background thread that gets a GCM registration id
 * and the advertising id and posts them to a Handler. The Handler registers the device with
 * IGGMobileDeviceService and, on success, saves the id and the app version code to local storage,
 * where uninitialize later reads the id to unregister. Static helpers mark the state of pushed
 * messages on the server, and status text is broadcast to receivers added through
 * registerReceiver.
 */
package com.syvitia.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKObservior;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;
import com.syvitia.util.backgroundcheck.SDKBackgroundUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers this device for GCM push notifications with the IGG notification server.
 */
public class IGGGCMPushNotification implements IGGSDKObservior, IIGGPushNotification {
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Key of the saved registration id; it is written only after the server accepts a
     * registration, and uninitialize reads it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Extra key that carries the status text in broadcasts from sendBroadcast; it holds the same
     * string as the broadcast action.
     */
    public static final String BROADCAST_EXTRA_KEY = "com.syvitia.sdk.push.NOTIFICATION_ACTION";//for sample
    private static final String TAG = "IGGPushNotification";
    /**
     * Set before registration starts, so a second initialize is ignored even if that registration
     * later fails; uninitialize and each session change clear it.
     */
    private boolean isInitialized =false ; // GCM already initialized(register) in this device or not
    /**
     * Kept so onDestroy can unregister each receiver; null until the first registerReceiver call.
     */
    private ArrayList<BroadcastReceiver> registeredMessageReceivers;
    private static final String NOTIFICATION_ACTION = "com.syvitia.sdk.push.NOTIFICATION_ACTION";//for sample

    /**
     * The constructor clears this when Play services, checkDevice or checkManifest fail, and no
     * shown code sets it back to true.
     */
    private boolean isSupported =true; // GCM is supported on this android device or not
    /**
     * Created in initialize, or on the registration thread if still null; onDestroy closes it.
     */
    private GoogleCloudMessaging gcm;
    private LocalStorage storage;
    private AsyncTask<Void, Void, Void> registerTask;
    private static IGGGCMPushNotification instance;
    private Context  context;

    /**
     * Create and return a singleton in memory: instance
     *
     * @return return a singleton in memory: instance
     */
    public static IGGGCMPushNotification sharedInstance() {
        // Created on the first call; the constructor subscribes that instance to SDK value
        // changes, and later calls return the same object.
        if (instance == null) {
            instance = new IGGGCMPushNotification();
        }

        return instance;
    }

    /**
     * Be triggered when user logged in
     *
     * @param valueType
     * @param value
     */
    @Override
    public void SDKValueChanged(String valueType, String value) {
        // A logout leaves no current session: the device is unregistered, not registered again.
        if (IGGAccountSession.currentSession == null) {
            // With no session left, the saved registration is removed from the server instead of
            // registering again.
            uninitialize();
            return;
        }
        // Resetting the flag makes initialize below start a new registration for the new session's
        // IGG id, even if one already ran.
        this.isInitialized = false;
        //valueType is IGGSessionState,value is logged_in or not_logged_in
        Log.e(TAG, "=========== SDKValueChanged ============ value:" + value);
        // Devices that failed the constructor checks never register.
        if (sharedInstance().isSupported()) {
            sharedInstance().initialize(IGGAccountSession.currentSession.getIGGId());
        }

    }

    private IGGGCMPushNotification() {
        // Subscribing in the constructor means the instance receives session changes through
        // SDKValueChanged as soon as it exists.
        IGGSDK.sharedInstance().addValueObservor(this);
        context = IGGSDK.sharedInstance().getApplication();

        // check device support GCM notification or not
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // The GCMRegistrar checks run only when Play services are available, and any exception
        // they throw marks GCM unsupported instead of propagating.
        if (status != ConnectionResult.SUCCESS) {
            Log.i(TAG, "This device GCM is not supported. No valid Google Play Services APK found");
            this.isSupported = false;
        } else {
            try {
                GCMRegistrar.checkDevice(context);
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "GCM does not been supported by this device, package com.google.android.gsf not found");
                this.isSupported = false;
            } catch (Exception e) {
                Log.e(TAG, "GCMRegistrar checkDevice Exception:" + e.getMessage());
                this.isSupported = false;
            }

            try {
                // The manifest check runs even if checkDevice already failed, so both problems get
                // logged.
                GCMRegistrar.checkManifest(context);
            } catch (IllegalStateException e) {
                Log.e(TAG, "GCMRegistrar checkManifest IllegalStateException:" + e.getMessage());
                this.isSupported = false;
            }catch(Exception e){
                Log.e(TAG, "GCMRegistrar checkManifest Exception:" + e.getMessage());
                this.isSupported = false;
            }
        }
    }

    /**
     * REGISTER_REQUEST carries the ids in a map built by showMsg, and REGISTER_NOTIFY_FAIL is
     * posted by nofifyRegisterFailMessage after the GCM register call fails.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what)
            {
            case REGISTER_REQUEST:
                // The keys must match those written in showMsg: registrationId, iggId and adId.
                HashMap<String,String> map = (HashMap<String, String>)msg.obj;
                final String registrationId = map.get("registrationId");
                String iggId = map.get("iggId");
                String adId = map.get("adId");
                Log.i(TAG,"registrationId :" +  registrationId );
                IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
                deviceService.registerDevice(IGGPushType.GCM.toString(), registrationId, iggId, adId, new IGGMobileDeviceService.DeviceRegistrationListener() {
                    @Override
                    public void onDeviceRegistrationFinished(IGGException e) {
                        if (e.isNone()) {
                            // The id is saved only after the server accepts it, so uninitialize
                            // only unregisters ids the server took.
                            storeRegistrationId(registrationId);
                            sendBroadcast("From GCM Server: successfully added device!");
                        } else {
                            sendBroadcast("From GCM Server: failed added device!");
                        }

                    }
                });
                break;
            case REGISTER_NOTIFY_FAIL:
                // No server request is made here, because there is no registration id; receivers
                // only get the failure text.
                sendBroadcast("From GCM Server: failed added device!");
                break;
            }
        }
    };

    /**
     * When device is support GCM notification,it will return true,otherwise, is false.
     * @return When device is support GCM notification,it will return true,otherwise, is false.
     */
    @Override
    public boolean isSupported() {
        return this.isSupported;
    }

    /**
     * Initializes the notification message center and, if GCM has not been initialized yet,
     * registers this device with GCM.
     * @param iggId
     */
    @Override
    public void initialize(final String iggId) {
        // The message center is initialized on every call, even when registration is skipped
        // because it already ran.
        IGGNotificationMessageCenter.sharedInstance().init(this.context);
        if (!this.isInitialized) {
            this.isInitialized = true;
            // The GoogleCloudMessaging instance is created before the thread starts, so the thread
            // normally finds gcm already set.
            this.gcm = GoogleCloudMessaging.getInstance(context);
            gcmRegisterDevice(iggId);
        }
    }

    /**
     * @param iggId iggId of the current account
     */
    private void gcmRegisterDevice(final String iggId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (gcm == null) {
                        Log.i(TAG, "GoogleCloudMessaging Start Initialization");
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    Log.i(TAG, "GoogleCloudMessaging Successful Initialization");
                    // gcm.register blocks on network I/O, which is why it runs on its own thread;
                    // an IOException skips the server registration and posts the failure message
                    // instead.
                    String registrationId = gcm.register(IGGSDK.sharedInstance().getGCMSenderId());
                    Log.i(TAG, "Device registered, registration ID=" + registrationId);

                    AdvertisingIdClient.Info adIdInfo = DeviceUtil.getAdvertisingIdInfo(IGGSDK.sharedInstance().getApplication());
                    String adId = adIdInfo != null ? adIdInfo.getId() : "";

                    // Results go back through the handler rather than calling the server from this
                    // thread.
                    showMsg(registrationId, iggId, adId);

                } catch (IOException ex) {
                    Log.e(TAG, "gcmRegisterDevice Error :" + ex.getMessage());
                    nofifyRegisterFailMessage();
                }
            }
        }).start();
    }

    /**
     * Get storage regeistration id,if regeistration id exists
     * @param context
     * @return Return registration id
     */
    private String getRegistrationId(Context context) {
        // Opens the same "GCMInfo_file" storage that storeRegistrationId writes to.
        storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), "GCMInfo_file");
        String registrationId = storage.readString(PROPERTY_REG_ID);
        Log.i(TAG, "storage registrationId：" +registrationId);
        return registrationId;
    }

    /**
     * Store the registration id and the app versionCode in local storage.
     *
     * @param registrationId registration ID
     */
    private void storeRegistrationId(String registrationId) {
        storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), "GCMInfo_file");
        // Version code of the running app, saved next to the id under PROPERTY_APP_VERSION.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving registrationId: " + registrationId);
        storage.writeString(PROPERTY_REG_ID, registrationId);
        Log.i(TAG, "Saving registrationId on app version: " + appVersion);
        storage.writeInt(PROPERTY_APP_VERSION, appVersion);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package; a NameNotFoundException becomes a RuntimeException
            // rather than a fallback value.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * If IGGGCMPushNotification is initialized, the stored registration id is unregistered
     * from the notification server. Otherwise, nothing will happen.
     */
    @Override
    public void uninitialize() {
        // Does nothing unless a registration was started since the last reset, so repeated calls
        // unregister only once.
        if (this.isInitialized) {
            Log.i(TAG, "Gcm start uninitialize");
            this.isInitialized = false;
            // The id comes from local storage, which holds it only after a successful server
            // registration.
            String registrationId = getRegistrationId(context);
            Log.i("registrationId","uninitialize get regid:" + registrationId);
            if(!registrationId.equals(""))
            {
                IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
                deviceService.unregisterDevice(registrationId, new IGGMobileDeviceService.DeviceRegistrationListener() {
                    @Override
                    public void onDeviceRegistrationFinished(IGGException e)
                    {
                        if (e.isNone()) {
                            Log.i(TAG, "Gcm uninitialize notification server successfully");
                        } else {
                            Log.e(TAG, "Gcm uninitialize notification server  failed");
                        }
                    }
                });
            }
        }
    }

    public static void onMessage(final Intent intent) {
        // The messageId and messageState extras are passed unchanged to onMessageRead, so the
        // intent must carry extras.
        String messageId = intent.getExtras().getString("messageId");
        String messageState = intent.getExtras().getString("messageState");
        Log.i(TAG, "Received messageId: " + messageId);
        Log.i(TAG, "State of queue to be updated to: " + messageState);
        onMessageRead(messageId, messageState);
    }

    public static void onMessageUpdateState(final Intent intent) {
        // Unlike onMessage, this checks for a null intent and null extras, and marks the message
        // only when its state is "2", sending "3" in its place.
        if(intent != null && intent.getExtras() != null){
            String messageId = intent.getExtras().getString("messageId");
            String messageState = intent.getExtras().getString("messageState");
            if(messageId != null && !messageId.equals("") && messageState != null && messageState.equals("2")){ // 2 renew 3
                onMessageRead(messageId, "3");
            }
        }

    }

    /**
     * Send to IGG IMS server for updating the status of the message.
     *
     * @param messageId the message queue id of the message
     * @param messageState the state of the message to update to
     */
    public static void onMessageRead(final String messageId, final String messageState) {
        IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
        // The listener only logs the outcome; nothing is reported back to the caller.
        deviceService.markMessage(messageId, messageState, new IGGMobileDeviceService.MessageMarkingListener() {
            @Override
            public void onMessageMarkingFinished(IGGException e) {
                if (e.isNone()) {
                    Log.i(TAG, "onMessageRead success");
                } else {
                    Log.i(TAG, "onMessageRead failed");
                }
            }
        });
    }

    /**
     * Get the App state: app offline or app in background or app in foregroud
     *
     * @param context application context
     * @return app state: the state of message to set 2 (offline or background) or 5 (foregroud)
     */
    public static String getAPPState(final Context context) {
        // The running check comes first, so the foreground check is made only for a running app.
        if (!DeviceUtil.isAPPRun(context)) {
            Log.i(TAG, "Received message when app is offline");
            return "2";
        } else if (SDKBackgroundUtil.isIGGSDKAppInForeground(context)) {
            Log.i(TAG, "Received message when app in foreground");
            return "5";
        } else {
            Log.i(TAG, "Received message when app in background");
            return "2";
        }
    }

    /**
     * Do some clean i.e unregister receiver
     */
    @Override
    public void onDestroy() {
        if (registerTask != null) {
            // Cancels the pending task, unregisters every receiver added through registerReceiver
            // and closes the GCM client.
            registerTask.cancel(true);
        }
        if (registeredMessageReceivers != null) {
            Log.e(TAG, "Destroy unregister Receiver service");
            for (BroadcastReceiver receiver : registeredMessageReceivers) {
                if(receiver != null) {
                    context.unregisterReceiver(receiver);
                }
            }
        }
        // The list is reset so a later registerReceiver starts a fresh one.
        registeredMessageReceivers = null;
        if (gcm != null) {
            gcm.close();
        }
    }

    /**
     * These are the what codes that the handler switches on; they only need to differ from each
     * other.
     */
    public static final int REGISTER_NOTIFY_FAIL = 3;
    public static final int REGISTER_REQUEST = 2;
    //Posts a registration failure to the handler.
    public void nofifyRegisterFailMessage()
    {
        // No payload is attached, because the handler only broadcasts the failure text.
        Message msg = new Message();
        msg.what = REGISTER_NOTIFY_FAIL;
        handler.sendMessage(msg);
    }

    //Posts the registration request to the handler.
    public void showMsg(String id, String iggId, String adId)
    {
        Message msg = new Message();
        msg.what = REGISTER_REQUEST;
        // The three ids are packed into a map under the keys the handler reads back.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("registrationId", id);
        map.put("iggId", iggId);
        map.put("adId", adId);
        msg.obj = map;
        handler.sendMessage(msg);
    }

    /*
     * FOR Sample
     */
    public void registerReceiver(BroadcastReceiver receiver) {
        Log.i(TAG, "register BroadcastReceiver");
        // Each receiver listens for NOTIFICATION_ACTION, the action that sendBroadcast uses, and
        // is recorded so onDestroy can unregister it.
        context.registerReceiver(receiver,
                new IntentFilter(NOTIFICATION_ACTION));
        if (registeredMessageReceivers == null) {
            Log.i(TAG, "init registeredMessageReceivers");
            registeredMessageReceivers = new ArrayList<BroadcastReceiver>();
        }
        registeredMessageReceivers.add(receiver);
    }

    private void sendBroadcast(final String message) {
        Log.i(TAG, "sendBroadcast:" + message);
        // The status text goes to receivers added through registerReceiver, under
        // BROADCAST_EXTRA_KEY.
        Intent intent = new Intent(NOTIFICATION_ACTION);
        intent.putExtra(BROADCAST_EXTRA_KEY, message);
        context.sendBroadcast(intent);
    }
}
