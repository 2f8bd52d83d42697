/*
 * Holds one account's login data. quickCreate copies its seven arguments into the fields, and only
 * the IGG id and access key can be read back. The static currentSession is read by the email
 * compat proxies, which return an empty access key while it is null.
 */
package com.syvitia.sdk.account;

import com.syvitia.sdk.IGGSDKConstant;

/**
 * The logged-in account. currentSession is set by a login.
 */
public class IGGAccountSession {
    /**
     * Public, static and null until assigned. Readers must check for null, as both default proxies
     * do.
     */
    public static IGGAccountSession currentSession;

    private IGGSDKConstant.IGGLoginType loginType;
    private String IGGId;
    private String accessKey;
    private boolean valid;
    private long expireTime;
    private String platformAccount;
    private String platformUid;

    public static IGGAccountSession quickCreate(IGGSDKConstant.IGGLoginType loginType, String IGGId,
            String accessKey, boolean valid, long expireTime, String platformAccount, String platformUid) {
        IGGAccountSession session = new IGGAccountSession();
        session.loginType = loginType;
        session.IGGId = IGGId;
        session.accessKey = accessKey;
        session.valid = valid;
        session.expireTime = expireTime;
        session.platformAccount = platformAccount;
        session.platformUid = platformUid;
        return session;
    }

    public String getIGGId() {
        return IGGId;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
