/*
 * Keeps one process-wide manager that holds at most one password-change dialog and one
 * password-reset dialog. Showing reuses the held dialog when the same Context object is passed and
 * builds a new one otherwise. Closing dismisses the dialog and drops the reference, so the next
 * show starts fresh. All methods are synchronized on the single instance.
 */
package com.syvitia.sdk.account.emailauthentication;

import android.content.Context;

public class IGGEmailPasswordDialogManager {
	
	private static final String TAG = "EmailPasswordDialogManager";
	
	private static IGGEmailPasswordDialogManager instance;
	
	private IGGEmailPasswordModificationDialog modificationDialog;
	private IGGEmailPasswordRetrieveDialog retrieveDialog;
	
	private IGGEmailPasswordDialogManager() {
	}
	
	public synchronized static IGGEmailPasswordDialogManager sharedInstance() {
		if (instance == null) {
			instance = new IGGEmailPasswordDialogManager();
		}
		return instance;
	}
	
	public synchronized void showPasswordModificationDialog(Context context, int closeIconVisible) {
		// Contexts are compared by reference, so a different Activity instance always gets a new
		// dialog, and the held one is replaced.
		if (modificationDialog == null || modificationDialog.context != context) {
			modificationDialog = new IGGEmailPasswordModificationDialog(context);
		}
		
		modificationDialog.setCloseIconVisible(closeIconVisible);
		modificationDialog.show();
	}
	
	public synchronized void closePasswordModificationDialog() {
		if (modificationDialog != null) {
			modificationDialog.close();
			modificationDialog = null;
		}
	}
	
	public synchronized void showPasswordRetrieveDialog(Context context, int closeIconVisible) {
		if (retrieveDialog == null || retrieveDialog.context != context) {
			retrieveDialog = new IGGEmailPasswordRetrieveDialog(context);
		}
		
		retrieveDialog.setCloseIconVisible(closeIconVisible);
		retrieveDialog.show();
	}
	
	public synchronized void closePasswordRetrieveDialog() {
		if (retrieveDialog != null) {
			retrieveDialog.close();
			retrieveDialog = null;
		}
	}
	
	/**
	 * Closes both dialogs, so afterwards the manager holds neither.
	 */
	public synchronized void closeActivedDialog() {
		closePasswordModificationDialog();
		closePasswordRetrieveDialog();
	}
}
