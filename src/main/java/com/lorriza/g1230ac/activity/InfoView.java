/*
 * Loads one page of the server in an embedded web view. onCreate calls pageUrl once, and
 * subclasses build a different address by overriding it.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorriza.g1230ac.R;

/**
 * Shows a page of the info server. The "URL" extra is a path relative to the server.
 */
public class InfoView extends Activity {
	static final String SERVER = "http://dbserver2.example/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		WebView webView = (WebView) findViewById(R.id.webView);
		// Links open in this screen, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(pageUrl());
	}

	/**
	 * A missing URL extra appends the text "null" to the server address.
	 */
	String pageUrl() {
		return SERVER + getIntent().getStringExtra("URL");
	}
}
