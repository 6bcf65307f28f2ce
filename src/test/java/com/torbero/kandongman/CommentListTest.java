/*
 * Drives CommentList, CommentSend and CommentDetail under Robolectric for video 2's comments, with
 * StubApiServer started once for the class. open builds the list and waits until the
 * newest-comments adapter has rows. send clicks the comment button, builds CommentSend from the
 * intent the list started, then types and sends. A new comment reaches the list only when the test
 * hands CommentSend's result back with receiveResult. Other tests cut the network to check a
 * failed praise, send refused comments to check the messages shown, and check a thread's replies.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.rows;
import static com.torbero.kandongman.SocialTesting.signIn;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.entity.Comment;

/** A video's comments: the list, writing one, praising one, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class CommentListTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// currentUser is static, so it is cleared for the test classes that follow.
		DongManApplication.currentUser = null;
	}

	private static CommentList open(final ListView[] list) throws Exception {
		Intent i = new Intent().putExtra("id", "2").putExtra("comment_type", "video");
		CommentList c = Robolectric.buildActivity(CommentList.class, i).setup().get();
		// The list is returned through the caller's array because the lambdas passed to await can
		// only capture effectively final locals.
		list[0] = (ListView) c.findViewById(R.id.list_comment_newest);
		// Waiting for at least one row means the server's first page is bound before the caller
		// reads rows.
		await(() -> rows(list[0].getAdapter()).size() > 0);
		return c;
	}

	private static CommentSend send(CommentList c, String text) {
		c.findViewById(R.id.comment).performClick();
		// Building CommentSend from this started intent gives it whatever extras CommentList put
		// in.
		Intent i = shadowOf(c).getNextStartedActivity();
		CommentSend s = Robolectric.buildActivity(CommentSend.class, i).setup().get();
		((EditText) s.findViewById(R.id.comment_content)).setText(text);
		s.findViewById(R.id.comment_send).performClick();
		return s;
	}

	@Test
	public void sentCommentShowsFirstAndCanBePraised() throws Exception {
		signIn("3", "鸣人");
		final ListView[] list = new ListView[1];
		final CommentList c = open(list);
		// The count before sending lets the later wait tell the new comment apart from rows
		// already listed.
		int before = rows(list[0].getAdapter()).size();

		final CommentSend s = send(c, "这一话的打斗分镜太燃了");
		await(() -> s.isFinishing());
		// CommentSend's result code and intent are delivered to the list against the request it
		// started for a result, as going back to the list would deliver them.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		await(() -> rows(list[0].getAdapter()).size() > before);
		// The new comment is at index 0, above the older ones.
		Comment first = (Comment) rows(list[0].getAdapter()).get(0);
		assertEquals("这一话的打斗分镜太燃了", first.getContent());
		assertEquals("鸣人", first.getFrom_user().getName());

		// A fresh row is bound into a FrameLayout parent so its time, praise count and praise
		// button can be read and clicked.
		View row = list[0].getAdapter().getView(0, null, new FrameLayout(c));
		assertTrue(((TextView) row.findViewById(R.id.comment_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")); // a time to read
		final TextView count = (TextView) row.findViewById(R.id.praise_num);
		row.findViewById(R.id.praise_pic).performClick();
		// A praise sets the bound row's count text to 1 and sets is_praise on the same Comment
		// object.
		await(() -> "1".equals(count.getText().toString()));
		assertTrue(first.getIs_praise());
		// Reopening fetches the list from the server again. A good_num of 1 shows the praise was
		// stored there, not only on screen.
		open(list);
		Comment again = (Comment) rows(list[0].getAdapter()).get(0);
		assertEquals("1", again.getGood_num());
	}

	@Test
	public void praiseWithoutAConnectionIsToldAsFailedAndLeavesTheCount() throws Exception {
		signIn("4", "雏田");
		final ListView[] list = new ListView[1];
		CommentList c = open(list);
		Comment first = (Comment) rows(list[0].getAdapter()).get(0);
		// User 4 has not praised comment 0, so the click below would be a new praise.
		assertTrue(!first.getIs_praise());
		View row = list[0].getAdapter().getView(0, null, new FrameLayout(c));
		final TextView count = (TextView) row.findViewById(R.id.praise_num);
		final String before = count.getText().toString();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the click.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();
		row.findViewById(R.id.praise_pic).performClick();
		// The wait ends on either a toast or a count change. A count that changed anyway then
		// fails the assert below instead of timing out.
		await(() -> ShadowToast.getTextOfLatestToast() != null || !before.equals(count.getText().toString()));
		// The network is restored before the asserts, so a failure here does not leave later tests
		// offline.
		shadowOf(cm).setActiveNetworkInfo(online);
		assertEquals(before, count.getText().toString());
		assertEquals("失败", ShadowToast.getTextOfLatestToast());
		assertTrue(!first.getIs_praise());
	}

	@Test
	public void refusedCommentsAreToldAndNotListed() throws Exception {
		signIn("3", "鸣人");
		final ListView[] list = new ListView[1];
		CommentList c = open(list);
		// Each case pairs a text with its expected toast. The two-character text is under the
		// five-character minimum, and the second contains a sensitive word.
		String[][] cases = {{"好看", "评论字数不能少于5个字"}, {"来赌博吧赌博吧", "发布失败，评论中含有敏感词"}};
		for (String[] k : cases) {
			ShadowToast.reset();
			final CommentSend s = send(c, k[0]);
			await(() -> s.isFinishing());
			assertEquals(k[1], ShadowToast.getTextOfLatestToast());
			// A result code of 0, RESULT_CANCELED, leaves the list with no new comment to add.
			assertEquals(0, shadowOf(s).getResultCode());
		}
		open(list);
		// After reopening, no listed comment contains the sensitive word, so the refused text was
		// not stored.
		for (Object o : rows(list[0].getAdapter())) assertTrue(!((Comment) o).getContent().contains("赌博"));
	}

	@Test
	public void commentSentAfterTheScreenTurnsShowsFirst() throws Exception {
		signIn("3", "鸣人");
		ActivityController<CommentList> screen = Robolectric.buildActivity(CommentList.class, new Intent().putExtra("id", "2").putExtra("comment_type", "video")).setup();
		screen.recreate(); // the phone turned
		// After recreate, get() returns the new instance, and views are looked up on it rather
		// than on the destroyed one.
		final CommentList c = screen.get();
		final ListView list = (ListView) c.findViewById(R.id.list_comment_newest);
		await(() -> rows(list.getAdapter()).size() > 0);
		final CommentSend s = send(c, "转过屏再写一条评论");
		await(() -> s.isFinishing());
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		// More than one row means the comment sent after the recreate was added on top of the
		// existing ones.
		await(() -> rows(list.getAdapter()).size() > 1);
		assertEquals("转过屏再写一条评论", ((Comment) rows(list.getAdapter()).get(0)).getContent());
	}

	/**
	 * Joins each reply row's comment_content text with a trailing '|'. One reply reads as "text|",
	 * and order is kept.
	 */
	private static String texts(ViewGroup g) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++)
			b.append(((TextView) g.getChildAt(i).findViewById(R.id.comment_content)).getText()).append('|');
		return b.toString();
	}

	@Test
	public void threadShowsRepliesAndTakesANewOne() throws Exception {
		signIn("4", "雏田");
		// Comment 2 is shown in layout_top, and its replies are children of container_comments.
		final CommentDetail d = Robolectric.buildActivity(CommentDetail.class, new Intent().putExtra("comment_id", "2")).setup().get();
		final ViewGroup replies = (ViewGroup) d.findViewById(R.id.container_comments);
		await(() -> replies.getChildCount() > 0);
		assertEquals("作画很棒，期待下一集", ((TextView) d.findViewById(R.id.layout_top).findViewById(R.id.comment_content)).getText().toString());
		// A single '|' means exactly one reply exists before the new one is sent.
		assertEquals("@鸣人 同意，作画真的很棒|", texts(replies));

		((EditText) d.findViewById(R.id.comment_message)).setText("我也这么觉得呢");
		d.findViewById(R.id.bt_send).performClick();
		// The new reply appears as a further child without reopening the screen.
		await(() -> replies.getChildCount() > 1);
		assertTrue(texts(replies).contains("我也这么觉得呢"));
	}
}
