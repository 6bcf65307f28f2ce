/*
 * Drives SearchActivity against the stub API server: a tap on a hot word, a chosen completion
 * hint, and a comic search with paging and recommendations. Each test builds a fresh activity
 * through open, then uses ChatTesting.until to wait for the server's answer and ChatTesting.row to
 * find a result by its title. In a normal search, picking a result starts a detail screen; opened
 * with "from_chat", it instead returns the chosen series' id as a result and finishes.
 */
package com.torbero.kandongman;

import static com.torbero.chat.activity.ChatTesting.row;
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
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.kandongman.views.DropDownListView;

/** Search by a hot word and by a hint, results paged, recommendations when nothing is found. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	private static SearchActivity open(Intent intent) {
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@Test
	public void hotWordSearchOpensTheSeries() throws Exception {
		SearchActivity a = open(new Intent());
		final ViewGroup cloud = (ViewGroup) a.findViewById(R.id.keywordsArea);
		// The keyword area is filled once the server's hot words arrive, with eight of them.
		assertTrue(until(null, () -> cloud.getChildCount() == 8));
		final ListView results = (ListView) a.findViewById(R.id.search_result_list);
		// Each hot word is a TextView child, so the one reading 星之旅人 is found by its text and
		// clicked.
		for (int i = 0; i < cloud.getChildCount(); i++)
			if ("星之旅人".equals(((TextView) cloud.getChildAt(i)).getText().toString()))
				cloud.getChildAt(i).performClick();
		assertTrue(until(results, () -> row(results, "星之旅人") != null));
		row(results, "星之旅人").performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
		// The series' id is passed to VideoDetailActivity as the "id" string extra.
		assertEquals("1", next.getStringExtra("id"));
	}

	@Test
	public void hintSearchFromAChatReturnsTheSeries() throws Exception {
		SearchActivity a = open(new Intent().putExtra("from_chat", true));
		final AutoCompleteTextView text = (AutoCompleteTextView) a.findViewById(R.id.searchText);
		assertTrue(until(null, () -> text.getAdapter() != null && text.getAdapter().getCount() == 23)); // the server's names
		// The listener is called directly with position 1 and null views, so the choice must come
		// from the position alone.
		text.setText(text.getAdapter().getItem(1).toString());
		text.getOnItemClickListener().onItemClick(null, null, 1, 1);
		final ListView results = (ListView) a.findViewById(R.id.search_result_list);
		assertTrue(until(results, () -> row(results, "海风小镇") != null));
		row(results, "海风小镇").performClick();
		// Opened from a chat, choosing a result sets result code 1001 with the series id "2" and
		// finishes, instead of starting a detail screen.
		assertEquals(1001, shadowOf(a).getResultCode());
		assertEquals("2", shadowOf(a).getResultIntent().getStringExtra("id"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void comicSearchPagesByTenAndRecommendsByComicId() throws Exception {
		SearchActivity a = open(new Intent());
		// Switches the search to comics before typing the query.
		a.findViewById(R.id.choice_cartoon).performClick();
		AutoCompleteTextView text = (AutoCompleteTextView) a.findViewById(R.id.searchText);
		text.setText("花语少女");
		a.findViewById(R.id.to_search).performClick();
		final DropDownListView results = (DropDownListView) a.findViewById(R.id.search_result_list);
		assertTrue(until(results, () -> results.getAdapter() != null && results.getAdapter().getCount() == 11)); // 10 and the footer
		results.onBottom();
		// Reaching the bottom loads the next page: 16 items means 15 results and the footer, so
		// the second page added five.
		assertTrue(until(results, () -> results.getAdapter().getCount() == 16));

		text.setText("没有这部");
		a.findViewById(R.id.to_search).performClick();
		final GridView recs = (GridView) a.findViewById(R.id.change_recs);
		assertTrue(until(null, () -> recs.getAdapter() != null && recs.getAdapter().getCount() == 3));
		// The first recommendation opens CartoonDetailActivity with its comic id under
		// "cartoon_id".
		recs.performItemClick(null, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CartoonDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("100000001", next.getStringExtra("cartoon_id"));
	}
}
