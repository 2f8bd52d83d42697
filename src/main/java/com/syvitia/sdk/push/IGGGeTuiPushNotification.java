/*
 * Starts and stops GeTui push for the SDK and keeps the backend device registration in step with
 * the current account. initialize stores the IGG id, starts PushManager and optionally registers
 * the intent service. uninitialize unregisters the stored id from the backend, clears the stored
 * ids and stops the GeTui service. The isInitialized flag makes repeated calls to either method do
 * nothing. SDKValueChanged sets isReRegistration, so the next initialize also clears the stored
 * registration id before GeTui reports a new one.
 */
package com.syvitia.sdk.push;

import android.util.Log;

import com.igexin.sdk.PushManager;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKObservior;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.service.IGGMobileDeviceService;

/**
 * Lazy singleton. The constructor registers it as an SDK value observer, so any SDK value change
 * triggers a push re-registration (only an unregistration when no session is left).
 */
public class IGGGeTuiPushNotification implements
		IGGSDKObservior, IIGGPushNotification {

	protected static final String TAG = "GeTuiPush";

	/**
	 * Created on the first sharedInstance call; there is no locking around that creation.
	 */
	private static IGGGeTuiPushNotification instance;

	/**
	 * Guards initialize and uninitialize so each runs its body only when the state actually
	 * changes.
	 */
	private boolean isInitialized = false;

	/**
	 * Consumed by initialize: when true it clears the stored registration id, then resets itself.
	 */
	private boolean isReRegistration = false;

	/**
	 * Never changed in this class, so isSupported always returns true.
	 */
	private boolean isSupported = true;

	public static IGGGeTuiPushNotification sharedInstance() {

		if (instance == null) {
			instance = new IGGGeTuiPushNotification();
		}

		return instance;
	}

	private IGGGeTuiPushNotification() {

		IGGSDK.sharedInstance().addValueObservor(this);

	}

	@Override
	public boolean isSupported() {
		return isSupported;
	}

	@Override
	public void initialize(String iggId) {
		// With null classes, PushManager is started with a null push service and no intent service
		// is registered.
		this.initialize(iggId, null, null);
	}

	// register notification service
	// pushService: the GeTui push service class
	// intentService: the GeTui intent service class
	@SuppressWarnings("unchecked")
	public void initialize(String iggId, Class pushService,
			Class intentService) {

		if (!isInitialized) {
			isInitialized = true;

			IGGGeTuiPushStorageService storageService = new IGGGeTuiPushStorageService(
					IGGSDK.sharedInstance().getApplication());

			// iggId must be non-null, since equals is called on it; the store is written only when
			// the id differs.
			if (!iggId.equals(storageService.currentIGGId())) {
				storageService.setIGGId(iggId);
			}

			if (isReRegistration) {
				isReRegistration = false;
				storageService.setRegId("");
			}

			PushManager.getInstance().initialize(
					IGGSDK.sharedInstance().getApplication(), pushService);

			if (intentService != null) {

				PushManager.getInstance().registerPushIntentService(
						IGGSDK.sharedInstance().getApplication(),
						intentService);
			}

			Log.i(TAG, "GeTui server has registered");
		}
	}

	@Override
	public void uninitialize() {

		if (isInitialized) {
			IGGGeTuiPushStorageService storageService = new IGGGeTuiPushStorageService(
					IGGSDK.sharedInstance().getApplication());
			String regId = storageService.currentRegId();
			IGGMobileDeviceService service = new IGGMobileDeviceService();
			// Unregistration runs with the old registration id and reports back through the
			// listener. The stored ids are cleared right after without waiting for that result.
			service.unregisterDevice(regId,
					new IGGMobileDeviceService.DeviceRegistrationListener() {
						@Override
						public void onDeviceRegistrationFinished(
								IGGException exception) {

							// Anything other than a "none" exception counts as failure, and it is
							// only logged.
							if (!exception.isNone()) {
								Log.e(TAG, "GeTui uninitialize notification server  failed");
							} else {
								Log.i(TAG, "GeTui uninitialize notification server successfully");
							}
						}
					});

			storageService.setIGGId("");
			storageService.setRegId("");

			PushManager.getInstance().stopService(IGGSDK.sharedInstance().getApplication());

			isInitialized = false;
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void SDKValueChanged(String key, String value) {

		Log.e(TAG, key + "=>" + value);

		// Set before uninitialize so that the initialize call below starts with an empty stored
		// registration id.
		isReRegistration = true;

		this.uninitialize();

		// Re-initializes with the current session's IGG id; after a logout there is none.
		if (IGGAccountSession.currentSession != null) {
			IGGGeTuiPushNotification.sharedInstance().initialize(
					IGGAccountSession.currentSession.getIGGId());
		}

	}

}
