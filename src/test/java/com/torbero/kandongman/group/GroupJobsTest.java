/*
 * Walks the group features screen by screen under Robolectric, against the API server that the
 * class starts once. Each test signs a user in with logIn and opens a screen through
 * GroupListsTest.open, or builds it from the intent the previous screen started with next. It
 * fills fields with type, taps controls and polls with until for the server's answer. word and
 * menu check a control's label or a pop-up row together with Phone.reaches at phone size. Several
 * tests stop the server or take the network away, then check that loading dialogs close and
 * screens stay open. State shared between steps lives in statics: DongManApplication.currentUser
 * and the chat manager's session, both cleared after every test by logOut.
 */
package com.torbero.kandongman.group;

import static com.torbero.kandongman.GroupListsTest.open;
import static com.torbero.kandongman.GroupListsTest.rows;
import static com.torbero.kandongman.GroupListsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;
import unnamed.AppConstants2;
import unnamed.NetworkUtil;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.torbero.chat.activity.ChatTesting;
import com.torbero.entity.Comment2;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.GroupNotice;
import com.torbero.entity.LevelItem;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.GroupObjectActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.Phone;
import com.torbero.kandongman.R;

/** The group jobs through their screens: join, create, notices, albums, members. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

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
		// Ends the chat session that logIn opened, so a test that follows starts with no chat
		// user.
		EMChatManager.getInstance().logout();
	}

	/**
	 * Signs a user in both ways at once: currentUser gets uid, name "用户"+uid and hx username
	 * "kdm_u"+uid (for example "4" gives "用户4" and "kdm_u4"). The chat manager is then logged in
	 * with that username and "hx"+uid. Calling it again mid-test switches to another user.
	 */
	static void logIn(String uid) {
		User2 u = new User2();
		u.setUid(uid);
		u.setName("用户" + uid);
		u.setHx_username("kdm_u" + uid);
		DongManApplication.currentUser = u;
		EMChatManager.getInstance().login(u.getHx_username(), "hx" + uid, null);
	}

	/** The next screen a started; it must be of class c. */
	static <A extends Activity> A next(Activity a, Class<A> c) {
		// getNextStartedActivity removes the oldest queued start, so consecutive calls walk the
		// starts in order; if nothing was started, i is null and the assertion throws a
		// NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// The screen is built from the very intent that was started, so it reads the extras the
		// previous screen put there.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The group's home as the group lists open it for its owner, once the member tab has loaded; then button is tapped. */
	static GroupManageActivity home(String group, int button) throws Exception {
		// The hx group id is derived as "hxg" + group, for example "1" gives "hxg1", the
		// conversation id other tests read the chat's system messages from.
		final GroupManageActivity home = open(GroupManageActivity.class, "from_group_fragment", true, "our_group_id", group, "hx_group_id", "hxg" + group);
		((ViewPager) home.findViewById(R.id.vp_groupmanage)).setCurrentItem(1);
		// The title is filled only once the group's data is bound, so the tap below happens on a
		// loaded home.
		until(() -> ((TextView) home.findViewById(R.id.group_title)).getText().length() > 0);
		home.findViewById(button).performClick();
		return home;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void nonMemberJoinsFromGroupDetail() throws Exception {
		logIn("5");
		final GroupDetailNotIn detail = open(GroupDetailNotIn.class, "our_group_id", "1", "title", "海风小镇粉丝群");
		// until holds the test until the member list has more than two rows, that is, until the
		// server's members have been bound.
		until(() -> rows(detail, R.id.list_member).getCount() > 2);
		Phone.reaches(detail.findViewById(R.id.list_member));
		Phone.reaches(detail.findViewById(R.id.iv_back));
		assertFalse(detail.findViewById(R.id.tv_giveup).isShown()); // the owner's, while the group is being created
		word(detail.findViewById(R.id.support_join), "申请加入");
		detail.findViewById(R.id.support_join).performClick();
		// ApplyInGroup is built from the intent support_join started, so it receives the group the
		// detail screen passed on.
		final ApplyInGroup apply = next(detail, ApplyInGroup.class);
		type(apply, R.id.edit, "想一起聊海风小镇");
		apply.findViewById(R.id.submit).performClick();
		// The form finishes only after its request succeeds, so the toast checked next is the
		// join's answer.
		until(apply::isFinishing);
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		ChatTesting.signIn(5); // the chat service has the new member
		// The hx group id "hxg1" belongs to group "1" opened above.
		assertNotNull(EMGroupManager.getInstance().getGroup("hxg1"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void createdGroupIsFoundByItsLabel() throws Exception {
		logIn("4");
		NewGroupActivity form = open(NewGroupActivity.class);
		final GridView icons = (GridView) form.findViewById(R.id.grid_choose), pics = (GridView) form.findViewById(R.id.gridView);
		// Both grids fill from the server; item 0 of each can only be chosen after they have
		// loaded.
		until(() -> icons.getCount() > 0 && pics.getCount() > 0);
		type(form, R.id.edit_group_name, "雏田的番剧团");
		type(form, R.id.edit_group_introduction, "安静地看番");
		// performItemClick with a null view selects position 0 through the grid's click listener
		// without any row being tapped.
		icons.performItemClick(null, 0, 0);
		pics.performItemClick(null, 0, 0);
		form.findViewById(R.id.bt_next).performClick();
		ChooseLabel choose = next(form, ChooseLabel.class);
		type(choose, R.id.search_group_text, "安静番");
		word(choose.findViewById(R.id.add_group), "添加");
		choose.findViewById(R.id.add_group).performClick();
		word(choose.findViewById(R.id.bt_create), "创建");
		choose.findViewById(R.id.bt_create).performClick();
		// next asserts that ApplySuccess was started, then builds it, and building it is what
		// sends the creation that ends in the toast.
		next(choose, ApplySuccess.class);
		until(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));

		// Flag 3 with the label as title lists the groups under that label; more than 2 rows means
		// groups have arrived, and position 1 is the first of them.
		final ListView lv = rows(open(GroupObjectActivity.class, "flag", 3, "title", "安静番"), R.id.group_object_listview);
		until(() -> lv.getCount() > 2);
		assertEquals("雏田的番剧团", ((GroupInfo) lv.getItemAtPosition(1)).getName());
	}

	@Test
	public void aCreatedGroupIsNotCreatedAgainWhenThePhoneTurns() throws Exception {
		logIn("6");
		ActivityController<ApplySuccess> done = Robolectric.buildActivity(ApplySuccess.class,
				new Intent(RuntimeEnvironment.getApplication(), ApplySuccess.class).putExtra("groupName", "转屏番剧团").putExtra("groupLabel", "转屏番,")).setup();
		until(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		// recreate rebuilds the screen as a rotation does; the 500 ms sleep and the looper run
		// give any second creation time to reach the server before the groups are counted.
		done.recreate();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		final ListView lv = rows(open(GroupObjectActivity.class, "flag", 3, "title", "转屏番"), R.id.group_object_listview);
		until(() -> lv.getCount() > 2);
		// Exactly 3 rows; a second creation after the rotation would make it 4.
		assertEquals(3, lv.getCount()); // the one group between the list's header and footer
	}

	@Test
	public void groupCreatedFromAVideoIsAmongThatVideosGroups() throws Exception {
		logIn("4");
		// The from_video_detail extras tie the new group to the video 海风小镇, so the video's group
		// search below should list it.
		ChooseLabel choose = open(ChooseLabel.class, "groupName", "鸣人的番剧团", "groupIntro", "一起看", "from_video_detail", true, "from_video_detail_name", "海风小镇");
		type(choose, R.id.search_group_text, "追番");
		choose.findViewById(R.id.add_group).performClick();
		choose.findViewById(R.id.bt_create).performClick();
		next(choose, ApplySuccess.class);
		until(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		final SearchGroup search = open(SearchGroup.class, "key_word", "海风小镇", "has_label", true, "from_video_detail", true, "from_video_detail_name", "海风小镇");
		final ListView results = (ListView) search.findViewById(R.id.search_group_result_list);
		// The new group is expected second; position 0 holds 海风小镇粉丝群, which this search lists
		// first (see videoGroupsOfferCreatingOneOnlyToThoseAllowed).
		until(() -> results.getCount() > 1 && "鸣人的番剧团".equals(((GroupInfo) results.getItemAtPosition(1)).getName()));
	}

	@Test
	public void labelsChosenBeforeTheScreenTurnsAreSent() throws Exception {
		logIn("4");
		Intent i = new Intent().putExtra("groupName", "鸣人的番剧团").putExtra("groupIntro", "一起看");
		ActivityController<ChooseLabel> c = Robolectric.buildActivity(ChooseLabel.class, i).setup();
		type(c.get(), R.id.search_group_text, "追番");
		// The label is added to the list of chosen labels before the rotation, so it must survive
		// recreate.
		c.get().findViewById(R.id.add_group).performClick();
		ChooseLabel choose = c.recreate().get(); // the phone turned
		choose.findViewById(R.id.bt_create).performClick();
		// One chosen label, "追番", is sent as "追番," (the label followed by a comma), the same form
		// ApplySuccess receives in groupLabel elsewhere.
		assertEquals("追番,", shadowOf(choose).getNextStartedActivity().getStringExtra("groupLabel"));
	}

	@Test
	public void groupSearchOpenedWithoutAVideoShowsItsTitle() throws Exception {
		logIn("1");
		// The screen is built with no extras at all, so from_video_detail is absent rather than
		// false.
		SearchGroup search = open(SearchGroup.class); // no from_video_detail: not opened from a video
		assertEquals(View.VISIBLE, search.findViewById(R.id.layout_title).getVisibility());
	}

	@Test
	public void othersGroupsOpenWithNoOneSignedIn() throws Exception {
		// No logIn: logOut after the previous test left currentUser null, so this screen is built
		// with no signed-in user.
		final MyGroup others = open(MyGroup.class, "uid", "1", "is_others", true); // as another user's page opens it
		until(() -> ((ListView) others.findViewById(R.id.listview_groupmember)).getCount() > 0);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void releasedNoticeShowsInTheListAndInTheChat() throws Exception {
		// User 3 is opened first as a plain member, and the same group is then opened again as
		// owner 1 further down.
		logIn("3"); // a plain member: no 发布
		final ListView members = rows(next(home("1", R.id.group_notice), GroupNoticeListActivity.class), R.id.group_list);
		until(() -> members.getCount() > 3);
		// The notice list screen is reached through the ListView's context, because rows() returns
		// only the list.
		assertEquals(View.GONE, ((Activity) members.getContext()).findViewById(R.id.grup_comit).getVisibility());

		logIn("1");
		final GroupNoticeListActivity list = next(home("1", R.id.group_notice), GroupNoticeListActivity.class);
		final ListView lv = rows(list, R.id.group_list);
		until(() -> lv.getCount() > 3);
		word(list.findViewById(R.id.grup_comit), "发布");
		list.findViewById(R.id.grup_comit).performClick();
		// peek leaves the start queued for next() to take, and keeps the intent to hand back as
		// the request in receiveResult below.
		Intent release = shadowOf(list).peekNextStartedActivity();
		final GroupNoticeRelaseActivity form = next(list, GroupNoticeRelaseActivity.class);
		type(form, R.id.group_release_title, "新番投票");
		type(form, R.id.group_release_content, "本周五截止");
		form.findViewById(R.id.group_release).performClick();
		until(form::isFinishing);

		// Delivers the form's result code back to the list as Android does on return; the list
		// reloads from that, and the count then grows from more than 3 to more than 4 rows.
		shadowOf(list).receiveResult(release, shadowOf(form).getResultCode(), null);
		until(() -> lv.getCount() > 4);
		GroupNotice newest = (GroupNotice) lv.getItemAtPosition(2); // after the pinned one
		assertEquals("新番投票", newest.getTitle());
		// Releasing a notice also posts a system message to the group chat "hxg1", of type "2",
		// carrying the new notice's id.
		EMMessage sys = EMChatManager.getInstance().getConversation("hxg1").getLastMessage();
		assertEquals("2", sys.getStringAttribute("chatGroupAttachmentSysMsgType", ""));
		assertEquals(newest.getId(), sys.getStringAttribute("chatGroupAttachmentSysMsgId", ""));

		for (int row = 1; row < 3; row++) { // the pinned notice and the newest: their 置顶 / 编辑 / 删除 menus
			lv.performItemClick(null, row, row);
			final GroupNoticeContextActivity notice = next(list, GroupNoticeContextActivity.class);
			until(() -> ((TextView) notice.findViewById(R.id.tv_group_title)).length() > 0);
			word(notice.findViewById(R.id.grup_change), "编辑");
			notice.findViewById(R.id.grup_change).performClick();
			// menu checks the 删除 row (rb_btn3) of the menu that 编辑 opens, for each of the two rows
			// in turn.
			menu(R.id.rb_btn3);
		}
	}

	@Test
	public void noticeDeletedAfterTheListTurnedLeavesTheListOpen() throws Exception {
		logIn("1");
		Intent i = new Intent().putExtra("our_group_id", "1").putExtra("hx_group", "hxg1").putExtra("uid", "1");
		// The controller is kept so the same screen can be recreated after the notice has been
		// released.
		ActivityController<GroupNoticeListActivity> c = Robolectric.buildActivity(GroupNoticeListActivity.class, i).setup();
		c.get().findViewById(R.id.grup_comit).performClick();
		final GroupNoticeRelaseActivity form = next(c.get(), GroupNoticeRelaseActivity.class);
		type(form, R.id.group_release_title, "临时通知");
		type(form, R.id.group_release_content, "马上删掉");
		form.findViewById(R.id.group_release).performClick();
		until(form::isFinishing);
		// The form's result is never delivered; the recreated list has to load the new notice
		// itself.
		GroupNoticeListActivity list = c.recreate().get(); // the phone turned while the notice was open
		final ListView lv = rows(list, R.id.group_list);
		until(() -> lv.getCount() > 4);
		GroupNotice made = (GroupNotice) lv.getItemAtPosition(2);
		assertEquals("临时通知", made.getTitle());
		// Request code 1 and result code 4 with the notice's uid and id are, as the comment says,
		// the answer that asks the list to delete that notice.
		shadowOf(list).callOnActivityResult(1, 4, new Intent().putExtra("uid", "1").putExtra("id", made.getId())); // 删除
		// The delete is done once its dialog has closed; the list must still be open after it.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(list.isFinishing());
	}

	/** The row id of the latest pop-up menu, reached; the menu is no sheet over the whole window. */
	static View menu(int id) {
		// The content of the latest pop-up window, which the tap before this call opened.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Phone.reaches(menu.findViewById(id));
		// For example, on a display whose heightPixels is 1280 the menu must be under 640 px high;
		// one as tall as the window fails.
		assertTrue("menu " + menu.getHeight() + " px high", menu.getHeight() < menu.getResources().getDisplayMetrics().heightPixels / 2);
		return menu.findViewById(id);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void createdAlbumShowsInAllAlbums() throws Exception {
		logIn("1");
		// manage_album true opens the screen with album management, where bt_add_photo offers
		// 创建相册.
		AlbumAllActivity all = open(AlbumAllActivity.class, "group_id", "1", "hx_group", "hxg1", "manage_album", true);
		final GridView grid = (GridView) all.findViewById(R.id.gridView);
		until(() -> grid.getCount() == 2);
		Phone.reaches(grid);
		all.findViewById(R.id.bt_add_photo).performClick();
		menu(R.id.ll_create_photo).performClick();
		// peek keeps the start queued for next() and keeps the intent for receiveResult below.
		Intent create = shadowOf(all).peekNextStartedActivity();
		final AlbumCreateActivity form = next(all, AlbumCreateActivity.class);
		type(form, R.id.text_name, "漫展返图");
		form.findViewById(R.id.bt_commit).performClick();
		until(form::isFinishing);
		// The returned result makes the grid reload; it grows from 2 albums to 3.
		shadowOf(all).receiveResult(create, shadowOf(form).getResultCode(), null);
		until(() -> grid.getCount() == 3);
		// Creating an album posts a system message of type "3" to the group chat, where releasing
		// a notice posts type "2".
		until(() -> "3".equals(EMChatManager.getInstance().getConversation("hxg1").getLastMessage().getStringAttribute("chatGroupAttachmentSysMsgType", "")));

		// Position 2 is the third album, the one just created.
		grid.performItemClick(null, 2, 2); // the new album is not the default one: it can be edited
		final AlbumDetailActivity album = next(all, AlbumDetailActivity.class);
		until(() -> ((TextView) album.findViewById(R.id.text_title)).getText().toString().startsWith("漫展返图"));
		TextView delete = (TextView) album.findViewById(R.id.bt_delete);
		assertEquals(View.GONE, delete.getVisibility()); // shown in edit mode only: 管理, then the menu's first row
		word(album.findViewById(R.id.text_edit), "管理");
		album.findViewById(R.id.text_edit).performClick();
		menu(R.id.rb_btn1).performClick();
		word(delete, "删除");
		// The first tap on 管理 while in edit mode leaves it; the second opens the menu again for
		// its second row.
		album.findViewById(R.id.text_edit).performClick(); // 取消
		album.findViewById(R.id.text_edit).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rb_btn2).performClick();
		assertEquals(AlbumModifyActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void albumFeedPostIsPraisedAndUnpraised() throws Exception {
		logIn("1");
		AlbumLatestActivity feed = open(AlbumLatestActivity.class, "group_id", "1", "hx_group", "hxg1");
		final ListView lv = rows(feed, R.id.list_refresh);
		until(() -> lv.getCount() > 3);
		// Positions count the list's headers too, so the second post sits one past them.
		int row = lv.getHeaderViewsCount() + 1; // posts newest first: post 1 is the second
		Post item = (Post) lv.getItemAtPosition(row);
		assertEquals("1", item.getId());
		// Appends the first two pictures and then the first again: a post with 2 pictures gets 2 +
		// 2 + 1 = 5, that is, one full row of three and a second row of two.
		item.getImgs().addAll(item.getImgs().subList(0, 2)); // five pictures: two rows of three
		item.getImgs().add(item.getImgs().get(0));
		((BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		lv.setSelection(row);
		Phone.reaches(lv);
		// A ListView's children are only the visible rows, so the post's view is at its adapter
		// position minus the first visible position.
		View post = lv.getChildAt(row - lv.getFirstVisiblePosition());
		final TextView count = (TextView) post.findViewById(R.id.praise_num);
		assertEquals("2", count.getText().toString());
		// Praise and then unpraise: the count goes from 2 to 3 and back to 2 after each server
		// answer.
		post.findViewById(R.id.photo_praise).performClick();
		until(() -> "3".equals(count.getText().toString()));
		post.findViewById(R.id.photo_praise).performClick();
		until(() -> "2".equals(count.getText().toString()));

		final TextView comments = (TextView) post.findViewById(R.id.comment_num);
		assertFalse(feed.findViewById(R.id.comment_send).isShown()); // the comment bar opens on 评论
		for (String words : new String[] {"好热闹", "下次也去"}) {
			post.findViewById(R.id.photo_comment).performClick();
			type(feed, R.id.comment_content, words);
			word(feed.findViewById(R.id.comment_send), "发送");
			feed.findViewById(R.id.comment_send).performClick();
			// The expected count is taken before sending, for example "3" becomes "4", so each of
			// the two comments must add exactly one.
			final String n = String.valueOf(Integer.parseInt(comments.getText().toString()) + 1);
			until(() -> n.equals(comments.getText().toString()));
		}
		lv.setSelection(row); // the row again, as the list lays it out with the comment bar closed
		ShadowLooper.idleMainLooper();
		// The row view is looked up again, because the list lays its rows out anew after the
		// comment bar closes.
		post = lv.getChildAt(row - lv.getFirstVisiblePosition());
		assertEquals(5, ((GridView) post.findViewById(R.id.gridView)).getChildCount()); // the row shows all
		// Two comment rows under the post: the two just sent.
		assertEquals(2, ((ListView) post.findViewById(R.id.gridview_comment)).getChildCount());

		post.findViewById(R.id.blank).performClick();
		AlbumCommentDetailActivity detail = next(feed, AlbumCommentDetailActivity.class);
		word(detail.findViewById(R.id.show_send), "评论");
		assertFalse(detail.findViewById(R.id.comment_send).isShown());
		detail.findViewById(R.id.show_send).performClick();
		word(detail.findViewById(R.id.comment_send), "发送");

		feed.findViewById(R.id.bt_add).performClick(); // the + menu drops from the title
		menu(R.id.ll_shangchuan_photo).performClick();
		AlbumUploadActivity upload = next(feed, AlbumUploadActivity.class);
		((GridView) upload.findViewById(R.id.gridView)).performItemClick(null, 0, 0); // 添加
		// AlbumChooseImagesActivity is taken from the start of the upload screen, not from the
		// feed.
		Phone.reaches(next(upload, AlbumChooseImagesActivity.class).findViewById(R.id.gridView));
	}

	@Test
	public void aReplyInTheAlbumFeedCountsOnThePostItIsUnder() throws Exception {
		logIn("1");
		final AlbumCommentDetailActivity detail = open(AlbumCommentDetailActivity.class, "album_id", "2", "hx_group", "hxg1");
		// albumItem is the post the screen has loaded; it stays null until the server's answer
		// arrives.
		until(() -> detail.albumItem != null);
		detail.findViewById(R.id.show_send).performClick(); // a comment on post 2 to reply to
		type(detail, R.id.comment_content, "路过");
		detail.findViewById(R.id.comment_send).performClick();
		// Position 2 turns into a Comment2 once the new comment is listed; position 1 is the
		// post's own row (see tappingThePostAboveTheCommentsOpensNoReply).
		until(() -> rows(detail, R.id.list_comment).getItemAtPosition(2) instanceof Comment2);

		AlbumLatestActivity feed = open(AlbumLatestActivity.class, "group_id", "1", "hx_group", "hxg1");
		final ListView lv = rows(feed, R.id.list_refresh);
		until(() -> lv.getCount() > 3);
		// Post 2 comes right after the headers, being the newest.
		final int row = lv.getHeaderViewsCount(); // post 2, the newest
		assertEquals("2", ((Post) lv.getItemAtPosition(row)).getId());
		// Suppliers look the row up anew each time, so the count is read from the view the list
		// shows after it has laid its rows out again.
		Supplier<View> post = () -> lv.getChildAt(row - lv.getFirstVisiblePosition()); // made anew as the comment bar opens and closes
		Supplier<String> count = () -> ((TextView) post.get().findViewById(R.id.comment_num)).getText().toString();
		// The expected count is read before replying, for example "1" becomes "2", so the reply
		// must count once on post 2.
		String n = String.valueOf(Integer.parseInt(count.get()) + 1);
		((ListView) post.get().findViewById(R.id.gridview_comment)).performItemClick(null, 0, 0); // 回复 the comment under it
		type(feed, R.id.comment_content, "同感");
		feed.findViewById(R.id.comment_send).performClick();
		// The bar hides once the reply has been sent; the one-second looper run then lets the list
		// lay out the row that shows the new count.
		until(() -> !feed.findViewById(R.id.comment_send).isShown());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the rows laid out again
		assertEquals(n, count.get());
	}

	@Test
	public void aPostLookedAtWhileTheFeedReloadsComesBackWithoutACrash() throws Exception {
		logIn("1");
		AlbumLatestActivity feed = open(AlbumLatestActivity.class, "group_id", "1", "hx_group", "hxg1");
		final ListView lv = rows(feed, R.id.list_refresh);
		until(() -> lv.getCount() > 3);
		feed.findViewById(R.id.bt_add).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_shangchuan_photo).performClick();
		// The two starts are taken in order: the upload screen, then the post's detail, so their
		// intents can be answered out of order below.
		Intent upload = shadowOf(feed).getNextStartedActivity();
		int row = lv.getHeaderViewsCount();
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.blank).performClick();
		Intent detail = shadowOf(feed).getNextStartedActivity();
		// The upload's result comes first and starts a reload; the detail's result then returns a
		// post while the list is being replaced, and this must not crash.
		shadowOf(feed).receiveResult(upload, 1, null); // a photo uploaded: the feed reloads
		shadowOf(feed).receiveResult(detail, 0, new Intent().putExtra("albumItem", (Post) lv.getItemAtPosition(row)));
		until(() -> lv.getCount() > 3);
	}

	@Test
	public void tappingThePostAboveTheCommentsOpensNoReply() throws Exception {
		logIn("1");
		final AlbumCommentDetailActivity detail = open(AlbumCommentDetailActivity.class, "album_id", "2", "hx_group", "hxg1");
		until(() -> detail.albumItem != null);
		// Position 1 is the post's own row, above its comments; tapping it must not open the
		// comment bar.
		rows(detail, R.id.list_comment).performItemClick(null, 1, 1); // the post's own row
		assertFalse(detail.findViewById(R.id.comment_send).isShown());
	}

	@Test
	public void aCommentAfterChoosingToReplyAndThenToCommentIsNoReply() throws Exception {
		logIn("1");
		final AlbumCommentDetailActivity detail = open(AlbumCommentDetailActivity.class, "album_id", "2", "hx_group", "hxg1");
		final ListView lv = rows(detail, R.id.list_comment);
		until(() -> detail.albumItem != null);
		for (String words : new String[] {"第一条", "第二条"}) {
			detail.findViewById(R.id.show_send).performClick(); // 评论: on the post itself
			type(detail, R.id.comment_content, words);
			detail.findViewById(R.id.comment_send).performClick();
			// Waits until the newest comment at position 2 has exactly this text, so each round
			// works on the comment it has just sent.
			until(() -> lv.getItemAtPosition(2) instanceof Comment2 && words.equals(((Comment2) lv.getItemAtPosition(2)).getContent()));
			// Chooses to reply to the newest comment; the next round's 评论 tap must replace that
			// choice, and the last reply choice is left unsent.
			lv.performItemClick(null, 2, 0); // 回复 the newest comment, left for 评论 above
		}
		// The second comment, sent after 回复 and then 评论, names no user it replies to.
		assertNull(((Comment2) lv.getItemAtPosition(2)).getTo_user());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void ownerBansAMember() throws Exception {
		logIn("1");
		GroupManageActivity home = home("1", R.id.group_current_manage);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		home.findViewById(R.id.vp_groupmanage).computeScroll(); // the frame that ends the pager's smooth scroll to 成员
		Phone.reaches(home.findViewById(R.id.list_member));
		// The second child of the tab strip's first child, the 成员 tab.
		TextView tab = (TextView) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.pst_groupmanage)).getChildAt(0)).getChildAt(1);
		Phone.reaches(tab);
		int under = 0;
		// Walks up from the tab to the first ancestor with a ColorDrawable background; a colour of
		// 0 counts as not found, so the walk goes on upward.
		for (View v = tab; under == 0; v = (View) v.getParent())
			if (v.getBackground() instanceof ColorDrawable) under = ((ColorDrawable) v.getBackground()).getColor();
		assertNotEquals("成员 on its own colour", tab.getCurrentTextColor(), under);
		word(home.findViewById(R.id.group_current_manage), "管理");
		for (int id : new int[] { R.id.group_edit, R.id.group_clean, R.id.group_manage }) Phone.reaches(home.findViewById(id));
		home.findViewById(R.id.group_manage).performClick();
		// The 管理 menu closes once one of its rows has been tapped.
		assertFalse(home.findViewById(R.id.layout_pop).isShown());
		ManageGroupMember manage = next(home, ManageGroupMember.class);
		word(manage.findViewById(R.id.tv_search_members), "搜索");
		final ListView lv = rows(manage, R.id.members_list);
		// The first member after the list's headers is user "3", the one who is banned.
		final int row = lv.getHeaderViewsCount();
		until(() -> lv.getCount() > row + 1);
		final User2 member = (User2) lv.getItemAtPosition(row);
		assertEquals("3", member.getUid());
		// getView builds a fresh row for that position, and its 禁言 button acts on the same User2
		// object, which is then polled for isBe_forbidden.
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.forbidden_speak).performClick();
		until(member::isBe_forbidden);
		assertEquals("已禁言", ShadowToast.getTextOfLatestToast());

		logIn("3"); // a member: no 管理, no menu; a tap on the owner opens his profile
		home = home("1", R.id.group_deputy);
		// Tapping group_deputy started PersonalActivity, as the comment at the second logIn says.
		assertEquals(PersonalActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		for (int id : new int[] { R.id.group_current_manage, R.id.group_edit, R.id.group_manage, R.id.group_clean })
			assertFalse(home.findViewById(id).isShown());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void groupGradeShowsTheLimitsOfEachLevel() throws Exception {
		logIn("2");
		// User 2 opens the settings of group "2".
		GroupSetting setting = next(home("2", R.id.group_setting), GroupSetting.class);
		setting.findViewById(R.id.group_grade).performClick();
		final GroupGradeActivity grade = next(setting, GroupGradeActivity.class);
		// The fourth level's limit reads "500" once the levels have loaded, and the checks below
		// then run on the filled screen.
		until(() -> ((TextView) grade.findViewById(R.id.num4)).getText().toString().equals("500"));
		Phone.reaches(grade.findViewById(R.id.num4));
		Phone.reaches(grade.findViewById(R.id.deputy4));
		word(grade.findViewById(R.id.bt_back), "返回");
	}

	@Test
	public void aMemberRemovedMeanwhileWhoLeavesIsNotLeftWaiting() throws Exception {
		logIn("4");
		GroupSetting setting = next(home("3", R.id.group_setting), GroupSetting.class);
		// Removes user 4 from "hxg3" directly through the API, with a 10 * 1000 ms = 10 s timeout,
		// while the settings screen still shows him as a member.
		NetworkUtil.getHttpString(AppConstants2.DEL_MEMBER_API_URL + "&uid=4&hx_group=hxg3", null, 10 * 1000); // the owner removes him
		setting.findViewById(R.id.exit_group).performClick();
		// Leaving starts a confirmation screen for a result; answering it RESULT_OK stands for 确定.
		shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); // 确定
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// The waiting dialog must close even though the server no longer counts him as a member.
		until(() -> !wait.isShowing());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void memberToMentionIsSearchedByName() throws Exception {
		logIn("2");
		GroupManageActivity home = open(GroupManageActivity.class, "our_group_id", "1", "hx_group_id", "hxg1");
		((EditText) home.findViewById(R.id.et_sendmessage)).append("@"); // typed: the cursor after it
		final GroupMemberAt at = next(home, GroupMemberAt.class);
		type(at, R.id.group_members_search_text, "鸣人");
		word(at.findViewById(R.id.tv_search_members), "搜索");
		at.findViewById(R.id.tv_search_members).performClick();
		final ListView found = (ListView) at.findViewById(R.id.search_members_list);
		// Exactly one member matches 鸣人, and the result list is shown.
		until(() -> found.isShown() && found.getCount() == 1);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void ownerMakesADeputyAndBothMemberScreensClose() throws Exception {
		logIn("3"); // a member: no 管理
		// is_owner false, with member 3 signed in; the same screen is opened again below as owner
		// 2 with is_owner true.
		final GroupMember seen = open(GroupMember.class, "our_group_id", "2", "groupId", "hxg2", "is_owner", false);
		until(() -> ((TextView) seen.findViewById(R.id.members_num)).getText().length() > 0);
		assertFalse(seen.findViewById(R.id.member_manage).isShown());

		logIn("2");
		final GroupMember members = open(GroupMember.class, "our_group_id", "2", "groupId", "hxg2", "is_owner", true);
		until(() -> members.findViewById(R.id.member_manage).getVisibility() == View.VISIBLE);
		word(members.findViewById(R.id.member_manage), "管理");
		members.findViewById(R.id.member_manage).performClick();
		ManageGroupMember manage = next(members, ManageGroupMember.class);
		final ListView lv = rows(manage, R.id.members_list);
		final int row = lv.getHeaderViewsCount();
		until(() -> lv.getCount() > row + 1);
		// The row built by getView is the first member after the headers; 设为副团长 must close both
		// this screen and GroupMember.
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.add_deputy).performClick();
		until(members::isFinishing);
		assertTrue(manage.isFinishing());
	}

	@Test
	public void aTapOnTheOwnerOfMembersOpenedOfflineOpensNothing() throws Exception {
		logIn("3");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept, cleared while the screen is built and then put back, so the
		// screen has loaded nothing when the tap comes.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		GroupMember members = open(GroupMember.class, "our_group_id", "2", "groupId", "hxg2", "is_owner", false);
		shadowOf(cm).setActiveNetworkInfo(online); // back online, with no member page loaded
		members.findViewById(R.id.member_owner_image).performClick();
		assertNull(shadowOf(members).getNextStartedActivity());
	}

	@Test
	public void withJoinVerifyOnAnApplicationWaitsForTheOwner() throws Exception {
		logIn("2");
		final GroupSetting setting = next(home("2", R.id.group_setting), GroupSetting.class);
		setting.findViewById(R.id.close_verify).performClick();
		// open_verify shows once the setting has been changed on the server, and the application
		// below then meets it.
		until(() -> setting.findViewById(R.id.open_verify).getVisibility() == View.VISIBLE);

		logIn("1");
		final ApplyInGroup form = open(ApplyInGroup.class, "group_id", "hxg2");
		form.findViewById(R.id.submit).performClick();
		// Submitting with an empty reason is refused with a toast and the form stays open.
		assertEquals("请填写申请理由", ShadowToast.getTextOfLatestToast());
		type(form, R.id.edit, "我也爱热血番");
		form.findViewById(R.id.submit).performClick();
		until(form::isFinishing);
		// With the setting changed, the application is not a join: the toast says it waits for
		// review.
		assertEquals("已申请，等待审核", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void videoGroupsOfferCreatingOneOnlyToThoseAllowed() throws Exception {
		logIn("4");
		final SearchGroup search = open(SearchGroup.class, "key_word", "海风小镇", "has_label", true, "from_video_detail", true, "from_video_detail_name", "海风小镇");
		final ListView results = (ListView) search.findViewById(R.id.search_group_result_list);
		until(() -> results.getCount() > 0);
		assertEquals("海风小镇粉丝群", ((GroupInfo) results.getItemAtPosition(0)).getName());
		word(search.findViewById(R.id.create_group), "创建团");
		search.findViewById(R.id.create_group).performClick();
		// until waits for a start to be queued; peek leaves it queued for next() below.
		until(() -> shadowOf(search).peekNextStartedActivity() != null);
		NewGroupActivity form = next(search, NewGroupActivity.class);
		// The form opens with the video's name as the group name.
		assertEquals("海风小镇", ((EditText) form.findViewById(R.id.edit_group_name)).getText().toString());

		logIn("9"); // a user the server refuses: the prompt leads to the profile, once
		search.findViewById(R.id.create_group).performClick();
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		// The prompt's confirm button reads 编辑资料 for the user the server refuses.
		TextView yes = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.yes);
		assertEquals("编辑资料", yes.getText().toString());
		yes.performClick();
		next(search, PersonalActivity.class);
		// Only one screen was started: the profile, not the group form as well.
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	/** At phone size v shows inside the window and reads word: itself, or the text it holds first. */
	static void word(View v, String word) {
		Phone.reaches(v);
		// A ViewGroup is read through its first child, which must be a TextView; startsWith lets
		// longer labels pass, for example "团公告" matches any text that starts with it.
		TextView t = (TextView) (v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v);
		assertTrue(t.getText() + " is not " + word, t.getText().toString().startsWith(word));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void ownerReachesEachSettingAndEachWayToInvite() throws Exception {
		logIn("1");
		GroupSetting setting = next(home("1", R.id.group_setting), GroupSetting.class);
		// rows and words are parallel arrays: rows[i] must read words[i].
		int[] rows = { R.id.report_group, R.id.invite_friends, R.id.clear_all_history, R.id.group_grade, R.id.re_locate, R.id.group_notice,
				R.id.rl_group_setting_groupname };
		String[] words = { "举报", "邀请好友", "清空聊天记录", "团等级", "重新定位", "团公告", "群头衔" };
		for (int i = 0; i < rows.length; i++)
			word(setting.findViewById(rows[i]), words[i]);
		setting.findViewById(R.id.invite_friends).performClick();
		InvitationMembersActivity invite = next(setting, InvitationMembersActivity.class);
		// The same arrays are reused for the invite screen's six ways to invite.
		rows = new int[] { R.id.layout_dm, R.id.layout_drift, R.id.layout_wx, R.id.layout_qq, R.id.layout_friends, R.id.layout_sina };
		words = new String[] { "猫团动漫好友", "漂流瓶 (还有5个)", "微信好友", "QQ好友", "朋友圈", "新浪微博" };
		for (int i = 0; i < rows.length; i++)
			word(invite.findViewById(rows[i]), words[i]);
		invite.findViewById(R.id.layout_dm).performClick();
		word(next(invite, InviteKdmpActivity.class).findViewById(R.id.invite_num), "邀请(0)");
		invite.findViewById(R.id.layout_drift).performClick();
		DriftBottleActivity bottle = next(invite, DriftBottleActivity.class);
		word(bottle.findViewById(R.id.send_invitation), "发送邀请");
		// The bottle is opened from the group's invite screen, so send_message stays hidden.
		assertFalse(bottle.findViewById(R.id.send_message).isShown()); // the group's own bottle: no message to itself
		word(bottle.findViewById(R.id.throw_bottle), "扔掉漂流瓶");
	}

	@Test
	public void aBottleThatCannotBeSentClosesItsDialogAndSaysSo() throws Exception {
		logIn("1");
		// commit writes bottle_number 5 at once, before the screen opens and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences_bottle_num", Context.MODE_PRIVATE).edit().putInt("bottle_number", 5).commit();
		DriftBottleActivity bottle = open(DriftBottleActivity.class, "our_group_id", "1");
		// The server is stopped only after the screen has opened, so just the send fails; finally
		// restarts it for the tests that follow.
		StubApiServer.stop(); // no network
		try {
			bottle.findViewById(R.id.send_invitation).performClick();
			until(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			StubApiServer.start();
		}
	}

	@Test
	public void groupScreensEndTheirLoadingWhenTheServerIsDown() throws Exception {
		logIn("3");
		GroupSetting setting = next(home("1", R.id.group_setting), GroupSetting.class);
		StubApiServer.stop();
		try {
			open(InviteKdmpActivity.class, "our_group_id", "1");
			// All shown dialogs are checked, not only the latest, because the 关注 and 粉丝 tabs each
			// show one.
			until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // the 关注 and 粉丝 tabs' both
			open(GroupObjectActivity.class, "flag", 3, "title", "安静番");
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The group list's own message when the server cannot be reached; the leave further
			// down uses a different text, with no "！".
			assertEquals("无法连接到网络！", ShadowToast.getTextOfLatestToast());
			open(GroupObjectActivity.class, "flag", 6, "id", "1"); // 清理成员
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
			open(GroupAboutMe.class, "uid", "3", "group_id", "1");
			until(() -> !ShadowDialog.getLatestDialog().isShowing());

			setting.findViewById(R.id.exit_group).performClick();
			shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null); // 确定
			final Dialog leaving = ShadowDialog.getLatestDialog();
			assertTrue(leaving.isShowing());
			until(() -> !leaving.isShowing());
			assertEquals("无法连接到网络", ShadowToast.getTextOfLatestToast());
			// A failed leave keeps the settings screen open.
			assertFalse(setting.isFinishing());
		} finally {
			StubApiServer.start();
		}
	}

	@Test
	public void levelTitlesThatCouldNotBeSentStayOpenToSendAgain() throws Exception {
		logIn("1");
		GroupSetting setting = next(home("1", R.id.group_setting), GroupSetting.class);
		setting.findViewById(R.id.rl_group_setting_groupname).performClick();
		GroupMemberTitleActivity titles = next(setting, GroupMemberTitleActivity.class);
		// Counts the dialogs shown so far, so the wait below sees the form's own loading dialog
		// appear and then close.
		final int shown = ShadowDialog.getShownDialogs().size();
		titles.findViewById(R.id.ll_group_tips_setting).performClick();
		SetLevelTitleActivity form = next(titles, SetLevelTitleActivity.class);
		until(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing()); // the templates have loaded
		ListView levels = (ListView) form.findViewById(R.id.lv_setleveltitle);
		levels.performItemClick(null, 0, 0);
		// The latest dialog is the rename dialog that tapping the first level opened.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.et_editdialog_name)).setText("见习");
		edit.findViewById(R.id.tv_editdialog_ok).performClick();
		StubApiServer.stop();
		try {
			form.findViewById(R.id.tv_setleveltitle_commit).performClick();
			// String.valueOf turns a missing toast into "null", so the check never fails on a null
			// text.
			until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("error:") && !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(form.isFinishing());
			// The unsent edit stays in the list, so the same titles can be sent again.
			assertEquals("见习", ((LevelItem) levels.getItemAtPosition(0)).getName());
		} finally {
			StubApiServer.start();
		}
		// With the server running again, the same commit succeeds and the form finishes.
		form.findViewById(R.id.tv_setleveltitle_commit).performClick(); // sent again
		until(form::isFinishing);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aDeputySetsTheLevelTitlesAndAMemberDoesNot() throws Exception {
		// User 2 in group "1" gets the 设置等级称号 row; member 3 below does not.
		logIn("2");
		GroupSetting setting = next(home("1", R.id.group_setting), GroupSetting.class);
		setting.findViewById(R.id.rl_group_setting_groupname).performClick();
		GroupMemberTitleActivity titles = next(setting, GroupMemberTitleActivity.class);
		word(titles.findViewById(R.id.ll_group_tips_setting), "设置等级称号");
		titles.findViewById(R.id.ll_group_tips_setting).performClick();
		word(next(titles, SetLevelTitleActivity.class).findViewById(R.id.tv_setleveltitle_commit), "提交");

		logIn("3");
		setting = next(home("1", R.id.group_setting), GroupSetting.class);
		// Member 3 does not get 重新定位 either.
		assertEquals(View.GONE, setting.findViewById(R.id.re_locate).getVisibility());
		setting.findViewById(R.id.rl_group_setting_groupname).performClick();
		assertEquals(View.GONE, next(setting, GroupMemberTitleActivity.class).findViewById(R.id.ll_group_tips_setting).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void myGroupsOpenAtTheirTopAndScrollToAddAndBack() throws Exception {
		logIn("1");
		final MyGroup my = open(MyGroup.class, "uid", "1");
		until(() -> ((ListView) my.findViewById(R.id.listview_groupmember)).getCount() > 0);
		Phone.opensAtItsTop(my);
		Phone.reaches(my.findViewById(R.id.my_add));
		Phone.reaches(my.findViewById(R.id.bt_back));

		final MyGroup share = open(MyGroup.class, "uid", "1", "from_share", true); // as a share to 团聊 opens it
		final ListView groups = (ListView) share.findViewById(R.id.listview_groupmember);
		until(() -> groups.getCount() > 0);
		assertFalse(share.findViewById(R.id.linear_share).isShown());
		// The last visible row, the group to share to.
		View last = groups.getChildAt(groups.getChildCount() - 1);
		Phone.reaches(last); // scrolled down to the last group, the one to share to
		// Choosing a group in share mode shows the 取消/确定 bar.
		groups.performItemClick(last, groups.getChildCount() - 1, 0);
		ShadowLooper.idleMainLooper();
		int[] at = new int[2];
		share.findViewById(R.id.bt_commit).getLocationInWindow(at); // in sight where the tap was, with no scroll
		// The 确定 button's top edge must lie inside the window, between 0 and the decor view's
		// height.
		assertTrue("确定 at " + at[1], at[1] >= 0 && at[1] < share.getWindow().getDecorView().getHeight());
		word(share.findViewById(R.id.bt_cancel), "取消");
		word(share.findViewById(R.id.bt_commit), "确定");
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void albumNewsAboutMeOfferToMarkThemRead() throws Exception {
		logIn("1");
		AlbumLatestActivity feed = open(AlbumLatestActivity.class, "group_id", "1", "hx_group", "hxg1");
		feed.findViewById(R.id.about_me).performClick();
		// GroupAboutMe is taken from the start made by about_me.
		word(next(feed, GroupAboutMe.class).findViewById(R.id.tv_clear_all), "标示已读");
	}
}
