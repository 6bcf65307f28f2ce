/*
 * Extends the chat login store with the contact list from ContactDao and the conversations whose
 * message alerts are switched off. The muted ids come from settings keys of the form
 * message_sound_ plus a chat id, matched against the SDK's current conversations to split groups
 * from single chats.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.torbero.chat.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 看动漫的聊天数据：通讯录，以及关闭了消息提醒的群和用户
 * （在 preferences_setting 中 message_sound_+环信id 为 false 的会话）
 */
public class ChatModel extends BaseModel {
	private ContactDao contactDao;

	public ChatModel(Context context) {
		super(context);
		contactDao = new ContactDao(context);
	}

	/** 关闭了提醒的群 */
	public List<String> getDisabledGroups() {
		return getDisabled(true);
	}

	/** 关闭了提醒的单聊用户 */
	public List<String> getDisabledIds() {
		return getDisabled(false);
	}

	private List<String> getDisabled(boolean groups) {
		SharedPreferences settings = context.getSharedPreferences("preferences_setting", Context.MODE_PRIVATE);
		Map<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
			String key = entry.getKey();
			// Skips other keys, the global all switch, and any value other than Boolean false, so
			// a missing or true setting means alerts stay on.
			if (!key.startsWith("message_sound_") || key.equals("message_sound_all") || !Boolean.FALSE.equals(entry.getValue()))
				continue;
			// Example: key message_sound_123 with value false yields id 123.
			String id = key.substring("message_sound_".length());
			EMConversation conversation = conversations.get(id);
			// Ids with no local conversation are dropped; a muted group 123 appears in
			// getDisabledGroups only.
			if (conversation != null && conversation.isGroup() == groups)
				ids.add(id);
		}
		return ids;
	}

	public Map<String, User> getContactList() {
		return contactDao.getContactList();
	}

	public void closeDB() {
		contactDao.close();
	}
}
