/*
 * Robolectric tests of the older social screens, run against StubApiServer and signed in through
 * SocialTesting.signIn, with the sign-in cleared only once after the class. Another user's profile
 * page is loaded, followed and reopened to show that the follow holds on the server. The own home
 * page is edited through the settings screen, with its result handed back. A user card leads into
 * its follow list, and a label page and a user search list users. Two tests take away the network
 * or the server to check that the screen ends its loading or starts nothing, and restore it in
 * finally.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.rows;
import static com.torbero.kandongman.SocialTesting.signIn;
import static com.torbero.kandongman.SocialTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.chat.activity.ChatActivity;
import com.torbero.entity.User2;

/** The older profile pages, follow lists, label users and user search, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OlderSocialScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		DongManApplication.currentUser = null;
	}

	/**
	 * Builds the screen for an intent, runs it through setup and returns it.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent extras) {
		return Robolectric.buildActivity(screen, extras).setup().get();
	}

	@Test
	public void otherPageShowsTheProfileAndFollows() throws Exception {
		signIn("2", "路飞");
		final OtherPage page = open(OtherPage.class, new Intent().putExtra("uid", "4"));
		// The profile comes from a server load, and the name appearing marks that the load is
		// done.
		await(() -> "雏田".equals(text(page, R.id.item_name)));
		assertEquals("粉丝:1", text(page, R.id.fans));
		// The button reads 关注 because user 2 does not yet follow user 4.
		assertEquals("关注", text(page, R.id.go_chates));
		ViewGroup labels = (ViewGroup) page.findViewById(R.id.container_labels_video);
		// Child 1 of the labels container is checked; child 0 is not asserted.
		assertEquals("恋爱", ((TextView) labels.getChildAt(1)).getText().toString());

		page.findViewById(R.id.go_chates).performClick();
		// Once the server answers the follow, the same button flips to 取消关注.
		await(() -> "取消关注".equals(text(page, R.id.go_chates)));
		// A second page for the same user loads the follow state afresh, so the follow must have
		// been kept by the server.
		final OtherPage again = open(OtherPage.class, new Intent().putExtra("uid", "4"));
		await(() -> "雏田".equals(text(again, R.id.item_name)));
		assertEquals("取消关注", text(again, R.id.go_chates));
		again.findViewById(R.id.go_chat).performClick();
		Intent chat = shadowOf(again).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat opens with the chat user id the page holds for uid 4.
		assertEquals("kdm_u000000000000000000000000004", chat.getStringExtra("userId"));
	}

	@Test
	public void otherPageOpenedOfflineKeepsRunningOnAChatTap() throws Exception {
		signIn("2", "路飞");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so the finally block can put it back; setting a null network
		// info makes the page see no connection.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			OtherPage page = open(OtherPage.class, new Intent().putExtra("uid", "4"));
			page.findViewById(R.id.go_chat).performClick();
			// With no connection, the chat tap starts no activity and the screen keeps running.
			assertEquals(null, shadowOf(page).getNextStartedActivity());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	@Test
	public void myHomePageShowsTheOwnProfile() throws Exception {
		signIn("1", "小樱").setBirthday("1991-01-11"); // as the login answer leaves it, which the edit sends back
		final MyHomePage page = open(MyHomePage.class, new Intent().putExtra("uid", "1"));
		await(() -> "小樱".equals(text(page, R.id.item_name)));
		// For this user the completeness shows 100% and the favourites count shows 2.
		assertEquals("100%", text(page, R.id.process));
		assertEquals("2", text(page, R.id.tv_fav));
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.container_labels_video)).getChildCount());

		page.findViewById(R.id.bt_menu).performClick(); // edit the profile, save, and the page reloads
		Intent edit = shadowOf(page).getNextStartedActivity();
		final PersonalSettingActivity s = open(PersonalSettingActivity.class, edit);
		((EditText) s.findViewById(R.id.personal_summary)).setText("新的签名");
		s.findViewById(R.id.bt_commit).performClick();
		await(() -> s.isFinishing());
		// The edit screen's result is handed back by hand, which makes the home page load the
		// profile again.
		shadowOf(page).receiveResult(edit, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		await(() -> "新的签名".equals(text(page, R.id.item_sign)));
		assertEquals("新的签名", text(page, R.id.item_sign));
		// The page stays open after reloading.
		assertFalse(page.isFinishing());
	}

	@Test
	public void userCardShowsFavouritesFollowsAndSex() throws Exception {
		signIn("1", "小樱");
		final MyAttentionDetailActivity card = open(MyAttentionDetailActivity.class, new Intent().putExtra("uid", "3"));
		await(() -> "鸣人".equals(text(card, R.id.item_name)));
		// User 3's card shows one favourite, three follows, the male sex icon and no comment
		// section.
		assertEquals(1, ((GridView) card.findViewById(R.id.grid_fav)).getAdapter().getCount());
		assertEquals(3, ((GridView) card.findViewById(R.id.grid_attention)).getAdapter().getCount());
		assertEquals(R.drawable.us_male, shadowOf(((ImageView) card.findViewById(R.id.item_sex)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, card.findViewById(R.id.show_comment).getVisibility());

		card.findViewById(R.id.layout_attention_title).performClick();
		Intent follows = shadowOf(card).getNextStartedActivity();
		UserAttentionActivity list = open(UserAttentionActivity.class, follows);
		ListView rows = (ListView) list.findViewById(R.id.list_attention);
		assertEquals("路飞", ((User2) rows.getAdapter().getItem(1)).getName());
		// Row 1 of the follow list, 路飞, opens the page of uid 2.
		shadowOf(rows).performItemClick(1);
		assertEquals("2", shadowOf(list).getNextStartedActivity().getStringExtra("uid"));
	}

	@Test
	public void backFromTheCardOfAnUnknownUserReportsNoUnfollow() throws Exception {
		signIn("1", "小樱");
		MyAttentionDetailActivity card = open(MyAttentionDetailActivity.class, new Intent().putExtra("uid", "999"));
		await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the stand-in answers {"error":"1"}
		card.findViewById(R.id.bt_back).performClick();
		assertTrue(card.isFinishing());
		// Back from an unknown user's card finishes with result code 0 and no intent, so nothing
		// tells the caller that an unfollow happened.
		assertEquals(0, shadowOf(card).getResultCode());
		assertEquals(null, shadowOf(card).getResultIntent());
	}

	@Test
	public void labelPageListsTheUsersWithThatLabel() throws Exception {
		final LabelAttentionActivity page = open(LabelAttentionActivity.class, new Intent().putExtra("label_name", "治愈"));
		final ListView list = (ListView) page.findViewById(R.id.list_label_attention);
		// The adapter is set only once the label's users have loaded.
		await(() -> list.getAdapter() != null);
		ArrayList<String> names = new ArrayList<String>();
		for (Object u : rows(list.getAdapter())) names.add(((User2) u).getName());
		// The names are compared in list order.
		assertEquals("[路飞, 鸣人, 卡卡西]", names.toString());
	}

	@Test
	public void labelPageWithTheServerDownEndsItsLoadingAndSaysThereIsNoNetwork() throws Exception {
		// The server is stopped to test the failure path and restarted in finally, because the
		// tests that follow need it.
		StubApiServer.stop();
		try {
			open(LabelAttentionActivity.class, new Intent().putExtra("label_name", "治愈"));
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// The toast shows the no_network string when the request fails.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		} finally {
			StubApiServer.start();
		}
	}

	@Test
	public void userSearchFindsByNickname() throws Exception {
		final SearchUsers search = open(SearchUsers.class, new Intent());
		final ViewGroup recommended = (ViewGroup) search.findViewById(R.id.linear_taste);
		// Four recommended users fill linear_taste before the search text is typed.
		await(() -> recommended.getChildCount() == 4);
		((EditText) search.findViewById(R.id.et_search_input)).setText("鸣");
		search.findViewById(R.id.tv_search).performClick();
		final ListView list = (ListView) search.findViewById(R.id.list_search_user);
		// The search runs on the tap of tv_search, and its result list fills after the server
		// answers.
		await(() -> rows(list.getAdapter()).size() > 0);
		assertEquals("鸣人", ((User2) rows(list.getAdapter()).get(0)).getName());
	}
}
