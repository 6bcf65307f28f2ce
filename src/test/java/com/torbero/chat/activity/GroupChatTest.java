package com.torbero.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import apiserver.StubApiServer;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.R;

/** Group chat, tab 0 of GroupManageActivity: a text goes to the group and reaches its owner. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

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
	public void textGoesToTheGroup() throws Exception {
		SingleChatTest.signIn("1", SingleChatTest.hx(1), "hx1");
		EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer("hxg1"));
		SingleChatTest.signIn("2", SingleChatTest.hx(2), "hx2");

		Intent intent = new Intent();
		intent.putExtra("hx_group_id", "hxg1");
		intent.putExtra("our_group_id", "1");
		intent.putExtra("groupName", "海风小镇粉丝群");
		GroupManageActivity host = Robolectric.buildActivity(GroupManageActivity.class, intent).setup().get();
		((EditText) host.findViewById(R.id.et_sendmessage)).setText("大家好");
		host.findViewById(R.id.btn_send).performClick();

		EMMessage sent = EMChatManager.getInstance().getConversation("hxg1").getLastMessage();
		assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());
		ListView list = (ListView) host.findViewById(R.id.list);
		for (int i = 0; i < 100 && sent.status != EMMessage.Status.SUCCESS; i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			SingleChatTest.idle();
		}
		assertEquals(EMMessage.Status.SUCCESS, sent.status);
		assertTrue(SingleChatTest.shows(list, "大家好"));

		SingleChatTest.signIn("1", SingleChatTest.hx(1), "hx1");
		EMConversation received = EMChatManager.getInstance().getConversation("hxg1");
		assertTrue(received.isGroup());
		assertEquals("大家好", ((TextMessageBody) received.getLastMessage().getBody()).getMessage());
	}

	@Test
	public void failedPictureIsResentFromItsRow() throws Exception {
		SingleChatTest.signIn("2", SingleChatTest.hx(2), "hx2");
		EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer("hxg2"));
		Intent intent = new Intent();
		intent.putExtra("hx_group_id", "hxg2");
		intent.putExtra("our_group_id", "2");
		intent.putExtra("groupName", "热血番俱乐部");
		GroupManageActivity host = Robolectric.buildActivity(GroupManageActivity.class, intent).setup().get();
		ListView list = (ListView) host.findViewById(R.id.list);
		((EditText) host.findViewById(R.id.et_sendmessage)).setText("看图");
		host.findViewById(R.id.btn_send).performClick();

		// a picture from the gallery that is gone before it is uploaded
		java.io.File picture = java.io.File.createTempFile("pic", ".png");
		host.findViewById(R.id.btn_add_picture).performClick();
		org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(host);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.fromFile(picture)));
		EMMessage image = EMChatManager.getInstance().getConversation("hxg2").getLastMessage();
		assertEquals(EMMessage.Type.IMAGE, image.getType());
		picture.delete();
		for (int i = 0; i < 100 && image.status != EMMessage.Status.FAIL; i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			SingleChatTest.idle();
		}
		assertEquals(EMMessage.Status.FAIL, image.status);

		// back again: the row's status icon asks, and the confirmed resend sends this picture
		java.nio.file.Files.write(picture.toPath(), new byte[] { 1 });
		assertEquals(2, list.getAdapter().getCount());
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.msg_status).performClick();
		Intent ask = shadow.getNextStartedActivityForResult().intent;
		assertEquals(AlertDialog.class.getName(), ask.getComponent().getClassName());
		shadow.receiveResult(ask, android.app.Activity.RESULT_OK, new Intent().putExtras(ask));
		for (int i = 0; i < 100 && image.status != EMMessage.Status.SUCCESS; i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			SingleChatTest.idle();
		}
		assertEquals(EMMessage.Status.SUCCESS, image.status);
	}
}
