package com.torbero.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.chat.domain.User;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

/** One-to-one chat: a typed text is sent, stands in the conversation and reaches the other user. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		DongManApplication.currentUser = null;
	}

	/** The chat id data.json gives user n: 32 characters, which the app takes for a person (a group's is shorter). */
	public static String hx(int n) {
		return String.format("kdm_u%027d", n);
	}

	/** Signs in as LoginActivity does: current user, then the chat login with hx name and password and the contact items. */
	public static void signIn(String uid, String hx, String pwd) {
		User2 user = new User2();
		user.setUid(uid);
		user.setHx_username(hx);
		user.setHx_password(pwd);
		user.setSuperscript("0");
		DongManApplication.currentUser = user;
		EMChatManager.getInstance().login(hx, pwd, null);
		DongManApplication.getInstance().setUserName(hx);
		DongManApplication.getInstance().setPassword(pwd);
		EMGroupManager.getInstance().loadAllGroups();
		EMChatManager.getInstance().loadAllConversations();
		java.util.Map<String, User> contacts = new java.util.HashMap<String, User>();
		for (String[] item : new String[][] { { "item_new_friends", "申请与通知" }, { "item_groups", "团聊" } }) {
			User contact = new User();
			contact.setUsername(item[0]);
			contact.setNick(item[1]);
			contact.setHeader("");
			contacts.put(item[0], contact);
		}
		DongManApplication.getInstance().setContactList(contacts);
	}

	public static void idle() throws InterruptedException {
		Thread.sleep(50);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	public static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static SingleChat open(String hxUser, String ourUser, String nickname) {
		Intent intent = new Intent();
		intent.putExtra("hx_user_id", hxUser);
		intent.putExtra("our_user_id", ourUser);
		intent.putExtra("nickname", nickname);
		return Robolectric.buildActivity(SingleChat.class, intent).setup().get();
	}

	@Test
	public void typedTextIsSentAndReceived() throws Exception {
		signIn("1", hx(1), "hx1");
		SingleChat chat = open(hx(2), "2", "路飞");
		assertEquals("路飞", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好，一起看番吗");
		chat.findViewById(R.id.btn_send).performClick();

		EMMessage sent = EMChatManager.getInstance().getConversation(hx(2)).getLastMessage();
		ListView list = (ListView) chat.findViewById(R.id.list);
		for (int i = 0; i < 100 && sent.status != EMMessage.Status.SUCCESS; i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			idle();
		}
		assertEquals(EMMessage.Status.SUCCESS, sent.status);
		assertTrue(shows(list, "你好，一起看番吗"));
		assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());

		signIn("2", hx(2), "hx2");
		EMConversation received = EMChatManager.getInstance().getConversation(hx(1));
		assertEquals(1, received.getUnreadMsgCount());
		SingleChat other = open(hx(1), "1", "小樱");
		assertTrue(rowShowing((ListView) other.findViewById(R.id.list), "你好，一起看番吗") != null);
		assertEquals(0, received.getUnreadMsgCount());
	}

	private static View rowShowing(ListView list, String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			for (int j = 0; j < list.getChildCount(); j++)
				if (shows(list.getChildAt(j), text))
					return list.getChildAt(j);
			idle();
		}
		return null;
	}

	@Test
	public void downloadedDenyWordsBlockAndWarnWordsAreFlagged() throws Exception {
		// saved as WelcomeActivity saves the server's list, on a mounted card
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		String words = new java.util.Scanner(new java.net.URL(unnamed.AppConstants2.BAD_WORDS_API_URL).openStream(), "UTF-8").useDelimiter("\\A").next();
		unnamed.FileUtil.saveStringToLocal(words, new java.io.File(unnamed.FileUtil.getDefaultLocalDir("/DongMan/badwords/") + "dongman_bad_words.json"));
		signIn("3", hx(3), "hx3");
		SingleChat chat = open(hx(4), "4", "雏田");
		EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
		input.setText("赌博");
		chat.findViewById(R.id.btn_send).performClick();
		idle();
		assertEquals("您发送的信息包含敏感词", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(0, EMChatManager.getInstance().getConversation(hx(4)).getAllMsgCount());

		input.setText("加微信");
		chat.findViewById(R.id.btn_send).performClick();
		View row = rowShowing((ListView) chat.findViewById(R.id.list), "加微信");
		assertEquals(View.VISIBLE, row.findViewById(R.id.security_tip).getVisibility());
	}

	@Test
	public void olderMessagesArePagedInAtTheTop() throws Exception {
		signIn("1", hx(1), "hx1");
		for (int i = 1; i <= 25; i++) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.addBody(new TextMessageBody("第" + i + "条"));
			message.setReceipt(hx(4));
			EMChatManager.getInstance().sendMessage(message, null);
		}
		while (EMChatManager.getInstance().getConversation(hx(4)).getLastMessage().status != EMMessage.Status.SUCCESS)
			idle();
		signIn("4", hx(4), "hx4");
		SingleChat chat = open(hx(1), "1", "小樱");
		ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("第5条", ((TextMessageBody) ((EMMessage) list.getAdapter().getItem(0)).getBody()).getMessage());

		list.setSelection(0);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		java.lang.reflect.Field field = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		((android.widget.AbsListView.OnScrollListener) field.get(list)).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
		assertEquals(25, list.getAdapter().getCount());
		assertEquals("第1条", ((TextMessageBody) ((EMMessage) list.getAdapter().getItem(0)).getBody()).getMessage());
	}
}
