/*
 * Fetches a video's stream description from the new play API on a background thread and hands it
 * to a Handler. The constructor fixes a browser User-Agent once, and get sends it with each
 * request. The URL building, parsing and result message are delegated to M3u8Fetcher, so the
 * result reaches the handler the same way M3u8Fetcher's own result does.
 */
package com.torbero.player;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torbero.entity.VideoSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AppConstants2;

/**
 * 通过新版播放接口(js api)获取分片地址，请求带浏览器(WebView)的 User-Agent。
 * 结果与 M3u8Fetcher 相同：消息 data 中键 "m3u8" 的 VideoSource，失败为 null。
 */
public class WebM3u8Fetcher {
	private final String userAgent;

	public WebM3u8Fetcher(Context context) {
		String ua;
		try {
			// getDefaultUserAgent can throw a RuntimeException when the WebView runtime is
			// unavailable, so the JVM's http.agent property is used instead.
			ua = WebSettings.getDefaultUserAgent(context);
		} catch (RuntimeException e) {
			ua = System.getProperty("http.agent");
		}
		userAgent = ua;
	}

	public WebM3u8Fetcher(Context context, WebView webView) {
		// With no WebView the agent falls back to the http.agent property, which may be null; get
		// then sends no User-Agent header.
		userAgent = webView != null ? webView.getSettings().getUserAgentString() : System.getProperty("http.agent");
	}

	/**
	 * 在后台线程请求，结果发给 handler 所在的线程。
	 */
	public void getVideoM3u8(final String id, final String seriesId, final int clear, final int mode, final Handler handler) {
		// Each call starts a new thread with no cancellation, so overlapping calls can deliver
		// their results to the handler in any order.
		new Thread() {
			@Override
			public void run() {
				String url = M3u8Fetcher.buildUrl(AppConstants2.NEW_PLAY_API_URL, id, seriesId, clear, mode);
				VideoSource m3u8 = M3u8Fetcher.parse(id, get(url));
				M3u8Fetcher.sendResult(handler, m3u8);
			}
		}.start();
	}

	/**
	 * Returns the body decoded as UTF-8, or null for any non-200 status or any exception, with 10
	 * second connect and read timeouts.
	 */
	private String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			// A redirect or error status returns null without reading the body, and that null is
			// handed to M3u8Fetcher.parse.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early non-200 return and exceptions.
				conn.disconnect();
			}
		}
	}
}
