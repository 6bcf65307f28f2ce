/*
 * Drives the SingleChat activity under Robolectric. StubApiServer is started once for the class
 * and stopped afterwards, and the static signed-in user is cleared at that point. Each test signs
 * in with signIn, opens a chat with open, and acts on the views. It then checks the EMChatManager
 * conversation, the message list or the latest toast. Results that arrive asynchronously are
 * checked through until, whose boolean result is asserted. Two tests switch the signed-in user
 * partway through, so the same conversation is seen from the receiving side.
 */
package com.torbero.chat.activity;

import static com.torbero.chat.activity.ChatTesting.hx;
import static com.torbero.chat.activity.ChatTesting.row;
import static com.torbero.chat.activity.ChatTesting.send;
import static com.torbero.chat.activity.ChatTesting.signIn;
import static com.torbero.chat.activity.ChatTesting.text;
import static com.torbero.chat.activity.ChatTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.ReportActivity;

import unnamed.AppConstants2;
import unnamed.FileUtil;

/** One-to-one chat, opened with the extras PersonalActivity's chat button passes, and reporting the other user. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// currentUser is static, so it is cleared here so that the last sign-in does not carry
		// into test classes that run later.
		DongManApplication.currentUser = null;
	}

	/**
	 * The intent carries the three extras the chat is opened with: hx(uid), the uid as a decimal
	 * string, and the nickname. setup() takes the activity through create, start and resume, so
	 * its views exist before they are queried.
	 */
	private static SingleChat open(int uid, String nickname) {
		Intent intent = new Intent().putExtra("hx_user_id", hx(uid)).putExtra("our_user_id", "" + uid).putExtra("nickname", nickname);
		return Robolectric.buildActivity(SingleChat.class, intent).setup().get();
	}

	@Test
	public void typedTextIsSentAndReceived() throws Exception {
		signIn(1);
		SingleChat chat = open(2, "路飞");
		// The name view shows the nickname passed in the intent.
		assertEquals("路飞", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好，一起看番吗");
		chat.findViewById(R.id.btn_send).performClick();

		// The last message in the conversation keyed by hx(2) is taken right after the click. Its
		// status field is then watched until it reaches SUCCESS.
		final EMMessage sent = EMChatManager.getInstance().getConversation(hx(2)).getLastMessage();
		final ListView list = (ListView) chat.findViewById(R.id.list);
		assertTrue(until(list, () -> sent.status == EMMessage.Status.SUCCESS));
		assertTrue(row(list, "你好，一起看番吗") != null);
		// A send that went through leaves the input box empty.
		assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());

		// Signing in as user 2 shows the same message from the receiving side. The conversation
		// with user 1 counts it as the one unread message until the chat is opened.
		signIn(2);
		EMConversation received = EMChatManager.getInstance().getConversation(hx(1));
		assertEquals(1, received.getUnreadMsgCount());
		final ListView other = (ListView) open(1, "小樱").findViewById(R.id.list);
		assertTrue(until(other, () -> row(other, "你好，一起看番吗") != null));
		// Opening the chat and showing the message brings the unread count from 1 to 0.
		assertEquals(0, received.getUnreadMsgCount());
	}

	@Test
	public void reportsTheOtherUser() throws Exception {
		signIn(1);
		SingleChat chat = open(2, "路飞");
		chat.findViewById(R.id.report).performClick();
		// ReportActivity is built from the exact intent the chat started, so it gets whatever
		// extras SingleChat put in for the reported user.
		final ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		ArrayList<View> type = new ArrayList<View>();
		// The report type is found by its displayed label, because findViewsWithText matches on
		// text. The first match is clicked.
		report.getWindow().getDecorView().findViewsWithText(type, "广告骚扰", View.FIND_VIEWS_WITH_TEXT);
		type.get(0).performClick();
		report.findViewById(R.id.bt_report).performClick();
		// No list is passed to until here. Success is the report screen finishing, followed by the
		// success toast.
		assertTrue(until(null, () -> report.isFinishing()));
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadedDenyWordsBlockAndWarnWordsAreFlagged() throws Exception {
		// saved as WelcomeActivity saves the server's list
		String words = new Scanner(new URL(AppConstants2.BAD_WORDS_API_URL).openStream(), "UTF-8").useDelimiter("\\A").next();
		// The list fetched from BAD_WORDS_API_URL is written to dongman_bad_words.json under the
		// badwords directory before the chat is opened.
		FileUtil.saveStringToLocal(words, new File(FileUtil.getDefaultLocalDir("/DongMan/badwords/"), "dongman_bad_words.json"));
		signIn(3);
		SingleChat chat = open(4, "雏田");
		EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
		input.setText("赌博");
		chat.findViewById(R.id.btn_send).performClick();
		until(null, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您发送的信息包含敏感词", ShadowToast.getTextOfLatestToast());
		// A message count of 0 shows that the blocked text was never added to the conversation.
		assertEquals(0, EMChatManager.getInstance().getConversation(hx(4)).getAllMsgCount());
		ShadowToast.reset();
		input.setText("周末一起去赌博吗"); // a listed word inside a sentence
		chat.findViewById(R.id.btn_send).performClick();
		// The same toast appears for a word inside a sentence, so matching is not limited to the
		// whole input.
		assertEquals("您发送的信息包含敏感词", ShadowToast.getTextOfLatestToast());
		assertEquals(0, EMChatManager.getInstance().getConversation(hx(4)).getAllMsgCount());

		// This word is listed as a warning rather than a denial. It is sent and listed, and its
		// row shows the security_tip view.
		input.setText("加微信");
		chat.findViewById(R.id.btn_send).performClick();
		final ListView list = (ListView) chat.findViewById(R.id.list);
		assertTrue(until(list, () -> row(list, "加微信") != null));
		assertEquals(View.VISIBLE, row(list, "加微信").findViewById(R.id.security_tip).getVisibility());
	}

	@Test
	public void olderMessagesArePagedInAtTheTop() throws Exception {
		signIn(1);
		String[] texts = new String[25];
		for (int i = 0; i < 25; i++)
			texts[i] = "第" + (i + 1) + "条";
		// User 1 sends 25 numbered texts to user 4, which is more than user 4's first page of the
		// chat shows.
		send(hx(4), texts);
		signIn(4);
		final ListView list = (ListView) open(1, "小樱").findViewById(R.id.list);
		// The first page holds 21 items. Item 0 is message 5, so items cover messages 5 to 25 and
		// 4 older ones remain.
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("第5条", text(list.getAdapter().getItem(0)));

		list.setSelection(0);
		// The condition is already true, so only until's handling of the list matters here.
		until(list, () -> true);
		// The chat's scroll listener is read by reflection from AbsListView's private
		// mOnScrollListener field. It is then called directly with SCROLL_STATE_IDLE while the
		// list sits at position 0.
		java.lang.reflect.Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener");
		scroll.setAccessible(true);
		((AbsListView.OnScrollListener) scroll.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Paging in at the top adds the remaining 4 messages (21 + 4 = 25), and message 1 becomes
		// item 0.
		assertTrue(until(list, () -> list.getAdapter().getCount() == 25));
		assertEquals("第1条", text(list.getAdapter().getItem(0)));
	}
}
