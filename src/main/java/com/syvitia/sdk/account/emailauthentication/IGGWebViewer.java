/*
 * Builds the dialog's views in onCreate: a full-size WebView with JavaScript enabled that loads
 * url, with a close icon pinned to the top-right corner. The setters must run before the dialog is
 * first shown, because onCreate reads url, icon visibility and icon resource only at that point.
 * Tapping the icon dismisses the dialog. Any dismissal, by the icon or otherwise, calls the
 * listener's onClose if one is set.
 */
package com.syvitia.sdk.account.emailauthentication;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A dialog that shows a web page, with a close icon in its top right corner. Its views are made in
 * code. The listener's onClose runs when it closes.
 */
public class IGGWebViewer extends Dialog {

	private String url;
	/**
	 * Takes a View visibility constant and applies it unchanged. The icon is visible by default.
	 */
	private int closeIconVisible = View.VISIBLE;
	/**
	 * Zero means unset, and onCreate then falls back to the platform's close/clear menu icon.
	 */
	private int closeIconResId;
	private IGGWebViewerListener listener;

	public IGGWebViewer(Context context) {
		super(context);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCloseIconVisible(int closeIconVisible) {
		this.closeIconVisible = closeIconVisible;
	}

	public void setCloseIconResId(int closeIconResId) {
		this.closeIconResId = closeIconResId;
	}

	public void setIGGWebViewerListener(IGGWebViewerListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(getContext());

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ImageView closeIcon = new ImageView(getContext());
		closeIcon.setImageResource(closeIconResId != 0 ? closeIconResId : android.R.drawable.ic_menu_close_clear_cancel);
		closeIcon.setVisibility(closeIconVisible);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Added after the WebView, so the FrameLayout draws the icon above the page.
		layout.addView(closeIcon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

		setContentView(layout);
		// onClose is tied to dismissal, not to the click, so every way of closing reaches the
		// listener once.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) {
					listener.onClose();
				}
			}
		});
		// Loaded last, after the layout is set as the content view.
		webView.loadUrl(url);
	}

	public interface IGGWebViewerListener {
		void onClose();
	}
}
