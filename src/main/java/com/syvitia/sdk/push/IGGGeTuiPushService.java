package com.syvitia.sdk.push;

import com.igexin.sdk.PushService;

/**
 * The game's GeTui push service extends this and is handed to IGGGeTuiPushNotification.initialize.
 */
public class IGGGeTuiPushService extends PushService {
}
