/*
 * Static helpers: getHtml fetches a page body over HTTP, and the two check methods decide whether
 * a VideoSource has a usable list of segment URLs aligned with its durations.
 */
package unnamed;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import com.torbero.entity.VideoSource;

public class M3u8Utils {
    public static void main(String[] args) {
        String youkuId = "XNTQ2Njk5ODI0";
        String s = "http://v.youku.com/player/getRealM3U8/vid/" + youkuId + "/type/mp4/v.m3u8";
    }

    /**
     * Uses a fresh DefaultHttpClient for each call and shuts its connection manager down
     * afterwards. BasicResponseHandler turns status codes of 300 and above into an exception, so
     * those, like network errors, return null.
     */
    public static String getHtml(String url) {
        HttpClient httpclient = new DefaultHttpClient();
        String response = null;
        try {
            HttpGet httpget = new HttpGet(url);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            response = httpclient.execute(httpget, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return response;
    }


    /**
     * Requires seconds and urls to be non-empty and equally long. Every URL must also be non-null,
     * non-empty and not the text "null" in any letter case.
     */
    public static boolean check(VideoSource m3u8) {
        if (m3u8 == null ||
                m3u8.seconds == null ||
                m3u8.urls == null ||
                m3u8.seconds.length == 0 ||
                m3u8.urls.length == 0 ||
                m3u8.seconds.length != m3u8.urls.length) {
            return false;
        }

        for (String url : m3u8.urls) {
            if (url == null || url.equals("") || url.equalsIgnoreCase("null")) {
                return false;
            }
        }

        return true;
    }


    /**
     * Same as check, except that the text "null" counts as a URL: urls {"a","NULL"} fails check
     * but passes here.
     */
    public static boolean check_not_null(VideoSource m3u8) {
        if (m3u8 == null ||
                m3u8.seconds == null ||
                m3u8.urls == null ||
                m3u8.seconds.length == 0 ||
                m3u8.urls.length == 0 ||
                m3u8.seconds.length != m3u8.urls.length) {
            return false;
        }

        for (String url : m3u8.urls) {
            if (url == null || url.equals("")) {
                return false;
            }
        }

        return true;
    }
}
