/*
 * Empty subclass of IGGGeTuiPushService; all behaviour comes from the superclass.
 */
package com.syvitia.clashoflords2_fr;

import com.syvitia.sdk.push.IGGGeTuiPushService;

public class GeTuiDemoPushService extends IGGGeTuiPushService {

}
