package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * The app's name for android-async-http's text callbacks (onSuccess(String), onFailure(Throwable, String)).
 * The library's handler reaches these callbacks through a weak reference only, so an anonymous handler that
 * nothing else holds could be collected before its reply is delivered: each one is held until its request ends.
 */
public class TextResponseHandler extends AsyncHttpResponseHandler {
	private static final Set<TextResponseHandler> PENDING = Collections.synchronizedSet(new HashSet<TextResponseHandler>());

	public TextResponseHandler() {
		PENDING.add(this);
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == FINISH_MESSAGE) {
			PENDING.remove(this);
		}
	}
}
