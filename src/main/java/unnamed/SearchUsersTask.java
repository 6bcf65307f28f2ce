/*
 * Runs one page of a user search off the main thread and posts the resulting UserPage to the given
 * handler as msg.obj.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.UserPage;

/**
 * 按昵称查找用户的一页(从lastId之后)，结果UserPage交给handler。execute的参数不用
 */
public class SearchUsersTask extends AsyncTask<String, Integer, UserPage> {
	private Context context;
	private Handler handler;
	private String keyword;
	private String lastId;

	public SearchUsersTask(Context context, Handler handler, String keyword, String lastId) {
		this.context = context;
		this.handler = handler;
		this.keyword = keyword;
		this.lastId = lastId;
	}

	@Override
	protected UserPage doInBackground(String... params) {
		// A new API client is built from the stored context for each search.
		return new DongManApiClient(context).getsearchUser(keyword, lastId);
	}

	@Override
	protected void onPostExecute(UserPage page) {
		Message msg = new Message();
		msg.obj = page;
		// msg.what is left at 0, so the handler can tell this reply apart only by the type of obj.
		handler.sendMessage(msg);
	}
}
