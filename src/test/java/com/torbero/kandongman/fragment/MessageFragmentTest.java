package com.torbero.kandongman.fragment;

import static com.torbero.chat.activity.SingleChatTest.hx;
import static com.torbero.chat.activity.SingleChatTest.idle;
import static com.torbero.chat.activity.SingleChatTest.shows;
import static com.torbero.chat.activity.SingleChatTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.chat.activity.SingleChat;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.R;

/** MainActivity's third tab lists a received one-to-one chat with its sender and unread count, and opens it. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		DongManApplication.currentUser = null;
	}

	@Test
	public void listsConversationWithUnreadCount() throws Exception {
		signIn("2", hx(2), "hx2");
		for (String text : new String[] { "在吗", "周末一起看海风小镇" }) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.addBody(new TextMessageBody(text));
			message.setReceipt(hx(3));
			EMChatManager.getInstance().sendMessage(message, null);
		}
		for (int i = 0; i < 100 && EMChatManager.getInstance().getConversation(hx(3)).getLastMessage().status != EMMessage.Status.SUCCESS; i++)
			idle();
		signIn("3", hx(3), "hx3");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getViewPager().setCurrentItem(2, false);
		ListView list = (ListView) main.findViewById(R.id.list);
		View row = null;
		for (int i = 0; i < 100 && (row == null || !shows(row, "路飞")); i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			row = list.getChildCount() > 1 ? list.getChildAt(1) : null;
			idle();
		}
		assertTrue(shows(row, "路飞"));
		assertTrue(shows(row, "周末一起看海风小镇"));
		assertEquals("2", ((TextView) row.findViewById(R.id.unread_msg_number)).getText().toString());

		row.performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleChat.class.getName(), chat.getComponent().getClassName());
		assertEquals(hx(2), chat.getStringExtra("hx_user_id"));
		assertEquals("2", chat.getStringExtra("our_user_id"));
		assertEquals("路飞", chat.getStringExtra("nickname"));
	}
}
