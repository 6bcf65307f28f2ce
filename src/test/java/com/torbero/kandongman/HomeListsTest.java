/*
 * Robolectric tests drive the home feed's list screens against a StubApiServer that starts once
 * for the class and stops after it. Each test builds an activity and polls with
 * SocialTesting.await until the server's rows reach the views. It then clicks a row or tile and
 * checks the Intent the screen started, reading it from the shadow instead of running it. The
 * coser test goes on to build the album from that Intent, then pages through it and downloads an
 * image. The look-around test signs in through SocialTesting.signIn and clears
 * DongManApplication.currentUser at its end.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.CoserInfo;
import com.torbero.entity.Sheet;
import com.torbero.entity.VideoItem2;

/** The home feed's "more" screens: cosers and a coser's album, a channel's and the hot videos, the timetable, the hot sheets. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// A single server instance is shared by all tests in this class.
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	/**
	 * Depth-first search for the view whose R.id.itemObj tag is a CoserInfo with the given name. A
	 * view is checked before its children, so the tagged tile is returned rather than something
	 * inside it. Null means no bound item carries that name yet.
	 */
	static View findCoser(View v, String name) {
		Object tag = v.getTag(R.id.itemObj);
		if (tag instanceof CoserInfo && name.equals(((CoserInfo) tag).getName())) return v;
		// Only ViewGroups are descended into; a leaf without a matching tag ends that branch.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findCoser(((ViewGroup) v).getChildAt(i), name);
				if (f != null) return f;
			}
		return null;
	}

	@Test
	public void coserTileOpensTheCosersImages() throws Exception {
		final CosersActivity cosers = Robolectric.buildActivity(CosersActivity.class).setup().get();
		final View root = cosers.findViewById(R.id.waterfall_rec);
		// The waterfall fills asynchronously from the stub server, so the test polls until that
		// coser's tile exists instead of looking once.
		await(() -> findCoser(root, "路飞COS") != null);
		View tile = findCoser(root, "路飞COS");
		final TextView likes = (TextView) tile.findViewById(R.id.item_count);
		assertEquals("0", likes.getText().toString());
		tile.findViewById(R.id.item_love).performClick(); // an unknown device: this like registers it instead
		// The first click's only visible effect is the "is_user_created" flag in
		// "preferences_is_first". Waiting on it makes the registration complete before the second
		// click, which is the like expected to move the count from "0" to "1".
		await(() -> cosers.getSharedPreferences("preferences_is_first", Context.MODE_PRIVATE).getBoolean("is_user_created", false));
		// The count is still "0" after the registering click, which shows that click was not
		// counted as a like.
		assertEquals("0", likes.getText().toString());
		tile.findViewById(R.id.item_love).performClick();
		await(() -> "1".equals(likes.getText().toString()));
		assertEquals("1", likes.getText().toString());

		// A click on the tile itself, not its love button, starts the album. Its Intent is fed to
		// a freshly built CoserImgsActivity below.
		tile.performClick();
		Intent next = shadowOf(cosers).getNextStartedActivity();
		assertEquals(CoserImgsActivity.class.getName(), next.getComponent().getClassName());

		final CoserImgsActivity album = Robolectric.buildActivity(CoserImgsActivity.class, next).setup().get();
		final TextView title = (TextView) album.findViewById(R.id.txt_title);
		// The title is the coser's name plus "page/total", so "路飞COS 1/3" is page one of three
		// images.
		await(() -> "路飞COS 1/3".equals(title.getText().toString()));
		assertEquals("路飞COS 1/3", title.getText().toString());
		assertEquals("草帽一伙", ((TextView) album.findViewById(R.id.text_desc)).getText().toString());
		final ViewPager pager = (ViewPager) album.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1, false); // near its end the album runs on into the next coser
		// Moving to index 1 of 3 makes the album append the next coser's three images, so the
		// count goes from 3 to 6.
		await(() -> pager.getAdapter().getCount() == 6);
		// Index 3 is the first appended page, so the title switches to the second coser with its
		// own "1/3" numbering.
		pager.setCurrentItem(3, false);
		assertEquals("雏田COS 1/3", title.getText().toString());
		// The file is looked for in the directory unnamed.FileUtil.getLocalDir returns for
		// "/DongMan/我的截图/"; the test only requires it to be non-empty.
		final java.io.File saved = new java.io.File(unnamed.FileUtil.getLocalDir("/DongMan/我的截图/"), "3_4.jpg");
		await(() -> { // tapped again until the page's image has arrived
			album.findViewById(R.id.layout_download).performClick();
			return saved.length() > 0;
		});
		assertTrue(saved.length() > 0);
	}

	/**
	 * Shared check for both video list screens. It waits for rows in the PullToRefreshListView's
	 * inner ListView, clicks the first data row and expects VideoDetailActivity to start with that
	 * row's id under "id".
	 */
	static void opensVideoOfRow(Activity screen, int listId) throws Exception {
		final ListView list = ((PullToRefreshListView) screen.findViewById(listId)).getRefreshableView();
		// Items are read through SocialTesting.rows; polling on their count waits for the
		// asynchronous first page.
		await(() -> rows(list.getAdapter()).size() > 0);
		List<Object> shown = rows(list.getAdapter());
		assertTrue(shown.size() > 0);
		VideoItem2 first = (VideoItem2) shown.get(0);
		assertNotNull(first.getName());
		list.performItemClick(null, 1, 1); // row 0 is the list's header
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
		// Position 1 of the ListView corresponds to element 0 of rows(...), so the expected id is
		// first.getId().
		assertEquals(first.getId(), next.getStringExtra("id"));
	}

	@Test
	public void channelAndHotListsOpenTheirVideos() throws Exception {
		ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class,
				new Intent().putExtra("channelName", "热血").putExtra("channelId", "1")).setup().get();
		// The title is asserted without waiting, so it is set during setup from the "channelName"
		// extra.
		assertEquals("热血", ((TextView) channel.findViewById(R.id.channelName)).getText().toString());
		opensVideoOfRow(channel, R.id.group_channel_listview);

		// RecVideoActivity takes no extras and has its own list id, but the same row-to-detail
		// check applies.
		opensVideoOfRow(Robolectric.buildActivity(RecVideoActivity.class).setup().get(), R.id.group_animation_listview);
	}

	@Test
	public void timetableOpensADaysVideo() throws Exception {
		VideoTimeline timeline = Robolectric.buildActivity(VideoTimeline.class).setup().get();
		final ViewGroup days = (ViewGroup) timeline.findViewById(R.id.layout_list_new);
		// The timetable adds one child per day to layout_list_new. Waiting for all 7 keeps the
		// test from clicking into a partly built week.
		await(() -> days.getChildCount() == 7);
		((GridView) days.getChildAt(0).findViewById(R.id.list_data)).performItemClick(null, 0, 0); // Saturday's, shown first
		assertEquals("1", shadowOf(timeline).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void hotSheetsShowAndOpenTheirSheet() throws Exception {
		RecommondPiandanActivity sheets = Robolectric.buildActivity(RecommondPiandanActivity.class).setup().get();
		final GridView grid = ((PullToRefreshGridView) sheets.findViewById(R.id.rec_piandan_grid)).getRefreshableView();
		await(() -> grid.getAdapter().getCount() > 0);
		Sheet first = (Sheet) grid.getAdapter().getItem(0);
		// getView(0, null, grid) inflates a fresh row from the adapter, so the name check does not
		// depend on the grid having laid out children.
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals(first.getName(), ((TextView) row.findViewById(R.id.tv_item_recommondpiandan_name)).getText().toString());
		grid.performItemClick(row, 0, 0);
		// The sheet screen passes its id under "sheet_id", not the "id" extra the video screens
		// use.
		assertEquals(first.getId(), shadowOf(sheets).getNextStartedActivity().getStringExtra("sheet_id"));
	}

	@Test
	public void recommendedWorkOpensItsPageAndLookAroundItsGroup() throws Exception {
		RecContentActivity works = Robolectric.buildActivity(RecContentActivity.class).setup().get();
		final GridView grid = ((PullToRefreshGridView) works.findViewById(R.id.content_gridview)).getRefreshableView();
		// The adapter may still be null when polling starts; checking it first keeps getCount from
		// being called on null.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		grid.performItemClick(null, 0, 0);
		Intent page = shadowOf(works).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		// Only the "a=cartoonInfo" part of the URL is checked.
		assertTrue(page.getStringExtra("url").contains("a=cartoonInfo"));

		// Look-around is opened signed in as user "3"; the test clears
		// DongManApplication.currentUser at its end.
		SocialTesting.signIn("3", "鸣人");
		LookAroundActivity around = Robolectric.buildActivity(LookAroundActivity.class).setup().get();
		final ListView groups = ((PullToRefreshListView) around.findViewById(R.id.prlv_lookaround)).getRefreshableView();
		await(() -> rows(groups.getAdapter()).size() > 0);
		groups.performItemClick(null, 1, 1);
		Intent group = shadowOf(around).getNextStartedActivity();
		// Either of two activity classes is accepted, but whichever opens must receive a non-empty
		// "our_group_id".
		assertTrue(group.getComponent().getClassName().matches(".*\\.(GroupDetailNotIn|GroupManageActivity)"));
		assertTrue(group.getStringExtra("our_group_id").length() > 0);
		// Reset here because this class has no @After that clears the signed-in user.
		DongManApplication.currentUser = null;
	}

	@Test
	public void lookAroundsLastRowTappedOpensNothing() throws Exception {
		LookAroundActivity around = Robolectric.buildActivity(LookAroundActivity.class).setup().get();
		final ListView groups = ((PullToRefreshListView) around.findViewById(R.id.prlv_lookaround)).getRefreshableView();
		await(() -> rows(groups.getAdapter()).size() > 0);
		// getCount includes header and footer views, so count minus one is the footer's position.
		int footer = groups.getCount() - 1; // "没有更多了" below the last group
		groups.performItemClick(null, footer, footer);
		// A null from getNextStartedActivity means the click started no activity.
		assertNull(shadowOf(around).getNextStartedActivity());
	}
}
