/*
 * Drives the chat screen under Robolectric against StubApiServer and the chat SDK, switching the
 * signed-in user between steps to see both ends of a conversation. sendThree and receivedThree are
 * the sender and receiver halves the tests share. The first sends a text, the first emoticon and a
 * gallery picture. The second checks that these arrive newest first and page in on scroll. The
 * server runs for the whole class, and the current user is cleared once all tests are done.
 */
package com.torbero.chat.activity;

import static com.torbero.chat.activity.ChatTesting.hx;
import static com.torbero.chat.activity.ChatTesting.row;
import static com.torbero.chat.activity.ChatTesting.signIn;
import static com.torbero.chat.activity.ChatTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.R;

/** The old chat screen, opened as OtherPage (one-to-one) and GroupDetail (group) open it, and its conversation list. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// currentUser is a static field that signIn sets, so it is cleared here to keep it from
		// carrying into later test classes.
		DongManApplication.currentUser = null;
	}

	static ChatActivity open(Intent intent) {
		// setup runs the activity through create, start and resume, so its views exist before the
		// first findViewById.
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	/** Sends a text, an emoticon from the panel and a gallery picture; waits until all three are sent; gives the emoticon. */
	static String sendThree(ChatActivity chat, String to, String text) throws Exception {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		chat.findViewById(R.id.iv_emoticons_normal).performClick();
		// The window is measured and laid out by hand so that the emoticon panel opened by the
		// click above has item views in its GridView to click.
		View root = chat.getWindow().getDecorView();
		root.measure(0, 0);
		root.layout(0, 0, 480, 800);
		GridView emoticons = (GridView) chat.findViewById(R.id.gridView1);
		// The first emoticon's string is kept so the receiver can look for a row showing exactly
		// that text.
		String face = (String) emoticons.getItemAtPosition(0);
		emoticons.performItemClick(emoticons, 0, 0);
		// A second click of send sends the chosen emoticon as its own message.
		chat.findViewById(R.id.btn_send).performClick();
		File picture = File.createTempFile("pic", ".png");
		// The temp file is given content so that it exists with data when the picture is uploaded.
		Files.write(picture.toPath(), new byte[] { 1 });
		chat.findViewById(R.id.btn_add_picture).performClick();
		ShadowActivity shadow = shadowOf(chat);
		// The gallery request started by the click is answered with the file's URI, as a picker
		// would return it.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		final EMConversation sent = EMChatManager.getInstance().getConversation(to);
		final ListView list = (ListView) chat.findViewById(R.id.list);
		// A count of three with a successful last message means all three went out, with the
		// picture last. until polls up to 600 times.
		assertTrue(until(list, () -> sent.getAllMsgCount() == 3 && sent.getLastMessage().status == EMMessage.Status.SUCCESS));
		assertEquals(EMMessage.Type.IMAGE, sent.getLastMessage().getType());
		return face;
	}

	/** The other side opens on the newest, the picture; at rest at the top it pages in the text and the emoticon. */
	static void receivedThree(final ListView list, final String text, final String face) throws Exception {
		// At first only the newest message shows, so exactly one IMAGE row is expected.
		assertTrue(until(list, () -> list.getCount() == 1 && ((EMMessage) list.getAdapter().getItem(0)).getType() == EMMessage.Type.IMAGE));
		// The list's scroll listener is a private field of AbsListView, so it is read by
		// reflection and told that the list has come to rest, which is what pages in the older
		// messages.
		Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener");
		scroll.setAccessible(true);
		((AbsListView.OnScrollListener) scroll.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(until(list, () -> list.getCount() == 3 && row(list, text) != null && row(list, face) != null));
	}

	@Test
	public void oneToOneTextEmotionAndImageAreExchanged() throws Exception {
		signIn(1);
		ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", hx(2)).putExtra("uId", "2").putExtra("nickname", "路飞")).setup();
		ChatActivity chat = first.get();
		// The title shows the nickname extra, not the chat id.
		assertEquals("路飞", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		String face = sendThree(chat, hx(2), "一起看番吗");
		// The reply is built while user 1 is signed in, but it is sent only after user 2 has
		// opened the chat.
		EMMessage reply = EMMessage.createSendMessage(EMMessage.Type.TXT);
		reply.addBody(new TextMessageBody("好呀"));
		reply.setReceipt(hx(2));
		first.destroy(); // user 1 leaves the chat

		signIn(2);
		// User 2 opens the chat with user 1's id, so the three messages must now show as received.
		final ListView list = (ListView) open(new Intent().putExtra("userId", hx(1)).putExtra("uId", "1").putExtra("nickname", "小樱")).findViewById(R.id.list);
		receivedThree(list, "一起看番吗", face);
		// user 1's reply arrives while the chat is open, through the new-message broadcast
		EMChatManager.getInstance().sendMessage(reply, null);
		assertTrue(until(list, () -> row(list, "好呀") != null));
	}

	@Test
	public void groupTextEmotionAndImageReachTheMembersAndTheNoticesPullDown() throws Exception {
		signIn(1); // the owner's group on the chat service
		// The group is fetched from the chat service while its owner is signed in and stored
		// locally, before the switch to user 2, who opens it by its group id.
		EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer("hxg1"));
		signIn(2);
		// With chatType 2 the screen takes groupId and groupName instead of userId, uId and
		// nickname.
		ChatActivity chat = open(new Intent().putExtra("chatType", 2).putExtra("groupId", "hxg1").putExtra("groupName", "海风小镇粉丝群"));
		String face = sendThree(chat, "hxg1", "大家好");
		// The last message in the group conversation is the picture, and it must be marked as a
		// group chat.
		assertEquals(EMMessage.ChatType.GroupChat, EMChatManager.getInstance().getConversation("hxg1").getLastMessage().getChatType());

		chat.findViewById(R.id.chart_notic).performClick();
		// The notices open in a popup window rather than a list, so the test polls with no list to
		// lay out.
		assertTrue(until(null, () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
		View notices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Each of the three notice entries must show as text somewhere inside the popup.
		assertTrue(ChatTesting.shows(notices, "团公告") && ChatTesting.shows(notices, "群规") && ChatTesting.shows(notices, "相册"));

		signIn(1);
		final ListView list = (ListView) open(new Intent().putExtra("chatType", 2).putExtra("groupId", "hxg1").putExtra("groupName", "海风小镇粉丝群")).findViewById(R.id.list);
		// User 1 opens the same group and must see user 2's three messages as received.
		receivedThree(list, "大家好", face);
	}

	@Test
	public void signedOutChatGoesToSignInAndCloses() throws Exception {
		// With the chat service logged out, create alone must be enough for the screen to start
		// sign-in and finish itself.
		EMChatManager.getInstance().logout();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", hx(2)).putExtra("uId", "2").putExtra("nickname", "路飞")).create();
		assertTrue(chat.get().isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(chat.get()).getNextStartedActivity().getComponent().getClassName());
		chat.destroy();
	}

	@Test
	public void conversationListShowsAndOpensAChat() throws Exception {
		signIn(4);
		// send waits until the message succeeds, so it has gone out before user 5 signs in and
		// loads conversations.
		ChatTesting.send(hx(5), "在吗");
		EMMessage more = EMMessage.createSendMessage(EMMessage.Type.TXT);
		more.addBody(new TextMessageBody("还在吗"));
		more.setReceipt(hx(5));
		signIn(5);
		ChatAllHistoryFragment history = Robolectric.buildActivity(ChatAllHistoryFragment.class).setup().get();
		final ListView list = (ListView) history.findViewById(R.id.list);
		// The conversation row must show both the other side's name and the last text.
		assertTrue(until(list, () -> row(list, "雏田") != null && row(list, "在吗") != null));
		// Clicking the row must start the chat with user 4's chat id and uid as extras.
		list.performItemClick(row(list, "雏田"), 0, 0);
		Intent chat = shadowOf(history).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(hx(4), chat.getStringExtra("userId"));
		assertEquals("4", chat.getStringExtra("uId"));
		// The started intent is then opened as a real chat, to check that the earlier message
		// shows there.
		final ListView messages = (ListView) open(chat).findViewById(R.id.list);
		assertTrue(until(messages, () -> row(messages, "在吗") != null));
		// user 4 writes again while the chat is open over the list, which stays registered under it
		EMChatManager.getInstance().sendMessage(more, null);
		assertTrue(until(messages, () -> row(messages, "还在吗") != null));
	}
}
