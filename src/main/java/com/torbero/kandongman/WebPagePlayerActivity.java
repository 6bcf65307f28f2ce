/*
 * Plays web video by loading the extra url in a WebView with JavaScript, DOM storage and
 * gesture-free media playback enabled. When a page asks for full screen, the chrome client moves
 * the supplied view into custom_view, hides the WebView, and switches to full screen landscape.
 * hideCustomView reverses each of those steps and notifies the page through the stored callback.
 * customView doubles as the full-screen flag: back first leaves full screen, then walks the page
 * history, then closes.
 */
package com.torbero.kandongman;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 网页播放（playType 2）：在 WebView 里打开 extra “url”；网页视频全屏时放进 custom_view 并横屏。
 */
public class WebPagePlayerActivity extends BaseActivity {
	private WebView webView;
	private FrameLayout customLayout;
	private View customView;
	/**
	 * Set together with customView in onShowCustomView, so it is non-null whenever customView is.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page_player);
		webView = (WebView) findViewById(R.id.webView);
		customLayout = (FrameLayout) findViewById(R.id.custom_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// A second full-screen request while one is showing is declined at once, so
				// customLayout never holds more than one view.
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				customView = view;
				customViewCallback = callback;
				customLayout.addView(view);
				customLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
			}
		});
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
	}

	private void hideCustomView() {
		if (customView == null) {
			return;
		}
		customLayout.removeView(customView);
		customLayout.setVisibility(View.GONE);
		// Cleared before the callback, so an onHideCustomView triggered by that callback returns
		// early at the null check.
		customView = null;
		customViewCallback.onCustomViewHidden();
		webView.setVisibility(View.VISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Always returns to portrait, whatever the orientation was before full screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		if (customView != null) {
			hideCustomView();
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are forwarded so the WebView can suspend its own processing while the
		// activity is in the background.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
