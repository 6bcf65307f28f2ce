/*
 * Robolectric tests of PersonalActivity and the screens it leads to, against StubApiServer with
 * the signed-in user cleared after each test. profile builds the screen from uid, flag and index
 * extras and waits for its title to load. commentList finds the comments tab's list by walking the
 * view tree, and open taps time-line rows by type. Results of child screens are handed back by
 * hand with receiveResult, and tests that stop the server restart it in finally. Some tests
 * destroy their screen at the end so that state shared across profile screens does not leak into
 * the next test.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.rows;
import static com.torbero.kandongman.SocialTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;
import unnamed.AppConstants2;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Comment;
import com.torbero.entity.NewsItem;

/** The profile screen: its settings screen and binding a phone there, the sheets it lists and its comments tab. */
@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@After
	public void logOut() {
		DongManApplication.currentUser = null;
	}

	/**
	 * The uid, flag and index go in unchanged as extras. The method returns only once
	 * personal_title has text, which marks the profile as loaded.
	 */
	private static PersonalActivity profile(String uid, int flag, int index) throws Exception {
		Intent i = new Intent().putExtra("uid", uid).putExtra("flag", flag).putExtra("index", index);
		final PersonalActivity p = Robolectric.buildActivity(PersonalActivity.class, i).setup().get();
		await(() -> ((TextView) p.findViewById(R.id.personal_title)).length() > 0);
		return p;
	}

	private static String title(PersonalActivity p) {
		return ((TextView) p.findViewById(R.id.personal_title)).getText().toString();
	}

	@Test
	public void settingsEditTheProfileShownBack() throws Exception {
		signIn("1", "小樱");
		final PersonalActivity p = profile("1", 2, 0);
		// Once loaded, the title shows the signed-in user's name.
		assertEquals("小樱", title(p));

		p.findViewById(R.id.personal_manage).performClick();
		Intent open = shadowOf(p).getNextStartedActivity();
		// On one's own profile, personal_manage starts the settings screen.
		assertEquals(PersonalSettingActivity.class.getName(), open.getComponent().getClassName());
		final PersonalSettingActivity s = Robolectric.buildActivity(PersonalSettingActivity.class, open).setup().get();
		assertEquals("小樱", ((EditText) s.findViewById(R.id.personal_name)).getText().toString());
		((EditText) s.findViewById(R.id.personal_name)).setText("樱酱");
		((EditText) s.findViewById(R.id.personal_summary)).setText("封印解除");
		s.findViewById(R.id.bt_commit).performClick();
		await(() -> s.isFinishing());
		// Committing stores the new name in DongManApplication.currentUser before the settings
		// screen finishes.
		assertEquals("樱酱", DongManApplication.currentUser.getName());

		shadowOf(p).receiveResult(open, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		// Handing the settings result back makes the profile reload, after which both the title
		// and the summary show the new values.
		await(() -> "樱酱".equals(title(p)));
		assertEquals("樱酱", title(p));
		assertEquals("封印解除", ((TextView) p.findViewById(R.id.user_content)).getText().toString());
	}

	@Test
	public void settingsBindAPhone() throws Exception {
		signIn("1", "小樱");
		// Opened with no intent, the settings screen works from the signed-in user.
		PersonalSettingActivity s = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
		s.findViewById(R.id.bund_phone).performClick();
		final BundPhone b = Robolectric.buildActivity(BundPhone.class, shadowOf(s).getNextStartedActivity()).setup().get();
		EditText phone = (EditText) b.findViewById(R.id.editText_phone);
		assertTrue(phone.isShown());
		final TextView tip = (TextView) b.findViewById(R.id.phone_yzm_ts);
		phone.setText("13800000001"); // the user's own number
		b.findViewById(R.id.get_yzm).performClick();
		// The tip is filled only after the server answers, so the test waits for it.
		await(() -> tip.length() > 0);
		assertEquals("已经绑定手机号", tip.getText().toString());
		phone.setText("13800000002"); // another user's number
		b.findViewById(R.id.get_yzm).performClick();
		// The wait is for the tip to move off the previous message before the second answer is
		// read.
		await(() -> !"已经绑定手机号".equals(tip.getText().toString()));
		assertEquals("手机号已经被绑定", tip.getText().toString());
		phone.setText("13900005678");
		// The same code set in this property is typed into the code field below, and the property
		// is cleared once the request has answered.
		System.setProperty("stubapi.smscode", "135790");
		b.findViewById(R.id.get_yzm).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		System.clearProperty("stubapi.smscode");
		((EditText) b.findViewById(R.id.phone_yzm)).setText("135790");
		b.findViewById(R.id.tv_bund_2).performClick();
		// Submitting with that code binds the phone, and the screen finishes with a success toast.
		await(() -> b.isFinishing());
		assertEquals("恭喜您，绑定手机成功", ShadowToast.getTextOfLatestToast());
		// The screen BundPhone starts next is a settings screen, which shows the new number; the
		// saved user read back through initSavedUser has it too.
		PersonalSettingActivity back = Robolectric.buildActivity(PersonalSettingActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
		assertEquals("13900005678", ((TextView) back.findViewById(R.id.tv_phone)).getText().toString());
		assertEquals("13900005678", DongManApplication.getInstance().initSavedUser().getPhone());
	}

	@Test
	public void newSheetShowsInTheOwnersTimeline() throws Exception {
		signIn("2", "路飞");
		Intent i = new Intent().putExtra("flag", 0);
		final EditSheetAcitivity e = Robolectric.buildActivity(EditSheetAcitivity.class, i).setup().get();
		((EditText) e.findViewById(R.id.et_editsheet_name)).setText("伙伴们的番");
		((EditText) e.findViewById(R.id.et_editsheet_description)).setText("一起出航");
		// Saving with flag 0 and no sheet given creates a sheet, so the user's sheet count becomes
		// 1.
		e.findViewById(R.id.btn_editsheet_ok).performClick();
		await(() -> e.isFinishing());
		assertEquals("1", DongManApplication.currentUser.getSheet_num());
		// Each request to the create-sheet URL with uid 2 adds one more sheet on the server
		// without going through the app.
		for (int k = 0; k < 4; k++) // eleven items in all: the time line takes two pages
			new java.net.URL(AppConstants2.CREATE_VIDEO_SHEET_API_URL + "&uid=2&name=" + k).openStream().close();

		final PersonalActivity p = profile("2", 2, 1); // as the me panel's 片单 opens it: on the time line
		// Although the index is 1, the pager is on page 0, the time line.
		assertEquals(0, ((ViewPager) p.findViewById(R.id.personal_viewPager)).getCurrentItem());
		PullToRefreshListView pull = (PullToRefreshListView) p.findViewById(R.id.time_line_listview);
		final ListView list = pull.getRefreshableView();
		// The first page holds ten rows; the eleventh comes only with the next page.
		await(() -> rows(list.getAdapter()).size() == 10);
		// The scroll callbacks are called directly with the last visible item at the end of the
		// list and the state idle, which asks for the next page.
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> rows(list.getAdapter()).size() == 11);
		assertEquals(11, rows(list.getAdapter()).size());
		View row = null, group = null; // the feed row of the new sheet: type 2, its intro on the second layout's first line
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			Object o = list.getAdapter().getItem(k);
			// The loop does not stop at a match, so row and group each end up with the last
			// matching item's view.
			if (o instanceof NewsItem && "伙伴们的番".equals(((NewsItem) o).getTitle())) row = list.getAdapter().getView(k, null, list);
			if (o instanceof NewsItem && "4".equals(((NewsItem) o).getType())) group = list.getAdapter().getView(k, null, list);
		}
		// a group's first line is its name, the title a non-member's group page shows
		assertEquals(((TextView) group.findViewById(R.id.item_title)).getText().toString(), ((TextView) group.findViewById(R.id.item_desc_three_one)).getText().toString());
		assertEquals("伙伴们的番", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		assertEquals("一起出航", ((TextView) row.findViewById(R.id.item_desc_two_one)).getText().toString());
		// The item time is formatted as year-month-day followed by hours and minutes.
		assertTrue(((TextView) row.findViewById(R.id.item_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_two).getVisibility());
		// a tap opens each kind's own target: the commented video, the coser, the group, the followed user
		assertEquals("1", open(p, list, "1").getStringExtra("id"));
		assertEquals("2", open(p, list, "3").getStringExtra("coserId"));
		assertEquals("1", open(p, list, "4").getStringExtra("our_group_id"));
		assertEquals("1", open(p, list, "5").getStringExtra("uid"));
	}

	@Test
	public void followTappedWithTheServerDownEndsItsLoading() throws Exception {
		signIn("1", "小樱");
		// On uid 4's profile, personal_manage reads 关注 and acts as the follow button for signed-in
		// user 1.
		final TextView manage = (TextView) profile("4", 1, 0).findViewById(R.id.personal_manage);
		await(() -> "关注".equals(manage.getText().toString()));
		// The server is stopped before the tap so that the follow request fails.
		StubApiServer.stop();
		try {
			manage.performClick();
			final Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			await(() -> !loading.isShowing());
			assertFalse(loading.isShowing());
			// The loading dialog shown on the tap must close once the request fails, and the
			// button still reads 关注.
			assertEquals("关注", manage.getText().toString());
		} finally {
			StubApiServer.start();
		}
	}

	/** Taps the first time-line row of a type; gives the screen it opens. */
	private static Intent open(PersonalActivity p, ListView list, String type) {
		// Checks every adapter position, headers included, and taps the first NewsItem of the
		// given type.
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			Object o = list.getAdapter().getItem(k);
			if (o instanceof NewsItem && type.equals(((NewsItem) o).getType())) {
				list.performItemClick(null, k, 0);
				// Returns the intent the tap started, or null if it started none.
				return shadowOf(p).getNextStartedActivity();
			}
		}
		// Null here means no row of that type is in the list.
		return null;
	}

	/** The list of the comments tab (both tabs' lists share one id): the one whose rows are comments. */
	private static ListView commentList(View v) {
		if (v instanceof PullToRefreshListView) {
			ListView l = ((PullToRefreshListView) v).getRefreshableView();
			// A pull-to-refresh list counts only if its first data row is a Comment, which skips
			// the other tab's list that shares the id.
			if (!rows(l.getAdapter()).isEmpty() && rows(l.getAdapter()).get(0) instanceof Comment) return l;
		}
		// Otherwise the search goes depth first through the children and returns the first match.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = commentList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		// Stays null until the comments have loaded, which the tests use as their wait condition.
		return null;
	}

	@Test
	public void commentsTabListsAndDeletesTheUsersComments() throws Exception {
		signIn("3", "鸣人");
		final PersonalActivity p = profile("3", 2, 0);
		// The strip's first child holds the tab views, and child 1 of it is the comments tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) p.findViewById(R.id.personal_slidingStrip)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		await(() -> commentList(p.getWindow().getDecorView()) != null);
		final ListView list = commentList(p.getWindow().getDecorView());
		// User 3 has three comments; the first is checked by its content.
		assertEquals(3, rows(list.getAdapter()).size());
		assertEquals("片单收藏了，都是好番", ((Comment) rows(list.getAdapter()).get(0)).getContent());

		p.findViewById(R.id.personal_manage).performClick();
		// Tapping manage and then clear puts the list into selection mode, which shows the
		// selector on each row.
		p.findViewById(R.id.personal_clear).performClick();
		// The row is built from the wrapped adapter, so index 0 is the first comment whatever
		// headers the list adds.
		View select = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list)
				.findViewById(R.id.view_item_selected);
		assertEquals(View.VISIBLE, select.getVisibility());
		select.performClick();
		p.findViewById(R.id.ll_group_clear).performClick();
		// Selecting the first comment and confirming sends the deletion; the list reloads with two
		// comments, and the former second is now first.
		p.findViewById(R.id.bt_clear_commit).performClick();
		await(() -> rows(list.getAdapter()).size() == 2);
		assertEquals("魔法学院的设定很有趣", ((Comment) rows(list.getAdapter()).get(0)).getContent());
	}

	@Test
	public void tappingACommentOnAComicKeepsTheCommentsTab() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as on a phone: an intent no screen takes throws
		signIn("3", "鸣人");
		ActivityController<PersonalActivity> screen = Robolectric.buildActivity(PersonalActivity.class, new Intent().putExtra("uid", "3").putExtra("flag", 2)).setup();
		final PersonalActivity p = screen.get();
		((ViewGroup) ((ViewGroup) p.findViewById(R.id.personal_slidingStrip)).getChildAt(0)).getChildAt(1).performClick();
		await(() -> commentList(p.getWindow().getDecorView()) != null);
		ListView list = commentList(p.getWindow().getDecorView());
		// Starts left over from setup are cleared, so the assertion sees only what the comment
		// taps start.
		shadowOf(p).clearNextStartedActivities();
		// Every row whose module is book is tapped, across the whole list count including headers.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Comment && "book".equals(((Comment) list.getItemAtPosition(i)).getModule())) list.performItemClick(null, i, i);
		// No activity starts for a comment on a comic, so the screen stays on the comments tab.
		assertNull(shadowOf(p).getNextStartedActivity());
		screen.pause().stop().destroy(); // left as a user leaves it
	}

	@Test
	public void commentsTabOpensAfterTheScreenIsRecreated() throws Exception {
		signIn("1", "小樱");
		Intent i = new Intent().putExtra("uid", "1").putExtra("flag", 2);
		ActivityController<PersonalActivity> c = Robolectric.buildActivity(PersonalActivity.class, i).setup().recreate(); // as after a rotation
		final PersonalActivity p = c.get();
		// The tabs are looked up again on the recreated screen, since the controller now holds a
		// new activity.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) p.findViewById(R.id.personal_slidingStrip)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		await(() -> commentList(p.getWindow().getDecorView()) != null);
		assertTrue(commentList(p.getWindow().getDecorView()) != null);
		c.pause().stop().destroy(); // its first-load flags are shared by every profile screen
	}

	@Test
	public void commentsTabWithTheServerDownEndsItsLoading() throws Exception {
		signIn("3", "鸣人");
		// as the main menu's 我的评论 opens it: straight on the comments tab
		ActivityController<PersonalActivity> mine = Robolectric.buildActivity(PersonalActivity.class, new Intent().putExtra("uid", "3").putExtra("flag", 2).putExtra("index", 2)).setup();
		final PersonalActivity p = mine.get();
		// No tab tap is needed: with index 2 the screen opens on the comments tab, so the list
		// loads at setup.
		await(() -> commentList(p.getWindow().getDecorView()) != null);
		ListView list = commentList(p.getWindow().getDecorView());
		p.findViewById(R.id.personal_manage).performClick();
		p.findViewById(R.id.personal_clear).performClick();
		((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list).findViewById(R.id.view_item_selected).performClick();
		// The server is stopped only after the selection, so only the delete request fails.
		p.findViewById(R.id.ll_group_clear).performClick();
		StubApiServer.stop();
		try {
			p.findViewById(R.id.bt_clear_commit).performClick();
			final Dialog deleting = ShadowDialog.getLatestDialog();
			assertTrue(deleting.isShowing());
			await(() -> !deleting.isShowing());
			// The deleting dialog must close when the request fails.
			assertFalse(deleting.isShowing());
		} finally {
			mine.pause().stop().destroy(); // so the next profile screen loads its comments on the first tap
			StubApiServer.start();
		}
		// A second profile screen opens after the first one was destroyed; its comments tab is
		// then tapped with the server down, to check the load failure path.
		ActivityController<PersonalActivity> other = Robolectric.buildActivity(PersonalActivity.class, new Intent().putExtra("uid", "3").putExtra("flag", 2)).setup();
		final PersonalActivity q = other.get();
		// Its title loads while the server is still up, so only the tab's comment load meets the
		// stopped server.
		await(() -> ((TextView) q.findViewById(R.id.personal_title)).length() > 0);
		StubApiServer.stop();
		try {
			((ViewGroup) ((ViewGroup) q.findViewById(R.id.personal_slidingStrip)).getChildAt(0)).getChildAt(1).performClick();
			final Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			await(() -> !loading.isShowing());
			// The loading dialog must close once the comment load fails.
			assertFalse(loading.isShowing());
		} finally {
			other.pause().stop().destroy();
			StubApiServer.start();
		}
	}
}
