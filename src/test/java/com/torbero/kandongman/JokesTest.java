/*
 * Robolectric tests cover the joke list and its detail screen against StubApiServer, polling with
 * ChatTesting.until. openJoke clicks the third row of FunActivity's list and builds FunnyDetails
 * from the Intent that click started. The main test then votes and sends a comment through
 * CommentSend. Results are passed back by hand with receiveResult, because separately built
 * Robolectric activities do not deliver results to one another. The signed-in user set by signIn
 * is cleared only when the class ends.
 */
package com.torbero.kandongman;

import static com.torbero.chat.activity.ChatTesting.until;
import static com.torbero.kandongman.SocialTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.qualelio.entity.Funny;

/** Jokes: the list opens one, its vote and a comment come back to the list; its GIF pages. */
@RunWith(RobolectricTestRunner.class)
public class JokesTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// Cleared once for the whole class, so both signed-in tests run as user "3" without
		// resetting in between.
		DongManApplication.currentUser = null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView jokes(FunActivity fun) { // the fragment's view sits in the support library's frame
		// Reaches the ListView by two fixed child indexes under R.id.fragment_container, so any
		// change in the fragment's view nesting breaks this lookup.
		return (ListView) ((ViewGroup) ((ViewGroup) fun.findViewById(R.id.fragment_container)).getChildAt(0)).getChildAt(0);
	}

	private static FunnyDetails openJoke(FunActivity fun) throws Exception {
		final ListView list = jokes(fun);
		assertTrue(until(list, () -> list.getChildCount() == 4)); // three jokes and the footer
		// Position 2 is the third row, and the Intent it starts must carry "funny_id" "1".
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent i = shadowOf(fun).getNextStartedActivity();
		assertEquals("1", i.getStringExtra("funny_id"));
		final FunnyDetails d = Robolectric.buildActivity(FunnyDetails.class, i).setup().get();
		// A non-empty love count shows the detail has loaded from the server before callers read
		// its counts.
		assertTrue(until(null, () -> text(d.getWindow().getDecorView(), R.id.love_item_count).length() > 0));
		return d;
	}

	@Test
	public void votedAndCommentedJokeUpdatesTheList() throws Exception {
		signIn("3", "鸣人");
		FunActivity fun = Robolectric.buildActivity(FunActivity.class).setup().get();
		final FunnyDetails d = openJoke(fun);
		assertEquals("0", text(d.getWindow().getDecorView(), R.id.love_item_count));
		d.findViewById(R.id.rl_zan).performClick();
		// The vote count changes from "0" to "1" only after the server answers, hence the poll.
		assertTrue(until(null, () -> "1".equals(text(d.getWindow().getDecorView(), R.id.love_item_count))));

		d.findViewById(R.id.rl_comment).performClick();
		// CommentSend is built from the Intent FunnyDetails started, so it gets the extras the
		// detail passed.
		final CommentSend s = Robolectric.buildActivity(CommentSend.class, shadowOf(d).getNextStartedActivity()).setup().get();
		((EditText) s.findViewById(R.id.comment_content)).setText("猫咪太会了哈哈哈");
		s.findViewById(R.id.comment_send).performClick();
		// CommentSend finishes once the send succeeds; its result code and Intent are then handed
		// to the detail.
		assertTrue(until(null, () -> s.isFinishing()));
		// The original request Intent from getNextStartedActivityForResult lets receiveResult
		// match the request FunnyDetails made.
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("1", text(d.getWindow().getDecorView(), R.id.comment_count));

		d.findViewById(R.id.bt_back).performClick();
		// Back returns the updated Funny as the "funny" extra, and its good_num of 1 carries the
		// vote back to the list.
		assertEquals(1, ((Funny) shadowOf(d).getResultIntent().getSerializableExtra("funny")).getGood_num());
		shadowOf(fun).receiveResult(shadowOf(fun).getNextStartedActivityForResult().intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		ListView list = jokes(fun);
		assertTrue(until(list, () -> true));
		// The row's text combines the returned Funny's good, bad and comment counts.
		assertEquals("好评 1  差评 0  评论 1", text(list.getChildAt(2), R.id.item_count));

		final FunnyDetails again = openJoke(fun); // the server kept both
		final ListView comments = (ListView) again.findViewById(R.id.list_comment);
		assertTrue(until(comments, () -> comments.getAdapter().getCount() == 3)); // the joke, the comment, the footer
		assertEquals("1", text(again.getWindow().getDecorView(), R.id.comment_count));
	}

	@Test
	public void jokeOpenedOfflineTakesACommentTap() throws Exception {
		signIn("3", "鸣人");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Built straight from a "funny_id" extra, since the offline check needs no list; the
		// network was cleared just before.
		FunnyDetails d = Robolectric.buildActivity(FunnyDetails.class, new Intent().putExtra("funny_id", "1")).setup().get();
		d.findViewById(R.id.rl_comment).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void gifPagesEachShowTheirOwnPicture() throws Exception {
		FunnyDetails d = openJoke(Robolectric.buildActivity(FunActivity.class).setup().get());
		d.findViewById(R.id.fun_images).performClick();
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(ImgsGifActivity.class.getName(), i.getComponent().getClassName());
		ImgsGifActivity g = Robolectric.buildActivity(ImgsGifActivity.class, i).setup().get();
		final ViewPager pager = (ViewPager) g.findViewById(R.id.viewpager);
		assertTrue(until(null, () -> {
			// Measure and layout are repeated on every poll because the ViewPager creates and
			// places its page views during these passes, and the test does not run them otherwise.
			pager.measure(0, 0);
			pager.layout(0, 0, 480, 800);
			int shown = 0;
			for (int k = 0; k < pager.getChildCount(); k++)
				if (pager.getChildAt(k).findViewById(R.id.images_gif).getVisibility() == View.VISIBLE) shown++;
			// The poll ends once two created pages show their images_gif view.
			return shown == 2;
		}));
		for (int k = 0; k < pager.getChildCount(); k++)
			assertEquals(View.GONE, pager.getChildAt(k).findViewById(R.id.frame_tip).getVisibility());
	}
}
