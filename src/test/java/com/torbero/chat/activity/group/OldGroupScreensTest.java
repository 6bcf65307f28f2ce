/*
 * Builds GroupDetail, GroupDiscoverListActivity and GroupPickUserActivity under Robolectric with
 * the extras they are started with. StubApiServer is started once for the class. Tests click views
 * and then use starts to check the class and group id of the next activity a screen started, or
 * they read the picker's result. One test stops the server to see that the discover list's loading
 * dialog closes on failure. It restarts the server in a finally block so the remaining tests still
 * have one.
 */
package com.torbero.chat.activity.group;

import static com.torbero.chat.activity.ChatTesting.hx;
import static com.torbero.chat.activity.ChatTesting.row;
import static com.torbero.chat.activity.ChatTesting.signIn;
import static com.torbero.chat.activity.ChatTesting.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.group.AlbumLatestActivity;
import com.torbero.kandongman.group.GroupMember;
import com.torbero.kandongman.group.GroupNoticeListActivity;

/** The old group page, the discover list that opens it, and the follow picker, started with the extras they read. */
@RunWith(RobolectricTestRunner.class)
public class OldGroupScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// currentUser is static, so it is cleared here so that a sign-in does not carry into later
		// test classes.
		DongManApplication.currentUser = null;
	}

	/** The class of the screen a started next, and that it carries the group's server id. */
	static void starts(Activity a, Class<?> c, String key) {
		// Each call takes the next started intent off the shadow's queue, so consecutive calls
		// check starts in click order. The group id extra must be "1", the group every test here
		// opens.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra(key));
	}

	@Test
	public void groupPageShowsItsMembersAndOpensMembersNoticesAndAlbum() throws Exception {
		signIn(3);
		final GroupDetail page = Robolectric.buildActivity(GroupDetail.class,
				new Intent().putExtra("from_group_fragment", true).putExtra("our_group_id", "1")).setup().get();
		final TextView title = (TextView) page.findViewById(R.id.group_title);
		// The title is filled from the server asynchronously, so the test waits for it before
		// reading the owner and the member row.
		assertTrue(until(null, () -> "海风小镇粉丝群".equals(title.getText().toString())));
		assertEquals("小樱", ((TextView) page.findViewById(R.id.owner_name)).getText().toString());
		assertEquals(1, ((LinearLayout) page.findViewById(R.id.layout_users)).getChildCount()); // 鸣人, neither owner nor deputy
		page.findViewById(R.id.member_groups).performClick();
		starts(page, GroupMember.class, "our_group_id");
		page.findViewById(R.id.group_notice).performClick();
		starts(page, GroupNoticeListActivity.class, "our_group_id");
		page.findViewById(R.id.group_photo).performClick();
		// The album screen receives the group id under group_id, while the member and notice
		// screens receive it under our_group_id.
		starts(page, AlbumLatestActivity.class, "group_id");
	}

	@Test
	public void discoverListShowsACategorysGroupsAndOpensOne() throws Exception {
		signIn(2);
		GroupDiscoverListActivity discover = Robolectric.buildActivity(GroupDiscoverListActivity.class,
				new Intent().putExtra("id", "1").putExtra("title", "热门")).setup().get();
		final ListView list = ((PullToRefreshListView) discover.findViewById(R.id.group_list)).getRefreshableView();
		assertTrue(until(list, () -> row(list, "海风小镇粉丝群") != null && row(list, "漫画同好会") != null));
		// The row's own position is passed to performItemClick, so the list's item listener runs
		// as it would for a tap on that row.
		list.performItemClick(row(list, "海风小镇粉丝群"), list.getPositionForView(row(list, "海风小镇粉丝群")), 0);
		starts(discover, GroupDetail.class, "our_group_id");
	}

	@Test
	public void discoverListClosesItsLoadingDialogWhenTheServerIsDown() throws Exception {
		signIn(2);
		// With the server stopped, the list's request fails. The loading dialog shown during setup
		// must still be dismissed.
		StubApiServer.stop();
		try {
			Robolectric.buildActivity(GroupDiscoverListActivity.class, new Intent().putExtra("id", "1").putExtra("title", "热门")).setup();
			// The latest dialog is taken right after setup, while the failing request is still in
			// progress.
			final Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(until(null, () -> !loading.isShowing()));
		} finally {
			// The server is restarted in finally, even if the wait fails, because the class's
			// other tests and the @AfterClass stop expect it to be running.
			StubApiServer.start();
		}
	}

	@Test
	public void pickerListsFollowsAndReturnsThePicked() throws Exception {
		signIn(1);
		// Built with no extras, the picker lists the signed-in user's follows. For user 1 these
		// include 路飞 and 鸣人.
		GroupPickUserActivity picker = Robolectric.buildActivity(GroupPickUserActivity.class).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.pick_user_list);
		assertTrue(until(list, () -> row(list, "路飞") != null && row(list, "鸣人") != null));
		((CheckBox) row(list, "鸣人").findViewById(R.id.picked_user)).performClick();
		picker.findViewById(R.id.bt_commit).performClick();
		ShadowActivity shadow = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The result is RESULT_OK with a String array under newmembers holding exactly hx(3), for
		// the one ticked row.
		assertArrayEquals(new String[] { hx(3) }, shadow.getResultIntent().getStringArrayExtra("newmembers"));
	}
}
