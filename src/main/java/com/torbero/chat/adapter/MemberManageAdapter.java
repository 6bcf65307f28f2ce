/*
 * Drives a swipe-to-reveal list of group members. Each row shows the member's name, last speak
 * time, level badge, avatar, superscript badge and ban marker, plus swipe actions to remove the
 * member, make them a deputy, or toggle their ban. Each action sends an HTTP GET with
 * AsyncHttpClient and, when the JSON "flag" is "1", changes the shared members list or a member's
 * ban state and then refreshes. setData supplies the list, owner/full flags, group name and
 * ourGroupId. The constructor's groupId is used for removal URLs, and ourGroupId is used for ban
 * and deputy URLs.
 */
package com.torbero.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.torbero.entity.User2;
import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

@SuppressLint("NewApi")
public class MemberManageAdapter extends BaseSwipeAdapter {
	private LayoutInflater inflater;
	/**
	 * The same list object the caller passed to setData, so a successful removal also changes the
	 * caller's list.
	 */
	List<User2> members;
	private boolean isOwner = false;
	private boolean isFull = false;// 记录人数是否已达到上限
	/**
	 * Group id given to the constructor; it goes into the hx_group parameter of the removal
	 * requests.
	 */
	private String groupId;
	private Activity activity;
	private String groupName,unusedText, ourGroupId;
	public MemberManageAdapter(Activity mContext,String groupId) {
		activity = mContext;
		this.groupId=groupId;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return members == null ? 0 : members.size();
	}

	/**
	 * Must be called before rows are drawn; until then getCount returns 0.
	 */
	public void setData(List<User2> member_list, boolean is_owner, boolean is_full, String group_name,String our_group_id) {
		this.members = member_list;
		this.groupName = group_name;
		this.isOwner = is_owner;
		this.isFull = is_full;
		this.ourGroupId = our_group_id;
		notifyDataSetChanged();
	}

	public List<User2> getData() {
		return members;
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	/**
	 * Owner path for removal: plays the push_out animation and only sends the request once it
	 * ends, using the group name stored by setData.
	 */
	public void deleteItem(View view,final int position) {
		Animation pushOut = AnimationUtils.loadAnimation(activity, R.anim.push_out);
		view.startAnimation(pushOut);
		pushOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The index is read at animation end, so it refers to whatever member occupies
				// that row at that moment.
				String temp=members.get(position).getHx_username();
				del_member(temp, position,groupName);
			}
		});
	}

	/**
	 * Non-owner path for removal; it also passes the member's name on and uses the group name
	 * given by the caller.
	 */
	public void deleteItemByDeputy(View view,final int position,final  String group_name) {
		Animation pushOut = AnimationUtils.loadAnimation(activity, R.anim.push_out);
		view.startAnimation(pushOut);
		pushOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				String temp=members.get(position).getHx_username();
				removeMember(temp, members.get(position).getName(), position, group_name);
			}
		});
	}
	/**
	 * 移除成员
	 */
	protected void removeMember(String username,String nickname, int position, final String group_name) {
		// Sends the same removal request as the owner path.
		del_member(username, position, group_name);
	}


	//退出群组方法
	public void logout_group(String username){
		// Only hx_uid and the constructor's groupId are sent; the response is parsed and errors
		// are printed.
		try {
			String url = AppConstants2.DEL_MEMBER_API_URL +"&hx_uid="+username+"&hx_group="+groupId;
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url, new TextResponseHandler(){
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						JSONObject json =new JSONObject(arg0);
						if(json.getString("flag").equals("1")){

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * position is the row index at click time; on success the member found at that index is
	 * removed from members.
	 */
	public void del_member(final String del_userid, final int position,final String group_name){
		try {
		// The member object is captured before the request so the success handler removes that
		// member even if indexes shift meanwhile. A bad position throws here, is caught below, and
		// no dialog appears.
		final User2 target = members.get(position);
		final ProgressDialog deleteDialog = new ProgressDialog(activity);
		deleteDialog.setMessage("正在移除...");
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.show();
			// The acting user's hx username comes from DongManApplication.currentUser, so a
			// logged-in user is required.
			String url = AppConstants2.DEL_MEMBER_API_URL +"&hx_login_id="+DongManApplication.currentUser.getHx_username()+"&hx_uid="+del_userid+"&hx_group="+groupId+"&realDel=1&isNeed=1&type=2";
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url, 	new TextResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						super.onSuccess(arg0);
						try {
							JSONObject json =new JSONObject(arg0);
							if(json.getString("flag").equals("1")){
								// Removal is by object, via equals, rather than by the original
								// index.
								members.remove(target);
								notifyDataSetChanged();
								deleteDialog.dismiss();
								Toast.makeText(activity, "移出成功 ", Toast.LENGTH_LONG).show();
							}else{
								deleteDialog.dismiss();
								Toast.makeText(activity, "移出失败 ", Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							// A response that is not valid JSON or has no "flag" also closes the
							// dialog and reports failure.
							e.printStackTrace();
							deleteDialog.dismiss();
							Toast.makeText(activity, "移出失败 ", Toast.LENGTH_LONG).show();
						}
					}});
			} catch (Exception e) {
				e.printStackTrace();
			}
	}


	@Override
	public void fillValues(int position, View convertView) {

		// Called for each row to bind the member at position; the view comes from generateView.
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView item_level = (TextView) convertView.findViewById(R.id.level);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView forbidden_speak = (TextView) convertView
				.findViewById(R.id.forbidden_speak);
		ImageView avatar = (ImageView) convertView
				.findViewById(R.id.item_image);
		ImageView initial = (ImageView) convertView
				.findViewById(R.id.initial);
		ImageView item_forbidden = (ImageView) convertView
				.findViewById(R.id.item_forbidden);
		final User2 member = members.get(position);

		// The ban label shows the opposite action, so a banned member shows the cancel-ban text
		// and the ban marker.
		forbidden_speak.setText(member.isBe_forbidden() ? "取消禁言" : "禁言");
		item_forbidden.setVisibility(member.isBe_forbidden() ? View.VISIBLE : View.GONE);

		name.setText((member.getName()));
		time.setText((member.getLast_speak_time()));
		item_level.setText(member.getGroup_user_level_des());
		// The level must be a numeric string or parseInt throws. Levels 0 to 4 map to badges
		// round1 to round5, so level 2 gets group_level_round3, and other levels keep the
		// background the recycled view already had.
		int temp_level_grade=Integer.parseInt(member.getGroup_user_level());
		switch (temp_level_grade){
			case 0:item_level.setBackgroundResource(R.drawable.group_level_round1);break;
			case 1:item_level.setBackgroundResource(R.drawable.group_level_round2);break;
			case 2:item_level.setBackgroundResource(R.drawable.group_level_round3);break;
			case 3:item_level.setBackgroundResource(R.drawable.group_level_round4);break;
			case 4:item_level.setBackgroundResource(R.drawable.group_level_round5);break;
		}
		avatar.setImageResource(R.drawable.item_default);
		// getSex indexes AppConstants.GENDER_AVATARS directly, so it must lie within that array.
		avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[member.getSex()]);
		ImageLoader.getInstance().displayImage(member.getImage(), avatar);

		// An empty superscript hides the badge; a non-null value is required.
		if (member.getSuperscript().equals("")) {
			initial.setVisibility(View.GONE);

		} else {
			initial.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					member.getSuperscript(), initial);

		}
		final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
		convertView.findViewById(R.id.delete_member).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Owners use deleteItem and others use deleteItemByDeputy; without a data
				// connection only a toast is shown.
				if (NetworkUtil.dataConnected(activity)) {
					if(isOwner){
						deleteItem(swipeLayout,position);
					}else {
						deleteItemByDeputy(swipeLayout,position,groupName);
					}
				} else {
					ToastUtil.makeText(activity,
							activity.getResources().getString(R.string.no_network),
							Toast.LENGTH_LONG).show();
				}
				// The swipe layout is closed whether or not the request was sent.
				swipeLayout.close();
			}
		});
		convertView.findViewById(R.id.add_deputy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// isFull comes from setData and is refreshed by addDeputy's response; when it is
				// true no request is sent.
				if (!isFull) {
					addDeputy(members.get(position).getUid(), ourGroupId);
				} else {
					ToastUtil.makeText(activity, "用户人数已达到上限",
							Toast.LENGTH_LONG).show();
				}
				swipeLayout.close();
			}
		});

		convertView.findViewById(R.id.forbidden_speak).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forbidden_member(position, ourGroupId);
				swipeLayout.close();
			}
				});
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		View v = LayoutInflater.from(activity).inflate(R.layout.chat_item_manage_member, null);
		return v;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}


	/***
	 * 设置禁言方法
	 * @param position
	 * @param group_id
	 */
	public void forbidden_member(final int position, String group_id) {

		String uid = members.get(position).getUid();
		// The request asks for the opposite of the current state: an unbanned member gets ban=1
		// and a banned one gets ban=0.
		final int flag = !members.get(position).isBe_forbidden() ? 1 : 0;

		if (NetworkUtil.dataConnected(activity)) {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();

			String url = AppConstants2.SET_BAN_API_URL + "&uid=" + uid
					+ "&group=" + group_id + "&ban=" + flag;

			asyncHttp.get(url, new TextResponseHandler() {

				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);

					try {

						// An empty or null response body is ignored without any toast.
						if (arg0 == null || arg0.equals(""))
							return;

						JSONObject json = new JSONObject(arg0);
						if (json != null) {
							// The server's message is shown before the flag is checked, so
							// failures are reported too.
							ToastUtil.makeText(activity,
									json.getString("msg"),
									Toast.LENGTH_LONG).show();
							// Local ban state changes only when the flag is "1", and
							// notifyDataSetChanged redraws the label and marker.
							if (json.getString("flag").equals("1")) {
								if (flag == 1) {
									members.get(position).setBe_forbidden(true);
									// 统计被禁言的次数
									StatService.onEvent(activity,
											"count_of_banned", "团成员管理中的禁言点击统计",
											1);
								} else {
									members.get(position).setBe_forbidden(false);
								}

								notifyDataSetChanged();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});

		} else {
			ToastUtil.makeText(activity,
					activity.getResources().getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
		}

	}



	public void addDeputy(String uid, String group_id) {

		if (NetworkUtil.dataConnected(activity)) {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			// The acting user's uid is taken from DongManApplication.currentUser.
			String url = AppConstants2.SET_DEPUTY_API_URL + "&login_uid="
					+ DongManApplication.currentUser.getUid() + "&uid=" + uid + "&group="
					+ group_id;

			asyncHttp.get(url, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);

					if (arg0 == null || arg0.equals(""))
						return;
					try {

						JSONObject json = new JSONObject(arg0);

						if (json != null) {
							// A flag of "0" shows the server message; any other flag updates
							// isFull from the response's is_full, and a missing field throws
							// JSONException, which is caught.
							if (json.getString("flag").equals("0")) {
								ToastUtil.makeText(activity,
										json.getString("msg"),
										Toast.LENGTH_LONG).show();
							} else {
								if (json.getBoolean("is_full")) {
									isFull = true;
								} else {
									isFull = false;
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Runs after any non-empty response, even on failure, closing this activity
					// and asking AppManager to finish the GroupMember activity looked up by class
					// name.
					try {
						activity.finish();
						Class ac = Class
								.forName("com.torbero.kandongman.group.GroupMember");
						AppManager.getAppManager().finishActivity(ac);
					} catch (ClassNotFoundException es) {

						es.printStackTrace();
					}
				};
			});

		} else {
			ToastUtil.makeText(activity,
					activity.getResources().getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
		}

	}
}
