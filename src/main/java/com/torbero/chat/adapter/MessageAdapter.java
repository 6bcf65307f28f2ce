/*
 * Shows one chat conversation as ListView rows, with one row per message and a layout chosen by
 * message type and direction. The handler copies the conversation's messages into the messages
 * array on the main thread. Each refresh method queues a rebuild, so selection requests queued
 * after it see the new array. getView reuses or inflates a row, fills its ViewHolder, and takes
 * the sender's name, avatar and badges from a SharedPreferences record joined with "######". When
 * no record exists, PostUserInfo fetches the sender from the server and saves the record.
 * Type-specific bind methods then draw the content and start sending any outgoing message in a
 * status other than SUCCESS, FAIL or INPROGRESS, and the SDK callbacks update the row through
 * runOnUiThread.
 */
package com.torbero.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.torbero.chat.Utils.ImageCache;
import com.torbero.chat.Utils.ThumbnailUtils;
import com.torbero.chat.Utils.SmileUtils;
import com.torbero.chat.activity.AlertDialog;
import com.torbero.chat.activity.ContextMenu;
import com.torbero.kandongman.CoserImgsActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.ImgsBrowseActivity_Long;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.WebPageActivity;
import com.torbero.kandongman.group.AlbumCommentDetailActivity;
import com.torbero.kandongman.group.AlbumDetailActivity;
import com.torbero.kandongman.group.AlbumLatestActivity;
import com.torbero.kandongman.group.GroupNoticeContextActivity;
import com.torbero.kandongman.views.MyGifView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatImageLoadTask;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.Md5Util;
import unnamed.DisplayUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示具体消息的adapter
 * 
 */
public class MessageAdapter extends BaseAdapter{

	/**
	 * Log tag used when an image message reports a successful send.
	 */
	private static final String TAG = "msg";
	/**
	 * Starts as the id passed to the constructor; every object PostUserInfo parses overwrites it
	 * with that object's "id".
	 */
	private String userId;
	/**
	 * Conversation id passed to EMChatManager; in group chats it is also the prefix of every
	 * cached sender key.
	 */
	private String toChatUsername;


	// reference to conversation object in chatsdk
	private EMConversation conversation;
	/**
	 * Snapshot of the conversation taken by the handler's refresh; it stays null until the first
	 * refresh, and getCount and getItem treat null as an empty list.
	 */
	EMMessage[] messages = null;

	/**
	 * chatActivity, chatHost and activity all point to the object passed to the constructor; they
	 * are kept as separate fields only for their static types.
	 */
	private Activity chatActivity;
	/**
	 * Used on the main thread to find the ListView to scroll and the list of texts that trigger
	 * the security tip.
	 */
	private ChatHost chatHost;
	private LayoutInflater inflater;
	private Activity activity;

	
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";
	public static final String VIDEO_DIR = "chat/video";
	
	/**
	 * Row type ids run from 0 to 11, twelve values matching getViewTypeCount, because ListView
	 * needs each type it receives to fall inside that range.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	private static final int MESSAGE_TYPE_SENT_VOICE = 6;
	private static final int MESSAGE_TYPE_RECV_VOICE = 7;
	private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
	private static final int MESSAGE_TYPE_SENT_FILE = 10;
	private static final int MESSAGE_TYPE_RECV_FILE = 11;

	/**
	 * Codes in Message.what for the handler: rebuild the array, scroll to the last row, or scroll
	 * to the position in arg1.
	 */
	private static final int HANDLER_REFRESH_LIST = 0;
	private static final int HANDLER_SELECT_LAST = 1;
	private static final int HANDLER_SEEK_TO = 2;

	/**
	 * Keys this adapter has written to preferences, one entry per parsed server object, so
	 * duplicates are possible; remove_local deletes each of them.
	 */
	private List<String> savedUserKeys;
	/**
	 * Store "preferences_session_users". Each value joins seven fields with "######": nickname,
	 * avatar URL, user id, sex index, badge URL or "1", level tip, and level grade. The key is the
	 * chat user name in single chat, or the group name followed by the sender in group chat.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * Position of the tapped image among the conversation's image URLs, handed to the image
	 * browser; it keeps its old value when no URL matches the tapped one.
	 */
	private int imageIndex = 0;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the adapter must
	 * be created on the main thread for notifyDataSetChanged and setSelection to run there.
	 */
	@SuppressLint("HandlerLeak")//用来刷新消息列表并定位到指定位置
	Handler handler = new Handler() {
		// Rebuilds the array from getAllMessages, sizing it with a second call to the same list,
		// and then tells the ListView to redraw.
		private void refreshList() {
			messages = conversation.getAllMessages().toArray(
					new EMMessage[conversation.getAllMessages().size()]);
			for (int i = 0; i < messages.length; i++) {
				conversation.getMessage(i);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public void handleMessage(android.os.Message message) {
			// Requests are handled in the order they were sent, so a scroll queued after a refresh
			// works on the rebuilt array.
			switch (message.what) {
			case HANDLER_REFRESH_LIST:
				refreshList();
				break;
			case HANDLER_SELECT_LAST:
				
				if (chatHost != null) {
					ListView listView =  chatHost.getListView();
					// An empty list would make the target index -1, so the scroll is skipped.
					if (messages.length > 0) {
						listView.setSelection(messages.length - 1);
					}
				}
				
				break;
			case HANDLER_SEEK_TO:
				// Row index put in arg1 by refreshSeekTo.
				int position = message.arg1;
				if (chatHost != null) {
					ListView listView =  chatHost.getListView();
					listView.setSelection(position);
				}
				break;
			default:
				break;
			}
		}
	};

	/** The two calls this adapter makes on the chat screen that hosts it. */
	public interface ChatHost {
		/**
		 * List the adapter scrolls with setSelection after a refresh.
		 */
		ListView getListView();

		/**
		 * Texts that bring up the security tip on a text row when the message text equals one of
		 * them exactly.
		 */
		List<String> getWarningList();
	}

	/**
	 * T must be both an Activity and a ChatHost, so one object serves as context, launcher for
	 * other screens, and host. The message array stays null until the first refresh is handled.
	 */
	public <T extends Activity & ChatHost> MessageAdapter(T fragment, String username, int chatType, String uId) {
		this.userId = uId;
		this.toChatUsername = username;
		this.preferences = fragment.getSharedPreferences("preferences_session_users", Context.MODE_PRIVATE);
		this.editor = preferences.edit();

		this.chatActivity = fragment;
		this.chatHost = fragment;
		inflater = LayoutInflater.from(fragment);
		activity = fragment;

		// Conversation whose messages refreshList copies; getAllMessages is read from it again
		// when an image is tapped.
		conversation = EMChatManager.getInstance().getConversation(username);

		savedUserKeys = new ArrayList<String>();
	}

	/** Deletes the user records this adapter saved, so names and avatars are fetched again. */
	public void remove_local() {
		// Deletes every recorded key, duplicates included, and commit writes the change
		// synchronously. The list itself is kept.
		for (int i = 0; i < savedUserKeys.size(); i++) {
			editor.remove(savedUserKeys.get(i));
		}
		editor.commit();
	}

	@Override
	public int getCount() {
		// Zero until the first refresh has run on the handler.
		return messages == null ? 0 : messages.length;
	}

	
	/**
	 * Coalesces refresh requests. For example, three calls before the handler runs produce a
	 * single rebuild, because the second and third find one already queued.
	 */
	public void refresh() {
		if (handler.hasMessages(HANDLER_REFRESH_LIST)) {
			return;
		}
		android.os.Message msg = handler.obtainMessage(HANDLER_REFRESH_LIST);
		handler.sendMessage(msg);
	}

	/**
	 * Both messages are queued without the coalescing check, so the scroll to the last row runs
	 * right after a rebuild and sees the new length.
	 */
	public void refreshSelectLast() {
		handler.sendMessage(handler.obtainMessage(HANDLER_REFRESH_LIST));
		handler.sendMessage(handler.obtainMessage(HANDLER_SELECT_LAST));
	}

	/**
	 * Queues a rebuild and then a scroll to the given row, in that order, so the position is
	 * applied to the refreshed list.
	 */
	public void refreshSeekTo(int position) {
		handler.sendMessage(handler.obtainMessage(HANDLER_REFRESH_LIST));
		android.os.Message msg = handler.obtainMessage(HANDLER_SEEK_TO);
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	@Override
	public EMMessage getItem(int position) {
		// Returns null before the first refresh and for positions at or beyond the array length.
		return (messages != null && position < messages.length) ? messages[position] : null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the row index as the id, so ids are not stable across refreshes.
		return position;
	}



	@Override
	public int getItemViewType(int position) {
		// the row getView draws: the list's own copy, which a refresh may not have caught up with yet
		EMMessage message = getItem(position);
		// Rows with no message or an unlisted type report -1 to the ListView.
		if (message == null) {
			return -1;// invalid
		}
		if (message.getType() == EMMessage.Type.TXT) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
		}

		if (message.getType() == EMMessage.Type.IMAGE) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
		}

		if (message.getType() == EMMessage.Type.LOCATION) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION : MESSAGE_TYPE_SENT_LOCATION;
		}

		if (message.getType() == EMMessage.Type.VOICE) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
		}

		if (message.getType() == EMMessage.Type.VIDEO) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO : MESSAGE_TYPE_SENT_VIDEO;
		}

		if (message.getType() == EMMessage.Type.FILE) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
		}

		return -1;// invalid
	}

	@Override
	public int getViewTypeCount() {
		// Covers type ids 0 through 11.
		return 12;
	}


	
	//根据消息的类型来加载视图
	private View createItemView(EMMessage emMessage, int position) {
		// Only three layout pairs exist: picture rows, voice rows, and the message layout used by
		// text and by every other type. Inflating with a null parent leaves the layout parameters
		// to the ListView.
		View message = null;
		switch (emMessage.getType()) {
		case IMAGE:
			message = emMessage.direct == EMMessage.Direct.RECEIVE ? inflater
					.inflate(R.layout.chat_row_received_picture, null) : inflater
					.inflate(R.layout.chat_row_sent_picture, null);
			break;
		case VOICE:
			message = emMessage.direct == EMMessage.Direct.RECEIVE ? inflater
					.inflate(R.layout.chat_row_received_voice, null) : inflater
					.inflate(R.layout.chat_row_sent_voice, null);
			break;
		default:
			message = emMessage.direct == EMMessage.Direct.RECEIVE ? inflater
					.inflate(R.layout.chat_row_received_message, null) : inflater
					.inflate(R.layout.chat_row_sent_message, null);
			break;
		}
		return message;
	}

	/**
	 * A new row is inflated and its views are looked up once; a reused row brings its holder back
	 * through the tag. The sender header, read receipts, type-specific content, resend click and
	 * timestamp are then bound on every call.
	 */
	@SuppressLint({ "NewApi", "WrongViewCast" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		
				
						final EMMessage message = getItem(position);
						EMMessage.ChatType chatType = message.getChatType();
						final ViewHolder viewHolder;
						// Each lookup block is wrapped in a try, so a view of another class stops
						// the assignments at the failed cast. The fields after it stay null
						// instead of crashing the list.
						if (convertView == null) {
							viewHolder = new ViewHolder();
							convertView = createItemView(message, position);
							if (message.getType() == EMMessage.Type.IMAGE) {
								try {

									viewHolder.iv = ((ImageView) convertView
											.findViewById(R.id.iv_sendPicture));
									viewHolder.ivInitial = ((ImageView) convertView
											.findViewById(R.id.initial));
									viewHolder.tvHeadName = ((TextView) convertView
											.findViewById(R.id.head_name));
									viewHolder.tvHeadLevel = ((TextView) convertView
											.findViewById(R.id.head_level));
									viewHolder.ivAvatar = ((ImageView) convertView
											.findViewById(R.id.iv_userhead));
									viewHolder.tv = ((TextView) convertView
											.findViewById(R.id.percentage));
									viewHolder.pb = ((ProgressBar) convertView
											.findViewById(R.id.progressBar));
									viewHolder.ivStatus = ((ImageView) convertView
											.findViewById(R.id.msg_status));
									viewHolder.tvUserId = ((TextView) convertView
											.findViewById(R.id.tv_userid));
								} catch (Exception e) {
								}
							} else if (message.getType() != EMMessage.Type.VOICE) {
								try {
									viewHolder.tvSecurityTip = (TextView) convertView
											.findViewById(R.id.security_tip);
									viewHolder.gifExpression = (MyGifView) convertView
											.findViewById(R.id.gif_expression);
									viewHolder.ivInitial = ((ImageView) convertView
											.findViewById(R.id.initial));
									viewHolder.tvHeadName = ((TextView) convertView
											.findViewById(R.id.head_name));
									viewHolder.tvHeadLevel = ((TextView) convertView
											.findViewById(R.id.head_level));
									viewHolder.ivExpression = ((ImageView) convertView
											.findViewById(R.id.image_expression));
									viewHolder.tvAttachTitle = ((TextView) convertView
											.findViewById(R.id.attach_title));
									viewHolder.tvAttachContent = ((TextView) convertView
											.findViewById(R.id.attach_content));
									viewHolder.ivAttachImage = ((ImageView) convertView
											.findViewById(R.id.attach_image));
									viewHolder.tvSysMsg = ((TextView) convertView
											.findViewById(R.id.sys_msg));
									viewHolder.layoutWithContent = ((RelativeLayout) convertView
											.findViewById(R.id.layout_with_content));
									viewHolder.layoutContentFrame = (RelativeLayout) convertView
											.findViewById(R.id.relativeLayout1);
									viewHolder.tvWithoutContent = ((TextView) convertView
											.findViewById(R.id.tv_withoutcontent));
									// On API 19 and below, links are detected and clickable. On
									// later versions the text is made selectable with arrow-key
									// movement instead, and its current text is set again as a
									// Spannable so selection can work.
									if (android.os.Build.VERSION.SDK_INT <= 19) {
										viewHolder.tvWithoutContent.setAutoLinkMask(Linkify.ALL);
										viewHolder.tvWithoutContent
												.setMovementMethod(LinkMovementMethod
														.getInstance());
									} else {
										viewHolder.tvWithoutContent.setTextIsSelectable(true);
										viewHolder.tvWithoutContent.setFocusableInTouchMode(true);
										viewHolder.tvWithoutContent.setFocusable(true);
										viewHolder.tvWithoutContent.setClickable(true);
										viewHolder.tvWithoutContent.setLongClickable(true);
										viewHolder.tvWithoutContent
												.setMovementMethod(ArrowKeyMovementMethod
														.getInstance());
										viewHolder.tvWithoutContent.setText(viewHolder.tvWithoutContent.getText(),
												TextView.BufferType.SPANNABLE);
									}

									viewHolder.pb = ((ProgressBar) convertView
											.findViewById(R.id.pb_sending));
									viewHolder.ivStatus = ((ImageView) convertView
											.findViewById(R.id.msg_status));
									viewHolder.ivAvatar = ((ImageView) convertView
											.findViewById(R.id.iv_userhead));
									viewHolder.tv = ((TextView) convertView
											.findViewById(R.id.tv_chatcontent));
									viewHolder.tvUserId = ((TextView) convertView
											.findViewById(R.id.tv_userid));

								} catch (Exception e) {
								}

							} else if (message.getType() == EMMessage.Type.VOICE) {
								try {
									viewHolder.ivInitial = ((ImageView) convertView
											.findViewById(R.id.initial));
									viewHolder.tvHeadName = ((TextView) convertView
											.findViewById(R.id.head_name));
									viewHolder.tvHeadLevel = ((TextView) convertView
											.findViewById(R.id.head_level));
									viewHolder.iv = ((ImageView) convertView
											.findViewById(R.id.iv_voice));
									viewHolder.ivAvatar = ((ImageView) convertView
											.findViewById(R.id.iv_userhead));
									viewHolder.tv = ((TextView) convertView
											.findViewById(R.id.tv_length));
									viewHolder.pb = ((ProgressBar) convertView
											.findViewById(R.id.pb_sending));
									viewHolder.ivStatus = ((ImageView) convertView
											.findViewById(R.id.msg_status));
									viewHolder.tvUserId = ((TextView) convertView
											.findViewById(R.id.tv_userid));
									viewHolder.ivUnreadVoice = (ImageView) convertView
											.findViewById(R.id.iv_unread_voice);
								} catch (Exception e) {
								}

							}
							// Stores the holder so the reuse branch can fetch it without looking
							// up the views again.
							convertView.setTag(viewHolder);
						} else {
							// Relies on the ListView handing back a row of the same view type, so
							// the holder matches the layout.
							viewHolder = (ViewHolder) convertView.getTag();
						}

						//这里有个头像的监听事件
						viewHolder.ivAvatar.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								Intent intent = new Intent();
								if (message.direct == EMMessage.Direct.RECEIVE) {
									String[] temp = null;
									if (chatType != EMMessage.ChatType.GroupChat) {
										temp = preferences.getString(
												message.getFrom(), "").split("######");
									} else {
										temp = preferences.getString(
												toChatUsername + message.getFrom(),
												"").split("######");
									}
									// With no cached record, split("######") on "" yields a single
									// empty element, so the length check fails and the tap does
									// nothing.
									if (temp != null && temp.length == 7) {
										intent.putExtra("flag", 1);
										intent.putExtra("uid", temp[2]);
										intent.setClass(chatActivity,
												PersonalActivity.class);
										chatActivity.startActivity(intent);
									}
								} else {
									intent.putExtra("flag", 2);
									intent.putExtra("uid", DongManApplication.currentUser
											.getUid());
									intent.setClass(chatActivity, PersonalActivity.class);
									chatActivity.startActivity(intent);
								}
							}
						});

						// Clears the token left by an earlier PostUserInfo call, so a late
						// response for this reused row no longer matches and is dropped.
						viewHolder.ivAvatar.setTag(null);
						// Defaults used when no record is cached. Sex 1 indexes the gender avatar
						// and frame tables, and "1" as superscript means no badge.
						String nickname = "";
						int sex = 1;
						String icon="";
						String uid="";
						String superscript="1";
						String head_level= "1";
						String head_level_grade="3";
						// In single chat the record is keyed by the chat user name alone, and the
						// level label is hidden.
						if (chatType != EMMessage.ChatType.GroupChat) {
							String[] temp = preferences.getString(toChatUsername, "").split("######");
							viewHolder.tvHeadLevel.setVisibility(View.INVISIBLE);
							if (message.direct == EMMessage.Direct.RECEIVE) {
								viewHolder.tvHeadName.setVisibility(View.VISIBLE);
								if (temp != null && temp.length == 7) {
									nickname = temp[0];
									icon = temp[1];
									uid = temp[2];
									sex = Integer.parseInt(temp[3]);
									superscript= temp[4];
									head_level = temp[5];
									head_level_grade = temp[6];
									// PostUserInfo saves "1" when the server has no badge, so "1"
									// here hides the badge view; any other value is loaded as an
									// image URL.
									if(superscript.equals("1")){
							    		  viewHolder.ivInitial.setVisibility(View.GONE);
							    	  }
							    	  else{
							    		  viewHolder.ivInitial.setVisibility(View.VISIBLE);
										ImageLoader.getInstance().displayImage(
												superscript, viewHolder.ivInitial);
							    	  }
									
									viewHolder.tvHeadName.setText(nickname);
									viewHolder.ivAvatar.setImageResource(R.drawable.item_default);
									ImageLoader.getInstance().displayImage(icon,
											viewHolder.ivAvatar);
									viewHolder.ivAvatar.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);

								} else {
									// An empty group name makes PostUserInfo save under the chat
									// user name alone, the same key read above.
									PostUserInfo("", toChatUsername,
											viewHolder.ivAvatar, viewHolder.tvHeadName,
											viewHolder.ivInitial, viewHolder.tvHeadLevel);
								}
							} else {
								// Outgoing rows use the signed-in user's own data and hide the
								// name. An empty badge hides the badge view, and any exception
								// while reading it is only logged.
								viewHolder.tvHeadName.setVisibility(View.INVISIBLE);
								sex =  DongManApplication.currentUser
										.getSex();
								viewHolder.ivAvatar.setBackgroundResource(AppConstants.GENDER_AVATARS[DongManApplication.currentUser
										.getSex()]);
								viewHolder.ivAvatar.setImageResource(R.drawable.item_default);
								ImageLoader.getInstance().displayImage(
										DongManApplication.currentUser.getImage(),
										viewHolder.ivAvatar);
								try {
									if(DongManApplication.currentUser.getSuperscript().equals("")){
										viewHolder.ivInitial.setVisibility(View.GONE);
									}
									else{
										viewHolder.ivInitial.setVisibility(View.VISIBLE);
										ImageLoader.getInstance().displayImage(
												DongManApplication.currentUser.getSuperscript(), viewHolder.ivInitial);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						} else {
							// Group records are keyed by the group name followed by the sender, so
							// the same user can have a different level in each group.
							String[] temp = preferences.getString(
									toChatUsername + message.getFrom(), "").split("######");
							viewHolder.tvHeadName.setVisibility(View.VISIBLE);
							viewHolder.tvHeadLevel.setVisibility(View.VISIBLE);
							if (temp != null && temp.length == 7) {
								nickname = temp[0];
								icon = temp[1];
								uid = temp[2];
								sex = Integer.parseInt(temp[3]);
								superscript= temp[4];
								head_level = temp[5];
								head_level_grade = temp[6];
								if(superscript.equals("1")){
						    		  viewHolder.ivInitial.setVisibility(View.GONE);
						    	  }
						    	  else{
						    		  viewHolder.ivInitial.setVisibility(View.VISIBLE);
									ImageLoader.getInstance().displayImage(
											superscript, viewHolder.ivInitial);
						    	  }
								// Level grades 0 to 4 pick the backgrounds round1 to round5. For
								// example, grade 2 gives group_level_round3, and other grades
								// leave the reused view's background unchanged.
								switch (Integer.parseInt(head_level_grade)) {
								case 0:
									viewHolder.tvHeadLevel.setBackgroundResource(R.drawable.group_level_round1);
									break;
								case 1:
									viewHolder.tvHeadLevel.setBackgroundResource(R.drawable.group_level_round2);
									break;
								case 2:
									viewHolder.tvHeadLevel.setBackgroundResource(R.drawable.group_level_round3);
									break;
								case 3:
									viewHolder.tvHeadLevel.setBackgroundResource(R.drawable.group_level_round4);
									break;
								case 4:
									viewHolder.tvHeadLevel.setBackgroundResource(R.drawable.group_level_round5);
									break;
								default:
									break;
								}
								viewHolder.tvHeadLevel.setText(head_level);
								viewHolder.tvHeadName.setText(nickname);
								viewHolder.ivAvatar.setImageResource(R.drawable.item_default);
								ImageLoader.getInstance().displayImage(icon,
										viewHolder.ivAvatar);
								viewHolder.ivAvatar.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);

							} else {
								// Passing the group name makes the saved key the group name plus
								// sender, matching the lookup above.
								PostUserInfo(toChatUsername,
										 message.getFrom(), viewHolder.ivAvatar, viewHolder.tvHeadName,
										viewHolder.ivInitial,viewHolder.tvHeadLevel);
							}

						}

						// The receipt label is looked up on every bind rather than stored at
						// creation. Layouts without tv_ack skip it.
						if (message.direct == EMMessage.Direct.SEND) {
							// 这里只对单聊设置已读状态
							if (chatType != EMMessage.ChatType.GroupChat) {
								viewHolder.tvAck = ((TextView) convertView
										.findViewById(R.id.tv_ack));
								if (viewHolder.tvAck != null) {
									if (message.isAcked) {
										viewHolder.tvAck.setVisibility(View.VISIBLE);
									} else {
										viewHolder.tvAck
												.setVisibility(View.INVISIBLE);
									}
								}

							}

						} else {
							// Incoming text and location messages in single chat send a read
							// receipt the first time they are shown.
							if (message.getType() == EMMessage.Type.TXT
									|| message.getType() == EMMessage.Type.LOCATION) {

								if (!message.isAcked) {
									if (chatType != EMMessage.ChatType.GroupChat) {
										// 单聊发送已读回执
										try {
											// The flag is set before the call, so later binds skip
											// the receipt even if the call throws.
											message.isAcked = true;
											EMChatManager.getInstance()
													.ackMessageRead(
															message.getFrom(),
															message.getMsgId());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								}

							}
						}

						// Only image, voice and text messages get content binding; location, file
						// and video rows keep just the header and timestamp.
						switch (message.getType()) {
						case IMAGE:
							bindImageMessage(message, viewHolder, position,
									convertView);
							break;
						case VOICE:
							bindVoiceMessage(message, viewHolder, position,
									convertView, sex);
							break;
						case TXT:
							bindTextMessage(message, viewHolder, position,
									sex, nickname);

						case LOCATION:
						case FILE:
							break;
						case VIDEO:
						default:
							break;
						}

						// Tapping the failure icon of an outgoing message opens a confirmation
						// dialog carrying the row position. The request code tells the host the
						// type: 5 for text, 6 for voice, 7 for image, 8 for location, 14 for video
						// and 10 for file.
						if (message.direct == EMMessage.Direct.SEND) {
							View statusView = convertView
									.findViewById(R.id.msg_status);
							if (statusView != null) {
								statusView.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										android.content.Intent intent = new android.content.Intent(
												activity,
												AlertDialog.class);
										intent.putExtra("msg",
												activity.getString(R.string.confirm_resend));
										intent.putExtra(
												"title",
												activity.getString(R.string.resend));
										intent.putExtra("position", position);
										if (message.getType() == EMMessage.Type.TXT)
											activity.startActivityForResult(
													intent,
													5);
										else if (message.getType() == EMMessage.Type.VOICE)
											activity.startActivityForResult(
													intent,
													6);
										else if (message.getType() == EMMessage.Type.IMAGE)
										    activity.startActivityForResult(
													intent,
													7);
										else if (message.getType() == EMMessage.Type.LOCATION) {
											activity.startActivityForResult(
													intent,
													8);
										} else if (message.getType() == EMMessage.Type.VIDEO) {
											activity.startActivityForResult(
													intent,
													14);
										} else if (message.getType() == EMMessage.Type.FILE) {
											activity.startActivityForResult(
													intent,
													10);
										}

									}
								});
							}
						}
						// The first row always shows its time. A later row hides it when
						// DateUtils.isCloseEnough says it is near the previous message's time, so
						// only gaps between messages get a timestamp.
						TextView timestamp = (TextView) convertView
								.findViewById(R.id.timestamp);
						if (position == 0) {
							timestamp.setText(DateUtils
									.getTimestampString(new Date(message
											.getMsgTime())));
							timestamp.setVisibility(View.VISIBLE);
						} else {
							// 两条消息时间离得如果稍长，显示时间
							EMMessage pre = getItem(position - 1);
							if (pre != null
									&& DateUtils.isCloseEnough(
											message.getMsgTime(),
											pre.getMsgTime())) {
								timestamp.setVisibility(View.GONE);
							} else {
								timestamp.setText(DateUtils
										.getTimestampString(new Date(message
												.getMsgTime())));
								timestamp.setVisibility(View.VISIBLE);
							}
						}
				
			return convertView;
	}

	
	//加载具体的用户消息
	public void PostUserInfo(final String hx_group, final String temp,
			final ImageView image, final TextView text,final ImageView initial,final TextView head_level) {
		// Without a data connection no request is made, and the row keeps the defaults set in
		// getView.
		if (NetworkUtil.dataConnected(chatActivity)) {
			AsyncHttpClient client = new AsyncHttpClient();
			// A fresh token is set as the avatar's tag, and the response is applied only while the
			// tag is still this object. Rebinding the row, which clears or replaces the tag, makes
			// a late response for the old message do nothing.
			final Object token = new Object();
			image.setTag(token);
			client.get(AppConstants2.GROUP_USER_BY_HX_API_URL + "&hxids="
					+ temp + "&hx_group=" + hx_group, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					if (image.getTag() != token)
						return;
					JSONArray json_arr;
					// Same defaults as getView, so a record saved for a user without badge or
					// level reads back as no badge and grade 3.
					String temp_script="1", temp_level = "1",temp_level_grade="3";
					try {
						json_arr = new JSONArray(response);
						// Each object in the array is applied to the same views and saved under
						// the same key, so with several objects the last one wins.
						for (int i = 0; i < json_arr.length(); i++) {
							JSONObject json = json_arr.getJSONObject(i);
							userId=json.getString("id");
							image.setImageResource(R.drawable.item_default);
							ImageLoader.getInstance().displayImage(
									json.getString("head_pic"), image);
							text.setText(json.getString("nickname"));
							// optString turns a missing badge into "" so it hides the badge;
							// getString on the level fields throws JSONException when they are
							// missing, which ends parsing before the record is saved.
							if(!json.optString("superscript").equals("")){
								initial.setVisibility(View.VISIBLE);	
								temp_script = json.getString("superscript");
								ImageLoader.getInstance().displayImage(
										temp_script, initial);
							}
							else{
								temp_script = "1";
								initial.setVisibility(View.GONE);
							}
							if(!json.getString("user_level_group_tip").equals("")){
								temp_level = json.getString("user_level_group_tip");
								head_level.setText(temp_level);
								temp_level_grade = json.getString("user_level_group");
								// Grades 0 to 4 map to round1 to round5. setBackground exists from
								// Jelly Bean on, so older devices use setBackgroundDrawable.
								switch (Integer.parseInt(temp_level_grade)) {
								case 0:
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
										head_level.setBackground(chatActivity.getResources().getDrawable(R.drawable.group_level_round1));
						    		  }else{
						    			  head_level.setBackgroundDrawable(chatActivity.getResources().getDrawable(R.drawable.group_level_round1));
						    		  }
									break;
								case 1:
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
										head_level.setBackground(chatActivity.getResources().getDrawable(R.drawable.group_level_round2));
						    		  }else{
						    			  head_level.setBackgroundDrawable(chatActivity.getResources().getDrawable(R.drawable.group_level_round2));
						    		  }
									
									break;
								case 2:
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
										head_level.setBackground(chatActivity.getResources().getDrawable(R.drawable.group_level_round3));
						    		  }else{
						    			  head_level.setBackgroundDrawable(chatActivity.getResources().getDrawable(R.drawable.group_level_round3));
						    		  }
									
									break;
								case 3:
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
										head_level.setBackground(chatActivity.getResources().getDrawable(R.drawable.group_level_round4));
						    		  }else{
						    			  head_level.setBackgroundDrawable(chatActivity.getResources().getDrawable(R.drawable.group_level_round4));
						    		  }
									break;
								case 4:
									if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
										head_level.setBackground(chatActivity.getResources().getDrawable(R.drawable.group_level_round5));
						    		  }else{
						    			  head_level.setBackgroundDrawable(chatActivity.getResources().getDrawable(R.drawable.group_level_round5));
						    		  }
									break;
								default:
									break;
								}
							}
							else{
								temp_level = "1";
								temp_level_grade= "3";
								head_level.setVisibility(View.GONE);
							}
							
							// The sex value from the server indexes GENDER_AVATARS directly.
							image.setBackgroundResource(AppConstants.GENDER_AVATARS[json
									.getInt("sex")]);

							// The key is recorded for remove_local before the seven-field record
							// is written and committed.
							savedUserKeys.add(hx_group + temp);
							//这里再次存储该具体用户的信息
							editor.putString(hx_group + temp,
									json.getString("nickname") + "######"
											+ json.getString("head_pic") + "######" + json.getString("id") + "######"
											+ json.getInt("sex")+ "######"
											+ temp_script+ "######"
											+ temp_level+ "######"
											+ temp_level_grade);
							editor.commit();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

	}
	
	/**
	 * Chooses one of five text row variants by which attributes the message carries; the code
	 * takes an EaseMobException from getStringAttribute as a missing attribute. In order, it
	 * checks chatGroupAttachmentSysMsgType for a group card, chatCustomFaceImage for a sticker,
	 * and attachmentId for a link card. If attachmentId is empty the row is plain text; if it is
	 * missing, attachmentSysMsg makes a centered notice and the plain text bubble is the last
	 * fallback. It ends by setting the content text, the long-press menu and the send state.
	 */
	private void bindTextMessage(final EMMessage message,
			ViewHolder viewHolder, final int position, int sex, final String nickname) {
		
		
		
		// The attach image's tag carries the row position for whatever reads it later.
		if (viewHolder.ivAttachImage != null)
			viewHolder.ivAttachImage.setTag(position);
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		// The span is built from the message text here and may be replaced by the fixed "查看详情>>"
		// label further down; tv always gets it at the end.
		Spannable span = SmileUtils
				.getSmiledText(chatActivity, txtBody.getMessage());

		// The tip is shown only for an exact match with one of the host's warning texts.
		if (chatHost.getWarningList().contains(txtBody.getMessage())) {
			viewHolder.tvSecurityTip.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvSecurityTip.setVisibility(View.GONE);
		}
		// 设置内容
		try {
			// A non-empty card type shows the content layout. Type "1" hides the label text, and
			// every other type shows it.
			if (!message.getStringAttribute("chatGroupAttachmentSysMsgType")
					.equals("")) {
				if (message.getStringAttribute("chatGroupAttachmentSysMsgType")
						.equals("1")) {
					viewHolder.tv.setVisibility(View.GONE);
				} else {
					viewHolder.tv.setVisibility(View.VISIBLE);
				}
				viewHolder.tvSysMsg.setVisibility(View.GONE);
				viewHolder.ivAvatar.setVisibility(View.VISIBLE);
				viewHolder.layoutWithContent.setVisibility(View.VISIBLE);
				viewHolder.tvWithoutContent.setVisibility(View.GONE);
				viewHolder.gifExpression.setVisibility(View.GONE);
				viewHolder.ivExpression.setVisibility(View.GONE);
				span = SmileUtils.getSmiledText(chatActivity,
						"查看详情>>");
				// The frame and label backgrounds are indexed by the sender's sex, like the avatar
				// background.
				viewHolder.layoutContentFrame
						.setBackgroundResource(AppConstants.CHAT_FRAME_DRAWABLES[sex]);
				viewHolder.tv
						.setBackgroundResource(AppConstants.TALK_DIALOG_DRAWABLES[sex]);
				try {
					if (!message.getStringAttribute(
							"chatGroupAttachmentSysMsgContent").equals("")) {
						viewHolder.tvAttachContent.setVisibility(View.VISIBLE);
						viewHolder.tvAttachContent.setText(message
								.getStringAttribute("chatGroupAttachmentSysMsgContent"));
					} else {
						viewHolder.tvAttachContent.setVisibility(View.GONE);
					}
				} catch (EaseMobException e) {
					viewHolder.tvAttachContent.setVisibility(View.GONE);
					e.printStackTrace();
				}
				try {
					if (!message.getStringAttribute(
							"chatGroupAttachmentSysMsgImage").equals("")) {
						viewHolder.ivAttachImage.setVisibility(View.VISIBLE);
						viewHolder.ivAttachImage.setImageResource(R.drawable.item_default);
						ImageLoader.getInstance().displayImage(
								message.getStringAttribute(
										"chatGroupAttachmentSysMsgImage"),
								viewHolder.ivAttachImage);
					} else {
						viewHolder.ivAttachImage.setVisibility(View.GONE);
					}
				} catch (EaseMobException e) {
					viewHolder.ivAttachImage.setVisibility(View.GONE);
					e.printStackTrace();
				}
				viewHolder.tv
						.setGravity(Gravity.RIGHT);
				viewHolder.tvAttachTitle.setVisibility(View.GONE);
				// Card type picks the screen. Types 0 and 1 open a profile, 2 a notice, 3 an
				// album, 4 the group's latest albums, 5 album comments, 6 a video, 7 a coser
				// gallery and 8 a web page with the id as URL. Other types do nothing.
				viewHolder.layoutWithContent
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent();
								try {
									
									String temp_id = message
											.getStringAttribute("chatGroupAttachmentSysMsgId");
									if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("0")
											|| message
													.getStringAttribute(
															"chatGroupAttachmentSysMsgType")
													.equals("1")) {
										intent.putExtra("flag", 1);
										intent.putExtra("uid", temp_id);
										intent.setClass(chatActivity,
												PersonalActivity.class);
										chatActivity.startActivity(intent);
									} else if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("2")) {
										intent.putExtra("id", temp_id);
										intent.putExtra("tag", 1);
										intent.setClass(chatActivity,
												GroupNoticeContextActivity.class);
										chatActivity.startActivity(intent);
									} else if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("3")) {
										intent.putExtra("album_id", temp_id);
										intent.setClass(chatActivity,
												AlbumDetailActivity.class);
										chatActivity.startActivity(intent);
									} else if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("4")) {
										intent.putExtra("group_id", temp_id);
										intent.setClass(chatActivity,
												AlbumLatestActivity.class);
										intent.putExtra("hx_group", toChatUsername);
										chatActivity.startActivity(intent);
									} else if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("5")) {
										intent.setClass(chatActivity,
												AlbumCommentDetailActivity.class);
										intent.putExtra("album_id", temp_id);
										intent.putExtra("hx_group", toChatUsername);
										chatActivity.startActivity(intent);
									} else if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("6")) {
										// Only ids of 10000000 or less open the video screen. A
										// non-numeric id throws NumberFormatException, which is
										// logged.
										if (Integer.parseInt(temp_id) <= 10000000) {
											intent.putExtra("id", temp_id);
											intent.setClass(chatActivity,
													VideoDetailActivity.class);
											chatActivity.startActivity(intent);
										}
									} else if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("7")) {
										intent.setClass(chatActivity,
												CoserImgsActivity.class);
										intent.putExtra("coserId", temp_id);
										chatActivity.startActivity(intent);
									}else if (message
											.getStringAttribute(
													"chatGroupAttachmentSysMsgType")
											.equals("8")) {
										intent.setClass(chatActivity,
												WebPageActivity.class);
										intent.putExtra("url", temp_id);
										chatActivity.startActivity(intent);
									} 
								} catch (EaseMobException e) {

									e.printStackTrace();
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						});
			}
		} catch (EaseMobException e) {
			// Reached when the message has no group card type.
			try {
				//如果获取不到自定义表情的信息就会捕获异常
				if (!message.getStringAttribute("chatCustomFaceImage")
						.equals("")) {
					viewHolder.tvSysMsg.setVisibility(View.GONE);
					viewHolder.ivAvatar.setVisibility(View.VISIBLE);
					viewHolder.layoutWithContent.setVisibility(View.GONE);
					viewHolder.tvWithoutContent.setVisibility(View.GONE);
					int packageId = Integer.valueOf(message
							.getStringAttribute("chatCustomFacePackageId"));
					int face_id = Integer.valueOf(message
							.getStringAttribute("chatCustomFaceId"));
					try {
						// chatCustomFaceIsGif equal to 1 uses the animated view. Any other value,
						// or a missing attribute through the catch, uses the static image view.
						int type = Integer.valueOf(message
								.getStringAttribute("chatCustomFaceIsGif"));
						if (type == 1) {
							viewHolder.gifExpression.setVisibility(View.VISIBLE);
							viewHolder.ivExpression.setVisibility(View.GONE);
							LayoutParams params = viewHolder.gifExpression
									.getLayoutParams();
							params.width = (int) Float.parseFloat(message
									.getStringAttribute("chatCustomFaceWidth"));
							params.height = (int) Float.parseFloat(message
									.getStringAttribute("chatCustomFaceHeight"));
							// Scales the sticker to the screen and makes it square, dropping the
							// height parsed just before. For example, a 1080-pixel screen with 60
							// pixels for 20dp and a width attribute of 120 gives (1080 - 60) * 120
							// / 360 = 340 pixels on each side.
							params.width = (DisplayUtil
									.getScreenWidth(chatActivity) - DisplayUtil
									.dip2px(chatActivity, 20)) * params.width / 360;
							params.height = params.width;
							viewHolder.gifExpression.setLayoutParams(params);
							// A sticker found in the local package folder is read from disk.
							// Otherwise GifLoadTask downloads it to a cache file in the background
							// and plays it when done.
							String fileName = is_have(packageId + "", face_id
									+ "");
							if (fileName != null) {
								viewHolder.gifExpression
										.setMovieByteArray(getByteFromFile(
												DongManApplication.sdcardRoot
														+ "/DongMan/emotions/"
														+ packageId + "/"
														+ fileName));
							} else {
								String temp = message
										.getStringAttribute("chatCustomFaceImage");
								GifLoadTask loadGif = new GifLoadTask(
										viewHolder.gifExpression);
								loadGif.execute(new String[] { temp });
							}
						} else {
							
							viewHolder.gifExpression.setVisibility(View.GONE);
							viewHolder.ivExpression.setVisibility(View.VISIBLE);
							LayoutParams params = viewHolder.ivExpression
									.getLayoutParams();
							params.width = (int) Float.parseFloat(message
									.getStringAttribute("chatCustomFaceWidth"));
							params.height = (int) Float.parseFloat(message
									.getStringAttribute("chatCustomFaceHeight"));
							params.width = (DisplayUtil
									.getScreenWidth(chatActivity) - DisplayUtil
									.dip2px(chatActivity, 20)) * params.width / 360;
							params.height = params.width;
							viewHolder.ivExpression.setLayoutParams(params);
							String fileName = is_have(packageId + "", face_id
									+ "");
							if (fileName != null) {
								// A local file is decoded directly; otherwise ImageLoader fetches
								// the chatCustomFaceImage URL.
								viewHolder.ivExpression.setImageBitmap(getLoacalBitmap(DongManApplication.sdcardRoot
										+ "/DongMan/emotions/"
										+ packageId
										+ "/"
										+ fileName));
							} else {
								String temp = message
										.getStringAttribute("chatCustomFaceImage");
								ImageLoader.getInstance().displayImage(temp,
										viewHolder.ivExpression);
							}
						}
					} catch (EaseMobException e1) {
						viewHolder.gifExpression.setVisibility(View.GONE);
						viewHolder.ivExpression.setVisibility(View.VISIBLE);
						LayoutParams params = viewHolder.ivExpression
								.getLayoutParams();
						params.width = (int) Float.parseFloat(message
								.getStringAttribute("chatCustomFaceWidth"));
						params.height = (int) Float.parseFloat(message
								.getStringAttribute("chatCustomFaceHeight"));
						params.width = (DisplayUtil.getScreenWidth(chatActivity) - DisplayUtil
								.dip2px(chatActivity, 20)) * params.width / 360;
						params.height = params.width;
						viewHolder.ivExpression.setLayoutParams(params);
						String fileName = is_have(packageId + "", face_id + "");
						if (fileName != null) {
							viewHolder.ivExpression.setImageBitmap(getLoacalBitmap(DongManApplication.sdcardRoot
									+ "/DongMan/emotions/"
									+ packageId
									+ "/"
									+ fileName));
						} else {
							String temp = message
									.getStringAttribute("chatCustomFaceImage");
							ImageLoader.getInstance().displayImage(temp,
									viewHolder.ivExpression);
						}
					}
				}
			} catch (EaseMobException e3) {
				// Reached when there is no sticker attribute, so both sticker views are hidden
				// before the link card checks.
				viewHolder.gifExpression.setVisibility(View.GONE);
				viewHolder.ivExpression.setVisibility(View.GONE);
				viewHolder.tvAttachTitle.setVisibility(View.VISIBLE);
				try {
					// A non-empty attachmentId shows a card whose title, content and image each
					// show only when their attribute is present and non-empty.
					if (!message.getStringAttribute("attachmentId").equals("")) {
						viewHolder.tvSysMsg.setVisibility(View.GONE);
						viewHolder.ivAvatar.setVisibility(View.VISIBLE);
						viewHolder.layoutWithContent.setVisibility(View.VISIBLE);

						viewHolder.layoutContentFrame
								.setBackgroundResource(AppConstants.CHAT_FRAME_DRAWABLES[sex]);
						viewHolder.tv
								.setBackgroundResource(AppConstants.TALK_DIALOG_DRAWABLES[sex]);

						viewHolder.tvWithoutContent.setVisibility(View.GONE);
						viewHolder.gifExpression.setVisibility(View.GONE);
						viewHolder.layoutWithContent.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								Intent intent = new Intent();
								try {
									// The card opens the video screen only for ids of 10000000 or
									// less; a non-numeric id is logged and ignored.
									if (Integer.parseInt(message
											.getStringAttribute("attachmentId")) <= 10000000) {
										intent.putExtra("id",
												message.getStringAttribute("attachmentId"));
										intent.setClass(chatActivity,
												VideoDetailActivity.class);
										chatActivity.startActivity(intent);
									}
								} catch (EaseMobException e) {
									e.printStackTrace();
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
								
							}
						});
						viewHolder.tv
								.setGravity(Gravity.RIGHT);
						
						
						
						try {
							if (!message.getStringAttribute("attachmentTitle")
									.equals("")) {
								viewHolder.tvAttachTitle.setVisibility(View.VISIBLE);
								viewHolder.tvAttachTitle.setText(message
										.getStringAttribute("attachmentTitle"));
							} else {
								viewHolder.tvAttachTitle.setVisibility(View.GONE);
							}
						} catch (EaseMobException e2) {
							viewHolder.tvAttachTitle.setVisibility(View.GONE);
							e2.printStackTrace();
						}
						try {
							if (!message.getStringAttribute("attachmentContent")
									.equals("")) {
								viewHolder.tvAttachContent.setVisibility(View.VISIBLE);
								viewHolder.tvAttachContent.setText(message
										.getStringAttribute("attachmentContent"));
							} else {
								viewHolder.tvAttachContent.setVisibility(View.GONE);
							}
						} catch (EaseMobException e2) {
							viewHolder.tvAttachContent.setVisibility(View.GONE);
							e2.printStackTrace();
						}
						try {
							if (!message.getStringAttribute("attachmentImage")
									.equals("")) {
								viewHolder.ivAttachImage.setVisibility(View.VISIBLE);
								viewHolder.ivAttachImage
										.setImageResource(R.drawable.item_default);
								ImageLoader.getInstance().displayImage(
										message.getStringAttribute("attachmentImage"),
										viewHolder.ivAttachImage);
							} else {
								viewHolder.ivAttachImage.setVisibility(View.GONE);
							}
						} catch (EaseMobException e2) {
							viewHolder.ivAttachImage.setVisibility(View.GONE);
							e2.printStackTrace();
						}
					} else {
						// An empty attachmentId falls back to the plain text bubble, with its
						// background chosen by sex.
						viewHolder.tvSysMsg.setVisibility(View.GONE);
						viewHolder.ivAvatar.setVisibility(View.VISIBLE);
						viewHolder.tvWithoutContent.setVisibility(View.VISIBLE);
						viewHolder.tvWithoutContent
								.setBackgroundResource(AppConstants.MESSAGE_BG_FRAMES[sex]);
						viewHolder.tvWithoutContent.setText(span,
								BufferType.SPANNABLE);
						viewHolder.layoutWithContent.setVisibility(View.GONE);
						viewHolder.gifExpression.setVisibility(View.GONE);
					}
				} catch (EaseMobException e4) {
					// Reached when attachmentId is missing. A non-empty attachmentSysMsg turns the
					// row into a centered notice with no avatar, name, level or badge.
					try {
						if (!message.getStringAttribute("attachmentSysMsg")
								.equals("")) {
							viewHolder.gifExpression.setVisibility(View.GONE);
							viewHolder.tvHeadName.setVisibility(View.GONE);
							viewHolder.tvHeadLevel.setVisibility(View.GONE);
							viewHolder.ivAvatar.setVisibility(View.GONE);
							viewHolder.ivInitial.setVisibility(View.GONE);
							viewHolder.layoutWithContent.setVisibility(View.GONE);
							viewHolder.tvSysMsg.setVisibility(View.VISIBLE);
							viewHolder.tvWithoutContent.setVisibility(View.GONE);
							viewHolder.tvSysMsg.setText(message
									.getStringAttribute("attachmentSysMsg"));
						}
					} catch (EaseMobException e5) {
						// No notice attribute either, so the row shows the plain text bubble.
						viewHolder.ivAvatar.setVisibility(View.VISIBLE);
						viewHolder.tvSysMsg.setVisibility(View.GONE);
						viewHolder.tvWithoutContent.setVisibility(View.VISIBLE);
						viewHolder.tvWithoutContent.setBackgroundResource(AppConstants.MESSAGE_BG_FRAMES[sex]);
						viewHolder.tvWithoutContent.setText(span,
								BufferType.SPANNABLE);
						viewHolder.layoutWithContent.setVisibility(View.GONE);
						viewHolder.gifExpression.setVisibility(View.GONE);
						e4.printStackTrace();
					}
				}
			}
		}
		// For a card this is the details label; for plain rows it sets tv_chatcontent, the same
		// span shown in the bubble.
		viewHolder.tv.setText(span,
				BufferType.SPANNABLE);
		
		// A long press opens ContextMenu with request code 3, the row position, the TXT type
		// ordinal and a nickname: the user's own name for sent messages, the sender's cached name
		// otherwise.
		viewHolder.tvWithoutContent
				.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (message.direct == EMMessage.Direct.SEND) {
							activity.startActivityForResult(
									(new Intent(activity,
											ContextMenu.class)).putExtra(
											"position", position)
											.putExtra("nickname",DongManApplication.currentUser.getName())
											.putExtra(
													"type",
													EMMessage.Type.TXT
															.ordinal()), 3);
						} else {
							activity.startActivityForResult(
									(new Intent(activity,
											ContextMenu.class)).putExtra(
											"position", position)
											.putExtra("nickname",nickname)
											.putExtra(
													"type",
													EMMessage.Type.TXT
															.ordinal()), 3);
						}

						return true;
					}
				});
		
		
		// Outgoing text in any status other than SUCCESS, FAIL or INPROGRESS starts a send from
		// here, so the first bind of a new message sends it.
		if (message.direct == EMMessage.Direct.SEND) {
			switch (message.status) {
			case SUCCESS:
				if (viewHolder.pb != null) {
					viewHolder.pb.setVisibility(View.GONE);
					viewHolder.ivStatus.setVisibility(View.GONE);
				}

				break;
			case FAIL:
				if (viewHolder.pb != null) {
					viewHolder.pb.setVisibility(View.GONE);
					viewHolder.ivStatus.setVisibility(View.VISIBLE);
				}

				break;
			case INPROGRESS:
				if (viewHolder.pb != null)
					viewHolder.pb.setVisibility(View.VISIBLE);

				break;
			default:
				sendMsgInBackground(message, viewHolder);//这里就是实际的发送消息操作了
			}
		}

	}
	// 读取本地图片文件
	public Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap;
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the file in 1024-byte chunks into memory and returns null on any exception, including
	 * a missing file.
	 */
	public byte[] getByteFromFile(String url) {
		byte[] data = null;
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			FileInputStream inStream = new FileInputStream(url);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			data = outStream.toByteArray();
			outStream.close();
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Switches the gif view between paused and playing; the view passed in must be a MyGifView.
	 */
	public void onGifClick(View v) {
		// toggle play/pause
		MyGifView gif = (MyGifView) v;
		gif.setPaused(!gif.isPaused());
	}

	/**
	 * Maps the whole file read-only and copies it into an array of the file's size; an empty file
	 * gives an empty array. IOExceptions are logged and rethrown, and the channel is closed in
	 * finally.
	 */
	public static byte[] toByteArray3(String filename) throws IOException {
		FileChannel fc = null;

		try {
			fc = new RandomAccessFile(filename, "r").getChannel();
			MappedByteBuffer byteBuffer = fc.map(MapMode.READ_ONLY, 0,
					fc.size()).load();
			System.out.println(byteBuffer.isLoaded());
			byte[] result = new byte[(int) fc.size()];
			if (byteBuffer.remaining() > 0) {
				byteBuffer.get(result, 0, byteBuffer.remaining());
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Downloads one sticker URL to a cache file on a worker thread, then reads the file into the
	 * gif view given at construction on the main thread.
	 */
	class GifLoadTask extends AsyncTask {
		private MyGifView gifView;

		private GifLoadTask(MyGifView gifview) {
			gifView = gifview;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadGifInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showGif((String) result);
		}

		/**
		 * Returns the cache directory plus the MD5 of the URL, downloading only when that file
		 * does not exist yet. Offline both parts stay "", so showGif gets "" and its read throws
		 * an IOException, which is only logged.
		 */
		protected String loadGifInBackground(String... params) {
			String path_cache = "";
			String file_name_md5 = "";
			if (NetworkUtil.dataConnected(chatActivity)) {
				path_cache = FileUtil
						.getDefaultLocalDir("/DongMan/tempFile/coserCache/");
				try {
					String gif_url = params[0];
					if (gif_url == null || gif_url.trim().equals("")) {

					} else {
						file_name_md5 = Md5Util.getMD5Str(gif_url);
						File cache = new File(path_cache + file_name_md5);
						if (!cache.exists()) {// 如果该缓存不存在则将其缓存到指定的地方
							FileUtil.saveImageToLocal(gif_url, cache);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
			return path_cache + file_name_md5;
		}

		/**
		 * Runs on the main thread from onPostExecute and loads the cached file's bytes into the
		 * view.
		 */
		protected void showGif(String result) {
			super.onPostExecute(result);
			try {
				gifView.setMovieByteArray(toByteArray3(result));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds a picture row: the long-press menu, the thumbnail, and the download or upload
	 * progress.
	 */
	private void bindImageMessage(EMMessage message,
			final ViewHolder holder, final int position, View convertView) {
		if (holder.pb != null)
			holder.pb.setTag(position);
		// The holder may still carry a progress timer from the message it showed before; without
		// cancelling it, that timer would keep writing another message's progress into this row.
		if (holder.progressTimer != null) {
			holder.progressTimer.cancel();
			holder.progressTimer = null;
		}
		// Image rows use request code 3 like text and voice, told apart by the type ordinal.
		holder.iv
				.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						activity.startActivityForResult(
								(new Intent(activity,
										ContextMenu.class)).putExtra(
										"position", position).putExtra(
										"type",
										EMMessage.Type.IMAGE.ordinal()), 3);
						return true;
					}
				});

		if (message.direct == EMMessage.Direct.RECEIVE) {
			// While an incoming image is downloading, a placeholder is shown and the download
			// callback updates the percentage and rebinds when done.
			if (message.status == EMMessage.Status.INPROGRESS) {
				holder.iv
						.setImageResource(R.drawable.item_default);
				showImageProgress(message, holder);
			} else {
				holder.pb.setVisibility(View.GONE);
				holder.tv.setVisibility(View.GONE);
				holder.iv
						.setImageResource(R.drawable.item_default);
				ImageMessageBody imgBody = (ImageMessageBody) message
						.getBody();
				// Thumbnail and full-size paths are both derived from the remote URLs through
				// ThumbnailUtils, and loading starts only when the body has a local path.
				if (imgBody.getLocalUrl() != null) {
					String remotePath = imgBody.getRemoteUrl();
					String filePath = ThumbnailUtils.getImagePath(remotePath);
					String thumbRemoteUrl = imgBody.getThumbnailUrl();
					String thumbnailPath = ThumbnailUtils
							.getThumbnailImagePath(thumbRemoteUrl);
					loadImage(thumbnailPath,
							holder.iv, filePath, imgBody.getRemoteUrl(),
							message);
				}
			}
		} else {
			final ImageMessageBody imgBody = (ImageMessageBody) message
					.getBody();
			String filePath = imgBody.getLocalUrl();

			// Sent images are drawn only when the local file still exists; the thumbnail path is
			// derived from that local path.
			if (filePath != null && new File(filePath).exists()) {
				loadImage(ThumbnailUtils
						.getThumbnailImagePath(filePath),
						holder.iv, filePath,
						imgBody.getRemoteUrl(), message);

			}

			switch (message.status) {
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
                holder.tv.setVisibility(View.GONE);
				holder.ivStatus.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				holder.tv.setVisibility(View.GONE);
				holder.ivStatus.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:

				// Polls every 500 ms from the start. For example, progress 40 shows "40%". The
				// poll cancels itself on SUCCESS, and on FAIL it also shows the failure icon and a
				// toast. Each tick posts to the main thread, since the views may only be touched
				// there.
				final Timer timer = new Timer();
				holder.progressTimer = timer;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.pb.setVisibility(View.VISIBLE);
								holder.tv.setVisibility(View.VISIBLE);
								holder.tv.setText(message.progress
										+ "%");
								if (message.status == EMMessage.Status.SUCCESS) {
									holder.pb
											.setVisibility(View.GONE);
									holder.tv.setVisibility(View.GONE);
									timer.cancel();
								} else if (message.status == EMMessage.Status.FAIL) {
									holder.pb
											.setVisibility(View.GONE);
									holder.tv.setVisibility(View.GONE);
									holder.ivStatus
											.setVisibility(View.VISIBLE);
									ToastUtil.makeText(
											activity,
											activity.getString(R.string.send_fail)
													+ activity.getString(R.string.connect_failuer_toast),
											Toast.LENGTH_SHORT).show();
									timer.cancel();
								}

							}
						});
					}
				}, 0, 500);
				break;
			default:
				// Any other status means the image has not been sent yet, so sending starts now.
				sendImageMessage(message, holder);
			}

		}
	}

	/**
	 * load image into image view
	 * 
	 * @param thumbernailPath
	 * @param iv
	 */
	private boolean loadImage(String thumbernailPath, ImageView iv,
			String localFullSizePath, String remoteDir, EMMessage parentMessage) {
		// Returns true on both paths. A cached thumbnail is drawn at once and made clickable;
		// otherwise ChatImageLoadTask gets the paths, chat type, view, activity, message and chat
		// name, so parentMessage must not be null on that path.
		final String remote = remoteDir;
		EMLog.d("###", "local = " + localFullSizePath + " remote: " + remote);
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = ImageCache.getInstance().get(thumbernailPath);
		if (bitmap != null) {
			// thumbnail image is already loaded, reuse the drawable
			iv.setImageBitmap(bitmap);
			iv.setClickable(true);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					System.err.println("image view on click");
					// Gathers the remote URLs of every image message in the conversation and notes
					// the tapped one's place. For example, tapping the second of images A, B, C
					// sends index 1 with three URLs. With a null tapped URL the list stays empty.
					List<EMMessage> message_list = conversation.getAllMessages();
					ArrayList<String> image_list = new ArrayList<>();
					int index_pic = 0;
					EMMessage message1;
					ImageMessageBody imgBody;
					for (int i = 0; i < message_list.size(); i++) {
						message1 = message_list.get(i);
						if (message1.getType() == EMMessage.Type.IMAGE) {
							imgBody = (ImageMessageBody) message1.getBody();
							if (remoteDir!=null&&imgBody!=null) {
								if (remoteDir.equals(imgBody.getRemoteUrl())) {
									imageIndex = index_pic;
								}
								image_list.add(imgBody.getRemoteUrl());
								index_pic++;
							}
						}
					}
					Intent intent = new Intent();
					intent.setClass(activity, ImgsBrowseActivity_Long.class);
					intent.putStringArrayListExtra("urls", image_list);
					intent.putExtra("title",
							"群图片");
					intent.putExtra("index", imageIndex);
					activity.startActivity(intent);
					
					// Viewing an unread incoming image in single chat sends a read receipt; the
					// flag is set only after the call returns.
					if (parentMessage != null
							&& parentMessage.direct == EMMessage.Direct.RECEIVE
							&& !parentMessage.isAcked) {
						if (parentMessage.getChatType() != EMMessage.ChatType.GroupChat) {
							// 单聊发送已读回执
							try {
								EMChatManager.getInstance().ackMessageRead(
										parentMessage.getFrom(),
										parentMessage.getMsgId());
								parentMessage.isAcked = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} 

					}
				}
			});
			return true;
		} else {
			new ChatImageLoadTask().execute(thumbernailPath, localFullSizePath,
					remote, parentMessage.getChatType(), iv, activity, parentMessage, toChatUsername);
			return true;
		}

	}

	/**
	 * Binds a voice row: the bubble, play and long-press handlers, the length label, and download
	 * or send state.
	 */
	private void bindVoiceMessage(final EMMessage message,
			final ViewHolder holder, final int position, View convertView,
			int sex) {
		VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
		//这里添加的是点击语音的监听事件
		if (holder.iv != null) {
			// The bubble background is indexed by the sender's sex, as for text bubbles.
			holder.iv.setBackgroundResource(AppConstants.MESSAGE_BG_FRAMES[sex]);
			holder.iv
					.setOnClickListener(new VoiceClickListener(message, holder.iv,
							holder.ivUnreadVoice, this, activity, toChatUsername));

			holder.iv.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					activity.startActivityForResult(
							(new Intent(activity, ContextMenu.class))
									.putExtra("position", position).putExtra(
											"type", EMMessage.Type.VOICE.ordinal()),
							3);
					return true;
				}
			});
		}
		// Shows the body's length followed by a double quote, so a 12-second clip reads 12".
		if (holder.tv != null)
			holder.tv.setText(voiceBody.getLength() + "\"");
		if (message.direct == EMMessage.Direct.RECEIVE) {
			// The unread dot stays visible until the message is acked.
			if (message.isAcked) {
				holder.ivUnreadVoice.setVisibility(View.INVISIBLE);
			} else {
				holder.ivUnreadVoice.setVisibility(View.VISIBLE);
			}

			System.err.println("it is receive msg");
			// While downloading, the spinner shows. Success hides it and rebinds the list; an
			// error only hides it.
			if (message.status == EMMessage.Status.INPROGRESS) {
				holder.pb.setVisibility(View.VISIBLE);
				System.err.println("!!!! back receive");
				((FileMessageBody) message.getBody())
						.setDownloadCallback(new EMCallBack() {

							@Override
							public void onSuccess() {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										holder.pb
												.setVisibility(View.INVISIBLE);
										MessageAdapter.this
												.notifyDataSetChanged();
									}
								});

							}

							@Override
							public void onProgress(int progress, String status) {
							}

							@Override
							public void onError(int code, String message) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										holder.pb
												.setVisibility(View.INVISIBLE);

									}
								});

							}
						});
			} else {
				holder.pb.setVisibility(View.INVISIBLE);
			}
			// Received voice rows stop here, so the send handling below applies only to outgoing
			// messages.
			return;
		}

		// until here, deal with send voice msg
		switch (message.status) {
		case SUCCESS:
			holder.pb.setVisibility(View.GONE);
			holder.ivStatus.setVisibility(View.GONE);
			break;
		case FAIL:
			holder.pb.setVisibility(View.GONE);
			holder.ivStatus.setVisibility(View.VISIBLE);
			break;
		// Upload progress is left as it is; no timer is started for voice.
		case INPROGRESS:
			break;
		default:
			sendMsgInBackground(message, holder);
		}

	}
	//发送具体的聊天信息
	public void sendMsgInBackground(final EMMessage message,
			final ViewHolder holder) {
		if (holder.ivStatus != null)
			holder.ivStatus.setVisibility(View.GONE);
		if (holder.pb != null)
			holder.pb.setVisibility(View.VISIBLE);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				//更新发送状态
				updateSendStatus(message, holder);
			}

			@Override
			public void onError(int code, String error) {

				updateSendStatus(message, holder);
			}

			@Override
			public void onProgress(int progress, String status) {

			}

		});
	}

	/**
	 * Registers a download callback on the body. Progress updates the percentage on the main
	 * thread, errors are ignored, and success hides the progress views and rebinds the list so the
	 * downloaded thumbnail can load.
	 */
	private void showImageProgress(final EMMessage message,
			final ViewHolder holder) {
		System.err.println("!!! show download image progress");
		final FileMessageBody msgbody = (FileMessageBody) message.getBody();
		msgbody.setDownloadCallback(new EMCallBack() {

			@Override
			public void onSuccess() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (message.getType() == EMMessage.Type.IMAGE) {
							holder.pb.setVisibility(View.GONE);
							holder.tv.setVisibility(View.GONE);
						}
						MessageAdapter.this.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onProgress(final int progress, String status) {
				if (message.getType() == EMMessage.Type.IMAGE) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.tv.setText(progress + "%");
						}
					});
				}

			}

		});
	}

	/**
	 * 根据packageId和face_id查看本地是否有该表情文件
	 * 
	 * @param packageId
	 * @return 本地文件名，没有则为null
	 */
	public String is_have(String packageId, String face_id) {
		// Takes each file name up to its first '#', then up to its first '.', and compares that
		// with face_id. For example, "12#x.gif" and "12.png" both match face id "12". It returns
		// the full file name, or null when the folder is missing or nothing matches.
		File file = new File(DongManApplication.sdcardRoot
				+ "/DongMan/emotions/" + packageId);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				String[] name = f.getName().split("#");
				String[] temp_name = name[0].split("\\.");
				if (face_id == null) {
					return null;
				} else {
					if (face_id.equals(temp_name[0])) {
						return f.getName();
					}
				}
			}
			return null;
		} else {
			return null;
		}

	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 * @param holder
	 */
	private void sendImageMessage(final EMMessage message,
			final ViewHolder holder) {
		// Resets the row to "0%" with the spinner before sending. Progress updates the label,
		// success hides both, and an error shows the failure icon and a toast; each update runs on
		// the main thread.
		try {
			String to = message.getTo();

			holder.ivStatus.setVisibility(View.GONE);
			holder.pb.setVisibility(View.VISIBLE);
			holder.tv.setVisibility(View.VISIBLE);
			holder.tv.setText("0%");
			//这里才是真正发送消息的操作
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onSuccess() {
					Log.d(TAG, "send image message successfully");
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// 隐藏进度条
							holder.pb.setVisibility(View.GONE);
							holder.tv.setVisibility(View.GONE);
						}
					});

				}

				@Override
				public void onError(int code, String error) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.pb.setVisibility(View.GONE);
							holder.tv.setVisibility(View.GONE);
							holder.ivStatus.setVisibility(View.VISIBLE);
							ToastUtil.makeText(activity,
									activity.getString(R.string.send_fail)
											+ activity.getString(R.string.connect_failuer_toast),
									Toast.LENGTH_SHORT).show();
						}
					});

				}

				@Override
				public void onProgress(final int progress, String status) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.tv.setText(progress + "%");
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the main thread. File rows use INVISIBLE so their layout keeps its space, other
	 * types use GONE; a failure also shows the icon and a toast. Statuses other than SUCCESS and
	 * FAIL change nothing except hiding a video's label.
	 */
	private void updateSendStatus(final EMMessage message,
			final ViewHolder holder) {
		activity.runOnUiThread(new Runnable() {

			public void run() {
				if (message.getType() == EMMessage.Type.VIDEO) {
					holder.tv.setVisibility(View.GONE);
				}
				if (message.status == EMMessage.Status.SUCCESS) {
					if (message.getType() == EMMessage.Type.FILE) {
						holder.pb.setVisibility(View.INVISIBLE);
						holder.ivStatus.setVisibility(View.INVISIBLE);
					} else {
						holder.pb.setVisibility(View.GONE);
						holder.ivStatus.setVisibility(View.GONE);
					}

				} else if (message.status == EMMessage.Status.FAIL) {
					if (message.getType() == EMMessage.Type.FILE) {
						holder.pb.setVisibility(View.INVISIBLE);
					} else {
						holder.pb.setVisibility(View.GONE);
					}
					holder.ivStatus.setVisibility(View.VISIBLE);
					ToastUtil.makeText(
							activity,
							activity.getString(R.string.send_fail)
									+ activity.getString(R.string.connect_failuer_toast),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Views of one row, looked up when the row is created. Which fields are set depends on the
	 * layout, and any view the layout lacks stays null.
	 */
	public static class ViewHolder {
		MyGifView gifExpression;
		TextView tvSysMsg;
		TextView tvSecurityTip;
		/**
		 * The picture in image rows and the voice icon in voice rows.
		 */
		ImageView iv;
		ImageView ivInitial;
		/**
		 * Percentage label in image rows, length label in voice rows, and chat content in text
		 * rows.
		 */
		TextView tv;
		/**
		 * progressBar in image rows and pb_sending in text and voice rows.
		 */
		ProgressBar pb;
		ImageView ivStatus;
		ImageView ivAvatar;
		TextView tvHeadName;
		TextView tvHeadLevel;
		TextView tvUserId;
		ImageView extraImage;
		TextView extraText;
		TextView extraLabel;
		LinearLayout extraLayout;
		LinearLayout extraContainer;
		ImageView ivUnreadVoice;
		TextView tvAck;
		TextView extraNote;
		TextView extraCaption;
		TextView extraHint;
		ImageView ivAttachImage;
		TextView tvAttachContent;
		RelativeLayout layoutWithContent;
		RelativeLayout layoutContentFrame;
		TextView tvWithoutContent;
		TextView tvAttachTitle;
		ImageView ivExpression;
		/**
		 * Progress polling timer of a sending image row, cancelled whenever the holder is bound
		 * again.
		 */
		Timer progressTimer;
	}
}
