/*
 * Settings screen for one chat group: onCreate reads the launching intent's extras, attaches one
 * shared click listener to the rows and icons, then loads the EMGroup on a background thread and
 * sets the visibility of the exit/dismiss, block and notification controls on the UI thread. Taps
 * either open other screens, change message blocking or notification muting through the chat SDK
 * managers, or open a confirmation dialog for a result. onActivityResult acts only on confirmed
 * dialogs: it clears local history, or calls the server to dismiss or leave the group. On a "1"
 * flag those calls close this screen and the group detail screen through AppManager.
 * progressDialog is created lazily in onActivityResult and is shared by those three follow-up
 * paths.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.torbero.chat.activity.AlertDialog;
import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.ReportActivity;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.entity.GroupEntity;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtils;
import unnamed.TextResponseHandler;

public class GroupSetting extends BaseActivity {
	private TextView levelText;
	private TextView exitGroupView, dismissGroupView;
	/**
	 * Exactly one of each pair is visible at a time; blockIcon visible means group messages are
	 * blocked, as set from getMsgBlocked in onCreate, so tapping blockIcon unblocks.
	 */
	private ImageView blockIcon, unblockIcon;
	/**
	 * closeTipsIcon visible means groupId is in the chat options' no-notify list, so the group is
	 * muted; tapping closeTipsIcon unmutes it and tapping openTipsIcon mutes it.
	 */
	private ImageView openTipsIcon, closeTipsIcon;
	private RelativeLayout clearHistoryLayout, blockLayout, reportLayout, inviteFriendsLayout, groupGradeLayout, groupMemberLayout,
			msgTipsLayout,groupNameLayout;
	/**
	 * Filled by the background thread in onCreate and null until it finishes; the block error
	 * handlers read this field to decide whether to show the owner toast.
	 */
	private EMGroup group;
	private String groupId;
	private ProgressDialog progressDialog;
	/**
	 * Request codes that onActivityResult uses to tell the three confirmation dialogs apart.
	 */
	private static final int EXIT_GROUP_REQUEST = 1, CLEAR_HISTORY_REQUEST = 3;
	public static final int DISMISS_GROUP_REQUEST = 2;
	private Context context;
	/**
	 * From the "share_group" extra; the group_member case calls getName on it, so that extra must
	 * be supplied for that row to work.
	 */
	private GroupEntity shareGroup;
	/**
	 * levelTips, userScore, isDeputy and userGroupLevel come from the intent and are passed
	 * unchanged to GroupMemberTitleActivity.
	 */
	private String[] levelTips;
	private String userScore;
	private boolean isDeputy;// 判断是否副团长
	private String userGroupLevel;
	private boolean fromGroupFragment=false;
	/**
	 * One listener serves every clickable view and dispatches on the view id.
	 */
	public OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the cases that need a plain intent; the title and dialog cases build their
			// own.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.clear_all_history:
				intent.setClass(context, AlertDialog.class);
				intent.putExtra("cancel", true);
				intent.putExtra("titleIsCancel", true);
				intent.putExtra("msg", "确定清空此团的聊天记录吗？");
				// Answered in onActivityResult; only RESULT_OK leads to clearGroupHistory.
				startActivityForResult(intent, CLEAR_HISTORY_REQUEST);
				break;
			case R.id.invite_friends:
				intent.setClass(GroupSetting.this, InvitationMembersActivity.class);
				// Forwards this screen's own is_owner, our_group_id and share_group extras.
				intent.putExtra("is_owner", getIntent().getBooleanExtra("is_owner", false));
				intent.putExtra("our_group_id", getIntent().getStringExtra("our_group_id"));
				intent.putExtra("share_group", getIntent().getSerializableExtra("share_group"));
				startActivity(intent);
				StatService.onEvent(GroupSetting.this, "count_of_invite_friends", "V邀请好友次数", 1);
				break;
			case R.id.rl_group_setting_groupname: // 跳转到群头衔
				Intent intent_tips = new Intent();
				intent_tips.setClass(GroupSetting.this, GroupMemberTitleActivity.class);
				intent_tips.putExtra("is_deputy", isDeputy);
				intent_tips.putExtra("level_tips", levelTips);
				intent_tips.putExtra("user_score", userScore);
				intent_tips.putExtra("user_group_level", userGroupLevel);
				intent_tips.putExtra("our_group_id", getIntent().getStringExtra("our_group_id"));
				startActivity(intent_tips);
				break;
			case R.id.layout_block:
				// The row toggles based on the current icon: blockIcon visible means blocked, so
				// this branch unblocks and the else branch blocks.
				if (blockIcon.getVisibility() == View.VISIBLE) {
					try {
						// Makes sure the group is known locally before changing its block state: a
						// missing group is fetched from the server synchronously and cached.
						EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
						if (group == null) {
							group = EMGroupManager.getInstance().getGroupFromServer(groupId);
							EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
						}
						EMGroupManager.getInstance().unblockGroupMessage(groupId);
						blockIcon.setVisibility(View.INVISIBLE);
						unblockIcon.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.makeText(context, "屏蔽信息失败", Toast.LENGTH_LONG).show();
					}
				} else {
					try {
						EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
						if (group == null) {
							group = EMGroupManager.getInstance().getGroupFromServer(groupId);
							EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
						}
						EMGroupManager.getInstance().blockGroupMessage(groupId);
						blockIcon.setVisibility(View.VISIBLE);
						unblockIcon.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						Log.e("block", "" + e.getMessage());
						e.printStackTrace();
						// The group declared in the try block is out of scope here, so this reads
						// the field; the toast appears only when the current user owns the group,
						// otherwise the failure is only logged.
						if (group != null && EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) {
							ToastUtil.makeText(context, "团长大人无法屏蔽团消息哦", Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Tapping the visible block icon unblocks, like the row's first branch, and also
			// records a statistics event.
			case R.id.block_groupmsg:
				try {
					EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
					if (group == null) {
						group = EMGroupManager.getInstance().getGroupFromServer(groupId);
						EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
					}
					EMGroupManager.getInstance().unblockGroupMessage(groupId);
					StatService.onEvent(GroupSetting.this, "group_setting_accept_msg", "V群设置取消屏蔽群消息次数", 1);
					blockIcon.setVisibility(View.INVISIBLE);
					unblockIcon.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.makeText(context, "屏蔽信息失败", Toast.LENGTH_LONG).show();
				}
				break;
			// Tapping the visible unblock icon blocks, mirroring the row's else branch with a
			// statistics event.
			case R.id.unblock_groupmsg:
				try {
					EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
					if (group == null) {
						group = EMGroupManager.getInstance().getGroupFromServer(groupId);
						EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
					}
					EMGroupManager.getInstance().blockGroupMessage(groupId);
					StatService.onEvent(GroupSetting.this, "group_setting_decline_msg", "V群设置屏蔽群消息次数", 1);
					blockIcon.setVisibility(View.VISIBLE);
					unblockIcon.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					// Same owner check as the row handler: only the owner gets a message when
					// blocking fails.
					if (group != null && EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) {
						ToastUtil.makeText(context, "团长大人无法屏蔽团消息哦", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.close_tips:
				// The icons flip before the list is checked, so the screen shows notifications on
				// even when groupId was not in the list.
				openTipsIcon.setVisibility(View.VISIBLE);
				closeTipsIcon.setVisibility(View.GONE);
				try {
					List<String> tips = EMChatManager.getInstance().getChatOptions().getReceiveNoNotifyGroup();
					// nothing to re-enable: leave without counting the event
					if (tips == null || !tips.contains(groupId))
						break;
					// Removes groupId from the list returned by the getter; unlike the open_tips
					// case, no setter is called afterwards.
					EMChatManager.getInstance().getChatOptions().getReceiveNoNotifyGroup().remove(groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after a successful removal or after an exception; the break inside the
				// try skips it when there was nothing to remove.
				StatService.onEvent(GroupSetting.this, "group_setting_open_tips", "V群设置开启消息提示次数", 1);
				break;
			case R.id.open_tips:
				try {
					openTipsIcon.setVisibility(View.GONE);
					closeTipsIcon.setVisibility(View.VISIBLE);
					List<String> tips = EMChatManager.getInstance().getChatOptions().getReceiveNoNotifyGroup();
					if (tips == null) {
						tips = new ArrayList<String>();
					}
					// Appended without a contains check; a null list is replaced by a new one, and
					// the result is written back through the setter.
					tips.add(groupId);
					EMChatManager.getInstance().getChatOptions().setReceiveNotNoifyGroup(tips);
					StatService.onEvent(GroupSetting.this, "group_setting_close_tips", "V群设置关闭消息提示次数", 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.group_grade:
				// The serialized GroupEntity is passed under the "group" key.
				intent.putExtra("group", shareGroup);
				intent.setClass(GroupSetting.this, GroupGradeActivity.class);
				startActivity(intent);
				StatService.onEvent(GroupSetting.this, "group_setting_level", "V群设置群等级打开次数", 1);
				break;
			case R.id.group_member:
				intent.setClass(GroupSetting.this, GroupMember.class);
				// Uses the groupId extra from the intent, the same source as the groupId field.
				intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
				intent.putExtra("our_group_id", getIntent().getStringExtra("our_group_id"));
				intent.putExtra("group_name", shareGroup.getName());
				intent.putExtra("is_owner", getIntent().getBooleanExtra("is_owner", false));
				startActivity(intent);
				break;
			case R.id.report_group:
				intent.putExtra("group_id", groupId);
				intent.setClass(GroupSetting.this, ReportActivity.class);
				startActivity(intent);
				break;
			case R.id.dismiss_group:
				// The dismiss dialog shows the dissolution hint text; the exit dialog at the next
				// case is opened without extra text.
				startActivityForResult(new Intent(context, ExitGroupDialog.class).putExtra("deleteToast", getString(R.string.dissolution_group_hint)),
						DISMISS_GROUP_REQUEST);
				break;
			case R.id.exit_group:
				startActivityForResult(new Intent(context, ExitGroupDialog.class), EXIT_GROUP_REQUEST);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_settings);
		// Extras are read before the views so that the values are ready for the click handlers.
		shareGroup = (GroupEntity) getIntent().getSerializableExtra("share_group");
		context = this;
		levelTips = getIntent().getStringArrayExtra("level_tips");
		userScore = getIntent().getStringExtra("user_score");
		isDeputy = getIntent().getBooleanExtra("is_deputy", false);
		userGroupLevel = getIntent().getStringExtra("user_group_level");
		fromGroupFragment=getIntent().getBooleanExtra("from_group_fragment", false);
		blockIcon = (ImageView) findViewById(R.id.block_groupmsg);
		levelText = (TextView) findViewById(R.id.group_level);
		// If the "group_level" extra is absent, string concatenation shows "LVnull".
		levelText.setText("LV" + getIntent().getStringExtra("group_level"));
		msgTipsLayout = (RelativeLayout) findViewById(R.id.layout_msg_tips);
		closeTipsIcon = (ImageView) findViewById(R.id.close_tips);
		openTipsIcon = (ImageView) findViewById(R.id.open_tips);
		unblockIcon = (ImageView) findViewById(R.id.unblock_groupmsg);
		blockLayout = (RelativeLayout) findViewById(R.id.layout_block);
		reportLayout = (RelativeLayout) findViewById(R.id.report_group);
		inviteFriendsLayout = (RelativeLayout) findViewById(R.id.invite_friends);
		clearHistoryLayout = (RelativeLayout) findViewById(R.id.clear_all_history);
		groupGradeLayout = (RelativeLayout) findViewById(R.id.group_grade);
		exitGroupView = (TextView) findViewById(R.id.exit_group);
		dismissGroupView = (TextView) findViewById(R.id.dismiss_group);
		groupMemberLayout = (RelativeLayout) findViewById(R.id.group_member);
		groupNameLayout=(RelativeLayout) findViewById(R.id.rl_group_setting_groupname);
		// Only the views registered here reach the shared listener.
		groupNameLayout.setOnClickListener(onClickListener);
		groupMemberLayout.setOnClickListener(onClickListener);
		groupGradeLayout.setOnClickListener(onClickListener);
		openTipsIcon.setOnClickListener(onClickListener);
		closeTipsIcon.setOnClickListener(onClickListener);
		blockIcon.setOnClickListener(onClickListener);
		unblockIcon.setOnClickListener(onClickListener);
		clearHistoryLayout.setOnClickListener(onClickListener);
		exitGroupView.setOnClickListener(onClickListener);
		dismissGroupView.setOnClickListener(onClickListener);
		reportLayout.setOnClickListener(onClickListener);
		inviteFriendsLayout.setOnClickListener(onClickListener);
		// Read before the thread starts, which uses it to look up the group.
		groupId = getIntent().getStringExtra("groupId");
		// Offline, the screen shows a toast and closes without loading the group.
		if (NetworkUtils.dataConnected(this)) {
			// The group may have to come from the server, so it is loaded off the UI thread and
			// shown back on it.
			new Thread(new Runnable() {
				public void run() {
					try {
						group = EMGroupManager.getInstance().getGroup(groupId);
						if (group == null) {
							group = EMGroupManager.getInstance().getGroupFromServer(groupId);
							EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								// The owner sees the dismiss button instead of exit, based on the
								// current user's hx_username matching the group owner.
								if (VideoApplication.currentUser.getHx_username().equals(group.getOwner())) {
									exitGroupView.setVisibility(View.GONE);
									dismissGroupView.setVisibility(View.VISIBLE);
								}
								if (group.getMsgBlocked()) {
									blockIcon.setVisibility(View.VISIBLE);
									unblockIcon.setVisibility(View.INVISIBLE);
								} else {
									blockIcon.setVisibility(View.INVISIBLE);
									unblockIcon.setVisibility(View.VISIBLE);
								}
								// A null list, or a list without groupId, means notifications are
								// on, so the open icon is shown.
								List<String> tips = EMChatManager.getInstance().getChatOptions().getReceiveNoNotifyGroup();
								if (tips == null) {
									openTipsIcon.setVisibility(View.VISIBLE);
									closeTipsIcon.setVisibility(View.GONE);
								} else {
									if (tips.contains(groupId)) {
										openTipsIcon.setVisibility(View.GONE);
										closeTipsIcon.setVisibility(View.VISIBLE);
									} else {
										openTipsIcon.setVisibility(View.VISIBLE);
										closeTipsIcon.setVisibility(View.GONE);
									}
								}
							}
						});
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			finish();
		}

		// The back button just closes this screen.
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Clears the local conversation for groupId, dismisses the dialog that onActivityResult showed
	 * just before, then closes this screen and GroupDetail, looked up by class name through
	 * AppManager.
	 */
	public void clearGroupHistory() {
		EMChatManager.getInstance().clearConversation(groupId);
		progressDialog.dismiss();
		try {
			finish();
			AppManager.getAppManager().finishActivity(Class.forName("com.torbero.chat.activity.group.GroupDetail"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog does nothing; the progress dialog is created once and reused by later
		// results.
		if (resultCode == Activity.RESULT_OK) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			switch (requestCode) {
			case EXIT_GROUP_REQUEST:
				if (NetworkUtils.dataConnected(this)) {
					progressDialog.setMessage("正在退出团聊...");
					progressDialog.show();
					logout_group();
				} else {
					ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}
				break;
			case DISMISS_GROUP_REQUEST:
				// Only the message is set here; delete_group does the network check and shows the
				// dialog.
				progressDialog.setMessage("正在解散团聊...");
				delete_group();
				break;
			case CLEAR_HISTORY_REQUEST:
				progressDialog.setMessage("正在清空团消息...");
				progressDialog.show();
				clearGroupHistory();
				break;
			}
		}
	}

	/**
	 * Needs progressDialog to be non-null, so it is called only from onActivityResult; it sends a
	 * GET with uid, hx_group and realDel=1 and overrides only onSuccess.
	 */
	public void delete_group() {
		if (NetworkUtils.dataConnected(context)) {
			progressDialog.show();
			try {
				String url = ApiUrls.DELETE_GROUP + "&uid=" + VideoApplication.currentUser.getUid() + "&hx_group=" + groupId + "&realDel=1";
				AsyncHttpClient asyncHttp = new AsyncHttpClient();
				asyncHttp.get(url, new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						try {
							// The dialog is dismissed before parsing, so any flag other than "1"
							// leaves the screen open with no message.
							progressDialog.dismiss();
							JSONObject jsonObj = new JSONObject(response);
							String flag = jsonObj.getString("flag");
							if (flag.equals("1")) {
								try {
									GroupSetting.this.finish();
									AppManager.getAppManager().finishActivity(Class.forName("com.torbero.chat.activity.group.GroupDetail"));
									// ChatActivity is closed too only when this screen was opened
									// with from_chat_activity set.
									if (GroupSetting.this.getIntent().getBooleanExtra("from_chat_activity", false)) {
										AppManager.getAppManager().finishActivity(Class.forName("com.torbero.chat.activity.group.ChatActivity"));
									}
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The caller has already checked the network and shown the dialog; the request adds isNeed=1,
	 * realDel=1 and type=1 to the exit URL.
	 */
	public void logout_group() {
		try {
			String url = ApiUrls.EXIT_GROUP + "&uid=" + VideoApplication.currentUser.getUid() + "&hx_group=" + groupId
					+ "&isNeed=1&realDel=1&type=1";
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						// Any other flag leaves the screen open; onFinish closes the dialog.
						JSONObject jsonObj = new JSONObject(response);
						String flag = jsonObj.getString("flag");
						if (flag.equals("1")) {
							progressDialog.dismiss();
							try {
								GroupSetting.this.finish();
								AppManager.getAppManager().finishActivity(Class.forName("com.torbero.chat.activity.group.GroupDetail"));
								if (GroupSetting.this.getIntent().getBooleanExtra("from_chat_activity", false)) {
									AppManager.getAppManager().finishActivity(Class.forName("com.torbero.chat.activity.group.ChatActivity"));
								}
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
						// Counted for every parsed response, including ones whose flag is not "1".
						StatService.onEvent(context, "count_of_exit_tuan", "V退出团的次数", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// A failed request shows the no-network text; the dialog is closed by
					// onFinish.
					ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					progressDialog.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
