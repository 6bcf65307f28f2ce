/*
 * Robolectric tests cover the follows and fans lists against StubApiServer. followButton opens
 * PersonalActivity for a uid and waits until its manage button shows a follow state. list opens
 * MyAttentionActivity on a channel for the signed-in user and returns the loaded rows. A follow or
 * unfollow made in a test is read back by the screens opened after it.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.rows;
import static com.torbero.kandongman.SocialTesting.signIn;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.entity.User2;

/** Follows and fans lists, and following a user from the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class MyAttentionActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		DongManApplication.currentUser = null;
	}

	private static TextView followButton(String uid) throws Exception {
		Intent i = new Intent().putExtra("uid", uid).putExtra("flag", 1);
		final TextView manage = (TextView) Robolectric.buildActivity(PersonalActivity.class, i).setup().get().findViewById(R.id.personal_manage);
		// Both "关注" and "取消关注" contain "关注", so this returns once either state is shown.
		await(() -> manage.getText().toString().contains("关注"));
		return manage;
	}

	private static List<Object> list(String channel, int listId) throws Exception {
		// Uses the signed-in user's uid, so signIn must have run first.
		Intent i = new Intent().putExtra("channel", channel).putExtra("uid", DongManApplication.currentUser.getUid());
		MyAttentionActivity a = Robolectric.buildActivity(MyAttentionActivity.class, i).setup().get();
		final ListView l = (ListView) a.findViewById(listId);
		await(() -> rows(l.getAdapter()).size() > 0);
		return rows(l.getAdapter());
	}

	@Test
	public void followFromTheProfileAddsToTheFollowList() throws Exception {
		signIn("1", "小樱");
		// User "1" starts with two follows, and "路飞" is the first fan.
		assertEquals(2, list("myattention", R.id.list_attention).size());
		assertEquals("路飞", ((User2) list("fans", R.id.list_attention_my).get(0)).getName());

		final TextView manage = followButton("4");
		assertEquals("关注", manage.getText().toString());
		manage.performClick();
		await(() -> "取消关注".equals(manage.getText().toString()));

		List<Object> follows = list("myattention", R.id.list_attention);
		assertEquals(3, follows.size());
		// The new follow is appended, so it is the third entry, at index 2.
		assertEquals("雏田", ((User2) follows.get(2)).getName());
	}

	@Test
	public void unfollowingTheLastOneShowsSuggestions() throws Exception {
		signIn("2", "路飞");
		final TextView manage = followButton("1");
		// User "2" already follows "1", so the button starts as "取消关注".
		assertEquals("取消关注", manage.getText().toString());
		manage.performClick();
		await(() -> "关注".equals(manage.getText().toString()));

		Intent i = new Intent().putExtra("channel", "myattention").putExtra("uid", "2");
		MyAttentionActivity a = Robolectric.buildActivity(MyAttentionActivity.class, i).setup().get();
		final ViewGroup grid = (ViewGroup) a.findViewById(R.id.layout_user_fouse);
		// With no follows left, the screen fills the layout_user_fouse grid with suggested users.
		await(() -> grid.getChildCount() > 0);
		assertEquals(5, grid.getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_1).getVisibility());
		for (int k = 0; k < 8; k++) a.findViewById(R.id.change).performClick(); // 换一批 steps through the page of 40
		// Every page of suggestions keeps five tiles, so paging never shrinks the grid.
		assertEquals(5, grid.getChildCount());
	}
}
