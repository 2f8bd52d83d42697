/*
 * Shows the password change page in a new web viewer each time show runs. The page address is
 * built from the access key, game id and language of the compat proxy. Close icon settings and the
 * listener are copied into the viewer only inside show, so set them before calling it. Closing the
 * viewer forwards to the listener if one is set.
 */
package com.syvitia.sdk.account.emailauthentication;

import android.content.Context;
import android.view.Window;

public class IGGEmailPasswordModificationDialog {
	
	private static final String TAG = "EmailPasswordModification";
	
	private IGGEmailPasswordDialogCompatProxy compatProxy;
	/**
	 * Package-visible so the dialog manager can compare it with the caller's Context.
	 */
	Context context;
	private IGGEmailPasswordDialogListener listener;
	
	private int closeIconVisible;
	private int closeIconResId;
	
	private IGGWebViewer webViewer;

	public IGGEmailPasswordModificationDialog(Context context) {
		compatProxy = new IGGEmailPasswordModificationDefaultCompatProxy();
		this.context = context;
	}
	
	public void setCompatProxy(IGGEmailPasswordDialogCompatProxy compatProxy) {
		this.compatProxy = compatProxy;
	}

	public void setListener(IGGEmailPasswordDialogListener listener) {
		this.listener = listener;
	}
	
	public void setCloseIconVisible(int closeIconVisible) {
		this.closeIconVisible = closeIconVisible;
	}
	
	public void setCloseIconResId(int closeIconResId) {
		this.closeIconResId = closeIconResId;
	}
	
	public void show() {
		// Dismisses any viewer that is still showing before replacing it, so repeated calls leave
		// one visible viewer.
		close();
		webViewer = new IGGWebViewer(context);
		webViewer.requestWindowFeature(Window.FEATURE_NO_TITLE);
		webViewer.setCancelable(true);
		// The query values are joined as raw text with no encoding.
		webViewer.setUrl(
				"https://passport.example/game/change_password.php"
				+ "?signed_key=" + compatProxy.getAccessKey()
				+ "&gameid=" + compatProxy.getGameId()
				+ "&lang=" + compatProxy.getLang()
				);
		webViewer.setCloseIconVisible(closeIconVisible);
		webViewer.setCloseIconResId(closeIconResId);
		webViewer.setIGGWebViewerListener(new IGGWebViewer.IGGWebViewerListener() {
			
			@Override
			public void onClose() {
				if (listener != null) {
					listener.onClose();
				}
			}
		});
		
		webViewer.show();
	}
	
	/**
	 * Only a viewer that is showing is dismissed. The reference is kept until the next show
	 * replaces it.
	 */
	public void close() {
		if (webViewer != null && webViewer.isShowing()) {
			webViewer.dismiss();
		}
	}
}
