/*
 * Push lifecycle: check support, initialize with an IGG id, uninitialize, destroy.
 */
package com.syvitia.sdk.push;

public interface IIGGPushNotification {
    boolean isSupported();

    void initialize(String iggId);

    void uninitialize();

    void onDestroy();
}
