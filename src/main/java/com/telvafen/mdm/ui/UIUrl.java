package com.telvafen.mdm.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the page of a URL that the server pushed (extra "url"). */
public class UIUrl extends AnalyticsActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		setTitle(url);
		webView.loadUrl(url);
	}
}
