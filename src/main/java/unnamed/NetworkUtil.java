/*
 * Answers connectivity questions from ConnectivityManager's active network and performs blocking
 * HTTP calls through HttpURLConnection. Every GET variant goes through appendParams and then
 * getBytes, which reads the body only on status 200 and otherwise returns null, so each caller
 * maps a non-200 reply to null before decoding UTF-8 text, JSON or a bitmap. The GET methods let
 * IOException propagate, except getHttpBitmapWelcomeBg, while post catches it and returns null.
 * Connections are disconnected in finally blocks on both paths.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络工具类：网络状态判断和阻塞式HTTP请求（须在子线程调用）
 */
public class NetworkUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager the result is null, which the callers treat as not
		// connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean dataConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// isConnected rules out a network that exists but is still connecting or disconnected.
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否为WiFi连接
	 */
	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 当前是否为移动数据(2G/3G/4G)连接
	 */
	public static boolean is3G(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A connected network of any other type, such as Ethernet, makes both isWifi and is3G
		// false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 把参数编码为 a=1&b=2 形式
	 */
	private static String encodeParams(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// The separator goes only before the second and later pairs, e.g. {a=1, b="x y"}
				// gives "a=1&b=x+y", in the map's iteration order.
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as an empty one, e.g. "k=".
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String appendParams(String url, Map<String, String> params) throws IOException {
		String query = encodeParams(params);
		// Empty or null params leave the url unchanged, with no dangling '?'.
		if (query.length() == 0) {
			return url;
		}
		// A url that already has a query is extended with &, e.g. "a?x=1" plus "y=2" gives
		// "a?x=1&y=2".
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	/**
	 * GET请求，返回响应体字节；响应码不是200时返回null
	 */
	private static byte[] getBytes(String url, Map<String, String> headers, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The same millisecond timeout applies to connecting and to each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			// Any status other than 200, including other 2xx codes, gives null without reading the
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(conn.getInputStream());
		} finally {
			// Runs on both return paths and when an exception escapes.
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 4 KB chunks until end of stream; the stream is closed in finally even when
			// a read fails.
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * GET请求，params拼接到url后，headers作为请求头
	 */
	public static String get(String url, Map<String, String> params, Map<String, String> headers, int timeout)
			throws IOException {
		byte[] data = getBytes(appendParams(url, params), headers, timeout);
		// Decoded as UTF-8 whatever charset the response declares.
		return data == null ? null : new String(data, "UTF-8");
	}

	/**
	 * GET请求返回字符串，失败(非200)返回null
	 */
	public static String getHttpString(String url, Map<String, String> params, int timeout) throws IOException {
		return get(url, params, null, timeout);
	}

	public static JSONObject getJsonObject(String url, Map<String, String> params, int timeout)
			throws IOException, JSONException {
		String str = getHttpString(url, params, timeout);
		// A null body passes through as null; a body that is not a JSON object throws
		// JSONException.
		return str == null ? null : new JSONObject(str);
	}

	public static JSONArray getJsonArray(String url, Map<String, String> params, int timeout)
			throws IOException, JSONException {
		String str = getHttpString(url, params, timeout);
		return str == null ? null : new JSONArray(str);
	}

	public static Bitmap getHttpBitmap(String url, Map<String, String> params, int timeout) throws IOException {
		byte[] data = getBytes(appendParams(url, params), null, timeout);
		// decodeByteArray also returns null for undecodable bytes, so null means either a non-200
		// reply or an unreadable image.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 下载大图(欢迎页背景等)，以RGB_565解码节省内存；失败返回null
	 */
	public static Bitmap getHttpBitmapWelcomeBg(String url, Map<String, String> params, int timeout) {
		try {
			byte[] data = getBytes(appendParams(url, params), null, timeout);
			if (data == null) {
				return null;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving a large
			// background's memory.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POST表单请求，返回响应字符串，失败返回null
	 */
	public static String post(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			byte[] body = encodeParams(params).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			// post uses a fixed ten-second timeout rather than a caller-supplied one.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Form encoding matches the a=1&b=2 body that encodeParams builds.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			// The body is written and closed before getResponseCode, which waits for the server's
			// reply.
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
