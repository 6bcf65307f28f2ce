package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

/** The app's name for android-async-http's text callbacks (onSuccess(String), onFailure(Throwable, String)). */
public class TextResponseHandler extends AsyncHttpResponseHandler {
}
