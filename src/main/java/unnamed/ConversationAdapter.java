package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.torbero.chat.Utils.ImageStorageUtil;
import com.torbero.kandongman.R;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话列表：每行显示对方昵称（name 的 tag 为对方 uid）、最后一条消息和未读数
 */
public class ConversationAdapter extends ArrayAdapter<EMConversation> {
	private int rowLayout;
	private SharedPreferences userSessionPrefs;

	public ConversationAdapter(Context context, int rowLayout, java.util.List<EMConversation> conversations) {
		super(context, rowLayout, conversations);
		this.rowLayout = rowLayout;
		userSessionPrefs = context.getSharedPreferences("preferences_session_users", Context.MODE_PRIVATE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		EMConversation conversation = getItem(position);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setTag(R.id.name, conversation.getUserName());
		// 缓存格式同消息页：昵称######头像######uid######性别######角标
		String[] cached = userSessionPrefs.getString(conversation.getUserName(), "").split("######");
		if (cached.length == 5) {
			name.setText(cached[0]);
			name.setTag(cached[2]);
		} else {
			name.setText(conversation.getUserName());
			name.setTag("");
			loadUser(conversation.getUserName(), name);
		}
		TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
		unread.setText(String.valueOf(conversation.getUnreadMsgCount()));
		unread.setVisibility(conversation.getUnreadMsgCount() > 0 ? View.VISIBLE : View.INVISIBLE);
		if (conversation.getMsgCount() != 0)
			((TextView) convertView.findViewById(R.id.message)).setText(
					ImageStorageUtil.getMessageDigest(conversation.getLastMessage(), getContext()));
		return convertView;
	}

	/** 按环信用户名取昵称和 uid，显示并写入缓存 */
	private void loadUser(final String username, final TextView name) {
		if (!NetworkUtil.dataConnected(getContext()))
			return;
		new AsyncHttpClient().get(AppConstants2.GROUP_USER_BY_HX_API_URL + "&hxids=" + username, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (!username.equals(name.getTag(R.id.name)))
					return;
				try {
					JSONArray users = new JSONArray(response);
					for (int i = 0; i < users.length(); i++) {
						JSONObject json = users.getJSONObject(i);
						name.setText(json.getString("nickname"));
						name.setTag(json.getString("id"));
						userSessionPrefs.edit().putString(username, json.getString("nickname") + "######" + json.getString("head_pic")
								+ "######" + json.getString("id") + "######" + json.getInt("sex") + "######1").commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
