/*
 * The three push channels: GCM, FCM and GeTui.
 */
package com.syvitia.sdk.push;

public enum IGGPushType {
    GCM,
    FCM,
    GETUI
}
