package com.torbero.kandongman.group;

import static com.torbero.kandongman.GroupListsTest.until;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.GroupNotice;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.GroupObjectActivity;
import com.torbero.kandongman.R;

/** The group jobs through their screens: join, create, notices, albums. */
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
		EMChatManager.getInstance().logout();
	}

	static void logIn(String uid, String name) {
		User2 u = new User2();
		u.setUid(uid);
		u.setName(name);
		u.setHx_username("kdm_u" + uid);
		DongManApplication.currentUser = u;
		EMChatManager.getInstance().login(u.getHx_username(), "hx" + uid, null);
	}

	static Intent next(Activity from, Class<?> expected) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void nonMemberJoinsFromGroupDetail() throws Exception {
		logIn("4", "雏田");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailNotIn.class);
		intent.putExtra("our_group_id", "1");
		intent.putExtra("title", "海风小镇粉丝群");
		final GroupDetailNotIn detail = Robolectric.buildActivity(GroupDetailNotIn.class, intent).setup().get();
		until(() -> ((ListView) ((PullToRefreshListView) detail.findViewById(R.id.list_member)).getRefreshableView()).getCount() > 2);
		detail.findViewById(R.id.support_join).performClick();
		Intent apply = next(detail, ApplyInGroup.class);
		assertEquals("hxg1", apply.getStringExtra("group_id"));

		final ApplyInGroup applyScreen = Robolectric.buildActivity(ApplyInGroup.class, apply).setup().get();
		type(applyScreen, R.id.edit, "想一起聊海风小镇");
		applyScreen.findViewById(R.id.submit).performClick();
		until(applyScreen::isFinishing);
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());

		// the group now lists her among its members
		final GroupDetailNotIn again = Robolectric.buildActivity(GroupDetailNotIn.class, intent).setup().get();
		until(() -> again.group != null && again.group.getList_users() != null);
		boolean found = false;
		for (User2 u : again.group.getList_users()) found |= "4".equals(u.getUid());
		assertTrue(found);
	}

	@Test
	public void createdGroupIsFoundByItsLabel() throws Exception {
		logIn("4", "雏田");
		final NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
		final GridView icons = (GridView) form.findViewById(R.id.grid_choose);
		final GridView pics = (GridView) form.findViewById(R.id.gridView);
		until(() -> icons.getCount() > 0 && pics.getCount() > 0);
		type(form, R.id.edit_group_name, "雏田的番剧团");
		type(form, R.id.edit_group_introduction, "安静地看番");
		icons.performItemClick(null, 0, 0);
		pics.performItemClick(null, 0, 0);
		form.findViewById(R.id.bt_next).performClick();
		Intent labels = next(form, ChooseLabel.class);
		assertEquals("雏田的番剧团", labels.getStringExtra("groupName"));

		ChooseLabel choose = Robolectric.buildActivity(ChooseLabel.class, labels).setup().get();
		type(choose, R.id.search_group_text, "安静番");
		choose.findViewById(R.id.add_group).performClick();
		choose.findViewById(R.id.bt_create).performClick();
		Intent submit = next(choose, ApplySuccess.class);
		assertEquals("安静番,", submit.getStringExtra("groupLabel"));

		Robolectric.buildActivity(ApplySuccess.class, submit).setup();
		until(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));

		Intent tag = new Intent(RuntimeEnvironment.getApplication(), GroupObjectActivity.class);
		tag.putExtra("flag", 3);
		tag.putExtra("title", "安静番");
		GroupObjectActivity list = Robolectric.buildActivity(GroupObjectActivity.class, tag).setup().get();
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.group_object_listview)).getRefreshableView();
		until(() -> lv.getCount() > 2);
		assertEquals("雏田的番剧团", ((GroupInfo) lv.getItemAtPosition(1)).getName());
	}

	@Test
	public void releasedNoticeShowsInTheListAndInTheChat() throws Exception {
		logIn("1", "小樱");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupNoticeListActivity.class);
		intent.putExtra("our_group_id", "1");
		intent.putExtra("hx_group", "hxg1");
		intent.putExtra("group_image", "http://cdn.comicsite.example/pic/group1.png");
		intent.putExtra("uid", "1");
		final GroupNoticeListActivity list = Robolectric.buildActivity(GroupNoticeListActivity.class, intent).setup().get();
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.group_list)).getRefreshableView();
		until(() -> lv.getCount() > 3);
		list.findViewById(R.id.grup_comit).performClick();
		Intent release = next(list, GroupNoticeRelaseActivity.class);

		final GroupNoticeRelaseActivity form = Robolectric.buildActivity(GroupNoticeRelaseActivity.class, release).setup().get();
		type(form, R.id.group_release_title, "新番投票");
		type(form, R.id.group_release_content, "本周五截止");
		form.findViewById(R.id.group_release).performClick();
		until(form::isFinishing);
		assertEquals(5, shadowOf(form).getResultCode());

		shadowOf(list).receiveResult(release, 5, null);
		until(() -> lv.getCount() > 4);
		GroupNotice newest = (GroupNotice) lv.getItemAtPosition(2); // after the pinned one
		assertEquals("新番投票", newest.getTitle());
		EMMessage sys = EMChatManager.getInstance().getConversation("hxg1").getLastMessage();
		assertEquals("2", sys.getStringAttribute("chatGroupAttachmentSysMsgType", ""));
		assertEquals(newest.getId(), sys.getStringAttribute("chatGroupAttachmentSysMsgId", ""));
	}

	@Test
	public void createdAlbumShowsInAllAlbums() throws Exception {
		logIn("1", "小樱");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumAllActivity.class);
		intent.putExtra("group_id", "1");
		intent.putExtra("hx_group", "hxg1");
		intent.putExtra("manage_album", true);
		final AlbumAllActivity all = Robolectric.buildActivity(AlbumAllActivity.class, intent).setup().get();
		final GridView grid = (GridView) all.findViewById(R.id.gridView);
		until(() -> grid.getCount() == 2);
		all.findViewById(R.id.bt_add_photo).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_create_photo).performClick();
		Intent create = next(all, AlbumCreateActivity.class);

		final AlbumCreateActivity form = Robolectric.buildActivity(AlbumCreateActivity.class, create).setup().get();
		type(form, R.id.text_name, "漫展返图");
		type(form, R.id.text_desc, "周末漫展");
		form.findViewById(R.id.bt_commit).performClick();
		until(form::isFinishing);
		shadowOf(all).receiveResult(create, shadowOf(form).getResultCode(), null);
		until(() -> grid.getCount() == 3);
		until(() -> "3".equals(EMChatManager.getInstance().getConversation("hxg1").getLastMessage().getStringAttribute("chatGroupAttachmentSysMsgType", "")));
	}

	@Test
	public void ownerOpensNoticesAndBansAMemberFromTheGroupHome() throws Exception {
		logIn("1", "小樱");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupManageActivity.class);
		intent.putExtra("our_group_id", "1");
		intent.putExtra("hx_group_id", "hxg1");
		intent.putExtra("groupName", "海风小镇粉丝群");
		final GroupManageActivity home = Robolectric.buildActivity(GroupManageActivity.class, intent).setup().get();
		((ViewPager) home.findViewById(R.id.vp_groupmanage)).setCurrentItem(1);
		final View noticeButton = home.findViewById(R.id.group_notice); // acts once the member tab has the group
		until(() -> noticeButton.performClick() && shadowOf(home).peekNextStartedActivity() != null);
		Intent notices = next(home, GroupNoticeListActivity.class);
		assertEquals("hxg1", notices.getStringExtra("hx_group"));
		assertEquals("1", notices.getStringExtra("uid"));

		home.findViewById(R.id.group_current_manage).performClick();
		home.findViewById(R.id.group_manage).performClick();
		ManageGroupMember manage = Robolectric.buildActivity(ManageGroupMember.class, next(home, ManageGroupMember.class)).setup().get();
		final ListView lv = ((PullToRefreshListView) manage.findViewById(R.id.members_list)).getRefreshableView();
		final int row = lv.getHeaderViewsCount();
		until(() -> lv.getCount() > row + 1);
		final User2 member = (User2) lv.getItemAtPosition(row);
		assertEquals("3", member.getUid());
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.forbidden_speak).performClick();
		until(member::isBe_forbidden);
		assertEquals("已禁言", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withJoinVerifyOnAnApplicationWaitsForTheOwner() throws Exception {
		logIn("2", "路飞");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupManageActivity.class);
		intent.putExtra("our_group_id", "2");
		intent.putExtra("hx_group_id", "hxg2");
		final GroupManageActivity home = Robolectric.buildActivity(GroupManageActivity.class, intent).setup().get();
		((ViewPager) home.findViewById(R.id.vp_groupmanage)).setCurrentItem(1);
		final View settingButton = home.findViewById(R.id.group_setting);
		until(() -> settingButton.performClick() && shadowOf(home).peekNextStartedActivity() != null);
		final GroupSetting setting = Robolectric.buildActivity(GroupSetting.class, next(home, GroupSetting.class)).setup().get();
		setting.findViewById(R.id.close_verify).performClick();
		until(() -> setting.findViewById(R.id.open_verify).getVisibility() == View.VISIBLE);

		logIn("1", "小樱");
		Intent apply = new Intent(RuntimeEnvironment.getApplication(), ApplyInGroup.class);
		apply.putExtra("group_id", "hxg2");
		final ApplyInGroup form = Robolectric.buildActivity(ApplyInGroup.class, apply).setup().get();
		form.findViewById(R.id.submit).performClick();
		assertEquals("请填写申请理由", ShadowToast.getTextOfLatestToast());
		type(form, R.id.edit, "我也爱热血番");
		form.findViewById(R.id.submit).performClick();
		until(form::isFinishing);
		assertEquals("已申请，等待审核", ShadowToast.getTextOfLatestToast());

		Intent detail = new Intent(RuntimeEnvironment.getApplication(), GroupDetailNotIn.class);
		detail.putExtra("our_group_id", "2");
		final GroupDetailNotIn page = Robolectric.buildActivity(GroupDetailNotIn.class, detail).setup().get();
		until(() -> page.group != null && page.group.getList_users() != null);
		for (User2 u : page.group.getList_users()) assertTrue(!"1".equals(u.getUid()));
	}

	@Test
	public void videoGroupsOfferCreatingOneOnlyToThoseAllowed() throws Exception {
		logIn("4", "雏田");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchGroup.class);
		intent.putExtra("key_word", "海风小镇");
		intent.putExtra("has_label", true);
		intent.putExtra("from_video_detail", true);
		intent.putExtra("from_video_detail_name", "海风小镇");
		final SearchGroup search = Robolectric.buildActivity(SearchGroup.class, intent).setup().get();
		final ListView results = (ListView) search.findViewById(R.id.search_group_result_list);
		until(() -> results.getCount() > 0);
		assertEquals("海风小镇粉丝群", ((GroupInfo) results.getItemAtPosition(0)).getName());
		search.findViewById(R.id.create_group).performClick();
		until(() -> shadowOf(search).peekNextStartedActivity() != null);
		NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class, next(search, NewGroupActivity.class)).setup().get();
		assertEquals("海风小镇", ((EditText) form.findViewById(R.id.edit_group_name)).getText().toString());

		logIn("9", "新人"); // a user the server refuses: the prompt leads to the profile, once
		search.findViewById(R.id.create_group).performClick();
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		TextView yes = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.yes);
		assertEquals("编辑资料", yes.getText().toString());
		yes.performClick();
		next(search, com.torbero.kandongman.PersonalActivity.class);
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}
}
