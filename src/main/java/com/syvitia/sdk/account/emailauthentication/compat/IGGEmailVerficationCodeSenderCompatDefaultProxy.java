package com.syvitia.sdk.account.emailauthentication.compat;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.account.IGGAccountSession;

/**
 * IGGSDK's secret key and game id, and the access key of the logged-in session ("" before a login).
 */
public class IGGEmailVerficationCodeSenderCompatDefaultProxy implements IGGEmailVerficationCodeSenderCompatProxy {

	@Override
	public String getSecretKey() {
		return IGGSDK.sharedInstance().getSecretKey();
	}

	@Override
	public String getAccesskey() {
		return IGGAccountSession.currentSession == null ? "" : IGGAccountSession.currentSession.getAccessKey();
	}

	@Override
	public String getGameId() {
		return IGGSDK.sharedInstance().getGameId();
	}
}
