/*
 * Loads the extra url in a WebView with JavaScript enabled, titled by the extra title, and can
 * close itself after the extra autoClose milliseconds. The closer runnable is posted on the
 * WebView and removed in onDestroy before the view is destroyed. Back steps through the page
 * history before leaving.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 网页页面：打开 extra “url”，标题为 extra “title”；extra “autoClose” 大于 0 时在这么多毫秒后自动关闭。
 */
public class WebPageActivity extends BaseActivity {
	private WebView webView;
	private final Runnable closer = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		String title = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.tv_title)).setText(title == null ? "" : title);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		int autoClose = getIntent().getIntExtra("autoClose", 0);
		if (autoClose > 0) {
			// For example, autoClose 3000 finishes the activity three seconds after onCreate,
			// whether or not the page has loaded; 0 or a missing extra disables it.
			webView.postDelayed(closer, autoClose);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the previous page while there is one and leaves only when the history is
		// empty.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		webView.removeCallbacks(closer);
		webView.destroy();
		super.onDestroy();
	}
}
