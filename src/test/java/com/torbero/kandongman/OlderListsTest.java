/*
 * Robolectric tests of the older version's list screens against StubApiServer, which is started
 * once for the class, with the signed-in user cleared after each test. Each test opens a screen
 * with its intent extras and waits for the rows loaded from the server through SocialTesting.await
 * and rows. It then taps an item and reads the started intent through next, to check which screen
 * or URL opens and which extras it carries. The event test also hands the detail screen's result
 * back to the list host, so that the count shown in the list can be compared.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.rows;
import static com.torbero.kandongman.SocialTesting.signIn;
import static com.torbero.kandongman.SocialTesting.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.qualelio.entity.RecommendApp;
import com.qualelio.fragment.RecAppsFragment;
import com.torbero.chat.activity.SingleChat;
import com.torbero.entity.Cartoon;

/** The older version's lists: ranks, events and their wish, cosers, 追番, recommended apps, the test user list. */
@RunWith(RobolectricTestRunner.class)
public class OlderListsTest {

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
	 * Takes the next intent the activity started off its queue, so successive calls see successive
	 * starts.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void rankScreensOpenTheirVideos() throws Exception {
		Intent i = new Intent().putExtra("position", 1).putExtra("id", "1").putExtra("title", "热播榜");
		final RankDetailActivity rank = Robolectric.buildActivity(RankDetailActivity.class, i).setup().get();
		// The rank title is filled in only after the load, so a non-empty title marks the data as
		// arrived.
		await(() -> text(rank, R.id.rank_title).length() > 0);
		assertEquals("星之旅人", text(rank, R.id.rank_title));
		assertEquals("热播榜", text(rank, R.id.rank_type));
		GridView grid = (GridView) rank.findViewById(R.id.rank_gridView);
		assertEquals(3, grid.getAdapter().getCount());
		// performItemClick with a null view calls the grid's item listener directly, so the grid
		// needs no layout first.
		grid.performItemClick(null, 0, 0);
		// Position 0 of this rank opens the video with id "4".
		assertEquals("4", next(rank).getStringExtra("id"));

		ArrayList<Cartoon> people = new ArrayList<Cartoon>();
		for (String id : new String[]{"2", "5"}) {
			Cartoon c = new Cartoon();
			c.setCartoon_id(id);
			c.setName("番" + id);
			people.add(c);
		}
		// AnimRankDetail gets its series through the people_list extra, and its title shows the
		// first of them, 番2.
		i = new Intent().putExtra("position", 2).putExtra("type_name", "新番榜").putExtra("people_list", people);
		AnimRankDetail handed = Robolectric.buildActivity(AnimRankDetail.class, i).setup().get();
		assertEquals("番2", text(handed, R.id.rank_title));
		handed.findViewById(R.id.rank_cover).performClick();
		Intent video = next(handed);
		assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
		// The cover opens the detail of the shown series under its cartoon id.
		assertEquals("2", video.getStringExtra("id"));
	}

	@Test
	public void eventWishIsCountedAndShownInTheList() throws Exception {
		signIn("3", "鸣人");
		ExhibitionActivity host = Robolectric.buildActivity(ExhibitionActivity.class).setup().get();
		final ListView list = (ListView) host.findViewById(R.id.list_items);
		// The host's list is filled with two events from the server.
		await(() -> rows(list.getAdapter()).size() == 2);
		list.performItemClick(null, 0, 0);
		Intent open = next(host);
		final AnimActionDetailActivity detail = Robolectric.buildActivity(AnimActionDetailActivity.class, open).setup().get();
		assertEquals("1人想去", text(detail, R.id.bt_num));
		detail.findViewById(R.id.bt_num).performClick(); // an unknown device registers first, as the cosers' like does
		// The wait ends either when the count has risen or when the device registration has been
		// recorded in preferences_is_first. In the second case the first tap only registered the
		// device, so the next line taps again.
		await(() -> "2人想去".equals(text(detail, R.id.bt_num))
				|| detail.getSharedPreferences("preferences_is_first", Context.MODE_PRIVATE).getBoolean("is_user_created", false));
		if (!"2人想去".equals(text(detail, R.id.bt_num))) detail.findViewById(R.id.bt_num).performClick();
		await(() -> "2人想去".equals(text(detail, R.id.bt_num)));
		assertEquals("2人想去", text(detail, R.id.bt_num));

		detail.onBackPressed();
		// Activities built separately are not linked, so the detail's result code and intent are
		// handed to the host by hand.
		shadowOf(host).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// A fresh row view is built from the adapter to read the count the host applied from that
		// result.
		TextView count = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_count);
		assertEquals("2人想去", count.getText().toString());
	}

	@Test
	public void coserAndZhuifanListsOpenTheirPages() throws Exception {
		CoserActivity cosers = Robolectric.buildActivity(CoserActivity.class).setup().get();
		final ListView list = (ListView) cosers.findViewById(R.id.list_items);
		await(() -> rows(list.getAdapter()).size() == 4);
		// Tapping position 1 passes the coser's id together with the row index into the album
		// screen.
		list.performItemClick(null, 1, 1);
		Intent album = next(cosers);
		assertEquals(CoserImgsActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("2", album.getStringExtra("coser_id"));
		assertEquals(1, album.getIntExtra("coser_index", -1));

		// Both 追番 screens go through the same checks: five series each, and row 0 opens the detail
		// for its video_id.
		for (Class<? extends Activity> c : java.util.Arrays.asList(ZhuifanActivity.class, ZhuifanActivity2.class)) {
			Activity zhuifan = Robolectric.buildActivity(c).setup().get();
			final ListView series = (ListView) zhuifan.findViewById(R.id.list_items);
			await(() -> rows(series.getAdapter()).size() == 5);
			series.performItemClick(null, 0, 0);
			Intent video = next(zhuifan);
			assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
			assertEquals(((Cartoon) series.getAdapter().getItem(0)).getVideo_id(), video.getStringExtra("id"));
		}
	}

	@Test
	public void recommendedAppsOpenTheMarketOrTheDownload() throws Exception {
		RecAppsActivity apps = Robolectric.buildActivity(RecAppsActivity.class).setup().get();
		final ListView list = (ListView) apps.findViewById(R.id.rec_list);
		// Four apps load; the fourth, 蘑菇市场, opens a WebPageActivity when tapped.
		await(() -> rows(list.getAdapter()).size() == 4);
		assertEquals("蘑菇市场", ((RecommendApp) list.getAdapter().getItem(3)).getTitle());
		list.performItemClick(null, 3, 3);
		assertEquals(WebPageActivity.class.getName(), next(apps).getComponent().getClassName());
		// Tapping the third app raises a dialog instead, and its negative button leads to the
		// download intent.
		list.performItemClick(null, 2, 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper(); // the dialog hands the click on through its handler
		// The download is started as an activity whose data string is the APK URL.
		assertEquals("http://cdn.comicsite.example/apk/player.apk", next(apps).getDataString());

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecAppsFragment()).commit();
		// RecAppsFragment is hosted in a bare FragmentActivity, and executePendingTransactions
		// makes the commit take effect before its view is looked up.
		host.getSupportFragmentManager().executePendingTransactions();
		final ListView box = (ListView) host.findViewById(R.id.rec_list);
		// The fragment's list holds two apps, and its row 1 starts the download of the second one.
		await(() -> rows(box.getAdapter()).size() == 2);
		box.performItemClick(null, 1, 1);
		assertEquals("http://cdn.comicsite.example/apk/wallpaper.apk", next(host).getDataString());
	}

	@Test
	public void testListOpensAChatWithTheUser() throws Exception {
		signIn("1", "小樱");
		TestList users = Robolectric.buildActivity(TestList.class).setup().get();
		ListView list = (ListView) users.findViewById(R.id.list_users);
		// The users are counted right after setup with no wait, so all 88 rows are in place once
		// the screen is set up.
		assertEquals(88, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		// Row 1 opens SingleChat with that user's chat id and nickname as extras.
		Intent chat = next(users);
		assertEquals(SingleChat.class.getName(), chat.getComponent().getClassName());
		assertEquals("b5a1fc2085986034e448d2ccc5bb9703", chat.getStringExtra("hx_user_id"));
		assertEquals("Demo User 02", chat.getStringExtra("nickname"));
	}
}
