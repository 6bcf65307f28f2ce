package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.ChannelInfo;

/**
 * Loads one page of a comic channel and sends it to the handler: msg.obj is the ChannelInfo, or
 * null when the load failed.
 */
public class ChannelLoadTask extends AsyncTask<String, Integer, ChannelInfo> {
	private Activity activity;
	private Handler handler;
	private int channelId;
	private int page;

	public ChannelLoadTask(Activity activity, Handler handler, int channel_id, int page) {
		this.activity = activity;
		this.handler = handler;
		this.channelId = channel_id;
		this.page = page;
	}

	@Override
	protected ChannelInfo doInBackground(String... params) {
		return new DongManApiClient(activity).get_cartoon_channel(channelId, page);
	}

	@Override
	protected void onPostExecute(ChannelInfo result) {
		Message msg = new Message();
		msg.obj = result;
		handler.sendMessage(msg);
	}
}
