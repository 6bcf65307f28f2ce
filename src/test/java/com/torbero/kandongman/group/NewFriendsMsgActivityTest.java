/*
 * Checks the group-application inbox under Robolectric while the StubApiServer HTTP server runs
 * for the whole class. One test sends a CMD chat message whose attributes describe an application,
 * waits until InviteMessageDao holds it, opens NewFriendsMsgActivity and clicks agree on the
 * applicant's row. The other writes an application straight into InviteMessageDao and expects a
 * tap on its row to start ChatActivity.
 */
package com.torbero.kandongman.group;

import static com.torbero.chat.activity.ChatTesting.hx;
import static com.torbero.chat.activity.ChatTesting.row;
import static com.torbero.chat.activity.ChatTesting.signIn;
import static com.torbero.chat.activity.ChatTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.torbero.chat.activity.ChatActivity;
import com.torbero.chat.domain.ApplyMessage;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.Phone;
import com.torbero.kandongman.R;

import unnamed.InviteMessageDao;

/** An application to join a group reaches its owner's inbox, and agreeing adds the applicant on the server. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendsMsgActivityTest {

	/**
	 * start() returns at once while a server is already running, so one start per class serves
	 * both tests.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// currentUser is static, so clearing it keeps a user from carrying over into the next test
		// class run in the same JVM.
		DongManApplication.currentUser = null;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void ownerAgreesToApplication() throws Exception {
		// the chat server's notice of an application, as it comes from the applicant to the owner
		signIn(4);
		EMMessage apply = EMMessage.createSendMessage(EMMessage.Type.CMD);
		apply.addBody(new CmdMessageBody("apply"));
		// Keys sit at even indices and each value at the odd index after its key, so these twelve
		// strings give six attributes.
		String[] attributes = { "applyStatus", "0", "applyGroupId", "1", "applyGroupHxId", "hxg1", "applyGroupName", "海风小镇粉丝群",
				"applyReason", "我也爱海风小镇", "groupOwnerId", hx(1) };
		for (int i = 0; i < attributes.length; i += 2)
			apply.setAttribute(attributes[i], attributes[i + 1]);
		apply.setReceipt(hx(1));
		signIn(1);
		EMChatManager.getInstance().sendMessage(apply, null);
		final InviteMessageDao store = new InviteMessageDao(RuntimeEnvironment.getApplication());
		// The count must be exactly 1, so that store.getMessagesList().get(0) after the click
		// reads this application.
		assertTrue(until(null, () -> store.getMessagesList().size() == 1));

		NewFriendsMsgActivity inbox = Robolectric.buildActivity(NewFriendsMsgActivity.class).setup().get();
		final ListView list = (ListView) inbox.findViewById(R.id.list_apply);
		assertTrue(until(list, () -> row(list, "雏田") != null));
		Phone.reaches(inbox.findViewById(R.id.clear_msg));
		assertEquals("清空", ((TextView) inbox.findViewById(R.id.clear_msg)).getText().toString());
		View row = row(list, "雏田");
		// This compares identity: the reason text must sit in the very row that shows the
		// applicant.
		assertTrue(row(list, "我也爱海风小镇") == row);

		row.findViewById(R.id.agree).performClick();
		assertEquals("已同意", ((TextView) row.findViewById(R.id.agree)).getText().toString());
		// This is read right after the click with no wait, so the AGREED status must already be
		// stored when performClick returns.
		assertEquals(ApplyMessage.InviteStatus.AGREED, store.getMessagesList().get(0).getStatus());
		// Unlike the status, the toast is waited for; its text matches the msg that the server's
		// Group addmember/apply handler returns for a join.
		assertTrue(until(null, () -> "加入成功".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void tappingAnApplicationOpensTheChatWithTheApplicant() throws Exception {
		signIn(1);
		ApplyMessage apply = new ApplyMessage();
		apply.setFrom(hx(4));
		apply.setGroupName("海风小镇粉丝群");
		apply.setStatus(ApplyMessage.InviteStatus.BEAPPLYED);
		new InviteMessageDao(RuntimeEnvironment.getApplication()).saveMessage(apply);
		NewFriendsMsgActivity inbox = Robolectric.buildActivity(NewFriendsMsgActivity.class).setup().get();
		final ListView list = (ListView) inbox.findViewById(R.id.list_apply);
		assertTrue(until(list, () -> row(list, "雏田") != null));
		row(list, "雏田").performClick();
		// getNextStartedActivity gives the Intent the activity started, or null if it started
		// none, and then the next line throws NullPointerException.
		Intent chat = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The extra carries the plain user id 4, not the value hx(4) that was given to setFrom.
		assertEquals("4", chat.getStringExtra("uId"));
	}
}
