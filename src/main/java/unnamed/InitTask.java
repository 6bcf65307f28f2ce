/*
 * Fetches the find-users page data on the worker thread and passes the map to the handler as
 * msg.obj; the returned map is otherwise unused here.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Map;

/**
 * 加载找用户页：标签(list_label)与推荐用户(list_users)，结果交给handler。execute的参数不用
 */
public class InitTask extends AsyncTask<String, Integer, Map<String, List>> {
	private Context context;
	private Handler handler;

	public InitTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Map<String, List> doInBackground(String... params) {
		Map<String, List> map = new DongManApiClient(context).getsearchUserPage();
		Message msg = new Message();
		msg.obj = map;
		// The message is sent from the worker thread; the handler delivers it on its own looper's
		// thread.
		handler.sendMessage(msg);
		return map;
	}
}
