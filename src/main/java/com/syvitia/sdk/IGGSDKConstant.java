/*
 * Holds the login-type enum, whose single value is IGG.
 */
package com.syvitia.sdk;

public class IGGSDKConstant {
    public enum IGGLoginType {
        IGG
    }
}
