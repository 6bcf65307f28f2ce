/*
 * Binds the messages of one chat conversation to list rows. It picks a layout by message type and
 * direction, fills in the sender's avatar, name, badge and level from a preferences cache or a
 * network lookup, and renders text, rich cards, stickers, images and voice along with their send
 * or download state. A Handler owns the messages snapshot: refresh, refreshSelectLast and
 * refreshSeekTo post messages that copy the conversation into the array and then move the list
 * selection, so getCount and getItem change only on the handler's thread. getView hands each row
 * to bindTextMessage, bindImageMessage or bindVoiceMessage. For messages not yet sent, these start
 * the send through the chat SDK and repaint the row from SDK callbacks via runOnUiThread and
 * notifyDataSetChanged. Profiles fetched by PostUserInfo are written to shared preferences and
 * their keys are collected in pendingKeys, which remove_local deletes.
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
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.net.Uri;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.torbero.chat.Utils.SmileUtils;
import com.torbero.chat.activity.AlertDialog;
import com.torbero.chat.activity.ContextMenu;
import com.torbero.chat.activity.GroupChat;
import com.torbero.kandongman.CoserImgsActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.ImgsBrowseActivity_Long;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.PianDanDetailActivity;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.ChatImageLoadTask;
import unnamed.DisplayUtil;
import unnamed.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.Md5Util;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 群聊天 适配器
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Tag for the debug log written when an image send succeeds.
     */
    private static final String   LOG_TAG                   = "msg";
    // 文本
    private static final int      VIEW_TYPE_TEXT_RECEIVED   = 0;
    /**
     * Together with the other VIEW_TYPE constants these ids cover 0 to 11 with no gaps, which is
     * why getViewTypeCount returns 12; a new id above 11 would also need that count raised.
     */
    private static final int      VIEW_TYPE_TEXT_SENT       = 1;

    // 图片
    private static final int      VIEW_TYPE_IMAGE_SENT      = 2;

    // 地理位置
    private static final int      VIEW_TYPE_LOCATION_SENT     = 3;
    private static final int      VIEW_TYPE_LOCATION_RECEIVED = 4;
    private static final int      VIEW_TYPE_IMAGE_RECEIVED  = 5;

    // 声音
    private static final int      VIEW_TYPE_VOICE_SENT      = 6;
    private static final int      VIEW_TYPE_VOICE_RECEIVED  = 7;
    /** 视频 */
    private static final int      VIEW_TYPE_VIDEO_SENT      = 8;
    /** 视频 */
    private static final int      VIEW_TYPE_VIDEO_RECEIVED  = 9;

    // 文件
    private static final int      VIEW_TYPE_FILE_SENT       = 10;
    private static final int      VIEW_TYPE_FILE_RECEIVED   = 11;
    /**
     * Message codes for the handler. The refresh methods always queue a reload before a select or
     * seek, so the selection is computed against the reloaded array.
     */
    private static final int      HANDLER_REFRESH_LIST      = 0;
    private static final int      HANDLER_SELECT_LAST       = 1;
    private static final int      HANDLER_SEEK_TO           = 2;
    /**
     * Host screen that supplies the Activity, the ListView, the warning list and
     * startActivityForResult for resend and context-menu requests; all navigation from rows goes
     * through it.
     */
    private GroupChat             chatActivity;
    private EMConversation        conversation;
    /**
     * Conversation id given to the constructor. In one-to-one chats it is the profile cache key;
     * in group chats it is the cache key prefix and the hx_group value sent to the server.
     */
    private String                chatId;

    public static final String    IMAGE_DIR                 = "chat/image/";
    public static final String    AUDIO_DIR                 = "chat/audio/";
    public static final String    VIDEO_DIR                 = "chat/video";

    private Activity              activity;
    private LayoutInflater        inflater;

    /**
     * Snapshot of the conversation taken by the handler. It stays null, so getCount is 0, until
     * the first HANDLER_REFRESH_LIST has been handled.
     */
    EMMessage[]                   messages                  = null;

    /**
     * Position of the clicked picture among the conversation's image URLs. loadThumbnail's click
     * listener sets it, and it keeps its value between clicks.
     */
    private int                   imageIndex                = 0;

    /**
     * Profile cache keyed by sender. Each value is seven fields joined by "######": nickname,
     * avatar URL, uid, sex index, badge URL or "1" for none, level text and level grade. Readers
     * accept a value only when the split yields exactly seven parts.
     */
    private SharedPreferences     sessionPrefs              ;
    private SharedPreferences.Editor prefsEditor ;
    /**
     * Cache keys written by PostUserInfo during this adapter's life; remove_local deletes them.
     * The same key can appear more than once when a user is fetched twice.
     */
    private List<String> pendingKeys;
    /**
     * Created with the constructing thread's looper. Every write to messages and every selection
     * change goes through this handler, so they are serialised with list drawing.
     */
    @SuppressLint("HandlerLeak")
    Handler                       handler                   = new Handler() {

                                                                // Copies the conversation into messages. getCount
                                                                // and getItem read only this array, so new messages
                                                                // appear only after a HANDLER_REFRESH_LIST message is handled.
                                                                private void reloadMessages() {
                                                                    messages = conversation
                                                                            .getAllMessages()
                                                                            .toArray(
                                                                                    new EMMessage[conversation
                                                                                            .getAllMessages()
                                                                                            .size()]);
                                                                    for (int i = 0; i < messages.length; i++) {
                                                                        conversation.getMessage(i);
                                                                    }
                                                                    notifyDataSetChanged();
                                                                }

                                                                @Override
                                                                public void handleMessage(Message message) {
                                                                    switch (message.what) {
                                                                        case HANDLER_REFRESH_LIST:
                                                                            reloadMessages();
                                                                            break;
                                                                        case HANDLER_SELECT_LAST:
                                                                            // Scrolls to the last row of the fresh snapshot; an
                                                                            // empty list leaves the selection alone.
                                                                            if (chatActivity instanceof GroupChat) {
                                                                                ListView listView = chatActivity
                                                                                        .getListView();
                                                                                if (messages.length > 0) {
                                                                                    listView.setSelection(messages.length - 1);
                                                                                }
                                                                            }
                                                                            break;
                                                                        case HANDLER_SEEK_TO:
                                                                            // arg1 holds the row index passed to refreshSeekTo.
                                                                            int position = message.arg1;
                                                                            if (chatActivity instanceof GroupChat) {
                                                                                ListView listView = chatActivity
                                                                                        .getListView();
                                                                                listView.setSelection(position);
                                                                            }
                                                                            break;
                                                                    }
                                                                }
                                                            };

    /**
     * username is the conversation id, and the conversation is looked up only here, so later
     * refreshes read the same EMConversation object. The chat type used for rendering comes from
     * each message in getView.
     */
    public ChatMessageAdapter(GroupChat context, String username, int chatType) {
        this.chatId = username;
        sessionPrefs = context.getActivity().getSharedPreferences("preferences_session_users",
                Context.MODE_PRIVATE); 
         prefsEditor = sessionPrefs.edit();
        this.chatActivity = context;
        inflater = LayoutInflater.from(context.getActivity());
        this.activity = context.getActivity();
        this.conversation = EMChatManager.getInstance().getConversation(username);
        pendingKeys=new ArrayList<String>();
    }
    /**
     * Removes every cached profile this adapter wrote and commits once. The key list is not
     * cleared, so a second call removes the same keys again; exceptions are only logged.
     */
    public void remove_local(){
        try {
            for(int i=0;i<pendingKeys.size();i++) {
                prefsEditor.remove(pendingKeys.get(i));
            }

            prefsEditor.commit();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public int getCount() {
        return messages == null ? 0 : messages.length;
    }

    /**
     * Coalesces bursts of refresh calls: if a reload is already queued, queuing another would only
     * repeat it, so the call returns.
     */
    public void refresh() {
        if (handler.hasMessages(HANDLER_REFRESH_LIST)) {
            return;
        }
        Message msg = handler.obtainMessage(HANDLER_REFRESH_LIST);
        handler.sendMessage(msg);
    }

    /**
     * Unlike refresh, this always queues a reload, because the select-last message that follows is
     * handled in queue order and must see a reloaded array.
     */
    public void refreshSelectLast() {
        handler.sendMessage(handler.obtainMessage(HANDLER_REFRESH_LIST));
        handler.sendMessage(handler.obtainMessage(HANDLER_SELECT_LAST));
    }

    /**
     * Same ordering as refreshSelectLast, with the target row in arg1. For example,
     * refreshSeekTo(20) reloads the array and then selects row 20 of the new snapshot.
     */
    public void refreshSeekTo(int position) {
        handler.sendMessage(handler.obtainMessage(HANDLER_REFRESH_LIST));
        Message msg = handler.obtainMessage(HANDLER_SEEK_TO);
        msg.arg1 = position;
        handler.sendMessage(msg);
    }

    @Override
    public EMMessage getItem(int position) {
        // Returns null before the first refresh or when position is at or past the end of the
        // snapshot.
        return messages != null && position < messages.length ? messages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the message from the conversation, not from the messages snapshot, so between a
        // conversation change and the next refresh the two sources can differ. A missing message
        // or an unlisted type gives -1.
        EMMessage emMessage = conversation.getMessage(position);
        if (emMessage == null) {
            return -1;
        }

        if (emMessage.getType() == EMMessage.Type.TXT) {
            return emMessage.direct == EMMessage.Direct.RECEIVE ? VIEW_TYPE_TEXT_RECEIVED
                    : VIEW_TYPE_TEXT_SENT;
        } else if (emMessage.getType() == EMMessage.Type.IMAGE) {
            return emMessage.direct == EMMessage.Direct.RECEIVE ? VIEW_TYPE_IMAGE_RECEIVED
                    : VIEW_TYPE_IMAGE_SENT;
        } else if (emMessage.getType() == EMMessage.Type.LOCATION) {
            return emMessage.direct == EMMessage.Direct.RECEIVE ? VIEW_TYPE_LOCATION_RECEIVED
                    : VIEW_TYPE_LOCATION_SENT;
        } else if (emMessage.getType() == EMMessage.Type.VOICE) {
            return emMessage.direct == EMMessage.Direct.RECEIVE ? VIEW_TYPE_VOICE_RECEIVED
                    : VIEW_TYPE_VOICE_SENT;
        } else if (emMessage.getType() == EMMessage.Type.VIDEO) {
            return emMessage.direct == EMMessage.Direct.RECEIVE ? VIEW_TYPE_VIDEO_RECEIVED
                    : VIEW_TYPE_VIDEO_SENT;
        } else if (emMessage.getType() == EMMessage.Type.FILE) {
            return emMessage.direct == EMMessage.Direct.RECEIVE ? VIEW_TYPE_FILE_RECEIVED
                    : VIEW_TYPE_FILE_SENT;
        }
        return -1;// invalid
    }

    @Override
    public int getViewTypeCount() {
        // Matches the twelve VIEW_TYPE ids, 0 through 11.
        return 12;
    }

    /**
     * Only three layout pairs are used: picture rows, voice rows, and a message layout shared by
     * text and every other type. Direction picks the received or sent variant of each pair.
     */
    private View createRowView(EMMessage message, int position) {
        View convertView = null;
        switch (message.getType()) {
            case IMAGE:
                convertView = message.direct == Direct.RECEIVE ? inflater.inflate(
                        R.layout.chat_row_received_picture, null) : inflater.inflate(
                        R.layout.chat_row_sent_picture, null);
                break;
            case VOICE:
                convertView = message.direct == Direct.RECEIVE ? inflater.inflate(
                        R.layout.chat_row_received_voice, null) : inflater.inflate(
                        R.layout.chat_row_sent_voice, null);
                break;
            default:
                convertView = message.direct == Direct.RECEIVE ? inflater.inflate(
                        R.layout.chat_row_received_message, null) : inflater.inflate(
                        R.layout.chat_row_sent_message, null);
                break;
        }
        return convertView;
    }

    @SuppressLint({ "NewApi", "WrongViewCast", "CutPasteId" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Builds or reuses the row, then in this order sets up the avatar click, the sender
        // profile, read receipts, type-specific content, the resend click and the timestamp.
        final EMMessage message = getItem(position);

        final ChatType chatType = message.getChatType();
        ViewHolder holder;
        // Holder fields are looked up only when the row view is new. Which fields get filled
        // depends on the message type, and failed lookups are swallowed, so some fields stay null;
        // later code checks many of them before use.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createRowView(message, position);
            if (message.getType() == EMMessage.Type.IMAGE) {
                try {
                    holder.pictureImage = ((ImageView) convertView.findViewById(R.id.iv_sendPicture));
                    holder.initialBadge = (ImageView) convertView.findViewById(R.id.initial);
                    holder.headName = (TextView) convertView.findViewById(R.id.head_name);
                    holder.headLevel = (TextView) convertView.findViewById(R.id.head_level);
                    holder.userHead = (ImageView) convertView
                            .findViewById(R.id.iv_userhead);
                    holder.percentText = ((TextView) convertView.findViewById(R.id.percentage));
                    holder.progressBar = ((ProgressBar) convertView
                            .findViewById(R.id.progressBar));
                    holder.statusIcon = ((ImageView) convertView.findViewById(R.id.msg_status));
                    holder.userIdText = ((TextView) convertView.findViewById(R.id.tv_userid));

                } catch (Exception e) {
                }
            } else if (message.getType() != EMMessage.Type.VOICE) {
                try {

                        holder.securityTip=(TextView) convertView.findViewById(R.id.security_tip);
                    holder.gifExpression= (MyGifView) convertView.findViewById(R.id.gif_expression);
                    holder.initialBadge = (ImageView) convertView.findViewById(R.id.initial);
                    holder.headName = (TextView) convertView.findViewById(R.id.head_name);
                    holder.headLevel = (TextView) convertView.findViewById(R.id.head_level);
                    holder.expressionImage= (ImageView) convertView.findViewById(R.id.image_expression);
                    holder.attachTitle=(TextView) convertView.findViewById(R.id.attach_title);
                    holder.attachContent=(TextView) convertView.findViewById(R.id.attach_content);
                    holder.attachImage=(ImageView) convertView.findViewById(R.id.attach_image);
                    holder.systemMsg = ((TextView) convertView.findViewById(R.id.sys_msg));
                    holder.contentLayout = ((RelativeLayout) convertView
                            .findViewById(R.id.layout_with_content));
                    holder.bubbleLayout = ((RelativeLayout) convertView
                            .findViewById(R.id.relativeLayout1));
                    holder.plainText = ((TextView) convertView.findViewById(R.id.tv_withoutcontent));

                    // Up to API level 19 the text gets autolinks that respond to taps. Later
                    // levels make the text selectable with ArrowKeyMovementMethod instead and
                    // re-set it as SPANNABLE.
                    if (Build.VERSION.SDK_INT <= 19) {
                        holder.plainText.setAutoLinkMask(Linkify.ALL);
                        holder.plainText.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        holder.plainText.setTextIsSelectable(true);
                        holder.plainText.setFocusableInTouchMode(true);
                        holder.plainText.setFocusable(true);
                        holder.plainText.setClickable(true);
                        holder.plainText.setLongClickable(true);
                        holder.plainText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
                        holder.plainText.setText(holder.plainText.getText(), TextView.BufferType.SPANNABLE);
                    }
                    holder.progressBar = ((ProgressBar) convertView.findViewById(R.id.pb_sending));
                    holder.statusIcon = ((ImageView) convertView.findViewById(R.id.msg_status));
                    holder.userHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
                    // In the message layout, percentText is the tv_chatcontent view, the card text
                    // line that bindTextMessage fills and that receives the final span.
                    holder.percentText = ((TextView) convertView.findViewById(R.id.tv_chatcontent));
                    holder.userIdText = ((TextView) convertView.findViewById(R.id.tv_userid));
                } catch (Exception e) {
                }
            } else if (message.getType() == EMMessage.Type.VOICE) {
                try {
                    holder.initialBadge = (ImageView) convertView.findViewById(R.id.initial);
                    holder.headName = (TextView) convertView.findViewById(R.id.head_name);
                    holder.headLevel = (TextView) convertView.findViewById(R.id.head_level);
                    holder.pictureImage = ((ImageView) convertView.findViewById(R.id.iv_voice));
                    holder.userHead = (ImageView) convertView
                            .findViewById(R.id.iv_userhead);
                    // For voice rows, percentText shows the clip length and pictureImage is the
                    // play button.
                    holder.percentText = ((TextView) convertView.findViewById(R.id.tv_length));
                    holder.progressBar = ((ProgressBar) convertView.findViewById(R.id.pb_sending));
                    holder.statusIcon = ((ImageView) convertView.findViewById(R.id.msg_status));
                    holder.userIdText = ((TextView) convertView.findViewById(R.id.tv_userid));
                    holder.unreadVoice = (ImageView) convertView.findViewById(R.id.iv_unread_voice);
                } catch (Exception e) {
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Clears the tag that PostUserInfo compares against. A lookup started for the row's
        // previous user then stops writing into it, unless a new lookup for this row sets the tag
        // again.
        holder.userHead.setTag(null);
        // Received rows look up the sender's cached profile, keyed by sender in one-to-one chats
        // and by chatId plus sender in groups. PersonalActivity opens with flag 1 and the cached
        // uid only when the entry has seven fields, so with no cached entry the tap does nothing.
        // Sent rows open the current user's page with flag 2.
        holder.userHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                if(message.direct== Direct.RECEIVE){
                    String[] temp;
                    if(chatType!=ChatType.GroupChat){
                        temp =  sessionPrefs.getString(message.getFrom(), "").split("######");}
                  else{
                        temp =  sessionPrefs.getString(chatId+message.getFrom(), "").split("######");}
                    if(temp!=null&&temp.length==7){
                        intent.putExtra("flag",1);
                        intent.putExtra("uid",temp[2]);
                        intent.setClass(chatActivity.getActivity(),PersonalActivity.class);
                        chatActivity.startActivity(intent);}

                }
                else{
                    intent.putExtra("flag", 2);
                    intent.putExtra("uid", DongManApplication.currentUser.getUid());
                    intent.setClass(chatActivity.getActivity(), PersonalActivity.class);
                    chatActivity.startActivity(intent);
                }

            }
        });

        // sex indexes the gender-based drawables for the avatar frame and the bubble backgrounds,
        // and stays 1 when no profile is available. nickname is handed to bindTextMessage for the
        // long-press menu.
        int sex=1;
        String nickname="";
        String superscript ;
        // One-to-one chat: the profile comes from the entry keyed by chatId alone, and the level
        // badge is hidden.
        if(chatType!=ChatType.GroupChat){
            String[] temp=sessionPrefs.getString(chatId,"").split("######");
            holder.headLevel.setVisibility(View.INVISIBLE);
            if (message.direct == Direct.RECEIVE){
                holder.headName.setVisibility(View.VISIBLE);
                if(temp.length==7){
                    nickname=temp[0];
                    String icon =temp[1];
                    String uid=temp[2];
                    sex=Integer.parseInt(temp[3]);
                    superscript=temp[4];
                    String head_level=temp[5];
                    String head_level_grade=temp[6];
                    // A superscript of "1" is the marker PostUserInfo stores when the server has
                    // no badge, so the badge is hidden; any other value is loaded as an image URL.
                    if(superscript.equals("1")){
                        holder.initialBadge.setVisibility(View.GONE);
                    }
                    else{
                        holder.initialBadge.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(superscript, holder.initialBadge);
                    }
                    holder.headName.setText(nickname);
                    // The default image is set before loading, so a recycled row does not keep
                    // showing the previous user's avatar while the new one loads.
                    holder.userHead.setImageResource(R.drawable.item_default);
                    ImageLoader.getInstance().displayImage(icon, holder.userHead);
                    holder.userHead.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);
                }
                else{
                    // No usable cache entry: fetch with an empty group prefix, so the result is
                    // cached under chatId, the same key read above.
                    PostUserInfo("",chatId,holder.userHead,holder.headName,holder.initialBadge, holder.headLevel);
                }
            }
            else{
                holder.headName.setVisibility(View.INVISIBLE);

                // Sent rows take avatar, frame and badge from the logged-in user; an empty badge
                // string hides the badge, and any failure there is only logged.
                sex=DongManApplication.currentUser.getSex();
                holder.userHead.setBackgroundResource(AppConstants.GENDER_AVATARS[DongManApplication.currentUser.getSex()]);
                holder.userHead.setImageResource(R.drawable.item_default);
                ImageLoader.getInstance().displayImage(DongManApplication.currentUser.getImage(), holder.userHead);
                try{
                    if(DongManApplication.currentUser.getSuperscript().equals("")){
                        holder.initialBadge.setVisibility(View.GONE);
                    }else {
                        holder.initialBadge.setVisibility(View.VISIBLE);

                        ImageLoader.getInstance().displayImage(DongManApplication.currentUser.getSuperscript(), holder.initialBadge);
                        }

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
        else{
            // Group chat: the profile is keyed by chatId plus sender, and both name and level are
            // visible.
            String[] temp=sessionPrefs.getString(chatId+message.getFrom(), "").split("######");
            holder.headName.setVisibility(View.VISIBLE);
            holder.headLevel.setVisibility(View.VISIBLE);
            if(temp.length==7){
                nickname=temp[0];
                String icon =temp[1];
                String uid=temp[2];
                sex=Integer.parseInt(temp[3]);
                superscript=temp[4];
                String head_level=temp[5];
                String head_level_grade=temp[6];
                if(superscript.equals("1")){
                    holder.initialBadge.setVisibility(View.GONE);
                }
                else{
                    holder.initialBadge.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(superscript,holder.initialBadge);
                }
                // Grades 0 to 4 pick one of five round level backgrounds; for example grade "2"
                // selects group_level_round3. Any other grade leaves the current background, which
                // on a recycled row may be the previous user's.
                switch (Integer.parseInt(head_level_grade)){
                    case 0:
                        holder.headLevel.setBackgroundResource(R.drawable.group_level_round1);
                        break;
                    case 1:
                        holder.headLevel.setBackgroundResource(R.drawable.group_level_round2);
                        break;
                    case 2:
                        holder.headLevel.setBackgroundResource(R.drawable.group_level_round3);
                        break;
                    case 3:
                        holder.headLevel.setBackgroundResource(R.drawable.group_level_round4);
                        break;
                    case 4:
                        holder.headLevel.setBackgroundResource(R.drawable.group_level_round5);
                        break;
                }
                holder.headLevel.setText(head_level);
                holder.headName.setText(nickname);
                holder.userHead.setImageResource(R.drawable.item_default);
                ImageLoader.getInstance().displayImage(icon, holder.userHead);
                holder.userHead.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);
            }
            else{
                // Group cache miss: fetch with chatId as hx_group, so the entry is cached under
                // chatId plus sender, matching the read above.
                PostUserInfo(chatId, message.getFrom(), holder.userHead, holder.headName, holder.initialBadge, holder.headLevel);
            }

        }

        // Sent one-to-one rows show the ack label once the peer has read them. Received text and
        // location rows in one-to-one chats are marked read when displayed: isAcked is set before
        // the SDK call, so a message object triggers at most one read ack, even if that call
        // fails. Group rows send no read acks.
        if (message.direct == Direct.SEND&&chatType!=ChatType.GroupChat) {
            holder.ackText = (TextView) convertView.findViewById(R.id.tv_ack);
            if (holder.ackText != null) {
                if (message.isAcked) {
                    holder.ackText.setVisibility(View.VISIBLE);
                } else {
                    holder.ackText.setVisibility(View.INVISIBLE);
                }
            }


        } else if (message.getType() == EMMessage.Type.TXT || message.getType() == EMMessage.Type.LOCATION) {
            if (!message.isAcked&&chatType!=ChatType.GroupChat) {
                try {
                    message.isAcked = true;
                    EMChatManager.getInstance().ackMessageRead(message.getFrom(),
                            message.getMsgId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // Only IMAGE, VOICE and TXT get content binding; location, video and file rows show just
        // the shared header, status and timestamp parts.
        switch (message.getType()) {
            case IMAGE:
                bindImageMessage(message, holder, position, convertView);
                break;
            case VOICE:
                bindVoiceMessage(message, holder, position, convertView,sex);
                break;
            case TXT:
                bindTextMessage(message, holder, position,sex,nickname);
                break;
            default:
                break;
        }

        // Tapping the status icon on a sent row opens a resend confirmation. The request code
        // tells the host which kind to resend (5 text, 6 voice, 7 image, 8 location, 10 file, 14
        // video), and the row position travels in the intent.
        if (message.direct == Direct.SEND) {
            View statusView = convertView.findViewById(R.id.msg_status);
            if(statusView!=null){
            statusView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AlertDialog.class);
                    intent.putExtra("msg", activity.getString(R.string.confirm_resend));
                    intent.putExtra("title", activity.getString(R.string.resend));
                    intent.putExtra("position", position);
                    if (message.getType() == EMMessage.Type.TXT)
                        chatActivity.startActivityForResult(intent,
                                5);
                    else if (message.getType() == EMMessage.Type.VOICE)
                        chatActivity.startActivityForResult(intent,
                                6);
                    else if (message.getType() == EMMessage.Type.IMAGE)
                        chatActivity.startActivityForResult(intent,
                                7);
                    else if (message.getType() == EMMessage.Type.LOCATION) {
                        chatActivity.startActivityForResult(intent,
                                8);
                    }else if (message.getType() == EMMessage.Type.FILE) {
                            chatActivity.startActivityForResult(intent,
                                    10);
                    }else if(message.getType() == EMMessage.Type.VIDEO) {
                        chatActivity.startActivityForResult(intent,
                                14);
                    }
                }
            });}
        }

        // The first row always shows its time. A later row shows it only when DateUtils does not
        // find it close enough to the previous row's time, so a run of quick messages shares one
        // timestamp.
        TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
        if (position == 0) {
            timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            timestamp.setVisibility(View.VISIBLE);
        } else {
            EMMessage prevMessage = getItem(position - 1);
            if (prevMessage != null && DateUtils.isCloseEnough(message.getMsgTime(), prevMessage.getMsgTime())) {
                timestamp.setVisibility(View.GONE);
            } else {
                timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
                timestamp.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Fetches a profile for sender temp, optionally within group hx_group, but only when a data
     * connection exists; offline, the row keeps its current content. The avatar view is tagged
     * with the cache key hx_group+temp so the response can tell whether the row still belongs to
     * this sender.
     */
    public void PostUserInfo(String hx_group ,String temp,final ImageView image,final TextView text,final ImageView initial,final TextView head_level){
        if (NetworkUtil.dataConnected(chatActivity.getActivity())) {

        image.setTag(hx_group+temp);
        AsyncHttpClient client = new AsyncHttpClient();
         // The server answers with a JSON array. Each element is applied to the row and written to
         // the cache under the same key, so with several elements the last one wins; JSON errors
         // are only logged.
         client.get(AppConstants2.GROUP_USER_BY_HX_API_URL+"&hxids="+temp+"&hx_group="+hx_group,new TextResponseHandler(){

             @SuppressLint("NewApi")
             @Override
             public void onSuccess(String arg0) {
                 try {


                     JSONArray json_arr=new JSONArray(arg0);

                     for (int i = 0; i < json_arr.length(); i++) {

                         JSONObject json = json_arr.getJSONObject(i);
                         // Views are written only while the row still shows this user.
                         boolean current=(hx_group+temp).equals(image.getTag());
                         if(current){
                         image.setImageResource(R.drawable.item_default);
                         ImageLoader.getInstance().displayImage(json.getString("head_pic"),image);
                         text.setText(json.getString("nickname"));
                         }
                         String temp_script,temp_level,temp_level_grade;
                         // An empty superscript is stored as "1", the marker getView reads as no
                         // badge.
                         if(!json.optString("superscript").equals("")){
                             if(current)initial.setVisibility(View.VISIBLE);
                             temp_script=json.getString("superscript");
                             if(current)ImageLoader.getInstance().displayImage(temp_script, initial);
                         }
                         else{
                             temp_script="1";
                             if(current)initial.setVisibility(View.GONE);
                         }
                         // Without a level tip, the cache stores level "1" and grade "3" and the
                         // label is hidden. user_level_group is read and parsed only when a tip
                         // exists.
                         if(!json.getString("user_level_group_tip").equals("")){
                             if(current)head_level.setVisibility(View.VISIBLE);
                             temp_level=json.getString("user_level_group_tip");
                             if(current)head_level.setText(temp_level);
                             temp_level_grade= json.getString("user_level_group");
                             // Same grade-to-background mapping as getView: grades 0 to 4 pick
                             // group_level_round1 to group_level_round5.
                             if(current)switch (Integer.parseInt(temp_level_grade)){
                                 case 0:
                                     head_level.setBackgroundResource(R.drawable.group_level_round1);
                                     break;
                                 case 1:
                                     head_level.setBackgroundResource(R.drawable.group_level_round2);
                                     break;
                                 case 2:
                                     head_level.setBackgroundResource(R.drawable.group_level_round3);
                                     break;
                                 case 3:
                                     head_level.setBackgroundResource(R.drawable.group_level_round4);
                                     break;
                                 case 4:
                                     head_level.setBackgroundResource(R.drawable.group_level_round5);
                                     break;
                             }
                         }
                         else{
                             temp_level="1";
                             temp_level_grade="3";
                             if(current)head_level.setVisibility(View.GONE);
                         }
                         if(current)image.setBackgroundResource(AppConstants.GENDER_AVATARS[json.getInt("sex")]);
                         // The key is recorded for remove_local before the entry is written, and
                         // the commit runs once per array element.
                         pendingKeys.add(hx_group+temp);

                        // Field order must match what getView and the avatar click read by index:
                        // nickname, head_pic, id, sex, badge, level, grade.
                        prefsEditor.putString(hx_group+temp,json.getString("nickname")+"######"+json.getString("head_pic")+"######"+json.getString("id")
                                +"######"+json.getInt("sex")+"######"+temp_script+"######"+temp_level+"######"+temp_level_grade);
                         prefsEditor.commit();
                     }
                 }
                 catch (JSONException e){
                     e.printStackTrace();
                 }
             }

         });
        }
    }



    /**
     * 文本消息
     * 
     * @param message
     * @param holder
     * @param position
     */
    private void bindTextMessage(EMMessage message, ViewHolder holder, int position, int sex,
                                 String nickname) {
        // Decides the row's kind by probing message attributes in a fixed order, moving on when
        // getStringAttribute throws EaseMobException for a missing attribute:
        // chatGroupAttachmentSysMsgType (rich card), then chatCustomFaceImage (sticker), then
        // attachmentId (video card), then attachmentSysMsg (system notice), with plain text last.
        // When a probed attribute is present but empty, no later kind is tried.
        if(message!=null){

        TextMessageBody txtBody = (TextMessageBody) message.getBody();


        // The smiley-converted body is the default content; the rich card replaces it with the
        // details link text before the final setText.
        Spannable span = SmileUtils.getSmiledText(chatActivity.getActivity(), txtBody.getMessage());
        // A security tip is shown when the exact message text is in the host's warning list; the
        // tip view exists only in some layouts, hence the null check.
        if (chatActivity.getWarningList().contains(txtBody.getMessage())) {
            if(holder.securityTip!=null)holder.securityTip.setVisibility(View.VISIBLE);
        } else {
            if(holder.securityTip!=null)holder.securityTip.setVisibility(View.GONE);
        }

        // 富文本消息
        try {
            if(!message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("")){
                // Card type "1" hides the card's text line; all other types show it.
                if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("1")){
                    holder.percentText.setVisibility(View.GONE);
                }
                else{
                    holder.percentText.setVisibility(View.VISIBLE);
                }
                if(holder.systemMsg!=null)holder.systemMsg.setVisibility(View.GONE);
                holder.userHead.setVisibility(View.VISIBLE);
                if(holder.contentLayout!=null)holder.contentLayout.setVisibility(View.VISIBLE);
                if(holder.plainText!=null)holder.plainText.setVisibility(View.GONE);
                if(holder.gifExpression!=null)holder.gifExpression.setVisibility(View.GONE);
                if(holder.expressionImage!=null)holder.expressionImage.setVisibility(View.GONE);
                span = SmileUtils.getSmiledText(chatActivity.getActivity(), "查看详情>>");
                if(holder.bubbleLayout!=null) holder.bubbleLayout.setBackgroundResource(AppConstants.CHAT_FRAME_DRAWABLES[sex]);
                holder.percentText.setBackgroundResource(AppConstants.TALK_DIALOG_DRAWABLES[sex]);
                try {
                    if(holder.attachContent!=null){
                    // Optional card body text and image: a missing or empty attribute hides the
                    // view instead of leaving a recycled row's content.
                    if (!message.getStringAttribute("chatGroupAttachmentSysMsgContent")
                            .equals("")) {
                        holder.attachContent.setVisibility(View.VISIBLE);
                        holder.attachContent.setText(message.getStringAttribute("chatGroupAttachmentSysMsgContent"));
                    } else {
                        holder.attachContent.setVisibility(View.GONE);
                    }}
                } catch (EaseMobException e) {
                    if(holder.attachContent!=null)holder.attachContent.setVisibility(View.GONE);
                    e.printStackTrace();
                }

                try {
                    if(holder.attachImage!=null){
                    if (!message.getStringAttribute("chatGroupAttachmentSysMsgImage")
                            .equals("")) {
                        holder.attachImage.setVisibility(View.VISIBLE);
                        holder.attachImage.setImageResource(R.drawable.item_default);
                        ImageLoader.getInstance().displayImage(message.getStringAttribute("chatGroupAttachmentSysMsgImage"),holder.attachImage);
                    } else {
                        holder.attachImage.setVisibility(View.GONE);
                    }}
                } catch (EaseMobException e) {
                    if(holder.attachImage!=null)holder.attachImage.setVisibility(View.GONE);
                    e.printStackTrace();
                }
                holder.percentText.setGravity(Gravity.RIGHT);

                if(holder.attachTitle!=null)holder.attachTitle.setVisibility(View.GONE);

                // A tap routes by card type. Types 0 and 1 open a user page, 2 a group notice, 3
                // an album, 4 the group's latest albums, 5 album comments, 6 a video, 7 a coser
                // gallery, 8 a web page and 9 a sheet detail; other types do nothing. A missing
                // attribute or a non-numeric type-6 id is caught and logged.
                if(holder.contentLayout!=null)holder.contentLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        try {
                            String temp_id=message.getStringAttribute("chatGroupAttachmentSysMsgId");
                            if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("0")||
                                    message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("1")){
                                intent.putExtra("uid",temp_id);
                                intent.putExtra("flag", 1);
                                intent.setClass(chatActivity.getActivity(), PersonalActivity.class);
                                chatActivity.startActivity(intent);}
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("2")){
                                intent.putExtra("id",temp_id);
                                intent.putExtra("tag",1);
                                intent.setClass(chatActivity.getActivity(), GroupNoticeContextActivity.class);
                                chatActivity.startActivity(intent);
                            }
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("3")){
                                intent.putExtra("album_id",temp_id);
                                intent.setClass(chatActivity.getActivity(), AlbumDetailActivity.class);
                                chatActivity.startActivity(intent);
                            }
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("4")){
                                intent.putExtra("group_id",temp_id);
                                intent.setClass(chatActivity.getActivity(), AlbumLatestActivity.class);
                                intent.putExtra("hx_group",chatId);
                                chatActivity.startActivity(intent);
                            }
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("5")){
                                intent.setClass(chatActivity.getActivity(), AlbumCommentDetailActivity.class);
                                intent.putExtra("album_id", temp_id);
                                intent.putExtra("hx_group", chatId);
                                chatActivity.startActivity(intent);
                            }
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("6")){
                                // Only integer ids up to 10000000 are opened.
                                if(Integer.parseInt(temp_id)<=10000000){
                                    intent.putExtra("id",temp_id);
                                    intent.setClass(chatActivity.getActivity(),VideoDetailActivity.class);
                                    chatActivity.startActivity(intent);
                                }
                            }
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("7")){
                                intent.setClass(chatActivity.getActivity(),CoserImgsActivity.class);
                                intent.putExtra("coserId", temp_id);
                                chatActivity.startActivity(intent);
                            }
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("8")){
                                // Only http or https URLs with a host open in WebPageActivity; any
                                // other value is ignored.
                                if(isWebUrl(temp_id)){
                                        intent.setClass(chatActivity.getActivity(),WebPageActivity.class);
                                intent.putExtra("url", temp_id);
                                        chatActivity.startActivity(intent);
                                }
                            }
                            else if(message.getStringAttribute("chatGroupAttachmentSysMsgType").equals("9")){
                                intent.setClass(chatActivity.getActivity(), PianDanDetailActivity.class);
                                intent.putExtra("sheet_id",temp_id);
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
            // 表情消息
            try {
                if (!message.getStringAttribute("chatCustomFaceImage")
                        .equals("")) {
                    if(holder.systemMsg!=null)holder.systemMsg.setVisibility(View.GONE);
                    holder.userHead.setVisibility(View.VISIBLE);
                    if(holder.contentLayout!=null)holder.contentLayout.setVisibility(View.GONE);
                    if(holder.plainText!=null)holder.plainText.setVisibility(View.GONE);
                    // The package and face ids locate the sticker file through is_have under
                    // sdcardRoot/DongMan/emotions/<packageId>/.
                    int packageId=Integer.valueOf(message.getStringAttribute("chatCustomFacePackageId"));
                    int face_id=Integer.valueOf(message.getStringAttribute("chatCustomFaceId"));

                    try{
                        // A chatCustomFaceIsGif of 1 plays through MyGifView. Any other value, or
                        // a missing attribute (the catch below), shows a static ImageView.
                        int type=Integer.valueOf(message.getStringAttribute("chatCustomFaceIsGif"));

                        if(type==1){
                            if(holder.expressionImage!=null)holder.expressionImage.setVisibility(View.GONE);
                            if(holder.gifExpression!=null){
                                holder.gifExpression.setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams params=holder.gifExpression.getLayoutParams();
                                params.width= (int) Float.parseFloat(message.getStringAttribute("chatCustomFaceWidth"));
                                params.height=(int)Float.parseFloat(message.getStringAttribute("chatCustomFaceHeight"));
                                // Width scales the sender's size to a 360-unit-wide screen, and
                                // height is then set equal to width. Example: if the screen is
                                // 1080 px and 20 dp comes to 60 px, a sent width of 120 gives
                                // 1020*120/360 = 340 px square.
                                params.width= (DisplayUtil.getScreenWidth(chatActivity.getActivity())- DisplayUtil.dip2px(chatActivity.getActivity(), 20.0F))*params.width/360;
                                params.height=params.width;
                                holder.gifExpression.setLayoutParams(params);
                                // A sticker found in the local package is read from disk;
                                // otherwise GifDownloadTask downloads it to a cache file and plays
                                // it when the download finishes.
                                String fileName=is_have(""+packageId,""+face_id);
                                if(fileName!=null){
                                    holder.gifExpression.setMovieByteArray(getByteFromFile(DongManApplication.sdcardRoot+"/DongMan/emotions/"+packageId+"/"+fileName));
                                }
                                else {
                                    String temp = message.getStringAttribute("chatCustomFaceImage");
                                    GifDownloadTask loadGif=new GifDownloadTask(holder.gifExpression);
                                    loadGif.execute(new String[]{temp});
                                }
                            }
                        } else{
                            if(holder.gifExpression!=null)holder.gifExpression.setVisibility(View.GONE);
                            if(holder.expressionImage!=null){
                                holder.expressionImage.setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams params=holder.expressionImage.getLayoutParams();
                                params.width= (int) Float.parseFloat(message.getStringAttribute("chatCustomFaceWidth"));

                                params.height=(int)Float.parseFloat(message.getStringAttribute("chatCustomFaceHeight"));
                                params.width= (DisplayUtil.getScreenWidth(chatActivity.getActivity())- DisplayUtil.dip2px(chatActivity.getActivity(), 20.0F))*params.width/360;
                                params.height=params.width;
                                holder.expressionImage.setLayoutParams(params);
                                // Static sticker: the local file when present, else loaded by
                                // ImageLoader from the chatCustomFaceImage URL.
                                String fileName=is_have(""+packageId,""+face_id);
                                if(fileName!=null){
                                    holder.expressionImage.setImageBitmap(getLoacalBitmap(DongManApplication.sdcardRoot+"/DongMan/emotions/"+packageId+"/"+fileName));
                                }
                                else {
                                    String temp = message.getStringAttribute("chatCustomFaceImage");
                                    ImageLoader.getInstance().displayImage(temp, holder.expressionImage);
                                }}

                        }
                    }
                    catch (EaseMobException e1) {
                        // Missing GIF flag: same static path and sizing as above.
                        if(holder.gifExpression!=null)holder.gifExpression.setVisibility(View.GONE);
                        if(holder.expressionImage!=null){
                            holder.expressionImage.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams params=holder.expressionImage.getLayoutParams();
                            params.width= (int) Float.parseFloat(message.getStringAttribute("chatCustomFaceWidth"));
                            params.height=(int)Float.parseFloat(message.getStringAttribute("chatCustomFaceHeight"));
                            params.width= (DisplayUtil.getScreenWidth(chatActivity.getActivity())- DisplayUtil.dip2px(chatActivity.getActivity(), 20.0F))*params.width/360;
                            params.height=params.width;
                            holder.expressionImage.setLayoutParams(params);
                            String fileName=is_have(""+packageId,""+face_id);
                            if(fileName!=null){
                                holder.expressionImage.setImageBitmap(getLoacalBitmap(DongManApplication.sdcardRoot+"/DongMan/emotions/"+packageId+"/"+fileName));
                            }
                            else {
                                String temp = message.getStringAttribute("chatCustomFaceImage");
                                ImageLoader.getInstance().displayImage(temp, holder.expressionImage);
                            }}
                    }
                }
            } catch (EaseMobException e1) {
                // No sticker attribute: hide the sticker views and show the title view before
                // trying the video card.
                if(holder.gifExpression!=null)holder.gifExpression.setVisibility(View.GONE);
                if(holder.expressionImage!=null)holder.expressionImage.setVisibility(View.GONE);
                if(holder.attachTitle!=null)holder.attachTitle.setVisibility(View.VISIBLE);
                // 视频消息
                    try {
                        // A non-empty attachmentId turns the row into a video card. Tapping it
                        // opens VideoDetailActivity only when the id parses to at most 10000000; a
                        // non-numeric id is caught and logged.
                        if(!message.getStringAttribute("attachmentId").equals("")) {
                            if(holder.systemMsg!=null)holder.systemMsg.setVisibility(View.GONE);
                            holder.userHead.setVisibility(View.VISIBLE);
                            holder.contentLayout.setVisibility(View.VISIBLE);
                            holder.bubbleLayout.setBackgroundResource(AppConstants.CHAT_FRAME_DRAWABLES[sex]);
                            holder.percentText.setBackgroundResource(AppConstants.TALK_DIALOG_DRAWABLES[sex]);
                            holder.plainText.setVisibility(View.GONE);
                            holder.gifExpression.setVisibility(View.GONE);
                            holder.contentLayout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    try {
                                        if(Integer.parseInt(message.getStringAttribute("attachmentId"))<=10000000){
                                            intent.putExtra("id",message.getStringAttribute("attachmentId"));
                                            intent.setClass(chatActivity.getActivity(),VideoDetailActivity.class);
                                            chatActivity.startActivity(intent);
                                        }
                                    } catch (EaseMobException e) {
                                        e.printStackTrace();
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            holder.percentText.setGravity(Gravity.RIGHT);
                            try {
                                // Title, body and image of the card each hide when missing or
                                // empty.
                                if(!message.getStringAttribute("attachmentTitle").equals("")){
                                    holder.attachTitle.setVisibility(View.VISIBLE);
                                    holder.attachTitle.setText(message.getStringAttribute("attachmentTitle"));
                                }else{
                                    holder.attachTitle.setVisibility(View.GONE);
                                }
                            }
                            catch (EaseMobException e3){
                                holder.attachTitle.setVisibility(View.GONE);
                                e3.printStackTrace();
                            }
                            try {
                                if (!message.getStringAttribute("attachmentContent")
                                        .equals("")) {
                                    holder.attachContent.setVisibility(View.VISIBLE);
                                    holder.attachContent.setText(message.getStringAttribute("attachmentContent"));
                                } else {
                                    holder.attachContent.setVisibility(View.GONE);
                                }
                            } catch (EaseMobException e3) {
                                holder.attachContent.setVisibility(View.GONE);
                                e3.printStackTrace();
                            }
                            try {
                                if (!message.getStringAttribute("attachmentImage")
                                        .equals("")) {
                                    holder.attachImage.setVisibility(View.VISIBLE);
                                    holder.attachImage.setImageResource(R.drawable.item_default);
                                    ImageLoader.getInstance().displayImage(message.getStringAttribute("attachmentImage"),holder.attachImage);
                                } else {
                                    holder.attachImage.setVisibility(View.GONE);
                                }
                            }
                            catch (EaseMobException e3){
                                holder.attachImage.setVisibility(View.GONE);
                                e3.printStackTrace();
                            }
                        }
                        else{
                            // Empty attachmentId: a plain text bubble with the sex-based
                            // background.
                            if(holder.systemMsg!=null)holder.systemMsg.setVisibility(View.GONE);
                            holder.userHead.setVisibility(View.VISIBLE);
                            holder.plainText.setVisibility(View.VISIBLE);
                            holder.plainText.setBackgroundResource(AppConstants.MESSAGE_BG_FRAMES[sex]);
                            holder.plainText.setText(span, TextView.BufferType.SPANNABLE);
                            holder.contentLayout.setVisibility(View.GONE);
                            holder.gifExpression.setVisibility(View.GONE);
                        }
                    } catch (EaseMobException e2) {
                        try{
                            // System notice: avatar, name, level and badge are hidden and the
                            // notice text fills systemMsg. An empty value changes nothing.
                            if(!message.getStringAttribute("attachmentSysMsg").equals("")){
                                if(holder.gifExpression!=null)holder.gifExpression.setVisibility(View.GONE);
                                holder.headName.setVisibility(View.GONE);
                                holder.headLevel.setVisibility(View.GONE);
                                holder.userHead.setVisibility(View.GONE);
                                holder.initialBadge.setVisibility(View.GONE);
                                if(holder.contentLayout!=null)holder.contentLayout.setVisibility(View.GONE);
                                if(holder.systemMsg!=null){
                                    holder.systemMsg.setVisibility(View.VISIBLE);
                                    holder.systemMsg.setText(message.getStringAttribute("attachmentSysMsg"));}
                                if(holder.plainText!=null)holder.plainText.setVisibility(View.GONE);
                            }
                        }catch (EaseMobException e3){
                            // No special attribute at all: an ordinary text bubble, as in the
                            // empty-attachmentId case.
                            if(holder.userHead!=null)holder.userHead.setVisibility(View.VISIBLE);
                            if(holder.systemMsg!=null)holder.systemMsg.setVisibility(View.GONE);
                            if(holder.plainText!=null){
                                holder.plainText.setVisibility(View.VISIBLE);
                                holder.plainText.setBackgroundResource(AppConstants.MESSAGE_BG_FRAMES[sex]);
                                holder.plainText.setText(span, TextView.BufferType.SPANNABLE);
                            }
                            if(holder.contentLayout!=null)holder.contentLayout.setVisibility(View.GONE);
                            if(holder.gifExpression!=null)holder.gifExpression.setVisibility(View.GONE);
                            e2.printStackTrace();
                        }
                    }
            }
        }
        // 设置内容
        holder.percentText.setText(span, TextView.BufferType.SPANNABLE);

        // Long press opens the context menu with request code MENU_ACTION_MENU. The nickname is the current
        // user's name on sent rows, and the cached sender nickname, or empty, on received rows.
        if(holder.plainText!=null){holder.plainText.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (message.direct == Direct.SEND) {
                    chatActivity.startActivityForResult((new Intent(activity,
                            ContextMenu.class)).putExtra("position", position).putExtra("nickname", DongManApplication.currentUser.getName())
                            .putExtra("type", EMMessage.Type.TXT.ordinal()), GroupChat.MENU_ACTION_MENU);
                } else {
                    chatActivity.startActivityForResult((new Intent(activity,
                            ContextMenu.class)).putExtra("position", position).putExtra("nickname", nickname)
                            .putExtra("type", EMMessage.Type.TXT.ordinal()), GroupChat.MENU_ACTION_MENU);
                }
                return true;
            }
        });}

        // Sent text rows reflect the send status. Any status other than SUCCESS, FAIL or
        // INPROGRESS starts the send here, so binding such a row sends it.
        if (message.direct == EMMessage.Direct.SEND) {
            switch (message.status) {
                case SUCCESS:
                    if(holder.progressBar!=null)holder.progressBar.setVisibility(View.GONE);
                    if(holder.statusIcon!=null)holder.statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL:
                    if(holder.progressBar!=null)holder.progressBar.setVisibility(View.GONE);
                    if(holder.statusIcon!=null)holder.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    if(holder.progressBar!=null)holder.progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    sendMsgInBackground(message, holder);
            }
        }
    }}

    /**
     * Accepts a value only if, after trimming, its scheme is http or https (case ignored) and it
     * has a non-empty host. No scheme, another scheme, an empty host, or null all give false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        return scheme != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && uri.getHost().length() > 0;
    }

    /**
     * Decodes a file into a Bitmap. A missing or unreadable file is logged and gives null, and so
     * does content BitmapFactory cannot decode.
     */
    public Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
             bitmap = BitmapFactory.decodeStream(fis);
             fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Reads the whole file in 1024-byte chunks into one array. Any exception is logged and gives
     * null.
     */
    public byte[] getByteFromFile(String url) {
        byte[] buffer=new byte[1024];
        byte[] data=null;
        try {
            FileInputStream inStream=new FileInputStream(url);                      //根据读取到的完整路径创建流
            ByteArrayOutputStream out= new ByteArrayOutputStream();
            int len=-1;
            while ((len=inStream.read(buffer)) != -1) {
                out.write(buffer,0,len);
            }
            data = out.toByteArray();
            out.close();
            inStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
        }



    /**
     * Toggles pause on a GIF view; v must be a MyGifView or the cast throws.
     */
    public void onGifClick(View v) {
        MyGifView gif = (MyGifView) v;
        gif.setPaused(!gif.isPaused());

    }
    /**
     * Reads a whole file by mapping it read-only into memory and copying it out. The size is cast
     * to int, so the result holds at most Integer.MAX_VALUE bytes. I/O errors are logged and
     * rethrown, and the channel is closed in every case.
     */
    public static byte[] toByteArray3(String filename) throws IOException {

        FileChannel fc = null;
        try {
            fc = new RandomAccessFile(filename, "r").getChannel();
            MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0,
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
            try {
                if(fc!=null) fc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 图片消息
     * 
     * @param message
     * @param holder
     * @param position
     * @param convertView
     */
    private void bindImageMessage(EMMessage message, final ViewHolder holder, final int position,
            View convertView) {
        // The progress bar is tagged with the row position. Received images show a placeholder and
        // a download callback while downloading. Afterwards the thumbnail is loaded, but only when
        // the body has a local URL.
        if(holder.progressBar!=null)holder.progressBar.setTag(position);
        if (message.direct == EMMessage.Direct.RECEIVE) {
            if (message.status == EMMessage.Status.INPROGRESS) {
                if(holder.pictureImage!=null)holder.pictureImage.setImageResource(R.drawable.item_default);
                showImageProgress(message, holder);
            } else {

                if(holder.progressBar!=null)holder.progressBar.setVisibility(View.GONE);
                if(holder.percentText!=null)holder.percentText.setVisibility(View.GONE);
                if(holder.pictureImage!=null){
                holder.pictureImage.setImageResource(R.drawable.item_default);
                ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
                if (imgBody.getLocalUrl() != null) {
                    String remotePath = imgBody.getRemoteUrl();
                    String filePath = com.torbero.chat.Utils.ThumbnailUtils.getImagePath(remotePath);
                    String thumbRemoteUrl = imgBody.getThumbnailUrl();
                    String thumbnailPath = com.torbero.chat.Utils.ThumbnailUtils.getThumbnailImagePath(thumbRemoteUrl);
                    // Thumbnail and full-size paths come from the remote URLs; the local URL only
                    // decides whether to load at all.
                    loadThumbnail(thumbnailPath, holder.pictureImage, filePath, imgBody.getRemoteUrl(), message);
                }}
            }
            return;
        }

        // till here, sending image messages
        ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
        String filePath = imgBody.getLocalUrl();
        // Sent images: the thumbnail path is derived from the local file and loaded only if that
        // file still exists.
        if (filePath != null && new File(filePath).exists()) {
            loadThumbnail(com.torbero.chat.Utils.ThumbnailUtils.getThumbnailImagePath(filePath),
                    holder.pictureImage, filePath, imgBody.getRemoteUrl(), message);
        }

        // A recycled holder may still carry a timer from an earlier row; cancelling it stops that
        // timer from writing progress into this row.
        if (holder.progressTimer != null) holder.progressTimer.cancel();
        switch (message.status) {
            case SUCCESS:
                if(holder.progressBar!=null&&holder.percentText!=null&&holder.statusIcon!=null){
                holder.progressBar.setVisibility(View.GONE);
                holder.percentText.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);}
                break;
            case FAIL:
                if(holder.progressBar!=null&&holder.percentText!=null&&holder.statusIcon!=null){
                holder.progressBar.setVisibility(View.GONE);
                holder.percentText.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);}
                break;
            case INPROGRESS:
                // Polls the send every 500ms, starting at once, and updates the percentage on the
                // UI thread. It stops on SUCCESS or FAIL, or when the row is bound again. Nothing
                // is updated while any of the three views is null.
                final Timer timer = new Timer();
                holder.progressTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(holder.progressBar!=null&&holder.percentText!=null&&holder.statusIcon!=null){
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    holder.percentText.setVisibility(View.VISIBLE);
                                holder.percentText.setText(message.progress + "%");
                                if (message.status == EMMessage.Status.SUCCESS) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.percentText.setVisibility(View.GONE);
                                    timer.cancel();
                                } else if (message.status == EMMessage.Status.FAIL) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.percentText.setVisibility(View.GONE);
                                    holder.statusIcon.setVisibility(View.VISIBLE);
                                    ToastUtil.makeText(activity,
                                                    activity.getString(R.string.send_fail)
                                                            + activity.getString(R.string.connect_failuer_toast)
                                            , Toast.LENGTH_SHORT).show();
                                    timer.cancel();
                                }}
                            }
                        });
                    }
                }, 0, 500);

                break;
            default:
                // Not yet sent: start the upload, which shows its own progress.
                sendImageMessage(message, holder);
        }
    }

    /**
     * 语音消息
     * 
     * @param message
     * @param holder
     * @param position
     * @param convertView
     */
    private void bindVoiceMessage(EMMessage message, final ViewHolder holder, final int position,
            View convertView,int sex) {

        // Voice rows get the sex-based bubble behind the play button. A tap plays through
        // VoiceClickListener, and a long press opens the context menu with request code
        // MENU_ACTION_MENU and type VOICE.
        VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
        if(holder.pictureImage!=null){
            holder.pictureImage.setBackgroundResource(AppConstants.MESSAGE_BG_FRAMES[sex]);
        // Tap plays through VoiceClickListener. Long press opens the context menu with request
        // code MENU_ACTION_MENU and type VOICE.
        holder.pictureImage.setOnClickListener(new VoiceClickListener(message, holder.pictureImage,
                holder.unreadVoice, this, activity,chatId));
        holder.pictureImage.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                chatActivity.startActivityForResult(
                        (new Intent(activity, ContextMenu.class)).putExtra("position", position)
                                .putExtra("type", EMMessage.Type.VOICE.ordinal()),
                        GroupChat.MENU_ACTION_MENU);
                return true;
            }
        });
    }
        // The length is shown followed by a double-quote mark; a length of 7 becomes 7".
        if(holder.percentText!=null)holder.percentText.setText(voiceBody.getLength() + "\"");

        // Received voice: the unread dot follows isAcked. While downloading, a callback hides the
        // progress and rebinds on success, or only hides it on error; progress updates are
        // ignored.
        if (message.direct == EMMessage.Direct.RECEIVE) {
            if(holder.unreadVoice!=null){
            if (message.isAcked) {
                holder.unreadVoice.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadVoice.setVisibility(View.VISIBLE);
            }}

            if (message.status == EMMessage.Status.INPROGRESS) {
                holder.progressBar.setVisibility(View.VISIBLE);
                System.err.println("!!!! back receive");
                ((FileMessageBody) message.getBody()).setDownloadCallback(new EMCallBack() {

                    @Override
                    public void onSuccess() {

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                holder.progressBar.setVisibility(View.INVISIBLE);
                                notifyDataSetChanged();
                            }
                        });


                    }

                    @Override
                    public void onError(int code, String message) {

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                holder.progressBar.setVisibility(View.INVISIBLE);

                            }
                        });

                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                });
            } else {
                if (holder.progressBar != null)
                    holder.progressBar.setVisibility(View.INVISIBLE);
            }

            return;
        }

        // till here, deal with send voice msg
        switch (message.status) {
            case SUCCESS:
                if(holder.progressBar!=null&&holder.statusIcon!=null){
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                }
                break;
            case FAIL:
                if(holder.progressBar!=null&&holder.statusIcon!=null){
                holder.progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);}
                break;
            case INPROGRESS:
                if(holder.progressBar!=null&&holder.statusIcon!=null){
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);}
                break;
            default:
                sendMsgInBackground(message, holder);
        }
    }

    /**
     * Shows progress, then sends. Success and error both end in onSendFinished, which reads the
     * status the SDK left on the message to choose between a failure toast and no toast; progress
     * is ignored.
     */
    public void sendMsgInBackground(final EMMessage message, final ViewHolder holder) {
        if(holder.progressBar!=null&&holder.statusIcon!=null){
        holder.statusIcon.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);}
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            public void onSuccess() {
                onSendFinished(message, holder);
            }

            public void onError(int code, String error) {
                onSendFinished(message, holder);
            }

            public void onProgress(int progress, String status) {
            }
        });
    }

    /**
     * Registers a download callback on an incoming image. Progress updates the percentage and
     * success hides the indicators and rebinds, both on the UI thread; errors leave the indicators
     * as they are.
     */
    private void showImageProgress(final EMMessage message, final ViewHolder holder) {
        System.err.println("!!! show download image progress");
        FileMessageBody msgbody = (FileMessageBody) message.getBody();
        msgbody.setDownloadCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (message.getType() == EMMessage.Type.IMAGE) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.percentText.setVisibility(View.GONE);
                        }

                        notifyDataSetChanged();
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

                            holder.percentText.setText(progress + "%");


                        }
                    });
                }
            }
        });
    }
    /**
     * Finds a sticker file in the package folder whose name, cut at the first '#' and then at the
     * first '.', equals face_id. For example, "12#a.gif" and "12.png" both match face 12. It
     * returns the first match in listFiles order, and null when the folder is missing or face_id
     * is null.
     */
    public String is_have(String packageId,String face_id){
        File file = new File(DongManApplication.sdcardRoot+"/DongMan/emotions/"+packageId);
        if( file.exists() && file.isDirectory() ){
            File [] files = file.listFiles();
            for(File f:files){
                  String [] name=f.getName().split("#");
                String[] temp_name=name[0].split("\\.");
                 if(face_id==null)break;
                if(face_id.equals(temp_name[0]))return f.getName();

            }
        }
        return null;
    }

    /**
     * Uploads an image with a visible percentage starting at 0%. Success hides the indicators,
     * error also shows the failure icon and a toast, and each progress call rewrites the
     * percentage, all on the UI thread. Exceptions while starting are only logged.
     */
    private void sendImageMessage(EMMessage message, final ViewHolder holder) {
        try {
            String to = message.getTo();
            holder.statusIcon.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.percentText.setVisibility(View.VISIBLE);
            holder.percentText.setText("0%");
            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

                @Override
                public void onSuccess() {
                    Log.d(LOG_TAG, "send image message successfully");
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // send success
                            holder.progressBar.setVisibility(View.GONE);
                            holder.percentText.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.percentText.setVisibility(View.GONE);
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            ToastUtil.makeText(activity,
                                            activity.getString(R.string.send_fail)
                                                    + activity.getString(R.string.connect_failuer_toast)
                                    , Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onProgress(final int progress, String status) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            holder.percentText.setText(progress + "%");
                        }
                    });

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after a send ends. Video rows hide the percentage, FAIL shows a toast,
     * and notifyDataSetChanged always runs so the row is rebound with its new status.
     */
    private void onSendFinished(final EMMessage message, final ViewHolder holder) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (message.getType() == EMMessage.Type.VIDEO) {
                    holder.percentText.setVisibility(View.GONE);
                }
                System.out.println("message status : "+message.status);
                if (message.status == EMMessage.Status.SUCCESS){

                }
                else if (message.status == EMMessage.Status.FAIL) {
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.send_fail)
                                    + activity.getString(R.string.connect_failuer_toast),
                            Toast.LENGTH_SHORT).show();
                }

                notifyDataSetChanged();
            }
        });
    }

    /**
     * A thumbnail already in ImageCache is shown at once and made clickable. On a cache miss,
     * ChatImageLoadTask gets the paths, remote URL, chat type, view, activity, message and chatId
     * to load it in the background. Returns true in both cases.
     */
    private boolean loadThumbnail(String thumbernailPath, ImageView iv,
                                  final String localFullSizePath, final String remoteDir,
                                  final EMMessage message) {
        EMLog.d("###", "local = " + localFullSizePath
                + " remote: " + remoteDir);
        Bitmap bitmap = com.torbero.chat.Utils.ImageCache.getInstance().get(thumbernailPath);
        if (bitmap != null && iv != null) {
                iv.setImageBitmap(bitmap);
                iv.setClickable(true);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.err.println("image view on click");

                        // collect all image urls of the conversation and locate the clicked one
                        List<EMMessage> message_list=conversation.getAllMessages();
                        ArrayList<String> image_list=new ArrayList<String>();
                        int index_pic=0;
                        // Collects the remote URLs of image messages that have a body. If the
                        // clicked URL appears more than once, imageIndex ends at its last
                        // occurrence, and if none matches it keeps the previous click's value.
                        // Example: images A, B, A with A clicked gives index 2.
                        for(int i = 0;i<message_list.size();i++){
                            EMMessage listMessage=message_list.get(i);
                            if(listMessage.getType() == EMMessage.Type.IMAGE){
                                ImageMessageBody imgBody = (ImageMessageBody) listMessage.getBody();
                                if(remoteDir!=null&&imgBody!=null){
                                    if(remoteDir.equals(imgBody.getRemoteUrl())){
                                        imageIndex=index_pic;
                                    }
                                    image_list.add(imgBody.getRemoteUrl());
                                    index_pic++;}
                            }
                        }
                        Intent intent = new Intent();
                        intent.setClass(activity, ImgsBrowseActivity_Long.class);
                        intent.putStringArrayListExtra("urls", image_list);
                        intent.putExtra("title", "群图片");
                        intent.putExtra("index", imageIndex);
                        activity.startActivity(intent);

                        // Opening a received one-to-one image sends a read ack once; isAcked is
                        // set only after the SDK call returns.
                        if (message != null && message.direct == EMMessage.Direct.RECEIVE
                                && !message.isAcked&&message.getChatType()!=ChatType.GroupChat) {
                            try {
                                EMChatManager.getInstance().ackMessageRead(message.getFrom(),
                                        message.getMsgId());
                                message.isAcked = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
        } else {
            // Cache miss: ChatImageLoadTask loads the thumbnail in the background.
            new ChatImageLoadTask().execute(thumbernailPath, localFullSizePath,
                    remoteDir, message.getChatType(), iv, activity,
                    message,chatId);
        }
        return true;
    }

    /**
     * Per-row view cache stored as the row's tag. Only the fields for the row's kind are filled,
     * the rest stay null. progressTimer lets a rebind cancel the previous image upload poller.
     */
    public static class ViewHolder {
        ImageView avatarFrame;
        ImageView pictureImage;
        ImageView initialBadge;
        ImageView userHead;
        ImageView statusIcon;
        ImageView unreadVoice;
        TextView ackText;
        TextView extraText1;
        TextView extraText3;
        TextView extraText2;
        TextView plainText;
        TextView extraText4;
        TextView extraText5;
        TextView percentText;
        TextView systemMsg;
        TextView securityTip;
        TextView userIdText;
        TextView headName;
        TextView headLevel;
        TextView attachTitle;
        TextView attachContent;
        ImageView attachImage;
        ProgressBar progressBar;
        RelativeLayout contentLayout;
        LinearLayout leftLayout;
        LinearLayout rightLayout;
        RelativeLayout bubbleLayout;
        MyGifView gifExpression;
        ImageView expressionImage;
        Timer progressTimer;

    }
    /**
     * Downloads a sticker GIF off the UI thread and then plays it in the given view; the target
     * view is fixed when the task is created.
     */
    class GifDownloadTask extends AsyncTask {
        private MyGifView gifView;
        private GifDownloadTask(MyGifView gifview){
            this.gifView=gifview;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return  downloadGif((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showGif((String) o);
        }

        /**
         * Stores the file under the coser cache folder, named by the MD5 of the URL, and downloads
         * only if that file does not exist yet. Offline or with a blank URL, the returned path has
         * no file name, so the read in showGif fails and is only logged.
         */
        protected String downloadGif(String... params) {

            String path_cache="",file_name_md5="";
            if (NetworkUtil.dataConnected(chatActivity.getActivity())) {


                path_cache = FileUtil.getDefaultLocalDir("/DongMan/tempFile/coserCache/");
                try {

                    String gif_url = params[0];
                    if ((gif_url != null && !gif_url.trim().equals(""))) {

                        file_name_md5 = Md5Util.getMD5Str(gif_url);
                        File cache = new File(path_cache + file_name_md5);
                        if (!cache.exists()) {
                            FileUtil.saveImageToLocal(gif_url, cache);
                        }
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return path_cache+file_name_md5;
        }

        /**
         * Reads the cached file through toByteArray3 and hands the bytes to the GIF view. If the
         * read fails, the exception is logged and the view is left unchanged.
         */
        protected void showGif(String result) {
            super.onPostExecute(result);
            try {
                this.gifView.setMovieByteArray(toByteArray3(result));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
