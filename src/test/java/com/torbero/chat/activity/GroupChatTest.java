/*
 * Tests the group chat hosted in GroupManageActivity under Robolectric with StubApiServer. One
 * test checks that a text reaches the sender's list and the other members' conversations. The
 * other checks that a picture whose file vanished fails to send and can be resent from its row.
 * Each test switches users with signIn to look from each side, and the group is first stored
 * locally from the chat service.
 */
package com.torbero.chat.activity;

import static com.torbero.chat.activity.ChatTesting.hx;
import static com.torbero.chat.activity.ChatTesting.row;
import static com.torbero.chat.activity.ChatTesting.signIn;
import static com.torbero.chat.activity.ChatTesting.text;
import static com.torbero.chat.activity.ChatTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import apiserver.StubApiServer;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.R;

/** Group chat, tab 0 of GroupManageActivity opened with the extras the group lists pass. */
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

	private static GroupManageActivity open(String hxGroup, String ourGroup, String name) {
		// The screen is opened with both group ids that the group lists pass: the chat service's
		// id and the app's own id.
		Intent intent = new Intent().putExtra("hx_group_id", hxGroup).putExtra("our_group_id", ourGroup).putExtra("groupName", name);
		return Robolectric.buildActivity(GroupManageActivity.class, intent).setup().get();
	}

	private static void type(Activity host, String text) {
		((EditText) host.findViewById(R.id.et_sendmessage)).setText(text);
		host.findViewById(R.id.btn_send).performClick();
	}

	@Test
	public void textGoesToTheGroup() throws Exception {
		signIn(1); // the owner's group on the chat service
		// The group is stored locally while its owner is signed in, before the switch to user 2,
		// who then opens it.
		EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer("hxg1"));
		signIn(2);
		GroupManageActivity host = open("hxg1", "1", "海风小镇粉丝群");
		type(host, "大家好");

		// The last message is read right after the click, so sending must add it to the
		// conversation at once, before it succeeds.
		final EMMessage sent = EMChatManager.getInstance().getConversation("hxg1").getLastMessage();
		assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());
		final ListView list = (ListView) host.findViewById(R.id.list);
		assertTrue(until(list, () -> sent.status == EMMessage.Status.SUCCESS));
		// The sender's own list shows the text once it has gone out.
		assertTrue(row(list, "大家好") != null);

		signIn(1);
		// signIn loads the conversations again, so the group conversation read here holds what the
		// service delivered to user 1.
		EMConversation received = EMChatManager.getInstance().getConversation("hxg1");
		assertTrue(received.isGroup());
		assertEquals("大家好", text(received.getLastMessage()));
		signIn(3); // a member who never sent: the API server registered him with the chat service
		assertEquals("大家好", text(EMChatManager.getInstance().getConversation("hxg1").getLastMessage()));
	}

	@Test
	public void failedPictureIsResentFromItsRow() throws Exception {
		signIn(2);
		// Here user 2 stores the group locally itself, since no owner step comes first.
		EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer("hxg2"));
		GroupManageActivity host = open("hxg2", "2", "热血番俱乐部");
		final ListView list = (ListView) host.findViewById(R.id.list);
		// The text goes first, so the picture becomes row 1 of two.
		type(host, "看图");

		// a picture from the gallery that is gone before it is uploaded
		File picture = File.createTempFile("pic", ".png");
		host.findViewById(R.id.btn_add_picture).performClick();
		ShadowActivity shadow = shadowOf(host);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The picture's message is read before the file is deleted, so the test holds the exact
		// message that it later resends.
		final EMMessage image = EMChatManager.getInstance().getConversation("hxg2").getLastMessage();
		assertEquals(EMMessage.Type.IMAGE, image.getType());
		picture.delete();
		assertTrue(until(list, () -> image.status == EMMessage.Status.FAIL));

		// back again: the row's status icon asks, and the confirmed resend sends this picture
		Files.write(picture.toPath(), new byte[] { 1 });
		// There are two rows, the text and then the picture. The picture's child index is its
		// position minus the first visible position.
		assertEquals(2, list.getAdapter().getCount());
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.msg_status).performClick();
		Intent ask = shadow.getNextStartedActivityForResult().intent;
		// The confirmation is an activity started for result: the AlertDialog class of this
		// package, not a platform dialog.
		assertEquals(AlertDialog.class.getName(), ask.getComponent().getClassName());
		// Answering OK and handing back the request's own extras confirms the resend, after which
		// that same message object must succeed.
		shadow.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtras(ask));
		assertTrue(until(list, () -> image.status == EMMessage.Status.SUCCESS));
	}
}
