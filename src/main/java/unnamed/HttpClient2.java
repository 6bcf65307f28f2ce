package unnamed;

import com.loopj.android.http.AsyncHttpClient;

/** The app's name for android-async-http's client. */
public class HttpClient2 extends AsyncHttpClient {
}
