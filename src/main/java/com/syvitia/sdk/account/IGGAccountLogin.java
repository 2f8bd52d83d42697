package com.syvitia.sdk.account;

public class IGGAccountLogin {
    private static final long SESSION_LIFETIME_SECONDS = 30L * 24 * 60 * 60;

    /**
     * @return when a session that logs in now expires, in seconds since the epoch
     */
    public static long getExpireTime() {
        return System.currentTimeMillis() / 1000 + SESSION_LIFETIME_SECONDS;
    }
}
