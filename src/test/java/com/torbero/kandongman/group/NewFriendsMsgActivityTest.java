package com.torbero.kandongman.group;

import static com.torbero.chat.activity.SingleChatTest.hx;
import static com.torbero.chat.activity.SingleChatTest.idle;
import static com.torbero.chat.activity.SingleChatTest.shows;
import static com.torbero.chat.activity.SingleChatTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.torbero.chat.domain.ApplyMessage;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import unnamed.InviteMessageDao;

/** An application to join a group reaches its owner's inbox, and agreeing adds the applicant on the server. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendsMsgActivityTest {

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
	public void ownerAgreesToApplication() throws Exception {
		// the chat server's notice of an application, as it comes from the applicant to the owner
		signIn("4", hx(4), "hx4");
		EMMessage apply = EMMessage.createSendMessage(EMMessage.Type.CMD);
		apply.addBody(new CmdMessageBody("apply"));
		apply.setAttribute("applyStatus", "0");
		apply.setAttribute("applyGroupId", "1");
		apply.setAttribute("applyGroupHxId", "hxg1");
		apply.setAttribute("applyGroupName", "海风小镇粉丝群");
		apply.setAttribute("applyReason", "我也爱海风小镇");
		apply.setAttribute("groupOwnerId", hx(1));
		apply.setReceipt(hx(1));
		signIn("1", hx(1), "hx1");
		EMChatManager.getInstance().sendMessage(apply, null);
		InviteMessageDao store = new InviteMessageDao(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 100 && store.getMessagesList().isEmpty(); i++)
			idle();
		assertEquals(1, store.getMessagesList().size());

		NewFriendsMsgActivity inbox = Robolectric.buildActivity(NewFriendsMsgActivity.class).setup().get();
		ListView list = (ListView) inbox.findViewById(R.id.list_apply);
		View row = null;
		for (int i = 0; i < 100 && (row == null || !shows(row, "雏田")); i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			row = list.getChildAt(0);
			idle();
		}
		assertTrue(shows(row, "雏田"));
		assertTrue(shows(row, "我也爱海风小镇"));

		row.findViewById(R.id.agree).performClick();
		assertEquals("已同意", ((TextView) row.findViewById(R.id.agree)).getText().toString());
		assertEquals(ApplyMessage.InviteStatus.AGREED, store.getMessagesList().get(0).getStatus());
		for (int i = 0; i < 100 && !"加入成功".equals(ShadowToast.getTextOfLatestToast()); i++)
			idle();
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
	}
}
