/*
 * Lists group-join requests as rows with the applicant's avatar, nickname, time, group name and
 * reason, plus agree/decline buttons while a request is pending. Applicant display data is read
 * from a "######"-joined cache in the preferences_session_users preferences. On a cache miss
 * PostUserInfo fetches it over HTTP, fills the row and writes the cache. Agreeing or refusing
 * updates the ApplyMessage status in memory and in DatabaseHelper, switches the buttons to a
 * finished state and calls the group server. A CMD chat message then tells the applicant the
 * result: right away when agreeing, after the server replies when refusing.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.DateUtils;
import com.torbero.chat.domain.ApplyMessage;
import com.torbero.chat.domain.ApplyMessage.InviteStatus;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DatabaseHelper;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupInviteAdapter extends BaseAdapter{

	
	private Context context;
	private LayoutInflater inflater;
	private String cachedKey;
    /**
     * Cache keyed by the applicant's chat username; each value is nickname, avatar URL, user id,
     * sex and badge URL joined by "######".
     */
    private SharedPreferences sessionPrefs;
    private SharedPreferences.Editor prefsEditor;
    List<ApplyMessage> conversations;
    private DatabaseHelper database;
	
	/**
	 * Shown as the nickname while a cache miss is being fetched, so a recycled row doesn't keep
	 * the previous applicant's name.
	 */
	private String defaultName="";
	
	public GroupInviteAdapter(Context mContext) {
		context = mContext;
		database=new DatabaseHelper(mContext);
		inflater = LayoutInflater.from(mContext);
		sessionPrefs = mContext.getSharedPreferences("preferences_session_users", Context.MODE_PRIVATE);
	}
	public void setData(List<ApplyMessage> conversation_list) {
		conversations = conversation_list;
		notifyDataSetChanged();
	}
	public List<ApplyMessage> getData(){
		return conversations;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		InviteViewHolder holder;
		if(null == convertView){
			holder = new InviteViewHolder();
			convertView  =  inflater.inflate(R.layout.chatgroup_invite_msg, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.item_image);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.groupNameView = (TextView) convertView.findViewById(R.id.group_name);
			holder.messageView = (TextView) convertView.findViewById(R.id.message);
			holder.agreeButton = (TextView) convertView.findViewById(R.id.agree);
			holder.declineButton = (TextView) convertView.findViewById(R.id.discline);
			holder.superscriptImage=(ImageView) convertView.findViewById(R.id.initial);
			convertView.setTag(holder);
		}else{
			holder = (InviteViewHolder) convertView.getTag();
		}
		// getItem returns null when no list is set, so the null check below also covers that case.
		final ApplyMessage msg = (ApplyMessage) getItem(position);
		if (msg != null) {
			// An empty or null reason shows a fixed placeholder text instead of a blank line.
			if(TextUtils.isEmpty(msg.getReason())){
				holder.messageView.setText("未填写入团原因");
			}else{
				holder.messageView.setText(msg.getReason());
			}
			//设置按钮显示相应的字符
			if(msg.getStatus() == InviteStatus.BEINVITEED || msg.getStatus() == InviteStatus.BEAPPLYED){
				holder.agreeButton.setText("同意");
				holder.agreeButton.setVisibility(View.VISIBLE);
				holder.agreeButton.setTextColor(context.getResources().getColor(R.color.unapplied_color));
				holder.agreeButton.setEnabled(true);
				holder.declineButton.setText("拒绝");
				holder.declineButton.setVisibility(View.VISIBLE);
				holder.declineButton.setTextColor(context.getResources().getColor(R.color.applied_color));
				holder.declineButton.setEnabled(true);
				
				// A final copy is needed so the anonymous listeners can capture the holder.
				final InviteViewHolder viewHolder = holder;
			     
				//同意按钮点击事件
				holder.agreeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog is created here but dismissed inside acceptInvite, either
						// after the local update or when it fails.
						ProgressDialog pd = new ProgressDialog(context);
						pd.setMessage("正在同意...");
						pd.setCanceledOnTouchOutside(false);
						pd.show();
						acceptInvite(pd,msg, viewHolder.agreeButton, viewHolder.declineButton,viewHolder.nicknameView.getText().toString());
						
						
					}
				});
				
				//拒绝按钮事件
				holder.declineButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						refuseInvite(msg,viewHolder.agreeButton, viewHolder.declineButton, true);
					}
				});
			
			}else if(msg.getStatus() == InviteStatus.AGREED){
				holder.agreeButton.setVisibility(View.VISIBLE);
				holder.agreeButton.setText("已同意");
				holder.declineButton.setVisibility(View.GONE);
				holder.agreeButton.setTextColor(context.getResources().getColor(R.color.applied_color));
				holder.agreeButton.setEnabled(false);
				
			}else if(msg.getStatus() == InviteStatus.REFUSED){
				holder.declineButton.setVisibility(View.VISIBLE);
				holder.declineButton.setText("已拒绝");
				holder.agreeButton.setVisibility(View.GONE);
				holder.declineButton.setTextColor(context.getResources().getColor(R.color.applied_color));
				holder.declineButton.setEnabled(false);
			}
			holder.timeView.setText(DateUtils.getTimestampString(new Date(msg.getTime())));
			final String username = msg.getFrom();
			holder.nicknameView.setTag(username);
			// Example: "nick######pic######42######0######1" splits into 5 parts, giving nickname
			// "nick", user id "42", sex 0 and badge "1". A missing key yields "", which splits
			// into 1 part and goes to the fetch branch.
			String[] temp= sessionPrefs.getString(username, "").split("######");
			if(temp.length==5){
				final String nickname=temp[0];
				String icon=temp[1];
				
				final String to_uid = temp[2];
				String superscript_temp = temp[4]; 
				// "1" marks no badge, which is the value PostUserInfo stores when the server
				// returns an empty superscript; any other value is loaded as an image URL.
				if (superscript_temp.equals("1")){
			    	holder.superscriptImage.setVisibility(View.GONE);
			    }else{
			    	holder.superscriptImage.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(superscript_temp, holder.superscriptImage);
			    }
				// The parsed sex indexes GENDER_AVATARS, so a cached value outside that array's
				// range would throw here.
				final int sex=Integer.parseInt(temp[3]);
				ImageLoader.getInstance().displayImage(icon,holder.avatar);
				holder.avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);
				holder.nicknameView.setText(nickname);
				holder.groupNameView.setText("申请加入"+msg.getGroupName());
				
				// Tapping the avatar opens PersonalActivity with the cached user id and flag 1.
				holder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
									Intent intent=new Intent();
									intent.putExtra("flag", 1);
									intent.putExtra("uid",to_uid);
									intent.setClass(context, PersonalActivity.class);
									context.startActivity(intent);	
					}
				});
			}else{
				// The recycled row is reset before the fetch: the pending avatar load is
				// cancelled, the default image is set, the old click target is cleared and the
				// badge is hidden, so the previous applicant's data never shows.
				holder.nicknameView.setText(defaultName);
				ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
				holder.avatar.setImageResource(R.drawable.item_default);
				holder.avatar.setOnClickListener(null);
				holder.superscriptImage.setVisibility(View.GONE);
				holder.groupNameView.setText("申请加入"+msg.getGroupName());
				PostUserInfo(username,holder.avatar,holder.nicknameView,holder.groupNameView,msg.getGroupName(),holder.superscriptImage);
			}
			
		}
		
		
		return convertView;
	}
	@Override
	public int getCount() {
		
		return conversations == null ? 0 : conversations.size();
	}
	@Override
	public Object getItem(int position) {
		
		return conversations==null?null:conversations.get(position);
	}
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	/**
	 * The fetch runs only while a data connection exists; otherwise the row keeps the defaults set
	 * by getView until a later bind finds the cache filled.
	 */
	public void PostUserInfo(String temp,final ImageView image,final TextView user_name,final TextView group_name,final String groupName,final ImageView initial){
		
		if(NetworkUtil.dataConnected(context)){
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(AppConstants2.GROUP_USER_BY_HX_API_URL+"&hx_username="+temp,new TextResponseHandler(){
				@Override
				public void onSuccess(String arg0) {
					try {
						// Rows are recycled, so the nickname view's tag holds the username
						// currently bound; a late reply for an earlier username is dropped instead
						// of overwriting another applicant's row.
						if (!temp.equals(user_name.getTag())) return;
						JSONArray json_arr=new JSONArray(arg0);
						// Each array element overwrites the same views and cache entry, so with
						// several elements the last one wins.
						for(int i=0;i<json_arr.length();i++){
				        	JSONObject json= json_arr.getJSONObject(i); 
				        	image.setImageResource(R.drawable.item_default);
							ImageLoader.getInstance().displayImage(json.getString("head_pic"),image);
							image.setBackgroundResource(AppConstants.GENDER_AVATARS[json.getInt("sex")]);
							user_name.setText(json.getString("nickname"));
							final String to_uid = json.getString("id");
							group_name.setText("申请加入"+groupName);
							String temp_script;
							// optString returns "" both for an empty and for a missing
							// superscript; either case is stored as "1" so cached reads hide the
							// badge.
							if (json.optString("superscript").equals("")){
								temp_script="1";
								initial.setVisibility(View.GONE);
					    	}else{
					    		initial.setVisibility(View.VISIBLE);
					    		temp_script=json.getString("superscript");
								ImageLoader.getInstance().displayImage(temp_script, initial);
					    	}
							prefsEditor = sessionPrefs.edit();
							// The stored format and field order must match the split and indexes
							// used in getView, or cached rows fall back to fetching or read the
							// wrong fields.
							prefsEditor.putString(temp, json.getString("nickname")+"######"+json.getString("head_pic")+"######"+json.getString("id")+"######"+json.getInt("sex")+"######"+temp_script);
							prefsEditor.commit();
							
							image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									
									Intent intent=new Intent();
									intent.putExtra("uid",to_uid);
									intent.putExtra("flag", 1);
									intent.setClass(context, PersonalActivity.class);
									context.startActivity(intent);	
								}
							});
							
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
		
			});
		}
	}
	
	/**
	 * show_toast decides whether the server and the applicant are told; without it the refusal is
	 * only recorded locally and on screen.
	 */
	private void refuseInvite(final ApplyMessage msg, final TextView agree, final TextView discline, final boolean show_toast) {
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage("正在拒绝...");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// The worker thread only posts the whole update back to the UI thread, where the views and
		// the dialog must be touched.
		new Thread(new Runnable() {
			public void run() {
				try {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							discline.setText("已拒绝");
							msg.setStatus(InviteStatus.REFUSED);
							ContentValues values = new ContentValues();
							// Status is stored by ordinal, so reordering InviteStatus would change
							// the meaning of saved rows.
							values.put("status", msg.getStatus().ordinal());
							database.updateMessage(msg.getId(), values);
							agree.setVisibility(View.GONE);
							discline.setEnabled(false);
							if (show_toast) {
								ToastUtil.makeText(context, "拒绝成功! ", Toast.LENGTH_LONG).show();
								// post_decline tells the server first; the CMD message to the
								// applicant is sent only once the server replies with parseable
								// JSON.
								post_decline(msg.getGroupId(),msg.getFrom(),msg.getGroupName());
								
							}
						}
					});
					
					
				} catch (final Exception e) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							ToastUtil.makeText(context, "拒绝失败: " + e.getMessage(),Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Order on the UI thread: mark AGREED and persist it, lock the buttons, call post_add, dismiss
	 * the dialog, then send the CMD message without waiting for the server's reply.
	 */
	private void acceptInvite(final ProgressDialog pd,final ApplyMessage msg, final TextView agree, final TextView discline, final String nickname) {
		new Thread(new Runnable() {
			public void run() {
				try {
					
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							//设置textview显示 已同意
							msg.setStatus(InviteStatus.AGREED);
							ContentValues values = new ContentValues();
							values.put("status", msg.getStatus().ordinal());
							database.updateMessage(msg.getId(), values);
							agree.setText("已同意");
							discline.setVisibility(View.GONE);
							agree.setTextColor(context.getResources().getColor(R.color.applied_color));
														
							agree.setEnabled(false);
							// post_add returns at once; its result only shows up as a toast from
							// the server's msg field.
							post_add(msg.getGroupId(),msg.getFrom());
							pd.dismiss();
							//发送同意入团广播命令
							EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
				            //增加自己特定的属性
							String action = ""; //action可以自定义，在广播接收时可以收到
				            
				            CmdMessageBody cmdBody = new CmdMessageBody(action);
				            // The applicant's chat username from the request is the receiver; the
				            // attributes carry the group id and name, the current user's chat
				            // username and the agree type.
				            cmdMsg.setReceipt(msg.getFrom());//设置消息发送给谁
				            cmdMsg.setAttribute("groupDeclineId",msg.getGroupId());
				            cmdMsg.setAttribute("groupDeclineName",msg.getGroupName());
				            cmdMsg.setAttribute("applyFromUser",DongManApplication.currentUser.getHx_username());
				            cmdMsg.setAttribute("applyType",0+"");//0是同意别人的申请，1是拒绝
				            cmdMsg.setAttribute("applyFromClient","1");
				            cmdMsg.addBody(cmdBody);
				            //调用sdk发送CMD消息
				            EMChatManager.getInstance().sendMessage(cmdMsg, null);
						}
					});
				} catch (final Exception e) {
					Log.e("error", e.getMessage());
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							ToastUtil.makeText(context, "同意失败: 此团已被团长大人解散", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
	
	public void sendMsgInBackground(EMMessage message) {
		
		EMChatManager.getInstance().sendMessage(message, new EMCallBack(){

			@Override
			public void onSuccess() {
				
			}

			@Override
			public void onError(int arg0, String arg1) {
				
			}

			@Override
			public void onProgress(int arg0, String arg1) {
				
			}
		
		});
	}
	/*
	 * 同意别人的入团申请
	 *
	 */
	public void post_add(final String groupId,final String fromUid){
		
	     try {
	          // The constant must already hold a query string, since parameters are appended with
	          // "&". Example: fromUid "u1", groupId "g9" add "&realAdd=1&hx_uid=u1&hx_group=g9".
	          String url = AppConstants2.ADD_MEMBER_API_URL+"&realAdd=1"+"&hx_uid="+fromUid+"&hx_group="+groupId;
	          AsyncHttpClient asyncHttp = new AsyncHttpClient();
	          asyncHttp.get(url, new TextResponseHandler() {
	            @Override
	            public void onSuccess(String arg0) {
	              super.onSuccess(arg0);
	              JSONObject json;
	              try {
	                // The reply must be a JSON object with a "msg" field; anything else is only
	                // logged and no toast appears.
	                json = new JSONObject(arg0);
	                ToastUtil.makeText(context,
	                    json.getString("msg"), 500).show();
	              } catch (JSONException e) {
	                e.printStackTrace();
	              }
	            }
	          });

	        } catch (Exception e1) {
	          e1.printStackTrace();
	        }
	}
	/*
	 * 拒绝其他人的入团申请
	 *
	 */
	public void post_decline(final String groupId,final String fromUid,final String groupName){
		
	     try {
	          // Same URL pattern as post_add but without realAdd, against the refuse endpoint.
	          String url = AppConstants2.REFUSE_API_URL+"&hx_uid="+fromUid+"&hx_group="+groupId;
	          AsyncHttpClient asyncHttp = new AsyncHttpClient();
	          asyncHttp.get(url, new TextResponseHandler() {
	            @Override
	            public void onSuccess(String arg0) {
	              super.onSuccess(arg0);
	              JSONObject json;
	              try {
	                json = new JSONObject(arg0);
	                ToastUtil.makeText(context,json.getString("msg"), 500).show();
	                // The CMD message is built and sent on its own thread, from inside the HTTP
	                // success callback.
	                new Thread(new Runnable() {
	    				public void run() {
	    						EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
	    			            //增加自己特定的属性
	    						String action = ""; //action可以自定义，在广播接收时可以收到
	    			            
	    			            CmdMessageBody cmdBody = new CmdMessageBody(action);
	    			            cmdMsg.setReceipt(fromUid);//设置消息发送给谁
	    			            cmdMsg.setAttribute("groupDeclineId",groupId);
	    			            cmdMsg.setAttribute("groupDeclineName",groupName);
	    			            cmdMsg.setAttribute("applyFromUser",DongManApplication.currentUser.getHx_username());
	    			            cmdMsg.setAttribute("applyType",1+"");
	    			            cmdMsg.setAttribute("applyFromClient","1");
	    			            cmdMsg.addBody(cmdBody);
	    			            //调用sdk发送CMD消息
	    			            EMChatManager.getInstance().sendMessage(cmdMsg, null);
	    				}
	    			}).start();
	                
	              } catch (JSONException e) {
	                e.printStackTrace();
	              }
	            }
	          });

	        } catch (Exception e1) {
	          e1.printStackTrace();
	        }
	}
	
	/**
	 * Holds one row's views so findViewById runs only when a row is first inflated.
	 */
	private final class InviteViewHolder{
		private ImageView avatar;
		private ImageView superscriptImage;
		private TextView nicknameView;
		private TextView timeView;
		
		private TextView groupNameView;
		private TextView messageView;
		private TextView agreeButton;
		private TextView declineButton;
	}
	
}
