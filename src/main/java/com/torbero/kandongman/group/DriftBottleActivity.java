/*
 * Shows one drift bottle for a group and lets the user act on it through one of three GET
 * requests. onCreate takes the group id, mode flag, image URL and title from the launching intent
 * or from saved state. It then wires the invitation, message and discard buttons and picks the
 * visible panels from the mode flag. Each button shows the shared loading dialog before its
 * request starts, and each response handler dismisses it and toasts the server's msg. Every
 * handler closes the screen when flag is 1. The remaining bottle count lives in private
 * preferences and is written back only after a successful invitation.
 */
package com.torbero.kandongman.group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;
import com.sina.weibo.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 漂流瓶：发送邀请、加入对方的群或者丢弃漂流瓶
 */
public class DriftBottleActivity extends BaseActivity {

    private RelativeLayout layoutInvitation;// 发送邀请的layout
    private LinearLayout layoutSend;// 给动漫群发送消息
    private RelativeLayout layoutMessage;// 发送消息的layout
    private LinearLayout layoutInvitationList;// 操作邀请动漫群
    private RelativeLayout layoutThrowBottle;// 丢弃漂流瓶的layout
    private LinearLayout layoutSupport;// 给动漫群点赞layout
    private ImageView groupImage;// 群的头像
    private TextView groupName;// 群的名字
    private String imageUrl;// 群的头像
    private String videoTitle;
    private LoadingDialog loadingDialog;
    /**
     * Read once in onCreate and never changed afterwards. A successful invitation stores this
     * value minus one and then closes the screen, so the next launch reads the lowered count.
     */
    private int bottleNumber;// 这个用户剩余的瓶子数目
    private SharedPreferences preferences;
    // 为1时显示发送消息的view，否则显示发送邀请的view
    private int fromType = 0;
    /**
     * Sent as the "group" parameter by send_invitation and send_message, and as "id" by
     * throw_bottle.
     */
    private String groupId;// 群的ＩＤ

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drift_bottle);
        preferences = getSharedPreferences("preferences_bottle_num",
                Context.MODE_PRIVATE);
        // With no stored key the count defaults to 0, so the invitation button only shows the
        // limit toast until a positive value has been stored.
        bottleNumber = preferences.getInt("bottle_number", 0);
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        // On first launch the four values come from the intent extras. After recreation they come
        // from the bundle that onSaveInstanceState fills under the same keys, so those keys must
        // stay identical in both places.
        if (savedInstanceState == null) {
            groupId = getIntent().getStringExtra("our_group_id");
            fromType = getIntent().getIntExtra("from", 0);
            imageUrl = getIntent().getStringExtra("url");
            videoTitle = getIntent().getStringExtra("vtitle");
        } else {
            groupId = savedInstanceState.getString("our_group_id");
            fromType = savedInstanceState.getInt("from", 0);
            imageUrl = savedInstanceState.getString("url");
            videoTitle = savedInstanceState.getString("vtitle");
        }

        findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layoutInvitation = (RelativeLayout) findViewById(R.id.send_invitation);
        layoutSend = (LinearLayout) findViewById(R.id.ll_send);// 给动漫群发送消息
        layoutMessage = (RelativeLayout) findViewById(R.id.send_message);
        layoutThrowBottle = (RelativeLayout) findViewById(R.id.throw_bottle);
        layoutSupport = (LinearLayout) findViewById(R.id.ll_support);// 给动漫群点赞
        layoutInvitationList = (LinearLayout) findViewById(R.id.ll_invitation);
        groupImage = (ImageView) findViewById(R.id.iv_group);
        groupName = (TextView) findViewById(R.id.tv_name_group);


        layoutInvitation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {// 发送邀请
                // A count of 0 or below stops the request entirely. The toast mentions a daily
                // limit, but nothing in this class refills or resets the count.
                if (bottleNumber <= 0) {
                    ToastUtil.makeText(DriftBottleActivity.this,"一天只能发送5个漂流瓶",Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The dialog is shown before the request starts, and each success or failure
                    // handler dismisses it.
                    loadingDialog.show();
                    send_invitation();
                }
            }
        });
        layoutMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                send_message();
            }
        });
        layoutThrowBottle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {// 丢弃这个消息
                loadingDialog.show();
                throw_bottle();
            }
        });

        // Mode 1 shows the send and support panels and fills the group image and caption, while
        // hiding both invitation panels. Any other mode does the reverse and leaves the image and
        // caption unset. The message and discard layouts keep whatever visibility the layout file
        // gives them in both modes.
        if (fromType == 1) {// 动漫群进入

            layoutSend.setVisibility(View.VISIBLE);
            layoutSupport.setVisibility(View.VISIBLE);
            layoutInvitationList.setVisibility(View.GONE);
            layoutInvitation.setVisibility(View.GONE);

            ImageLoader.getInstance().displayImage(imageUrl,
                    groupImage);
            // Builds the caption from three colored font spans, with the video title in the orange
            // middle span between fixed grey text.
            groupName.setText(Html
                    .fromHtml("<font size=\"2\" color=\"#555555\">"
                            + "来自" + "</font>"
                            + "<font size=\"2\" color=\"#ff7900\">"
                            + videoTitle
                            + "</font>"
                            + "<font size=\"2\" color=\"#555555\">"
                            + "的召唤;未知的小伙伴，准备好和我们一起 搭讪，聊天，看动漫吗？我们期待您的加入！"
                            + "</font>"));
        } else {
            layoutSend.setVisibility(View.GONE);
            layoutSupport.setVisibility(View.GONE);

            layoutInvitationList.setVisibility(View.VISIBLE);
            layoutInvitation.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same four keys that onCreate reads back when savedInstanceState is not null.
        outState.putString("our_group_id", groupId);
        outState.putInt("from", fromType);
        outState.putString("url", imageUrl);
        outState.putString("vtitle", videoTitle);
    }

    /**
     * 发送邀请
     */
    public void send_invitation() {
        // Asks the add-floater endpoint to send an invitation for groupId. The reply is JSON whose
        // flag and msg decide the outcome.
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("group",groupId);
        asyncHttp.get(AppConstants2.ADD_FLOATER_API_URL, params,
                new TextResponseHandler() {

                    @Override
                    public void onSuccess(String arg0) {
                        super.onSuccess(arg0);
                        // Dismissed before parsing, so the dialog also closes when the body is not
                        // valid JSON; that case is only logged in the catch.
                        loadingDialog.dismiss();
                        try {
                            JSONObject json_obj = new JSONObject(arg0);
                            int flag = json_obj.optInt("flag");
                            // Flag 1 stores the count read at onCreate minus one, then closes the
                            // screen. For example, a stored 3 becomes 2. Any other flag only
                            // toasts msg, leaves the count unchanged and keeps the screen open.
                            if (flag == 1) {

                                ToastUtil.makeText(DriftBottleActivity.this,
                                        json_obj.optString("msg"),
                                        Toast.LENGTH_LONG).show();
                                preferences.edit()
                                        .putInt("bottle_number",
                                                bottleNumber - 1).commit();

                                finish();

                            } else {
                                ToastUtil.makeText(DriftBottleActivity.this,
                                        json_obj.optString("msg"),
                                        Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }

                    // On a network failure only a generic toast is shown; the stored bottle count
                    // is not touched.
                    public void onFailure(Throwable error, String content) {
                        loadingDialog.dismiss();
                        ToastUtil.makeText(DriftBottleActivity.this, "网络请求失败",
                                Toast.LENGTH_LONG).show();
                    }

                });
    }

    /**
     *
     * 扔掉这个漂流瓶
     */
    public void throw_bottle() {
        // Discards the bottle by sending groupId under the key "id" to the delete-system-message
        // endpoint.
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", groupId);
        asyncHttp.get(AppConstants2.DEL_SYSMSG_API_URL, params,
                new TextResponseHandler() {

                    @Override
                    public void onSuccess(String arg0) {
                        super.onSuccess(arg0);
                        try {
                            // Dismissing first inside the try closes the dialog even when parsing
                            // then fails.
                            loadingDialog.dismiss();
                            JSONObject json_obj = new JSONObject(arg0);
                            int flag = json_obj.optInt("flag");
                            // Flag 1 toasts msg and closes the screen; any other flag toasts msg
                            // and stays.
                            if (flag == 1) {

                                ToastUtil.makeText(DriftBottleActivity.this,
                                        json_obj.optString("msg"),
                                        Toast.LENGTH_LONG).show();

                                finish();

                            } else {
                                ToastUtil.makeText(DriftBottleActivity.this,
                                        json_obj.optString("msg"),
                                        Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }

                    public void onFailure(Throwable error, String content) {
                        loadingDialog.dismiss();
                        ToastUtil.makeText(DriftBottleActivity.this, "网络请求失败",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 发送消息
     */
    public void send_message() {
        // Asks to join the group with realAdd=1 and the current user's uid.
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("realAdd","1");
        // Requires a logged-in currentUser, because getUid is called on it directly.
        params.put("uid", DongManApplication.currentUser.getUid());
        params.put("group",groupId);

        // Logs a hand-built query string that mirrors the three parameters; the request itself is
        // built from params, not from this string.
        LogUtil.e("请求加入",AppConstants2.ADD_MEMBER_API_URL+"&uid="+DongManApplication.currentUser.getUid()+"&realAdd=1"+"&group="+groupId);
        asyncHttp.get(AppConstants2.ADD_MEMBER_API_URL, params,
                new TextResponseHandler() {

                    @Override
                    public void onSuccess(String arg0) {
                        super.onSuccess(arg0);
                        try {
                            loadingDialog.dismiss();
                            JSONObject json_obj = new JSONObject(arg0);

                            int flag = json_obj.optInt("flag");
                            // Flag 1 means the join went through: toast, close, and return before
                            // the pass check.
                            if (flag == 1) {
                                ToastUtil.makeText(DriftBottleActivity.this,
                                        json_obj.optString("msg"),
                                        Toast.LENGTH_LONG).show();

                                finish();
                                return;
                            }

                            // For any other flag, pass decides the branch. If pass is true, only
                            // msg is toasted. If pass is false or missing (optBoolean yields
                            // false), the group detail screen opens for groupId with
                            // from_group_fragment set, and this screen stays open underneath.
                            if (json_obj.optBoolean("pass")) {

                                ToastUtil.makeText(DriftBottleActivity.this,
                                        json_obj.optString("msg"),
                                        Toast.LENGTH_LONG).show();

                            } else {
                                Intent intent = new Intent(
                                        DriftBottleActivity.this,
                                        GroupDetailNotIn.class);
                                intent.putExtra("from_group_fragment", true);
                                intent.putExtra("our_group_id", groupId);

                                startActivity(intent);

                            }

                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }

                    public void onFailure(Throwable error, String content) {
                        loadingDialog.dismiss();
                        ToastUtil.makeText(DriftBottleActivity.this, "网络请求失败",
                                Toast.LENGTH_LONG).show();
                    }

                });
    }
}
