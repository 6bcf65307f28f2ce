/*
 * Lists group-join applications with the applicant, reason, time and Agree/Decline controls, and
 * lets the user accept or refuse each one. getView binds each row from its ApplyMessage and from
 * the "preferences_session_users" cache, keyed by the applicant's chat username; on a cache miss
 * PostUserInfo fetches the applicant and writes the cache. Agreeing marks the message AGREED in
 * InviteMessageDao and asks the app server to add the member. Refusing declines through the chat
 * SDK's group manager on a background thread, then records REFUSED and tells the app server. Both
 * paths update the row's widgets directly, and the context must be an Activity because refusal
 * results come back through runOnUiThread.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.DateUtils;
import com.torbero.chat.activity.ChatActivity;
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

import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.InviteMessageDao;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class InviteMessageAdapter extends BaseAdapter {
    List<ApplyMessage> conversations;
    private Context context;
    private LayoutInflater inflater;
    private SharedPreferences sessionPrefs;
    /**
     * Stores application messages; status changes are written through updateMessage, keyed by the
     * message id.
     */
    private InviteMessageDao dbHelper;
    /**
     * Reassigned by each PostUserInfo callback just before it writes, so callbacks share this
     * field but not a pending edit.
     */
    private SharedPreferences.Editor prefsEditor;

    public InviteMessageAdapter(Context mContext) {

        this.context = mContext;
        dbHelper = new InviteMessageDao(mContext);
        inflater = LayoutInflater.from(mContext);
        sessionPrefs = mContext.getSharedPreferences(
                "preferences_session_users", Context.MODE_PRIVATE);
    }

    public void setData(List<ApplyMessage> conversation_list) {
        this.conversations = conversation_list;
        this.notifyDataSetChanged();
    }

    public List<ApplyMessage> getData() {
        return conversations;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.chatgroup_invite_msg, null);
            holder.avatarImage = (ImageView) convertView
                    .findViewById(R.id.item_image);
            holder.userNameText = (TextView) convertView
                    .findViewById(R.id.user_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.groupNameText = (TextView) convertView
                    .findViewById(R.id.group_name);
            holder.messageText = (TextView) convertView
                    .findViewById(R.id.message);
            holder.agreeButton = (TextView) convertView
                    .findViewById(R.id.agree);
            holder.declineButton = (TextView) convertView
                    .findViewById(R.id.discline);
            holder.initialImage = (ImageView) convertView
                    .findViewById(R.id.initial);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getItem returns null only when no list has been set; the whole bind section below is
        // skipped for a null message.
        final ApplyMessage msg = (ApplyMessage) getItem(position);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = msg.getFrom();
                // The cache is read when the row is tapped, not when it is bound, so an entry that
                // PostUserInfo writes after binding is still used.
                String[] cached = sessionPrefs.getString(username, "").split("######");
                String userUid = cached.length == 5 ? cached[2] : "";
                String nickname = cached.length == 5 ? cached[0] : "";

                Intent intent = new Intent(context, ChatActivity.class);

                // A sender name of any length other than 32 is treated as a group id and opens
                // group chat with chatType 2. A 32-character name goes on to the self check, the
                // login check and the cached-uid check, and nothing happens if no uid is cached.
                if (username.length() != 32) { // 如果是发到群组
                    intent.putExtra("chatType", 2);
                    intent.putExtra("groupId", username);
                    context.startActivity(intent);
                } else if (username.equals(DongManApplication.currentUser.getHx_username())) {
                    Toast.makeText(context, "不能和自己聊天", Toast.LENGTH_SHORT).show();
                } else if ("".equals(DongManApplication.currentUser.getHx_username())) {
                    ToastUtil.makeText(context, "登陆聊天服务器失败，请尝试重新登陆", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(userUid)) {
                    intent.putExtra("userId", username);
                    intent.putExtra("uId", userUid);
                    intent.putExtra("nickname", nickname);
                    context.startActivity(intent);
                }
            }
        });
        if (msg != null) {
            if (TextUtils.isEmpty(msg.getReason())) {
                holder.messageText.setText("未填写入团原因");
            } else {
                holder.messageText.setText(msg.getReason());
            }

            // 显示同意或者拒绝按钮
            if (msg.getStatus() == InviteStatus.BEINVITEED
                    || msg.getStatus() == InviteStatus.BEAPPLYED) {
                // Pending applications get both buttons reset to active, because a recycled row
                // may still carry a settled state. The listeners capture this row's message and
                // holder.
                holder.agreeButton.setText("同意");
                holder.agreeButton.setVisibility(View.VISIBLE);
                holder.agreeButton.setTextColor(context.getResources().getColor(R.color.unapplied_color));
                holder.agreeButton.setEnabled(true);
                holder.declineButton.setText("拒绝");
                holder.declineButton.setVisibility(View.VISIBLE);
                holder.declineButton.setTextColor(context.getResources().getColor(R.color.applied_color));
                holder.declineButton.setEnabled(true);
                holder.agreeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ProgressDialog pd = new ProgressDialog(context);
                        pd.setMessage("正在同意...");
                        pd.setCanceledOnTouchOutside(false);
                        pd.show();

                        // Passes the name currently shown in the row; agreeApplication does not
                        // read it.
                        agreeApplication(pd, msg, holder.agreeButton,
                                holder.declineButton, holder.userNameText
                                        .getText().toString());
                    }


                });
                holder.declineButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        refuseApplication(msg, holder.agreeButton,
                                holder.declineButton, true);
                    }
                });
            } else {
                // Settled applications show only the button for the outcome, disabled. Any other
                // status leaves the buttons as the recycled row had them.
                if (msg.getStatus() == InviteStatus.AGREED) {
                    holder.agreeButton.setVisibility(View.VISIBLE);
                    holder.agreeButton.setText("已同意");
                    holder.declineButton.setVisibility(View.GONE);
                    holder.agreeButton.setTextColor(context.getResources().getColor(R.color.applied_color));
                    holder.agreeButton.setEnabled(false);
                } else if (msg.getStatus() == InviteStatus.REFUSED) {
                    holder.declineButton.setVisibility(View.VISIBLE);
                    holder.declineButton.setText("已拒绝");
                    holder.agreeButton.setVisibility(View.GONE);
                    holder.declineButton.setTextColor(context.getResources().getColor(R.color.applied_color));
                    holder.declineButton.setEnabled(false);
                }
            }
            holder.timeText.setText(DateUtils.getTimestampString(new Date(msg
                    .getTime())));
            String username = msg.getFrom();
            // 缓存格式: 昵称######头像######uid######性别######角标
            String user_details = sessionPrefs.getString(username, "");
            String[] temp = user_details.split("######");
            // PostUserInfo reads this tag to tell whether its response still belongs to this row.
            holder.avatarImage.setTag(username);
            if (temp.length == 5) {
                String nickname = temp[0];
                String icon = temp[1];
                String uid = temp[2];
                final String to_uid = uid;
                String superscript = temp[4];
                // "1" is the cache's no-badge marker; any other value is loaded as the badge image
                // URI.
                if (superscript.equals("1")) {
                    holder.initialImage.setVisibility(View.GONE);
                } else {
                    holder.initialImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(superscript, holder.initialImage);
                }
                // The gender field indexes AppConstants.GENDER_AVATARS for the avatar background.
                // A non-numeric value throws NumberFormatException, and an index outside the array
                // throws when it is read.
                int sex = Integer.parseInt(temp[3]);
                ImageLoader.getInstance().displayImage(icon, holder.avatarImage);
                holder.avatarImage.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);
                holder.userNameText.setText(nickname);
                holder.groupNameText.setText("申请加入" + msg.getGroupName());
                // Tapping the avatar opens PersonalActivity with flag 1 and the applicant's uid
                // from the cache.
                holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent();
                        intent.putExtra("flag", 1);
                        intent.putExtra("uid", to_uid);
                        intent.setClass(context, PersonalActivity.class);
                        context.startActivity(intent);
                    }
                });
            } else {
                // Clears the avatar, name, badge and avatar listener so a recycled row shows
                // nothing from the previous applicant while the fetch runs.
                holder.avatarImage.setImageResource(R.drawable.item_default);
                holder.avatarImage.setOnClickListener(null);
                holder.userNameText.setText("");
                holder.groupNameText.setText("申请加入" + msg.getGroupName());
                holder.initialImage.setVisibility(View.GONE);
                PostUserInfo(username, holder.avatarImage, holder.userNameText,
                        holder.groupNameText, msg.getGroupName(), holder.initialImage);
            }
        }
        return convertView;
    }

    private final class ViewHolder {
        private ImageView avatarImage;
        private TextView userNameText;
        private TextView timeText;
        private TextView groupNameText;
        private TextView messageText;
        private TextView agreeButton;
        private TextView declineButton;
        private ImageView initialImage;
    }

    @Override
    public int getCount() {
        return conversations == null ? 0 : conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations == null ? null : conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sends no request when there is no data connection. It queries GROUP_USER_BY_HX_API_URL with
     * the chat username and expects a JSON array of user objects.
     */
    public void PostUserInfo(final String temp, final ImageView image,
                             final TextView user_name, final TextView group_name,
                             final String groupName, final ImageView initial) {

        if (NetworkUtil.dataConnected(context)) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(AppConstants2.GROUP_USER_BY_HX_API_URL
                    + "&hx_username=" + temp, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    Object tag = image.getTag();
                    // The response is applied when the tag is unset or still equals this username;
                    // if the row now shows another applicant, the response is dropped and nothing
                    // is cached.
                    if (tag != null && !temp.equals(tag)) {
                        return;
                    }
                    try {
                        JSONArray json_arr = new JSONArray(arg0);
                        for (int i = 0; i < json_arr.length(); i++) {
                            final JSONObject json = json_arr.getJSONObject(i);
                            image.setImageResource(R.drawable.item_default);
                            ImageLoader.getInstance().displayImage(json.getString("head_pic"), image);
                            // The server's "sex" value must be a valid index into GENDER_AVATARS,
                            // the same rule getView applies to the cached field.
                            image.setBackgroundResource(AppConstants.GENDER_AVATARS[json.getInt("sex")]);
                            user_name.setText(json.getString("nickname"));
                            final String to_uid = json.getString("id");
                            group_name.setText("申请加入" + groupName);
                            String temp_script = "";
                            if (!json.optString("superscript").equals("")) {
                                initial.setVisibility(View.VISIBLE);
                                temp_script = json.getString("superscript");
                                ImageLoader.getInstance().displayImage(temp_script, initial);
                            } else {
                                // Storing "1" keeps the fifth field non-empty. String.split drops
                                // trailing empty strings, so an empty badge would leave four parts
                                // and force a refetch on every bind.
                                temp_script = "1";
                                initial.setVisibility(View.GONE);
                            }
                            prefsEditor = sessionPrefs.edit();
                            prefsEditor.putString(temp,
                                    json.getString("nickname") + "######"
                                            + json.getString("head_pic")
                                            + "######" + json.getString("id")
                                            + "######" + json.getInt("sex")
                                            + "######" + temp_script);
                            prefsEditor.commit();
                            // The avatar gets its profile link only here, because the uid is known
                            // only after the fetch.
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
    }

    /**
     * Declines the application on a worker thread and applies the result on the UI thread.
     * show_toast also controls post_decline: when it is false, only the SDK decline and the local
     * status update happen.
     */
    private void refuseApplication(final ApplyMessage msg,
                                   final TextView agree, final TextView discline,
                                   final boolean show_toast) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("正在拒绝...");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Makes sure the group is known to the local group manager; if it is missing,
                    // it is fetched from the server and stored locally before the decline call.
                    EMGroup group = EMGroupManager.getInstance().getGroup(
                            msg.getGroupId());
                    if (group == null) {
                        group = EMGroupManager.getInstance().getGroupFromServer(
                                msg.getGroupId());
                        EMGroupManager.getInstance().createOrUpdateLocalGroup(
                                group);
                    }
                    // The third argument is the reason text sent to the applicant, naming the
                    // group.
                    EMGroupManager.getInstance().declineApplication(
                            msg.getFrom(),
                            msg.getGroupId(),
                            "婉言谢绝了您加入" + msg.getGroupName() + "的入团申请~");
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            discline.setText("已拒绝");
                            msg.setStatus(InviteStatus.REFUSED);
                            ContentValues values = new ContentValues();
                            // Status is stored as the enum ordinal, so reordering the InviteStatus
                            // constants would change the meaning of rows already stored.
                            values.put("status", msg.getStatus().ordinal());
                            dbHelper.updateMessage(msg.getId(), values);
                            agree.setVisibility(View.GONE);
                            discline.setEnabled(false);
                            if (show_toast) {
                                ToastUtil.makeText(context, "拒绝成功! ",
                                        Toast.LENGTH_LONG).show();
                                post_decline(msg.getGroupId(), msg.getFrom());
                            }
                        }
                    });
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            ToastUtil.makeText(context, "拒绝失败: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();

    }

    private String nickname = "", userUid;

    /**
     * Makes no chat SDK call. The status is set to AGREED locally and in the database before the
     * server request is sent, and post_add returns at once, so the row shows agreed whatever the
     * server later answers. The catch covers only exceptions thrown in this method, and it shows a
     * fixed message saying the group was dissolved.
     */
    private void agreeApplication(ProgressDialog pd, final ApplyMessage msg,
                                  TextView agree, TextView discline, String nickname) {


        try {
            msg.setStatus(InviteStatus.AGREED);
            ContentValues values = new ContentValues();
            values.put("status", msg.getStatus().ordinal());
            dbHelper.updateMessage(msg.getId(), values);
            agree.setText("已同意");
            discline.setVisibility(View.GONE);
            agree.setTextColor(context.getResources().getColor(R.color.applied_color));
            agree.setEnabled(false);
            post_add(msg.getGroupId(), msg.getFrom());
            pd.dismiss();
        } catch (Exception e) {
            pd.dismiss();
            ToastUtil.makeText(context, "同意失败: 此团已被团长大人解散",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void sendMsgInBackground(EMMessage message) {
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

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

    /**
     * GETs ADD_MEMBER_API_URL with realAdd=1, the applicant's chat username and the group id, then
     * shows the response's "msg" field as a toast. A response that does not parse only logs a
     * stack trace.
     */
    public void post_add(String groupId, String fromUid) {
        try {
            String url = AppConstants2.ADD_MEMBER_API_URL
                    + "&realAdd=1&hx_uid=" + fromUid
                    + "&hx_group=" + groupId;
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        JSONObject json = new JSONObject(arg0);
                        ToastUtil.makeText(context, json.getString("msg"),
                                500).show();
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
     * Same flow as post_add against REFUSE_API_URL, without realAdd; called only from a refusal
     * made with show_toast set.
     */
    public void post_decline(String groupId, String fromUid) {
        try {
            String url = AppConstants2.REFUSE_API_URL
                    + "&hx_uid=" + fromUid + "&hx_group=" + groupId;
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        JSONObject json = new JSONObject(arg0);
                        ToastUtil.makeText(context, json.getString("msg"),
                                500).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
