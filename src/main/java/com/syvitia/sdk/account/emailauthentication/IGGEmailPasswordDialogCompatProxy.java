/*
 * Supplies the access key, game id and language for the password dialogs.
 */
package com.syvitia.sdk.account.emailauthentication;

public interface IGGEmailPasswordDialogCompatProxy {
	String getAccessKey();

	String getGameId();

	String getLang();
}
