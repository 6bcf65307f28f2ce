/*
 * Offers several ways to invite people into a group: in-app friends, a drift-bottle screen, WeChat
 * chat, WeChat timeline, QQ, and a separate share screen that receives a ShareInfo. The group, the
 * owner flag and the group id arrive as intent extras and are written back into the saved instance
 * state, so a recreated activity reads them from there instead. A per-day bottle counter lives in
 * SharedPreferences; onCreate resets it to 5 on the first visit of a new day, and onActivityResult
 * rereads it when the drift-bottle screen returns. The two WeChat paths download and shrink the
 * group icon on a background thread, then send the request from the UI thread.
 */
package com.torbero.kandongman.group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.ShareInfo;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.ShareResponseActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.Md5Util;
import unnamed.ToastUtil;

public class InvitationMembersActivity extends BaseActivity {
    /**
     * Assigned in onCreate and used as the Context for analytics events and for starting the other
     * invite screens.
     */
    private Context context = null;
    /**
     * Private preferences file that holds the last reset day under "new_dates" and the remaining
     * count under "bottle_number".
     */
    private SharedPreferences preferences;
    private LinearLayout dmLayout, driftLayout, wxLayout, qqLayout, friendsLayout, sinaLayout;
    private ImageView backButton;
    private TextView bottleNumText;
    /**
     * Every button press dereferences this in onClick, including the back button, so it must be
     * present in the intent or the saved state.
     */
    private GroupInfo shareGroup; // 用来分享的群

    /**
     * Created on the first QQ share and reused for later ones.
     */
    private Tencent tencent;
    /**
     * Created and registered by whichever WeChat share runs first, then shared by both WeChat
     * paths.
     */
    private IWXAPI wxApi;
    /**
     * When false, the drift-bottle entry is hidden in onCreate, so only owners can reach
     * DriftBottleActivity from here.
     */
    private boolean isOwner = false;
    private int bottleNumber = 0;
    private String groupId = ""; // 群号

    /**
     * Target thumbnail width in pixels; scaleBitmap keeps the aspect ratio, so a 600x400 icon
     * becomes 150x100.
     */
    private final static int thumbSize = 150;
    /**
     * Tags the drift-bottle request so onActivityResult knows when to refresh the bottle label.
     */
    private final static int driftRequestCode = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        // A null bundle means a fresh start, so the values come from the launching intent;
        // otherwise they come from what onSaveInstanceState stored under the same keys.
        if (null == savedInstanceState) {
            shareGroup = (GroupInfo) getIntent().getSerializableExtra("share_group");
            isOwner = getIntent().getBooleanExtra("is_owner", false);
            groupId = getIntent().getStringExtra("our_group_id");
        } else {
            shareGroup = (GroupInfo) savedInstanceState.getSerializable("share_group");
            isOwner = savedInstanceState.getBoolean("is_owner", false);
            groupId = savedInstanceState.getString("our_group_id");
        }

        preferences = getSharedPreferences("preferences_bottle_num", MODE_PRIVATE);
        // The stored day is compared as a string with today's formatted date, so any difference,
        // not only a later day, triggers the reset below.
        String last_day = preferences.getString("new_dates", "");
        String today = Md5Util.getDateFormat(new Date());
        //每天第一次进入时重置漂流瓶数量
        if (!today.equals(last_day)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("new_dates", today);
            // The daily allowance is fixed at 5 and replaces whatever count was left from an
            // earlier day.
            editor.putInt("bottle_number", 5);
            // commit writes synchronously, so the read just below already sees the reset value.
            editor.commit();
        }
        // The default 0 only applies if the key was never written.
        bottleNumber = preferences.getInt("bottle_number", 0);

        context = InvitationMembersActivity.this;
        dmLayout = (LinearLayout) findViewById(R.id.layout_dm);
        driftLayout = (LinearLayout) findViewById(R.id.layout_drift);
        wxLayout = (LinearLayout) findViewById(R.id.layout_wx);
        qqLayout = (LinearLayout) findViewById(R.id.layout_qq);
        friendsLayout = (LinearLayout) findViewById(R.id.layout_friends);
        sinaLayout = (LinearLayout) findViewById(R.id.layout_sina);
        backButton = (ImageView) findViewById(R.id.bt_back);
        bottleNumText = (TextView) findViewById(R.id.bottle_num);
        bottleNumText.setText("漂流瓶 (" + "还有" + bottleNumber + "个)");
        dmLayout.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        driftLayout.setOnClickListener(clickListener);
        wxLayout.setOnClickListener(clickListener);
        qqLayout.setOnClickListener(clickListener);
        friendsLayout.setOnClickListener(clickListener);
        sinaLayout.setOnClickListener(clickListener);

        // Non-owners lose the drift-bottle entry, but its click case stays in the listener.
        if (!isOwner)
            driftLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("share_group", shareGroup);
        outState.putBoolean("is_owner", isOwner);
        outState.putString("our_group_id", groupId);
    }

    /**
     * A single listener serves all seven views, switching on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The first summary quotes the names and is used for WeChat and QQ; the second marks
            // them with # and is only used inside the ShareInfo summary.
            String share_summary1 = "我在“猫团动漫”创建了“" + shareGroup.getName() + "”小伙伴们来一起愉快的抱团聊天吧~";
            String share_summary2 = "我在#猫团动漫#创建了#" + shareGroup.getName() + "#小伙伴们来一起愉快的抱团聊天吧~";
            // The landing page is chosen by the group's own id from shareGroup, not by the groupId
            // extra.
            String share_url = "http://comic.example/?m=Share&a=groupShare&id=" + shareGroup.getGroup_id();
            Intent intent = new Intent();
            switch (view.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
                case R.id.layout_dm: // 动漫群好友
                    // Every branch except back records an analytics event with count 1 before
                    // acting.
                    StatService.onEvent(context, "count_of_invite_from_kdm", "V邀请猫团动漫好友", 1);
                    intent.setClass(context, InviteKdmpActivity.class);
                    // Passes the same two extras that InviteKdmpActivity reads in its own
                    // onCreate.
                    intent.putExtra("our_group_id", groupId);
                    intent.putExtra("is_owner", isOwner);
                    startActivity(intent);
                    break;
                case R.id.layout_drift: // 漂流瓶
                    StatService.onEvent(context, "count_of_invite_from_drift", "V邀请漂流瓶", 1);
                    intent.setClass(context, DriftBottleActivity.class);
                    intent.putExtra("our_group_id", groupId); // 群号
                    // Started for a result so that onActivityResult rereads the bottle count when
                    // this screen closes.
                    startActivityForResult(intent, driftRequestCode);
                    break;
                case R.id.layout_wx: // 微信朋友
                    StatService.onEvent(context, "count_of_invite_from_wx", "V邀请微信", 1);
                    shareToWeixin("猫团动漫", share_summary1, shareGroup.getIcon(), share_url);
                    break;
                case R.id.layout_qq: // QQ
                    StatService.onEvent(context, "count_of_invite_from_qq", "V邀请QQ", 1);
                    shareToQq("猫团动漫", share_summary1, shareGroup.getIcon(), share_url);
                    break;
                case R.id.layout_friends: // 朋友圈
                    StatService.onEvent(context, "count_of_invite_from_wx_friends", "V邀请微信朋友圈", 1);
                    shareToTimeline("猫团动漫", share_summary1, shareGroup.getIcon(), share_url);
                    break;
                case R.id.layout_sina: // 新浪微博
                    StatService.onEvent(context, "count_of_invite_from_wb", "V邀请微博", 1);
                    // This branch shares nothing directly; it packs title, summary, thumbnail url
                    // and landing url into a ShareInfo and hands it to ShareResponseActivity under
                    // the "share" extra.
                    ShareInfo share = new ShareInfo();
                    share.setTitle(shareGroup.getName());
                    share.setSummary("我在#猫团动漫#看####" + share_summary2 + "http://www.studio.example");
                    share.setImg_thumb_url(shareGroup.getIcon());
                    share.setRedirect_url(share_url);
                    intent.putExtra("share", share);
                    intent.setClass(InvitationMembersActivity.this, ShareResponseActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Shows a toast for each outcome of a QQ share; type 0 selects the friend wording and any
     * other value the QQ Zone wording, and shareToQq only ever passes 0.
     */
    public class QqShareListener implements IUiListener {
        Context context;
        int type;
        /**
         * Stores the last toast text; it is rebuilt on every callback.
         */
        String message;

        public QqShareListener(Context context, int type) {
            super();
            this.context = context;
            this.type = type;
        }

        @Override
        public void onCancel() {
            message = type == 0 ? "取消分享到QQ好友" : "取消分享到QQ空间";
            ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object arg0) {
            message = type == 0 ? "成功分享到QQ好友" : "成功分享到QQ空间";
            ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError error) {
            // The SDK's error text is appended after a line break; type does not affect this
            // message.
            ToastUtil.makeText(context, "分享失败，\n" + error.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    // 分享到微信朋友圈
    private void shareToTimeline(String title, String summary, final String img_thumb_url, String redirect_url) {
        // The API object is created and registered once per activity instance; shareToWeixin uses
        // the same check, so the order of the two calls does not matter.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
            wxApi.registerApp("YOUR_WX_APP_ID");
        }

        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = redirect_url;
        // Final so the anonymous task below can fill in the thumbnail after the download finishes.
        final WXMediaMessage mediaMsg = new WXMediaMessage(webpageObj);
        mediaMsg.title = title;
        mediaMsg.description = summary;
        // doInBackground runs the blocking image load off the UI thread, and onPostExecute hands
        // its result to sendMessage on the UI thread.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadThumb(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                sendMessage((Bitmap) result);
            }

            protected Bitmap loadThumb(Object... params) {
                // loadImageSync blocks until the image is loaded; if it returns null, scaling is
                // skipped and null is passed on as the thumbnail.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(img_thumb_url);
                if (bitmap != null) {
                    bitmap = scaleBitmap(bitmap, thumbSize);
                }
                return bitmap;
            }

            protected void sendMessage(Bitmap result) {
                mediaMsg.setThumbImage(result);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Setting the scene to the timeline is the only difference from shareToWeixin,
                // which leaves the scene at its default value.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                // The current time in milliseconds serves as the transaction id that tells
                // requests apart.
                req.transaction = "" + System.currentTimeMillis();
                req.message = mediaMsg;
                wxApi.sendReq(req);
            }
        }.execute();
    }

    // 分享到微信
    private void shareToWeixin(String title, String summary, final String img_thumb_url, String redirect_url) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
            wxApi.registerApp("YOUR_WX_APP_ID");
        }

        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = redirect_url;
        final WXMediaMessage mediaMsg = new WXMediaMessage(webpageObj);
        mediaMsg.title = title;
        mediaMsg.description = summary;
        // Same background load and UI-thread send as in shareToTimeline.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadThumb(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                sendMessage((Bitmap) result);
            }

            protected Bitmap loadThumb(Object... params) {
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(img_thumb_url);
                if (bitmap != null) {
                    bitmap = scaleBitmap(bitmap, thumbSize);
                }
                return bitmap;
            }

            protected void sendMessage(Bitmap result) {
                mediaMsg.setThumbImage(result);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // No scene is set here, so the request goes out with the Req default scene.
                req.transaction = "" + System.currentTimeMillis();
                req.message = mediaMsg;
                wxApi.sendReq(req);
            }
        }.execute();
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value 100 has no effect. When
     * needRecycle is true the source bitmap is recycled and must not be used afterwards. A
     * failure on close is only logged, because the bytes were already copied out.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] bytes = output.toByteArray();
        try {
            output.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    // 分享到qq
    private void shareToQq(String title, String summary, String img_url, String redirect_url) {
        // Created on the first QQ share and kept for the life of the activity.
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("targetUrl", redirect_url);
        params.putString("summary", summary);
        // The image key is only added when a url exists; title, target url and summary are always
        // sent.
        if (img_url != null) {
            params.putString("imageUrl", img_url);
        }
        // The listener is built with type 0, so its toasts use the QQ friend wording.
        tencent.shareToQQ(this, params, new QqShareListener(this, 0));
    }

    /**
     * 按新的宽度等比缩放图片
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int thumb_width) {
        float org_width = bitmap.getWidth();
        // One factor is derived from the width and applied to both axes; a 300x450 icon with
        // thumb_width 150 gives 0.5 and a 150x225 result.
        float scale = thumb_width * 1.0f / org_width;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); //长和宽放大缩小的比例
        // The whole source area is copied through the matrix with filtering on, which smooths the
        // downscaled pixels.
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return newbmp;
    }

    /**
     * 缩放图片
     *
     * @param scale 缩放的比率
     */
    public static Bitmap zoomBitmap(Bitmap org, float scale) {
        int w = org.getWidth();
        int h = org.getHeight();
        Matrix matrix = new Matrix();
        // Unlike scaleBitmap, the caller supplies the factor directly, so 0.5 halves both sides of
        // any bitmap.
        matrix.postScale(scale, scale); //长和宽放大缩小的比例
        Bitmap newbmp = Bitmap.createBitmap(org, 0, 0, w, h, matrix, true);
        return newbmp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; the count is reread from preferences however the
        // drift-bottle screen ended.
        if (requestCode == driftRequestCode) {
            bottleNumber = preferences.getInt("bottle_number", 0);
            bottleNumText.setText("漂流瓶(" + "还有" + bottleNumber + "个)");
        }
    }

}
