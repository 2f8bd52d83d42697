package com.syvitia.sdk.account.emailauthentication;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.account.IGGAccountSession;

/**
 * The logged-in session's access key ("" before a login), IGGSDK's game id and language.
 */
public class IGGEmailPasswordModificationDefaultCompatProxy implements IGGEmailPasswordDialogCompatProxy {

	@Override
	public String getAccessKey() {
		return IGGAccountSession.currentSession == null ? "" : IGGAccountSession.currentSession.getAccessKey();
	}

	@Override
	public String getGameId() {
		return IGGSDK.sharedInstance().getGameId();
	}

	@Override
	public String getLang() {
		return IGGSDK.sharedInstance().getLanguage();
	}
}
