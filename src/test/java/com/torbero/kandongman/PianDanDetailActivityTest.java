/*
 * Checks a sheet's detail page, its share flow to QQ and Weibo, a video's deletion by the sheet's
 * owner, the sheet fragment's refresh and recreation, the add-video search, and the text sent to
 * Weibo for a given summary. Each test builds activities with Robolectric against the stub API
 * server, which the class starts once before every test and stops after them. Results that load
 * off the UI thread are waited for with SocialTesting.await before asserting. Tests that sign in
 * or record a share reset DongManApplication.currentUser or WeiboShareSDK.lastRequest, because
 * those are static and carry over into the next test.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.Tencent;
import com.torbero.entity.ShareInfo;
import com.torbero.kandongman.fragment.PianDanDetailFragment;
import com.torbero.kandongman.group.MyGroup;

/** A sheet's page, deleting its videos, and sharing it to QQ and Weibo through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PianDanDetailActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is shared by all tests here, so the data they assert on (three videos, the
		// name 入坑必看) comes from its default data.
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void showsTheSheetAndSharesIt() throws Exception {
		// The sheet id travels as the "sheet_id" string extra; setup() runs create, start and
		// resume, and the sheet itself then arrives asynchronously.
		final PianDanDetailActivity p = Robolectric.buildActivity(PianDanDetailActivity.class,
				new Intent().putExtra("sheet_id", "1")).setup().get();
		final TextView name = (TextView) p.findViewById(R.id.tv_piandandetail_name);
		// The name is empty until the sheet's fetch answers, so a non-empty name marks that the
		// page has been filled.
		await(() -> name.length() > 0);
		assertEquals("入坑必看", name.getText().toString());
		Phone.reaches(p.findViewById(R.id.tv_piandandetail_username)); // the owner's name beside the avatar
		// The cover's width follows the screen width: the float division is truncated toward zero
		// by the cast before 8 is taken off, so a screenWidth of 1000 gives 1000 / 3.3 = 303.03,
		// then 303, then 295.
		assertEquals((int) (unnamed.AppConstants.screenWidth / 3.3f) - 8, p.findViewById(R.id.iv_piandandetail_cover).getLayoutParams().width);
		ListView videos = ((PullToRefreshListView) p.findViewById(R.id.lv_piandandetail_video)).getRefreshableView();
		assertEquals(3, SocialTesting.rows(videos.getAdapter()).size());
		// The list's adapter counts header rows first, so asking for the position equal to the
		// header count gives the first video's row.
		View row = videos.getAdapter().getView(videos.getHeaderViewsCount(), null, videos); // the first video
		// A row's picture must get a real height; zero would mean its layout height is never set.
		assertTrue(row.findViewById(R.id.iv_item_piandandetail_videolist_pic).getLayoutParams().height > 0);
		Phone.reaches(videos);

		p.findViewById(R.id.tv_piandandetail_share).performClick();
		// Tapping share starts ShareActivity instead of sharing directly; its intent is replayed
		// below to build that screen.
		Intent share = shadowOf(p).getNextStartedActivity();
		final ShareActivity qq = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		qq.findViewById(R.id.share_to_qq_friend).performClick();
		// After sharing to a QQ friend the share screen closes itself, and the recorded QQ share
		// must carry the sheet's name in its summary.
		assertTrue(qq.isFinishing());
		assertTrue(Tencent.lastShare.getString("summary").contains("入坑必看"));

		// A copy of the intent gives the Weibo run a fresh ShareActivity with the same extras.
		ShareActivity wb = Robolectric.buildActivity(ShareActivity.class, new Intent(share)).setup().get();
		wb.findViewById(R.id.share_to_weibo).performClick();
		Intent toWeibo = shadowOf(wb).getNextStartedActivity();
		// Cleared before ShareResponseActivity is built, so the wait below can only be satisfied
		// by the request this screen sends.
		WeiboShareSDK.lastRequest = null; // the message is built and sent off the UI thread
		final ActivityController<ShareResponseActivity> r = Robolectric.buildActivity(ShareResponseActivity.class, toWeibo).setup();
		// Both must hold: the request has reached WeiboShareSDK.lastRequest, and the screen has
		// started the activity that stands for Weibo's reply.
		await(() -> shadowOf(r.get()).peekNextStartedActivity() != null && WeiboShareSDK.lastRequest != null); // sent, and Weibo's answer
		String text = ((SendMultiMessageToWeiboRequest) WeiboShareSDK.lastRequest).multiMessage.textObject.text;
		// The Weibo text is the sheet's text followed by ">>" and the sheet's share link built
		// from its id.
		assertTrue(text.contains("入坑必看") && text.endsWith(">>http://share.example/?m=Share&a=sheetShare&id=1"));
		// Delivering Weibo's reply as a new intent is what makes ShareResponseActivity finish.
		r.newIntent(shadowOf(r.get()).getNextStartedActivity());
		assertTrue(r.get().isFinishing());
	}

	@Test
	public void ownerDeletesAVideoOfTheSheet() throws Exception {
		// Sheet 3 belongs to user 3, so signing in as that user makes the edit menu offer
		// deletion.
		SocialTesting.signIn("3", "鸣人");
		PianDanDetailActivity p = Robolectric.buildActivity(PianDanDetailActivity.class, new Intent().putExtra("sheet_id", "3")).setup().get();
		final ListAdapter shown = ((PullToRefreshListView) p.findViewById(R.id.lv_piandandetail_video)).getRefreshableView().getAdapter();
		await(() -> SocialTesting.rows(shown).size() == 3);
		p.findViewById(R.id.tv_piandandetail_edit).performClick();
		// The edit button opens a popup window; its delete entry starts DeleteSeriesActivity,
		// whose intent is taken from the sheet page next.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_layout_operator_deletecomment).performClick();
		DeleteSeriesActivity delete = Robolectric.buildActivity(DeleteSeriesActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		final ListView list = ((PullToRefreshListView) delete.findViewById(R.id.lv_deleteseries)).getRefreshableView();
		// Position and id are both 1, the first video after the header, which selects it for
		// deletion.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // row 0 is the list's header
		delete.findViewById(R.id.tv_deleteseries_delete).performClick();
		// The list drops from three videos to two once the server has answered the delete.
		await(() -> SocialTesting.rows(list.getAdapter()).size() == 2);
		assertEquals(2, SocialTesting.rows(list.getAdapter()).size());
		// Signing out again keeps the signed-in user from leaking into later tests through the
		// static field.
		DongManApplication.currentUser = null;
	}

	@Test
	public void pullToRefreshOnTheSheetFragmentShowsItsVideosOnce() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The fragment is given sheet 1 through its constructor and placed in the content view of
		// a bare FragmentActivity.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PianDanDetailFragment(1, "1")).commit();
		// Running the transaction now puts the fragment's views in place, so findViewById below
		// finds the list.
		host.getSupportFragmentManager().executePendingTransactions();
		PullToRefreshListView pull = (PullToRefreshListView) host.findViewById(R.id.lv_piandandetail_video);
		final ListAdapter shown = pull.getRefreshableView().getAdapter();
		await(() -> SocialTesting.rows(shown).size() == 3);
		// The first row object is kept so the wait can tell when a refresh has replaced the rows.
		final Object first = SocialTesting.rows(shown).get(0);
		pull.setRefreshing();
		// A refresh that added the first page again on top of the old rows would leave six; the
		// assertion below insists on three.
		await(() -> SocialTesting.rows(shown).get(0) != first || SocialTesting.rows(shown).size() != 3); // the first page again
		assertEquals(3, SocialTesting.rows(shown).size());
	}

	@Test
	public void sheetFragmentRecreatedByTheSystemShowsTheSameSheet() throws Exception {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PianDanDetailFragment(1, "1")).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		// After recreation the views and adapter are looked up on the new activity; the old
		// references would point at discarded views.
		host.recreate(); // as after a rotation: the system builds the fragment anew
		final TextView name = (TextView) host.get().findViewById(R.id.tv_piandandetail_name);
		final ListAdapter shown = ((PullToRefreshListView) host.get().findViewById(R.id.lv_piandandetail_video)).getRefreshableView().getAdapter();
		// Both the name and the three videos must come back, which needs the sheet id to survive
		// the fragment being rebuilt.
		await(() -> SocialTesting.rows(shown).size() == 3 && name.length() > 0);
		assertEquals("入坑必看", name.getText().toString());
		assertEquals(3, SocialTesting.rows(shown).size());
	}

	@Test
	public void addScreensSearchWithNoMatchEndsItsLoadingAndDropsTheOldRows() throws Exception {
		// AddSeriesActivity takes the sheet id under "sheetId", a different key from the detail
		// page's "sheet_id".
		AddSeriesActivity add = Robolectric.buildActivity(AddSeriesActivity.class, new Intent().putExtra("sheetId", "3")).setup().get();
		final ListAdapter found = ((PullToRefreshListView) add.findViewById(R.id.group_search_listview)).getRefreshableView().getAdapter();
		((TextView) add.findViewById(R.id.et_addseries_content)).setText("海风");
		add.findViewById(R.id.iv_addseries_search).performClick();
		// The first search, for 海风, must find one series, giving rows that the empty search must
		// later clear.
		await(() -> SocialTesting.rows(found).size() == 1);
		((TextView) add.findViewById(R.id.et_addseries_content)).setText("没有这部番");
		add.findViewById(R.id.iv_addseries_search).performClick();
		// The latest dialog is the loading dialog of the second search; it must close even though
		// nothing matched.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The earlier match must be gone rather than left showing under an empty result.
		assertEquals(0, SocialTesting.rows(found).size());
	}

	@Test
	public void shareWithoutChatTypeOrSecondSummary() throws Exception {
		// Built by hand with type 1, without the fields that a chat share or a second summary
		// would use.
		ShareInfo info = new ShareInfo(); // as CartoonDetailActivity builds it
		info.setId("1");
		info.setTitle("魔法学院");
		info.setSummary("我在“猫团动漫”观看《魔法学院》");
		info.setRedirect_url("http://comics.example/?m=Share&a=bookShare&id=1");
		info.setType(1);
		Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("share", info);

		ShareActivity out = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		// Signed out, sharing to chat asks for confirmation first and keeps the share screen open.
		out.findViewById(R.id.share_to_chat).performClick();
		assertEquals(ConfirmDialogActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
		assertFalse(out.isFinishing());

		// Signed in, the same tap opens the group list marked with from_share and closes the share
		// screen.
		SocialTesting.signIn("1", "小樱");
		ShareActivity in = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		in.findViewById(R.id.share_to_chat).performClick();
		Intent chat = shadowOf(in).getNextStartedActivity();
		assertEquals(MyGroup.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getBooleanExtra("from_share", false));
		assertTrue(in.isFinishing());
		DongManApplication.currentUser = null;

		// With no "####" in the summary, Weibo's text is the whole summary, then ">>" and the
		// redirect link, as the expected string shows.
		WeiboShareSDK.lastRequest = null;
		// ShareResponseActivity is given the share intent directly, without passing through
		// ShareActivity.
		Robolectric.buildActivity(ShareResponseActivity.class, share).setup();
		await(() -> WeiboShareSDK.lastRequest != null);
		assertEquals("我在“猫团动漫”观看《魔法学院》>>http://comics.example/?m=Share&a=bookShare&id=1",
				((SendMultiMessageToWeiboRequest) WeiboShareSDK.lastRequest).multiMessage.textObject.text);
	}

	@Test
	public void summaryEndingWithItsSeparatorSharesJustTheLinkToWeibo() throws Exception {
		ShareInfo info = new ShareInfo();
		info.setId("1");
		info.setTitle("魔法学院");
		// Given "A####B", Weibo would get "B>>link"; here B is empty, so only ">>" and the link
		// are sent.
		info.setSummary("我在“猫团动漫”观看《魔法学院》####"); // nothing after the separator, which Weibo's part is
		info.setRedirect_url("http://comics.example/?m=Share&a=bookShare&id=1");
		info.setType(1);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("share", info)).setup().get();
		share.findViewById(R.id.share_to_weibo).performClick();
		// Cleared after the click and before the response screen is built, so only that screen's
		// request can fill it.
		WeiboShareSDK.lastRequest = null;
		Robolectric.buildActivity(ShareResponseActivity.class, shadowOf(share).getNextStartedActivity()).setup();
		await(() -> WeiboShareSDK.lastRequest != null);
		assertNotNull("sent to Weibo", WeiboShareSDK.lastRequest);
		assertEquals(">>http://comics.example/?m=Share&a=bookShare&id=1",
				((SendMultiMessageToWeiboRequest) WeiboShareSDK.lastRequest).multiMessage.textObject.text);
	}
}
