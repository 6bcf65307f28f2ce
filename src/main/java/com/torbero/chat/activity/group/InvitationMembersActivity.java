/*
 * Shows the ways to invite people into a group and sends the invitation through the one the user
 * taps. onCreate reads the group and the owner flag from the launching intent. It also resets a
 * once-a-day drift-bottle allowance kept in SharedPreferences, then sends every tap to one
 * listener that switches on the view id. Two of the targets are other activities; the drift-bottle
 * screen is started for a result so that onActivityResult can re-read the remaining count. The
 * WeChat shares load and shrink the group icon on a background thread before sending, and the QQ
 * share goes through the Tencent SDK with a listener that shows the outcome as a toast.
 */
package com.torbero.chat.activity.group;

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
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.ShareResponseActivity;
import com.qualelio.entity.GroupEntity;
import com.qualelio.entity.ShareContent;
import com.qualelio.view.ToastUtil;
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

import unnamed.DateUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InvitationMembersActivity extends BaseActivity  {

    private LinearLayout layoutDm, layoutDrift,layoutWx, layoutQq, layoutFriends, layoutSina;
    private ImageView btBack;
    private Context context = null;
    /**
     * Read from the "is_owner" extra at the end of onCreate; it hides the drift-bottle entry for
     * non-owners and is passed on to InviteKdmpActivity.
     */
    private boolean isOwner = false;  //看自己是不是群主
    private TextView bottleNumText;
    /**
     * In-memory copy of the "bottle_number" preference, used only for the label; onActivityResult
     * reloads it from preferences.
     */
    private int bottleNumber =0;
    /**
     * Target thumbnail width in pixels; createThumbBitmap scales the height by the same factor, so
     * the aspect ratio is kept.
     */
    private static final int thumbSize = 150;
    /**
     * Created and registered on the first WeChat share, then reused by both WeChat methods.
     */
    private IWXAPI wxApi;
    /**
     * Created on the first QQ share and reused afterwards.
     */
    private Tencent tencent;

    /**
     * Must be present under "share_group": onClick reads its name and id before switching on the
     * view, so every tap needs it, including back.
     */
    private GroupEntity shareGroup;

    /**
     * Matched in onActivityResult to tell that the drift-bottle screen has returned.
     */
    private static final int driftRequestCode = 1001;
    private SharedPreferences preferences;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);

        shareGroup = (GroupEntity) getIntent().getSerializableExtra("share_group");
        preferences = getSharedPreferences("preferences_bottle_num", Context.MODE_PRIVATE);
        // Daily reset: on first run "new_dates" is empty, so it differs from today, today's date
        // is stored and the count is set to 5. Later launches on the same day skip this and keep
        // whatever count is stored.
        String last_day =  preferences.getString("new_dates", "");
        String today = DateUtils.getDateFormat(new Date());
        if(!today.equals(last_day)){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("new_dates",today);
            editor.putInt("bottle_number", 5);
            // commit writes synchronously, so the getInt just below already sees the reset value.
            editor.commit();
        }
        bottleNumber = preferences.getInt("bottle_number", 0);

        context = this;
        layoutDm = (LinearLayout) findViewById(R.id.layout_dm);
        layoutDrift = (LinearLayout) findViewById(R.id.layout_drift);

        layoutWx = (LinearLayout) findViewById(R.id.layout_wx);
        layoutQq = (LinearLayout) findViewById(R.id.layout_qq);

        layoutFriends = (LinearLayout) findViewById(R.id.layout_friends);
        layoutSina = (LinearLayout) findViewById(R.id.layout_sina);

        btBack = (ImageView) findViewById(R.id.bt_back);
        bottleNumText = (TextView) findViewById(R.id.bottle_num);

        bottleNumText.setText("漂流瓶 (还有"+bottleNumber+"个)");

        // All seven views share one listener, which decides what to do from the clicked view's id.
        layoutDm.setOnClickListener(shareClickListener);
        btBack.setOnClickListener(shareClickListener);
        layoutDrift.setOnClickListener(shareClickListener);

        layoutWx.setOnClickListener(shareClickListener);
        layoutQq.setOnClickListener(shareClickListener);

        layoutFriends.setOnClickListener(shareClickListener);
        layoutSina.setOnClickListener(shareClickListener);

        isOwner = getIntent().getBooleanExtra("is_owner", false);
        //只有是群主的时候才能看到
        if (!isOwner){
            layoutDrift.setVisibility(View.GONE);
        }
    }



    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The first summary is used for WeChat and QQ; the second, with the group name in
            // hash-tag style, is used only for the layout_sina entry.
            String share_summary1 = "我在“猫团动漫”创建了“" + shareGroup.getName() + "”小伙伴们来一起愉快的抱团聊天吧~";
            String share_summary2 = "我在#猫团动漫#创建了#" + shareGroup.getName() + "#小伙伴们来一起愉快的抱团聊天吧~";
            // Shared link for every external target, keyed by the group id.
            String share_url = "http://share.example/?m=Share&a=groupShare&id=" + shareGroup.getGroup_id();
            // One empty intent is built per tap and filled in only by the branches that start
            // another activity.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;

                case R.id.layout_dm:
                    StatService.onEvent(context, "count_of_invite_from_kdm", "V邀请猫团动漫好友", 1);
                    intent.setClass(context, InviteKdmpActivity.class);
                    // The group id is taken from this activity's own launching intent, not from
                    // shareGroup.
                    intent.putExtra("our_group_id", getIntent().getStringExtra("our_group_id"));
                    intent.putExtra("is_owner", isOwner);
                    startActivity(intent);
                    break;
                case R.id.layout_drift:
                    StatService.onEvent(context, "count_of_invite_from_drift", "V邀请漂流瓶", 1);
                    intent.setClass(context, DriftBottleActivity.class);
                    intent.putExtra("our_group_id", getIntent().getStringExtra("our_group_id"));
                    // Started for a result so that onActivityResult refreshes the bottle count
                    // after the user comes back.
                    startActivityForResult(intent, driftRequestCode);
                    break;

                case R.id.layout_wx:
                    StatService.onEvent(context, "count_of_invite_from_wx", "V邀请微信", 1);
                    shareToWxSession("猫团动漫", share_summary1, shareGroup.getIcon(), share_url);
                    break;
                case R.id.layout_qq:
                    StatService.onEvent(context, "count_of_invite_from_qq", "V邀请QQ", 1);
                    shareToQq("猫团动漫", share_summary1, shareGroup.getIcon(), share_url);
                    break;
                case R.id.layout_friends:
                    StatService.onEvent(context, "count_of_invite_from_wx_friends", "V邀请微信朋友圈", 1);
                    shareToWxTimeline("猫团动漫", share_summary1, shareGroup.getIcon(), share_url);
                    break;
                case R.id.layout_sina:
                    StatService.onEvent(context, "count_of_invite_from_wb", "V邀请微博", 1);
                    // Packs title, summary, icon URL and link into a ShareContent and hands it to
                    // ShareResponseActivity, which does the posting.
                    ShareContent share = new ShareContent();
                    share.setTitle(shareGroup.getName());
                    share.setSummary(share_summary2 + "http://www.site.example");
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
     * Builds a WeChat webpage message with a link, title and description, then uses an AsyncTask.
     * The icon is fetched and shrunk in doInBackground, off the main thread, and the request is
     * sent from onPostExecute on the main thread. The message is final so that the anonymous task
     * can fill in its thumbnail.
     */
    private void shareToWxTimeline(String title, String summary, final String img_thumb_url, String redirect_url) {

        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = redirect_url;

        final WXMediaMessage mediaMsg = new WXMediaMessage(webpageObj);
        mediaMsg.title = title;

        mediaMsg.description = summary;

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                sendRequest((Bitmap) result);
            }

            protected Bitmap loadBitmap(Object... params) {
                Bitmap bitmap = ImageLoader.getInstance(InvitationMembersActivity.this).getBitmap(img_thumb_url);

                // A failed load gives null, which skips scaling; the message is then sent with a
                // null thumbnail.
                if (bitmap != null) {

                    bitmap = createThumbBitmap(bitmap, thumbSize);
                }
                return bitmap;
            }

            protected void sendRequest(Bitmap result) {
                mediaMsg.setThumbImage(result);
                SendMessageToWX.Req req = new SendMessageToWX.Req();

                // The timeline scene posts to Moments. shareToWxSession leaves the default scene, which
                // sends to a chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                // The transaction string is the current time in milliseconds, which separates
                // consecutive requests.
                req.transaction = "" + System.currentTimeMillis();
                req.message = mediaMsg;

                wxApi.sendReq(req);
            }
        }.
                execute();

    }

    /**
     * Same flow as shareToWxTimeline, but no scene is set, so the SDK's default chat scene is
     * used.
     */
    private void shareToWxSession(String title, String summary, final String img_thumb_url, String redirect_url) {

        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = redirect_url;

        final WXMediaMessage mediaMsg = new WXMediaMessage(webpageObj);
        mediaMsg.title = title;

        mediaMsg.description = summary;

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                sendRequest((Bitmap) result);
            }

            protected Bitmap loadBitmap(Object... params) {
                Bitmap bitmap = ImageLoader.getInstance(InvitationMembersActivity.this).getBitmap(img_thumb_url);

                if (bitmap != null) {

                    bitmap = createThumbBitmap(bitmap, thumbSize);
                }
                return bitmap;
            }

            protected void sendRequest(Bitmap result) {
                mediaMsg.setThumbImage(result);
                SendMessageToWX.Req req = new SendMessageToWX.Req();

                req.transaction = "" + System.currentTimeMillis();
                req.message = mediaMsg;

                wxApi.sendReq(req);
            }
        }.
                execute();

    }

    /**
     * Encodes the bitmap as PNG; the quality argument of 100 has no effect for PNG, because PNG is
     * lossless. When needRecycle is true the source is recycled after compressing, so the caller
     * must not draw it again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns the QQ SDK callbacks into toasts. shareType 0 selects the QQ-friends wording and any
     * other value the QZone wording; shareToQq always passes 0.
     */
    public class QqShareListener implements IUiListener {
        Context context;
        int shareType;
        String message;

        public QqShareListener(Context context, int shareType) {
            this.context = context;
            this.shareType = shareType;
        }

        @Override
        public void onCancel() {
            if (shareType == 0) {
                message = "取消分享到QQ好友";
            } else {
                message = "取消分享到QQ空间";
            }
            ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {
            if (shareType == 0) {
                message = "成功分享到QQ好友";
            } else {
                message = "成功分享到QQ空间";
            }
            ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError error) {

            // The SDK's error text is shown on a new line after a fixed failure prefix.
            ToastUtil.makeText(context, "分享失败，\n" + error.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Unlike the WeChat paths, only the image URL is sent here, and the QQ SDK fetches it itself,
     * so no background bitmap work is done.
     */
    private void shareToQq(String title, String summary, String img_url, String redirect_url) {

        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }

        final Bundle params = new Bundle();

        params.putString("title", title);
        params.putString("targetUrl", redirect_url);
        params.putString("summary", summary);
        // The "imageUrl" key is added only when the group has an icon URL.
        if (img_url != null) {
            params.putString("imageUrl", img_url);
        }
        tencent.shareToQQ(this, params, new QqShareListener(this, 0));

    }


    /**
     * 创建指定宽度的bitmap
     */
    private Bitmap createThumbBitmap(Bitmap bitmap, int thumb_width) {
        // The scale is taken from the width alone. For example, a 600x400 icon gives 150/600 =
        // 0.25 and a 150x100 result, while a 75-pixel-wide icon gives 2.0 and is enlarged.
        float scale = thumb_width * 1.0f / bitmap.getWidth();
        int w = bitmap.getWidth();    // 得到图片的宽，高
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); // 长和宽放大缩小的比例
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

        return newbmp;
    }
    /**
     * 图片的缩放方法
     *
     * @param bitmap     ：源图片
     * @param multiples : 缩放的倍数
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, float multiples) {

        int w = bitmap.getWidth();    // 得到图片的宽，高
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(multiples, multiples); // 长和宽放大缩小的比例
        // The same factor is applied to both axes, with filtering on; for example, 0.5 on a
        // 200x100 bitmap gives 100x50.
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

        return newbmp;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data){
        // resultCode and data are ignored; any return from the drift-bottle screen re-reads the
        // stored count.
        if (requestCode == driftRequestCode){
            bottleNumber = preferences.getInt("bottle_number", 0);
            bottleNumText.setText("漂流瓶(还有" + bottleNumber + "个)");
        }
    }

}
