/*
 * Builds MainActivity, switches its pager to the third page and checks the conversation list
 * there, with ChatTesting's helpers used to sign in and send. In the first test user 2 sends two
 * messages to hx(3) and then user 3 signs in. The list should then hold a single row for the
 * sender 路飞 that carries the latest text and an unread count of 2. Tapping that row must start
 * SingleChat with the sender's ids and name. The second test builds the screen with no active
 * network and checks that tapping a row whose sender is unknown leaves the row in place.
 */
package com.torbero.kandongman.fragment;

import static com.torbero.chat.activity.ChatTesting.hx;
import static com.torbero.chat.activity.ChatTesting.row;
import static com.torbero.chat.activity.ChatTesting.send;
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

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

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
		// currentUser is static, so clearing it keeps the last signed-in user out of other test
		// classes.
		DongManApplication.currentUser = null;
	}

	@Test
	public void listsConversationWithUnreadCount() throws Exception {
		signIn(2);
		send(hx(3), "在吗", "周末一起看海风小镇");
		signIn(3);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Page index 2 is the third page; false switches to it without a smooth scroll.
		main.getViewPager().setCurrentItem(2, false);
		final ListView list = (ListView) main.findViewById(R.id.list);
		// until waits for the row, because the sender's name arrives only after the screen has
		// loaded it.
		assertTrue(until(list, () -> row(list, "路飞") != null));
		View row = row(list, "路飞");
		// The same row view, compared by identity, holds both the sender's name and the latest of
		// the two messages.
		assertTrue(row(list, "周末一起看海风小镇") == row);
		// Both messages were sent to user 3 and none has been read yet, so the badge reads "2".
		assertEquals("2", ((TextView) row.findViewById(R.id.unread_msg_number)).getText().toString());

		row.performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleChat.class.getName(), chat.getComponent().getClassName());
		// The chat is opened for the sender, user 2, not for the signed-in user 3.
		assertEquals(hx(2), chat.getStringExtra("hx_user_id"));
		assertEquals("2", chat.getStringExtra("our_user_id"));
		assertEquals("路飞", chat.getStringExtra("nickname"));
	}

	@Test
	public void offlineRowWithoutItsSenderStillTaps() throws Exception {
		signIn(4);
		send(hx(6), "在吗");
		signIn(6);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network from here on in this test, so the screen below is built offline and,
		// as the comment at the tap says, the sender is not known.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getViewPager().setCurrentItem(2, false);
		final ListView list = (ListView) main.findViewById(R.id.list);
		assertTrue(until(list, () -> row(list, "在吗") != null));
		row(list, "在吗").performClick(); // the sender is not known yet: nothing opens, nothing breaks
		// The tap must not throw, and the row must still be there afterwards.
		assertTrue(row(list, "在吗") != null);
	}
}
