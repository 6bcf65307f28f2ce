package com.torbero.chat.activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.chat.domain.User;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;

/** Shared steps of the chat tests: sign in as the app does, let lists lay out and work finish, find rows. */
public final class ChatTesting {

	/** The chat id data.json gives user n: 32 characters, which the app takes for a person (a group's is shorter). */
	public static String hx(int n) {
		return String.format("kdm_u%027d", n);
	}

	/** As LoginActivity signs in: the current user, the chat login with hx name and password, the contact items. */
	public static void signIn(int uid) {
		User2 user = new User2();
		user.setUid("" + uid);
		user.setHx_username(hx(uid));
		user.setHx_password("hx" + uid);
		user.setSuperscript("0");
		DongManApplication.currentUser = user;
		EMChatManager.getInstance().login(hx(uid), "hx" + uid, null);
		DongManApplication.getInstance().setUserName(hx(uid));
		DongManApplication.getInstance().setPassword("hx" + uid);
		EMGroupManager.getInstance().loadAllGroups();
		EMChatManager.getInstance().loadAllConversations();
		Map<String, User> contacts = new HashMap<String, User>();
		for (String[] item : new String[][] { { "item_new_friends", "申请与通知" }, { "item_groups", "团聊" } }) {
			User contact = new User();
			contact.setUsername(item[0]);
			contact.setNick(item[1]);
			contact.setHeader("");
			contacts.put(item[0], contact);
		}
		DongManApplication.getInstance().setContactList(contacts);
	}

	/** Lays the list out and runs the main looper until done, within a bound. */
	public static boolean until(ListView list, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (list != null) {
				list.measure(0, 0);
				list.layout(0, 0, 480, 800);
			}
			if (done.call())
				return true;
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return false;
	}

	/** The shown row of the list with a text view saying text, or null. */
	public static View row(ListView list, String text) {
		for (int j = 0; j < list.getChildCount(); j++)
			if (shows(list.getChildAt(j), text))
				return list.getChildAt(j);
		return null;
	}

	static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** Sends texts from the signed-in user to another, as the chat service carries them, and waits for them. */
	public static void send(String to, String... texts) throws Exception {
		EMMessage message = null;
		for (String text : texts) {
			message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.addBody(new TextMessageBody(text));
			message.setReceipt(to);
			EMChatManager.getInstance().sendMessage(message, null);
		}
		final EMMessage last = message;
		until(null, () -> last.status == EMMessage.Status.SUCCESS);
	}

	public static String text(Object message) {
		return ((TextMessageBody) ((EMMessage) message).getBody()).getMessage();
	}
}
