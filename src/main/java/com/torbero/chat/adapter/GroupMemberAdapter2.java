/*
 * Shows a group's members in a swipe-to-reveal list and runs the actions behind each row's hidden
 * buttons: removing a member, toggling their ban, and removing a deputy. Rows come from the list
 * passed to setData, and each row's click handlers capture the row position at bind time. An
 * owner's removal plays the push-out animation, removes the user through the EMGroupManager SDK on
 * a worker thread, then posts a notice to the group and calls the server. A non-owner's removal
 * asks the server first and acts only when the JSON "flag" is "1". Successful removals and ban
 * changes update the shared members list and call notifyDataSetChanged to refresh the rows.
 */
package com.torbero.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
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

/**
 * BaseSwipeAdapter builds each row through generateView and binds it through fillValues, and it
 * finds the swipe container by the id from getSwipeLayoutResourceId.
 */
@SuppressLint("NewApi")
public class GroupMemberAdapter2 extends BaseSwipeAdapter{
	/**
	 * Identifies the chat group to the SDK calls, the group conversation and the hx_group URL
	 * parameter.
	 */
	private String groupId;

	private String hxId;

	private LayoutInflater inflater;

	/**
	 * Stays null until setData runs. Until then getCount reports 0, so no row is bound against a
	 * missing list.
	 */
	List<User2> members;

	private Activity activity;

	/**
	 * One instance serves every row, and setAnimationListener replaces the earlier listener, so
	 * the latest delete request decides what runs at the end.
	 */
	private Animation pushOutAnimation;


    /**
     * Picks the removal path in the delete handler and allows deputy removal only when true.
     */
    private boolean isOwner = false;
    private String groupName;
    /**
     * Sent as the "group" parameter of the ban and deputy APIs, which is separate from groupId.
     */
    private String ourGroupId;



	public GroupMemberAdapter2(Activity mContext,String groupId ){
		this.activity=mContext;
		this.groupId=groupId;
		inflater=LayoutInflater.from(mContext);
		pushOutAnimation= AnimationUtils.loadAnimation(mContext, R.anim.push_out);
	}
	@Override
	public int getCount() {
		return  members == null ? 0 : members.size();
	}

	/**
	 * Keeps the caller's list object itself, so the removals made later also change that caller's
	 * list.
	 */
	public void setData(List<User2> member_list,boolean is_owner,String group_name,String our_group_id){
		this.members=member_list;
        this.groupName = group_name;
        this.isOwner = is_owner;
        this.ourGroupId = our_group_id;
		this.notifyDataSetChanged();
	}

	public List<User2> getData(){
		return this.members;

	}
	@Override
	public Object getItem(int position) {
		// Reads from the list directly, so it throws if setData has not run or the position is out
		// of range.
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}



	/**
	 * Removes the member only after the animation ends, reading the row at the saved position at
	 * that moment and passing the name on for the notice text.
	 */
	public void deleteItem(final View view, final int position) {
		view.startAnimation(pushOutAnimation);
		pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
			public void onAnimationStart(Animation animation) {
            }
			@Override
			public void onAnimationRepeat(Animation animation) {
            }
			@Override
			public void onAnimationEnd(Animation animation) {

                String temp= members.get(position).getHx_username();
                removeMemberFromHxGroup(temp, members.get(position).getName(), position);

            }
        });
	}

    /**
     * Same animation-then-remove flow as deleteItem, but it goes through the server-side
     * del_member request and carries the group name for the command message.
     */
    public void deleteItemByDeputy(final View view, final int position,final String group_name) {

        view.startAnimation(pushOutAnimation);
        pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {


                String temp= members.get(position).getHx_username();
                removeMemberWithGroupName(temp, members.get(position).getName(), position,group_name);

            }
        });
    }

    protected void  removeMemberWithGroupName(final String username,final String nickname,final int position,final String group_name){
        del_member(username,nickname,position,group_name);
    }
	/**
	 * Captures the User2 object before any async work so the final list removal matches by object,
	 * not by an index that may have shifted.
	 */
	protected void removeMemberFromHxGroup(final String username,final String nickname,final int position){


		final User2 removedMember = members.get(position);
		// The dialog can't be dismissed by an outside touch, so it stays until success or failure
		// closes it.
		final ProgressDialog deleteDialog = new ProgressDialog(activity);
		deleteDialog.setMessage("正在移除...");
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.show();



		// Runs the SDK group calls on a worker thread, and only UI work is posted back through
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// 删除被选中的成员
					Log.e("username", username);
					
					// If the group isn't cached locally, it is fetched from the server and stored
					// locally before the removal runs.
					EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
					if (group == null) {
						group = EMGroupManager.getInstance().getGroupFromServer(
                                groupId);
						EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
					}
					// If this call throws, the UI block below never runs, and the catch branch
					// reports the error instead.
					EMGroupManager.getInstance()
							.removeUserFromGroup(groupId, username);
					
					activity.runOnUiThread(new Runnable() {
						public void run() {

                            // Builds a group text notice with the nickname plus a fixed suffix,
                            // also stored in the "attachmentSysMsg" attribute. It is added to the
                            // local conversation so it shows at once, and then it is sent.
                            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                            message.setChatType(EMMessage.ChatType.GroupChat);

                            EMConversation conversation=EMChatManager.getInstance().getConversation(groupId);
                            TextMessageBody txtBody = new TextMessageBody(nickname + "被t出团");
                            message.addBody(txtBody);
                            message.setAttribute("attachmentSysMsg", nickname + "被t出团");
                            message.setReceipt(groupId);
                            conversation.addMessage(message);
                            sendMsgInBackground(message);

							deleteDialog.dismiss();
							Toast.makeText(activity, "移出成功", Toast.LENGTH_LONG)
									.show();
							// Tells the app server about the removal after the SDK removal has
							// already succeeded.
							logout_group(username);

							members.remove(removedMember);
							notifyDataSetChanged();
						}
					});
				} catch (final Exception e) {
					// On any failure the dialog closes, the exception message is shown, and both
					// this activity and the GroupMember activity (found by class name through
					// AppManager) are finished.
					deleteDialog.dismiss();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "移出失败：" + e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					});
					try {
						
						activity.finish();
						AppManager.getAppManager().finishActivity(
								Class.forName("com.torbero.kandongman.group.GroupMember"));
						
					} catch (ClassNotFoundException es) {
						es.printStackTrace();
					}
					
				}

			}
		}).start();

	}


	/**
	 * Sends with callbacks that do nothing, so the caller never learns whether the send failed.
	 */
	public  void sendMsgInBackground(EMMessage message ){

		
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				
			}

			@Override
			public void onError(int code, String error) {
				
			}

			@Override
			public void onProgress(int progress, String status) {
				
			}

		});
	}

	/**
	 * Sends the removal to the app server without the caller's id. The response is parsed, but no
	 * adapter state changes whatever it says, and both JSON and request errors are only printed.
	 */
	public void logout_group(String username){

		try
		{

			// For example, username "u1" and groupId "g9" append "&hx_uid=u1&hx_group=g9" to
			// DEL_MEMBER_API_URL.
			String url = AppConstants2.DEL_MEMBER_API_URL+"&hx_uid="+username+"&hx_group="+groupId;

			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url,new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {

						JSONObject json=new JSONObject(arg0);
						if(json.getString("flag").equals("1")){

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



    /**
     * Server-first removal: sends hx_login_id (the current user), hx_uid, hx_group and realDel=1,
     * and changes the list only when the reply's flag is "1".
     */
    public void del_member(final String del_userid,final String del_username,final int position,final String group_name){

        try {

            final User2 removedMember = members.get(position);
            final ProgressDialog deleteDialog = new ProgressDialog(activity);
            deleteDialog.setMessage("正在移除...");
            deleteDialog.setCanceledOnTouchOutside(false);
            deleteDialog.show();
            // Reads the static currentUser, and any exception while building the request falls to
            // the outer catch and is only printed.
            String url = AppConstants2.DEL_MEMBER_API_URL+"&hx_login_id="+ DongManApplication.currentUser.getHx_username()+"&hx_uid="+del_userid+"&hx_group="+groupId+"&realDel=1";

            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            asyncHttp.get(url,new TextResponseHandler() {

                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        JSONObject json=new JSONObject(arg0);
                        // On success, posts the same group notice as the owner path, drops the
                        // captured member and refreshes the list, then notifies the removed user.
                        if(json.getString("flag").equals("1")){

                            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                            message.setChatType(EMMessage.ChatType.GroupChat);

                            EMConversation conversation=EMChatManager.getInstance().getConversation(groupId);
                            TextMessageBody txtBody = new TextMessageBody(del_username + "被t出团");
                            message.addBody(txtBody);
                            message.setAttribute("attachmentSysMsg", del_username + "被t出团");
                            message.setReceipt(groupId);
                            conversation.addMessage(message);
                            sendMsgInBackground(message);
                            members.remove(removedMember);
                            notifyDataSetChanged();


                            // The command message goes only to the removed user and has an empty
                            // action. It carries the group id and name, the sender's id, applyType
                            // "2" and applyFromClient "1", and it is sent off the UI thread with
                            // no callback.
                            new Thread(new Runnable() {
                                public void run() {
                                    EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                                    String action="";
                                    CmdMessageBody cmdBody = new CmdMessageBody(action);
                                    cmdMsg.setReceipt(del_userid);
                                    cmdMsg.setAttribute("groupDeclineId",groupId);
                                    cmdMsg.setAttribute("groupDeclineName",group_name);
                                    cmdMsg.setAttribute("applyFromUser", DongManApplication.currentUser.getHx_username());
                                    cmdMsg.setAttribute("applyType","2");
                                    cmdMsg.setAttribute("applyFromClient","1");
                                    cmdMsg.addBody(cmdBody);
                                    EMChatManager.getInstance().sendMessage(cmdMsg, null);
                                }
                            }).start();

                            deleteDialog.dismiss();
                            Toast.makeText(activity, "移出成功 ", Toast.LENGTH_LONG)
                                    .show();
                        }else{

                            deleteDialog.dismiss();
                            Toast.makeText(activity, "移出失败 ", Toast.LENGTH_LONG)
                                    .show();
                        }

                        // Runs after either flag branch, so any parsed reply closes both
                        // activities, whether the removal succeeded or failed.
                        try {

                            activity.finish();
                            AppManager.getAppManager().finishActivity(
                                    Class.forName("com.torbero.kandongman.group.GroupMember"));

                        } catch (ClassNotFoundException es) {
                            es.printStackTrace();
                        }

                    } catch (JSONException e) {
                        // An unparseable reply or one without "flag" ends here. It shows failure
                        // but leaves both activities open.
                        e.printStackTrace();
                        deleteDialog.dismiss();
                        Toast.makeText(activity, "移出失败 ", Toast.LENGTH_LONG)
                                .show();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Binds one row and wires its three swipe buttons. The clicks use the position captured here.
	 */
	@Override
	public void fillValues(final int position, View convertView) {



		TextView name=(TextView) convertView.findViewById(R.id.name);
		TextView item_level=(TextView) convertView.findViewById(R.id.level);
		TextView time=(TextView) convertView.findViewById(R.id.time);
		ImageView avatar=(ImageView) convertView.findViewById(R.id.item_image);
		ImageView initial=(ImageView) convertView.findViewById(R.id.initial);
		ImageView  item_forbidden=(ImageView) convertView.findViewById(R.id.item_forbidden);
        TextView forbbiden_speak=(TextView ) convertView.findViewById(R.id.forbidden_speak);
		User2 member = members.get(position);
		name.setText(member.getName());
		time.setText(member.getLast_speak_time());
        // The button text switches between unban and ban, and the ban icon is visible only for
        // banned members.
        forbbiden_speak.setText(member.isBe_forbidden()?"取消禁言":"禁言");
		item_forbidden.setVisibility(member.isBe_forbidden()?View.VISIBLE:View.GONE);
		avatar.setImageResource(R.drawable.item_default);
		// Indexes GENDER_AVATARS by getSex() for the background, and the placeholder image shows
		// until ImageLoader replaces it with the member's picture.
		avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[member.getSex()]);

		item_level.setText(member.getGroup_user_level_des());
        // The level string must be numeric or parseInt throws. Values 0–4 map to
        // group_level_round1–round5, so "2" gives round3, and any other value leaves the recycled
        // view's earlier background in place.
        int temp_level_grade=Integer.parseInt(member.getGroup_user_level());
		switch(temp_level_grade){

			case 0:
				// setBackground exists only from API 16. Older devices use setBackgroundDrawable,
				// and the class-level NewApi suppression keeps lint quiet about it.
				if (Build.VERSION.SDK_INT >= 16){
					item_level.setBackground(this.activity.getResources().getDrawable(R.drawable.group_level_round1));
				} else{
					item_level.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.group_level_round1));
				}
				break;

			case 1:
				if (Build.VERSION.SDK_INT >= 16){
					item_level.setBackground(this.activity.getResources().getDrawable(R.drawable.group_level_round2));
				} else{
					item_level.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.group_level_round2));
				}
				break;
			case 2:
				if (Build.VERSION.SDK_INT >= 16){
					item_level.setBackground(this.activity.getResources().getDrawable(R.drawable.group_level_round3));
				} else{
					item_level.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.group_level_round3));
				}
				break;
			case 3:
				if (Build.VERSION.SDK_INT >= 16){
					item_level.setBackground(this.activity.getResources().getDrawable(R.drawable.group_level_round4));
				} else{
					item_level.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.group_level_round4));
				}
				break;


			case 4:
				if (Build.VERSION.SDK_INT >= 16){
					item_level.setBackground(this.activity.getResources().getDrawable(R.drawable.group_level_round5));
				} else{
					item_level.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.group_level_round5));
				}
				break;





		}
		ImageLoader.getInstance().displayImage(member.getImage(),avatar);

		// An empty superscript hides the overlay, and any other value loads it as an image. A null
		// value throws here.
		if (member.getSuperscript().equals("")) {
			initial.setVisibility(View.GONE);
		} else {
			initial.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(member.getSuperscript(), initial);
		}
		final SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));
		// Removal needs a data connection. An owner goes through the SDK path and everyone else
		// through the server path, and the swipe closes either way.
		convertView.findViewById(R.id.delete_member).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.dataConnected(activity)) {
                    if(isOwner){
                        deleteItem(swipeLayout, position);
                    }else{
                        deleteItemByDeputy(swipeLayout, position, groupName);
                    }
				} else ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				swipeLayout.close();
			}
		});
        // No network check here, because forbidden_member does its own.
        convertView.findViewById(R.id.forbidden_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                forbidden_member(position, ourGroupId);
                swipeLayout.close();
            }
        });

        // Only owners may remove deputies. Others get a permission toast, and the swipe closes in
        // every case.
        convertView.findViewById(R.id.delete_deputy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.dataConnected(activity)) {

                    if(isOwner){
                        deleteDeputy(members.get(position).getUid(),ourGroupId);
                    }else{
                        ToastUtil.makeText(activity, "你没有权限哦！", Toast.LENGTH_LONG).show();
                    }

                } else ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                swipeLayout.close();
            }
        });
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		// Inflates with a null parent, so the root layout's params from the XML are not applied.
		View convertView= LayoutInflater.from(activity).inflate(R.layout.chat_item_manage_deputy, null);
		return convertView;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

    /**
     * Asks for the opposite of the member's current state, so a banned member sends ban=0 and an
     * unbanned one sends ban=1. The server's "msg" is shown whatever the flag says.
     */
    public void forbidden_member(final int position,String group_id) {
        String uid = members.get(position).getUid();
        final int banValue = members.get(position).isBe_forbidden() ? 0 : 1;
        if (NetworkUtil.dataConnected(activity)) {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            String url = AppConstants2.SET_BAN_API_URL + "&uid=" + uid + "&group=" + group_id + "&ban=" + banValue;
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        if (arg0 != null && !arg0.equals("")) {
                            JSONObject json = new JSONObject(arg0);
                            if (json != null) {
                                ToastUtil.makeText(activity, json.getString("msg"), Toast.LENGTH_LONG).show();
                                // Only a "1" flag updates the local flag, and the refresh then
                                // flips that row's button text and icon.
                                if (json.getString("flag").equals("1")) {
                                    if(banValue==1){
                                        members.get(position).setBe_forbidden(true);
                                    }else{
                                        members.get(position).setBe_forbidden(false);
                                    }
                                    notifyDataSetChanged();
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the deputy by uid, shows the server message, then closes this activity and the
     * GroupMember activity whatever the flag says.
     */
    public void deleteDeputy(String uid, String group_id) {

        if (NetworkUtil.dataConnected(activity)) {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            String url = AppConstants2.DEL_DEPUTY_API_URL + "&uid=" + uid + "&group=" + group_id;
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    if (arg0 != null) {
                        try {
                            // An empty reply returns before the activities are closed, while a
                            // JSON error still falls through to closing them.
                            if (arg0.equals("")) {
                                return;
                            }
                            JSONObject json = new JSONObject(arg0);
                            if (json != null) {
                                ToastUtil.makeText(activity, json.getString("msg"), Toast.LENGTH_LONG).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {

                            activity.finish();
                            AppManager.getAppManager().finishActivity(
                                    Class.forName("com.torbero.kandongman.group.GroupMember"));

                        } catch (ClassNotFoundException es) {
                            es.printStackTrace();
                        }

                    }

                    }
                });
            } else {
                ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            }
        }

}
