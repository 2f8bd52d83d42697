package com.syvitia.sdk.account.emailauthentication;

/**
 * The same values as for changing the password.
 */
public class IGGEmailPasswordRetrieveDefaultCompatProxy extends IGGEmailPasswordModificationDefaultCompatProxy {
}
