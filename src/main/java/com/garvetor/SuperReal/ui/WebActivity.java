/*
 * Full-screen page viewer: createIntent packs a URL and a title as extras, and onCreate loads the
 * URL into the layout's WebView and shows the title.
 */
package com.garvetor.SuperReal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvetor.SuperReal.R;

public class WebActivity extends Activity {

	public static Intent createIntent(Context context, String url, String title) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.super_activity_help);

		// The back arrow acts like the system back button and, with no fragments on the back
		// stack, finishes the activity.
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		WebView webView = (WebView) findViewById(R.id.wv_help);
		String url = getIntent().getStringExtra("url");
		// The URL is read straight from the extras and loaded as given.
		webView.loadUrl(url);

		String title = getIntent().getStringExtra("title");
		TextView textView = (TextView) findViewById(R.id.tv_title);
		textView.setText(title);
	}

}
