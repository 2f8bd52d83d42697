/*
 * Called by IGGSDK.notifySessionLoggedIn with SESSION_STATE and LOGGED_IN.
 */
package com.syvitia.sdk;

public interface IGGSDKObservior {
    void SDKValueChanged(String valueType, String value);
}
