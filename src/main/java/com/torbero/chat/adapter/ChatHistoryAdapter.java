/*
 * Drives the swipe-to-delete conversation list. generateView inflates each row, and fillValues
 * binds a conversation's name, avatar, unread count, last-message preview and time. It also wires
 * taps to open a group or single chat, and the delete button to remove the conversation. Display
 * data for each chat id is cached in SharedPreferences as five fields joined by "######": name,
 * icon, id, sex and badge. When no complete record exists, PostUserInfo or PostGroupInfo fetch it
 * over HTTP, fill the row and write the record, so later binds read it locally. Ids of exactly 32
 * characters are handled as single users, all others as groups.
 */
package com.torbero.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.torbero.chat.Utils.SmileUtils;
import com.torbero.chat.activity.SingleChat;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.fragment.MessageFragment;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.InviteMessageDao;
import unnamed.MessageImageDao;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 消息列表页
 * 
 */
public class ChatHistoryAdapter extends BaseSwipeAdapter{

	private Context context;
	/**
	 * A new editor is taken for each cached record before commit, so this field only holds the
	 * last one used.
	 */
	private SharedPreferences.Editor editor;
	private MessageFragment messageFragment;
	/**
	 * Per-id display cache, read in fillValues and in the row click handler, and written by the
	 * two fetch methods.
	 */
	private SharedPreferences userSessionPrefs;
	/**
	 * This is the same list instance the caller passed in, and deleteItem removes from it
	 * directly.
	 */
	List<EMConversation> conversations;

	public ChatHistoryAdapter(Context mContext,
			List<EMConversation> conversation_list,
			MessageFragment hiFragment) {
		this.context = mContext;
		messageFragment = hiFragment;
		conversations = conversation_list;
		userSessionPrefs = mContext.getSharedPreferences("preferences_session_users", Context.MODE_PRIVATE);

	}

	@Override
    public View generateView(final int position, ViewGroup parent)
    {
		//返回一个Layout资源
        View convertView = LayoutInflater.from(context).inflate(R.layout.chat_row_chat_history,null);
        return convertView;
    }

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// The swipe library uses this id to find the SwipeLayout inside each generated row.
		return R.id.swipe;
	}

	@Override
	public void fillValues(final int position, View convertView)
	{


		final TextView is_group =  (TextView) convertView.findViewById(R.id.is_group);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		final TextView has_at =  (TextView) convertView.findViewById(R.id.has_at);
		TextView unreadLabel =(TextView) convertView.findViewById(R.id.unread_msg_number);
		TextView message = (TextView) convertView.findViewById(R.id.message);
		TextView time = (TextView) convertView.findViewById(R.id.time);

		final ImageView avatar = (ImageView) convertView.findViewById(R.id.item_image);
		final ImageView initial = (ImageView) convertView.findViewById(R.id.initial);
		ImageView msgState = (ImageView) convertView.findViewById(R.id.msg_state);

		// getItem returns null for positions past the end, and the check below then skips binding
		// entirely.
		final EMConversation conversation = (EMConversation) getItem(position);
		
		if(conversation!=null){
			// 获取用户username或者群组groupid
			String username = conversation.getUserName();
			// The id is kept as a tag on the name view. The asynchronous fetch callbacks compare
			// against it and drop their result if this row has since been rebound to another
			// conversation.
			name.setTag(R.id.name, username);
			// An id with no record splits into a one-element array, for example "" gives [""].
			// That fails the length check and triggers a network fetch.
			String[]temp = userSessionPrefs.getString(username, "").split("######");
			
			
			if(temp.length==5){
				String nickname = temp[0];
				String icon = temp[1];
				String uid=temp[2];
				String superscription = temp[4];
				final String to_uids = uid;
				int sex = Integer.parseInt(temp[3]);
				ImageLoader.getInstance().displayImage(icon,
						avatar);
				// A badge of "1" is the value the fetch methods store when the server sent no
				// superscript, so the badge view is hidden.
				if(superscription.equals("1")){
					initial.setVisibility(View.GONE);
				}else{
					initial.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(superscription,
							initial);
				}
				

				// Single users get a gender background and an avatar click that opens their
				// profile by the cached user id. Groups show the group label instead.
				if(username.length() == 32 ){
					is_group.setVisibility(View.GONE);
					avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);
					
					avatar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.putExtra("flag", 1);
							intent.putExtra("uid", to_uids);
							intent.setClass(context, PersonalActivity.class);
							context.startActivity(intent);
						}
					});
				}else{
					is_group.setVisibility(View.VISIBLE);
					avatar.setBackgroundResource(context.getResources().getColor(R.color.transparent));
				}
				name.setText(nickname);
			}else{
				
				if(username.length() == 32 ){
					is_group.setVisibility(View.GONE);
					// Fetch results arrive later and write into these views only if the name tag
					// still matches this id.
					PostUserInfo(username,avatar,name,initial);
				}else{
					PostGroupInfo(username,avatar,name,initial);
					is_group.setVisibility(View.VISIBLE);
				}
			}
			
			
			// The click handler reads the cache again at click time instead of using the values
			// bound above. This way a record that a fetch wrote after binding is still picked up.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					has_at.setVisibility(View.GONE);
					 String username = conversation.getUserName();

					if(username.length() != 32 ){
						Intent intent = new Intent(context, GroupManageActivity.class);
						intent.putExtra("chatType", 2);
						intent.putExtra("hx_group_id",username);	
						String[] groupInfo = userSessionPrefs.getString(username, "").split("######");
						// Without a record holding at least the name and id fields, the tap does
						// nothing. This happens, for example, while the first fetch for a new
						// group is pending or after it failed.
						if (groupInfo.length < 3) return;
						intent.putExtra("our_group_id", groupInfo[2]);	
		                intent.putExtra("groupName",groupInfo[0]);
						// The activity is launched through the fragment so the result returns to
						// it under the fragment's own request code.
						messageFragment.startActivityForResult(intent,messageFragment.getRequestCode());
					}else{
						Intent intent = new Intent(context, SingleChat.class);
						// Chatting with one's own id is refused with a toast. When the current
						// user's chat username is empty, a toast reports that the chat server
						// login failed instead.
						if(username.equals(DongManApplication.currentUser.getHx_username()))
							Toast.makeText(context, "不能和自己聊天", Toast.LENGTH_SHORT).show();
						else if("".equals(DongManApplication.currentUser.getHx_username())){
							ToastUtil.makeText(context, "登陆聊天服务器失败，请尝试重新登陆", Toast.LENGTH_SHORT).show();							
						}
						else {
							// 进入单聊页面
							intent.putExtra("hx_user_id", username);	
							String[] userInfo = userSessionPrefs.getString(username, "").split("######");
							if (userInfo.length < 3) return;
							intent.putExtra("our_user_id", userInfo[2]);	
							intent.putExtra("nickname",userInfo[0]);
							messageFragment.startActivityForResult(intent,messageFragment.getRequestCode());	
						}
					}
		            		
				

				}
			});
			// 获取此会话的未读消息数量
			if (conversation.getUnreadMsgCount() > 0) {
				// When there are no unread messages, the count is made INVISIBLE rather than GONE,
				// so it keeps its space in the row.
				unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
				unreadLabel.setVisibility(View.VISIBLE);
			} else {
				unreadLabel.setVisibility(View.INVISIBLE);
			}

			// For a conversation with no messages, the message, time and state views are not
			// updated here.
			if (conversation.getMsgCount() != 0) {
				// 把最后一条消息的内容作为item的message内容
				EMMessage lastMessage = conversation.getLastMessage();
				
			try {
				// getStringAttribute throws when the attribute is absent, so a message without
				// this attribute goes to the catch block. When the attribute is present, the @
				// marker shows only if it contains the current user's chat username.
				if(lastMessage.getStringAttribute("attachment_at_id").contains(DongManApplication.currentUser.getHx_username()))
					has_at.setVisibility(View.VISIBLE);
				else
					has_at.setVisibility(View.GONE);
				message.setText(SmileUtils.getSmiledText(context,
						getMessageDigest(lastMessage, (this.context))),
						TextView.BufferType.SPANNABLE);
			} catch (EaseMobException e) {
				// Fallback order: custom face name, then attachmentContent, then the plain
				// digest. Each step is reached only when the previous attribute is missing.
				has_at.setVisibility(View.GONE);
				try{
				message.setText("["+lastMessage.getStringAttribute("chatCustomFaceName")+"]");	
				}catch(EaseMobException e1){
					try{
						message.setText(lastMessage.getStringAttribute("attachmentContent"));
					}catch(Exception e2){
						message.setText(SmileUtils.getSmiledText(context,
							getMessageDigest(lastMessage, (this.context))),
							TextView.BufferType.SPANNABLE);			
					}
				}
			}

								time.setText(DateUtils.getTimestampString(new Date(lastMessage
						.getMsgTime())));
				// The failure marker appears only for outgoing messages whose send failed.
				if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status== EMMessage.Status.FAIL) {
					msgState.setVisibility(View.VISIBLE);
				} else {
					msgState.setVisibility(View.GONE);
				}
			}
			
			// The delete handler animates this SwipeLayout out and then closes it, so the reused
			// row is not left swiped open.
			SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));

			convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//删除记录
					deleteItem(swipeLayout, position);
					swipeLayout.close();
				}
			});
		}
	}

	/**
	 * 删除item
	 *
	 * @param view
	 */
	public void deleteItem(View view, final int position){
		// The row plays a push-out animation, and every removal waits until it ends. At that point
		// the SDK conversation and the invite records for that id are deleted. If this call
		// removes the list entry, the list refreshes and, for group ids, stored chat images are
		// deleted.
		final Animation pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);
		final EMConversation tobeDeleteCons = conversations.get(position);
		view.startAnimation(pushOutAnimation);
		pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				//删除此会话
				EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
				InviteMessageDao inviteMessgeDao = new InviteMessageDao(context);
				inviteMessgeDao.deleteMessage(tobeDeleteCons.getUserName());

				// The row's conversation is taken when the delete is tapped, since another
				// deletion may have shifted the list by now.
				if(conversations.remove(tobeDeleteCons)){
					notifyDataSetChanged();
					
					// 删除聊天图片记录
					if(tobeDeleteCons.getUserName().length() != 32 ){
						MessageImageDao imageModel = new MessageImageDao(context);
						imageModel.delete(tobeDeleteCons.getUserName());
					}
				}
			}
		});
	}

	@Override
	public int getCount() {
		return conversations == null ? 0 : conversations.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions and a null list give null instead of throwing, and fillValues
		// relies on that.
		return conversations!=null&&position<conversations.size()?conversations.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


    public void remove(int position){
		
	}

	

	/**
	 * 获取消息摘要
	 * 
	 * @param message
	 * @param context
	 * @return
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		// Builds a one-line preview of the last message. An image gives the picture label plus the
		// file name, and text gives the body itself. Voice, video and file give only their label.
		// Any other type prints an error and yields an empty string.
		String digest ="";
		switch (message.getType()) {
		case IMAGE:
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			digest = getResString(context, R.string.picture)
					+ imageBody.getFileName();
			break;
		case VOICE:
			digest = getResString(context, R.string.voice);
			break;
		case VIDEO:
			digest = getResString(context, R.string.video);
			break;
		case TXT:
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			
			break;
		case FILE:
			digest = getResString(context, R.string.file);
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}

	String getResString(Context context,int resId) {
		return context.getResources().getString(resId);
	}

	public void PostUserInfo(String temp, 
			final ImageView image, final TextView text,final ImageView initial) {

		// Without a data connection no request is sent, and the row stays as fillValues left it.
		if (!NetworkUtil.dataConnected(context)) {
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		
		String url = AppConstants2.GROUP_USER_BY_HX_API_URL+"&hxids="+temp;
		client.get(url, re, new TextResponseHandler() {

			@Override
			public void onSuccess(String arg0) {
				// A response for a row that has since been rebound to another id is discarded,
				// because the views now belong to that other conversation.
				if (!temp.equals(text.getTag(R.id.name)))
					return;
				JSONArray json_arr;
				try {
					json_arr = new JSONArray(arg0);
					// Each array element overwrites the same views and cache entry, so when there
					// are several entries the last one wins.
					for(int i=0;i<json_arr.length();i++){
						JSONObject json = json_arr.getJSONObject(i);						
						ImageLoader.getInstance().displayImage(json.getString("head_pic"), image);
						image.setBackgroundResource(AppConstants.GENDER_AVATARS[json.getInt("sex")]);
						text.setText(json.getString("nickname"));
						// Defaults to "1" when the server sends no superscript, which is the value
						// fillValues reads back as "no badge".
						String temp_script = "1";
						if(!json.optString("superscript").equals("")){
							initial.setVisibility(View.VISIBLE);
							temp_script = json.getString("superscript");
							ImageLoader.getInstance().displayImage(temp_script, initial);
						}else{
							initial.setVisibility(View.GONE);
						}
						
						editor = userSessionPrefs.edit();
						// The record layout must match the split in fillValues: five fields, with
						// index 2 the server id used for the profile and chat extras, and index 3
						// the integer sex.
						editor.putString(temp, json.getString("nickname")+"######"+json.getString("head_pic")+"######"+json.getString("id")+"######"+json.getInt("sex")+"######"+temp_script);
						
						editor.commit();		
						
						final String to_uid = json.getString("id");
						// This profile opener mirrors the one fillValues sets from cached data,
						// passing flag 1 and the fetched id.
						image.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								intent.putExtra("flag", 1);
								intent.putExtra("uid", to_uid);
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

	public void PostGroupInfo(String temp, 
			final ImageView image, final TextView text,final ImageView initial) {

		if (!NetworkUtil.dataConnected(context)) {
			return;
		}

		AsyncHttpClient client = new AsyncHttpClient();
		// Unlike the user lookup, the group id is appended directly to the base URL with no
		// parameter name.
		String url = AppConstants2.GROUP_BY_HX_API_URL+temp;
		client.get(url, new TextResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				if (!temp.equals(text.getTag(R.id.name)))
					return;
				JSONArray json_arr;				
				try {
					json_arr = new JSONArray(arg0);
					for(int i=0;i<json_arr.length();i++){
						JSONObject json = json_arr.getJSONObject(i);
						// An element flagged with error stops processing at that point. Elements
						// before it have already updated the views and the cache.
						if(json.optBoolean("error")) return;
						// The default drawable is set as both image and background before the icon
						// loads. This keeps a recycled row from showing another avatar or gender
						// background in the meantime.
						image.setImageResource(R.drawable.item_default);
						image.setBackgroundResource(R.drawable.item_default);
						ImageLoader.getInstance().displayImage(json.getString("icon"), image);
						
						String temp_script = "1";
						if(!json.optString("superscript").equals("")){
							initial.setVisibility(View.VISIBLE);
							temp_script = json.getString("superscript");
							ImageLoader.getInstance().displayImage(temp_script, initial);
						}else{
							initial.setVisibility(View.GONE);
						}
						
						text.setText(json.getString("name"));
						editor = userSessionPrefs.edit();
						// Groups have no sex, so 0 fills that field and keeps the five-field
						// layout that fillValues parses.
						editor.putString(temp, json.getString("name")+"######"+json.getString("icon")+"######"+json.getString("id")+"######"+0+"######"+temp_script);
						
						editor.commit();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}


}
