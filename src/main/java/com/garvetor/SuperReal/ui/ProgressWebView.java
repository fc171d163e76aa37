/*
 * WebView that shows a spinner until a page load reports 100% progress, keeps followed links
 * inside itself and enables JavaScript.
 */
package com.garvetor.SuperReal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class ProgressWebView extends WebView {

	private ProgressBar progressBar;

	public ProgressWebView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		// Skip this in the layout editor
		if (isInEditMode())
			return;

		progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyle);
		// WebView is an AbsoluteLayout, so these params place the bar at 0,0 across the full
		// width.
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
		addView(progressBar);

		setWebChromeClient(new ProgressChromeClient());
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps followed links in this view
				// instead of handing them to another app.
				view.loadUrl(url);
				return true;
			}
		});
		getSettings().setJavaScriptEnabled(true);
	}

	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				// The bar is only hidden here; nothing in this class shows it again.
				progressBar.setVisibility(GONE);
			}

			super.onProgressChanged(view, newProgress);
		}
	}

}
