/*
 * Robolectric tests of the group lists run against the stub API server. They cover nearby groups
 * on the main screen's discovery tab, the search screen's group and animation tabs with their
 * offline retry and history, and the owner's member clean-up list. until alternates sleeping with
 * idling the main looper, so replies that arrive on other threads and post to the main thread get
 * handled. Tests set the location and currentUser static fields on DongManApplication; @After and
 * @AfterClass reset them. open, rows and until are public static helpers for building screens,
 * reaching pull-to-refresh lists and waiting.
 */
package com.torbero.kandongman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.User2;
import com.torbero.kandongman.group.GroupDetailNotIn;

/** Group lists: nearby groups of the discovery tab, the search screen's group tab, the member clean-up list. */
@RunWith(RobolectricTestRunner.class)
public class GroupListsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// Clears the location the nearby test set, so later test classes do not inherit it.
		DongManApplication.latitude = "";
		DongManApplication.longitude = null;
	}

	@After
	public void logOut() {
		DongManApplication.currentUser = null;
	}

	/** Starts screen c with the given extras (key, value pairs). */
	public static <A extends Activity> A open(Class<A> c, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		// Extras come in key, value pairs. Integer and Boolean values keep their type and any
		// other value is cast to String. For example, "flag", 6 puts an int 6 and "title", "团成员清理"
		// a String. An odd count makes extras[k + 1] run past the array.
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			if (v instanceof Integer) i.putExtra((String) extras[k], (Integer) v);
			else if (v instanceof Boolean) i.putExtra((String) extras[k], (Boolean) v);
			else i.putExtra((String) extras[k], (String) v);
		}
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The list inside a pull-to-refresh view (its row 0 is the library's header). */
	public static ListView rows(Activity a, int id) {
		// The caller must pass the id of a PullToRefreshListView, or the cast fails.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Lets HTTP replies and the main looper run until the condition holds (at most 30 s). */
	public static void until(BooleanSupplier done) throws InterruptedException {
		// At most 600 rounds of a 50 ms sleep plus up to 50 ms of looper time. The sleeps alone
		// come to 30 s, and the loop stops as soon as the condition holds.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		// Checks once more, so a condition never met fails with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	@Test
	public void nearbyGroupsOfTheDiscoveryTabListNearestFirstAndOpenDetail() throws Exception {
		DongManApplication.latitude = "23.13"; // 广州
		DongManApplication.longitude = "113.26";
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(1);
		// The tab lists three nearby groups, with 漫画同好会 first.
		until(() -> ((ListView) main.findViewById(R.id.listview)).getCount() == 3);
		assertEquals("漫画同好会", ((GroupInfo) ((ListView) main.findViewById(R.id.listview)).getItemAtPosition(0)).getName());
		main.findViewById(R.id.tv_more).performClick();
		Intent more = shadowOf(main).getNextStartedActivity();

		GroupObjectActivity activity = Robolectric.buildActivity(GroupObjectActivity.class, more).setup().get();
		final ListView lv = rows(activity, R.id.group_object_listview);
		// The pull-to-refresh list adds a header and a footer, so index 1 is the first group.
		until(() -> lv.getCount() == 5); // header, three groups, footer
		assertEquals("漫画同好会", ((GroupInfo) lv.getItemAtPosition(1)).getName());

		lv.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupDetailNotIn.class.getName(), started.getComponent().getClassName());
		// With no signed-in user, the group opens on the non-member detail with its id "3".
		assertEquals("3", started.getStringExtra("our_group_id"));
	}

	@Test
	public void searchedGroupOfAMemberOpensItsHome() throws Exception {
		User2 me = new User2();
		me.setUid("3"); // owner of 漫画同好会
		DongManApplication.currentUser = me;
		GroupSearchActivity activity = Robolectric.buildActivity(GroupSearchActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
		((EditText) activity.findViewById(R.id.search_content)).setText("漫画");
		activity.findViewById(R.id.bt_search).performClick();
		// FragmentPagerAdapter tags its pages "android:switcher:" + the pager's id + ":" +
		// position, so this finds page 2, the group tab.
		Fragment groupTab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
		final ListView lv = ((PullToRefreshListView) groupTab.getView().findViewById(R.id.group_search_listview)).getRefreshableView();
		// More than two rows means at least one group besides the header and footer.
		until(() -> lv.getCount() > 2);
		assertEquals("漫画同好会", ((GroupInfo) lv.getItemAtPosition(1)).getName());

		lv.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupManageActivity.class.getName(), started.getComponent().getClassName());
		// The owner is sent to the group's home, identified by its hx_group_id.
		assertEquals("hxg3", started.getStringExtra("hx_group_id"));
	}

	@Test
	public void ownerCleansTheFifteenDayInactiveMembers() throws Exception {
		User2 me = new User2();
		me.setUid("3");
		DongManApplication.currentUser = me;
		// Flag 6 with group id "3" opens the member clean-up list.
		GroupObjectActivity activity = open(GroupObjectActivity.class, "flag", 6, "title", "团成员清理", "id", "3");
		final TextView state = (TextView) activity.findViewById(R.id.group_member_last_state);
		// The screen first shows the 10-day count, with no such members.
		until(() -> state.getText().toString().equals("10天不活跃成员(0)"));
		// type_two switches to the 15-day list, which holds one member.
		activity.findViewById(R.id.type_two).performClick();
		final ListView lv = (ListView) activity.findViewById(R.id.group_listView);
		until(() -> lv.getChildCount() == 1);
		assertEquals("15天不活跃成员(1)", state.getText().toString());
		View tick = lv.getChildAt(0).findViewById(R.id.member_clear_select);
		tick.performClick(); // every row starts ticked
		assertEquals("15天不活跃成员(0)", state.getText().toString());
		// Ticked again so that the commit below removes the member.
		tick.performClick();

		activity.findViewById(R.id.ll_group_clear).performClick();
		activity.findViewById(R.id.bt_clear_commit).performClick();
		// The list empties once the server has confirmed the removal.
		until(() -> lv.getAdapter().getCount() == 0);
		assertEquals("已移出", ShadowToast.getTextOfLatestToast());
	}

	/** The group tab of the search screen, at phone size: clearing the history, and retrying a search made offline. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void groupSearchRetriesOfflineAndClearsItsHistory() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be put back after the offline step.
		NetworkInfo online = cm.getActiveNetworkInfo();
		View tab = groupTab();
		Phone.reaches(tab.findViewById(R.id.search_clear_no_history));
		assertEquals("清除搜索记录", ((TextView) tab.findViewById(R.id.search_clear_no_history)).getText().toString());
		// With no active network, the search shows its no-network layout with a retry button.
		shadowOf(cm).setActiveNetworkInfo(null);
		tab.getRootView().findViewById(R.id.bt_search).performClick();
		TextView retry = (TextView) tab.findViewById(R.id.txt_clean);
		Phone.reaches(retry);
		assertEquals("重试", retry.getText().toString());
		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		final ListView lv = ((PullToRefreshListView) tab.findViewById(R.id.group_search_listview)).getRefreshableView();
		until(() -> lv.getCount() > 2);
		// After the retry succeeds, the no-network layout is hidden again.
		assertEquals(View.GONE, tab.findViewById(R.id.layout_no_net).getVisibility());

		tab = groupTab(); // a new screen: the search above is in its history
		assertEquals(View.GONE, tab.findViewById(R.id.ll_history_no).getVisibility());
		TextView clear = (TextView) tab.findViewById(R.id.search_clear_all_history);
		Phone.reaches(clear);
		assertEquals("清除搜索记录", clear.getText().toString());
		// Clearing empties the history, and the no-history text comes back into reach.
		clear.performClick();
		Phone.reaches(tab.findViewById(R.id.search_clear_no_history));
	}

	/** Retrying an animation search made offline searches the same word. */
	@Test
	public void animationSearchRetriedAfterOfflineFindsTheWord() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		GroupSearchActivity activity = Robolectric.buildActivity(GroupSearchActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.search_content)).setText("海风");
		// Tab 0 of the pager holds the animation results.
		View tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView();
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.bt_search).performClick();
		shadowOf(cm).setActiveNetworkInfo(online);
		// The network is back before the retry, which must search the word typed earlier.
		tab.findViewById(R.id.txt_clean).performClick();
		final ListView lv = ((PullToRefreshListView) tab.findViewById(R.id.group_search_listview)).getRefreshableView();
		until(() -> lv.getCount() > 2);
		assertEquals(3, lv.getCount()); // header, 海风小镇, footer
	}

	/** A new search screen on its group tab, with 漫画 typed in. */
	static View groupTab() {
		GroupSearchActivity activity = Robolectric.buildActivity(GroupSearchActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		((EditText) activity.findViewById(R.id.search_content)).setText("漫画");
		// Returns the view of the page-2 fragment, found by the tag FragmentPagerAdapter gives it.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2").getView();
	}
}
