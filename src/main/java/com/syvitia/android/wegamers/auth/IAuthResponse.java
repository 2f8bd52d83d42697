package com.syvitia.android.wegamers.auth;

public interface IAuthResponse {
    /**
     * @param ret  0 when info holds the auth info, else an error code
     * @param info the auth info, or null
     */
    void onComplete(int ret, AuthInfo info);
}
