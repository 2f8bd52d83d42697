/*
 * Gives the FCM messaging service a push message handler whose notifications use the app's icon
 * drawable and the app_name string as title. Each call builds a new handler bound to this service.
 */
package com.syvitia.clashoflords2_fr;

import com.syvitia.sdk.push.IGGFCMMessagingService;
import com.syvitia.sdk.push.IGGPushMessageHandler;

public class FCMMessagingDemoService extends IGGFCMMessagingService {

    @Override
    protected IGGPushMessageHandler getIGGPushMessageHandler() {
        return new IGGPushMessageHandler(this) {
            @Override
            protected int notificationIcon() {
                return R.drawable.icon;
            }

            @Override
            protected String notificationTitle() {
                return getString(R.string.app_name);
            }
        };
    }
}
