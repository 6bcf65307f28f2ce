/*
 * Loads the extra url with JavaScript switched off. The plain WebViewClient keeps followed links
 * inside the view, and the system back key steps through the page history before leaving. A
 * missing url leaves the WebView blank. The layout's back button finishes directly, without going
 * through the history.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 不执行 JavaScript 的网页页面，打开 extra “url”；页内链接留在本页打开，返回键先回退网页历史。
 */
public class WebPageNoneJsActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page_none_js);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
