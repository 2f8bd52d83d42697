/*
 * onClose takes no arguments, so closing carries no result back.
 */
package com.syvitia.sdk.account.emailauthentication;

public interface IGGEmailPasswordDialogListener {
	void onClose();
}
