/*
 * Supplies the secret key, access key and game id for code sending.
 */
package com.syvitia.sdk.account.emailauthentication.compat;

public interface IGGEmailVerficationCodeSenderCompatProxy {
	String getSecretKey();

	String getAccesskey();

	String getGameId();
}
