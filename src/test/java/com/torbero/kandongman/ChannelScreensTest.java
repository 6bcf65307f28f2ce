/*
 * Opens TopicDetailActivity, ChannelCartoonActivity and SelectChannelActivity under Robolectric,
 * with StubApiServer started once for the class. Lists fill asynchronously, so each check of
 * adapter or child counts waits through until. The channel tests call DropDownListView's onBottom
 * and onDropDown directly, to load the next page and to reload from the top. One test stops the
 * server during a bottom load to check that the footer resets and the same page loads on the next
 * try. The subscription test checks ChannelDao's stored rows and the ticks shown on a reopened
 * screen.
 */
package com.torbero.kandongman;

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

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.entity.Cartoon;
import com.torbero.kandongman.views.DropDownListView;

import unnamed.ChannelDao;

/** A topic's series, a comic channel paged and reloaded, the channels to subscribe to. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	public void topicListsItsSeries() throws Exception {
		TopicDetailActivity a = Robolectric.buildActivity(TopicDetailActivity.class, new Intent().putExtra("topic_id", "1")).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listView);
		assertTrue(until(list, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3)); // the intro and two series
		assertEquals("热血番合集", ((TextView) a.findViewById(R.id.text_title)).getText().toString());
		assertEquals("燃起来！", ((TextView) a.findViewById(R.id.text_single)).getText().toString());
		// Position 0 is the intro, so position 2 is the second series. It opens with id "4".
		list.performItemClick(null, 2, 2);
		assertEquals("4", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void comicChannelPagesByFifteenAndReloads() throws Exception {
		Intent i = new Intent().putExtra("channelId", 12).putExtra("channelName", "少女漫");
		ChannelCartoonActivity a = Robolectric.buildActivity(ChannelCartoonActivity.class, i).setup().get();
		final DropDownListView list = (DropDownListView) a.findViewById(R.id.channel_list);
		assertTrue(until(list, () -> list.getAdapter().getCount() == 17)); // 15, the header and the footer
		list.onBottom();
		// onBottom loads page 2, which holds one series: 15 + 1 + header + footer = 18.
		assertTrue(until(list, () -> list.getAdapter().getCount() == 18));
		list.onDropDown();
		// onDropDown reloads page 1 in place of what was listed, so the count drops back to 17.
		assertTrue(until(list, () -> list.getAdapter().getCount() == 17));
		// Position 1 is the first series after the header, and its id is 100000003.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CartoonDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("100000003", next.getStringExtra("cartoon_id"));
	}

	@Test
	public void failedBottomLoadEndsAndItsPageLoadsOnTheNextTry() throws Exception {
		Intent i = new Intent().putExtra("channelId", 12).putExtra("channelName", "少女漫");
		ChannelCartoonActivity a = Robolectric.buildActivity(ChannelCartoonActivity.class, i).setup().get();
		final DropDownListView list = (DropDownListView) a.findViewById(R.id.channel_list);
		assertTrue(until(list, () -> list.getAdapter().getCount() == 17)); // page 1 of two
		// Position 16 is the footer, the last of 17 items: 0 is the header, 1 to 15 are series, 16
		// is the footer.
		final TextView footer = (TextView) list.getAdapter().getView(16, null, list);
		StubApiServer.stop();
		try {
			list.onBottom();
			// The footer switches to its loading text as soon as onBottom is called, before the
			// failed request returns.
			assertEquals("加载中...", footer.getText().toString());
			assertTrue(until(list, () -> "更多".equals(footer.getText().toString())));
		} finally {
			// The server is restarted in finally so a failed assertion does not leave it down for
			// the later tests.
			StubApiServer.start();
		}
		list.onBottom();
		assertTrue(until(list, () -> list.getAdapter().getCount() == 18)); // page 2's one series
		// With 18 items the footer moves to 17, and position 16 holds page 2's one series. Loading
		// that page now shows the failed try did not move past it.
		assertEquals("100000018", ((Cartoon) list.getItemAtPosition(16)).getVideo_id());
	}

	@Test
	public void tickedChannelsAreSavedAndShownTicked() throws Exception {
		SelectChannelActivity a = Robolectric.buildActivity(SelectChannelActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.list_channel);
		// Each of the three laid-out rows is itself the CheckBox, as the casts below rely on.
		assertTrue(until(list, () -> list.getChildCount() == 3));
		((CheckBox) list.getChildAt(1)).performClick();
		a.findViewById(R.id.bt_commit).performClick();
		// Commit stores only ticked channels: one row, the channel at index 1.
		assertEquals(1, new ChannelDao(a).list().size());
		assertEquals("治愈", new ChannelDao(a).list().get(0).getName());

		a = Robolectric.buildActivity(SelectChannelActivity.class).setup().get();
		final ListView again = (ListView) a.findViewById(R.id.list_channel);
		assertTrue(until(again, () -> again.getChildCount() == 3));
		// A fresh screen reads the saved channel back and ticks its row, while row 0 stays
		// unticked.
		assertTrue(((CheckBox) again.getChildAt(1)).isChecked());
		assertTrue(!((CheckBox) again.getChildAt(0)).isChecked());
	}
}
