/*
 * Shows a share sheet for one ShareInfo item and sends it to the target the user picks: QQ friend,
 * Qzone, a WeChat chat or timeline, Weibo, in-app group chat, or a local action. onCreate reads
 * the item, title and orientation from the launching intent, or from the saved bundle after
 * recreation. It also splits the summary on "####"; the first part is the text sent to QQ and
 * WeChat. onItemClick routes each click to a helper and then closes the sheet. The WeChat and QQ
 * clients are created on first use and reused, and group chat needs a logged-in user.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.ShareInfo;
import com.torbero.kandongman.group.MyGroup;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ToastUtil;

public class ShareActivity extends BaseNormalActivity {
    /**
     * Result code for an added desktop shortcut; setResult is only ever called with
     * RESULT_DOWNLOADED.
     */
    public static final int RESULT_ADDED_DESKTOP=1;
    /**
     * Returned to the caller when a type-2 item's local button is pressed, so the caller can start
     * the download.
     */
    public static final int RESULT_DOWNLOADED=6;
    private boolean isLandscape;
    private ShareInfo shareInfo;
    private TextView localTextView;
    private ImageView localImageView;

    private IWXAPI weixinApi;
    private Tencent tencentApi;
    /**
     * Target thumbnail width in pixels for WeChat messages; the height follows the image's aspect
     * ratio.
     */
    private static  final int thumbWidth=150;
    /**
     * Summary split on "####". For example, "a####b" gives ["a","b"], and QQ and WeChat share "a".
     */
    private String[] summaryParts;

    private String title="";
    /**
     * Request code that ties the login confirmation dialog to its result in onActivityResult.
     */
    public static int loginRequestCode=130;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle means the activity is being recreated, so the item is read from the state
        // written in onSaveInstanceState rather than from the intent.
        if(savedInstanceState==null){
            isLandscape=getIntent().getBooleanExtra("landscape",false);
            shareInfo=(ShareInfo) getIntent().getSerializableExtra("share");
            title=getIntent().getStringExtra("title");
        }else{
            isLandscape=savedInstanceState.getBoolean("landscape",false);
            shareInfo=(ShareInfo)savedInstanceState.getSerializable("share");
            title=savedInstanceState.getString("title");
        }

        // Follows the orientation of the calling screen, so the sheet does not rotate away from
        // it.
        if(isLandscape){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_share);
        // The split runs before the null fallback below, so an item rebuilt from the title alone
        // has an empty summary. A missing summary becomes "", which splits to [""].
        summaryParts=(shareInfo==null||shareInfo.getSummary()==null?"":shareInfo.getSummary()).split("####");
        // With no item but a title, a bare ShareInfo carrying only the title is built. With
        // neither, there is nothing to share and the sheet closes.
        if(shareInfo==null){
            if(title!=null){
                shareInfo=new ShareInfo();
                shareInfo.setTitle(title);
            }else{
                finish();
                return;
            }
        }

        localTextView=(TextView)findViewById(R.id.text_local);
        localImageView=(ImageView)findViewById(R.id.img_local);
        // The local button depends on the item type: 1 shows "add to desktop" and 2 shows
        // "download to local". Any other type blanks the label and hides the icon; INVISIBLE keeps
        // the layout space.
        if(shareInfo.getType()==1){
            localTextView.setText("添加到桌面");
            localImageView.setVisibility(View.VISIBLE);
        }else if(shareInfo.getType()==2){
            localTextView.setText("下载到本地");
            localImageView.setVisibility(View.VISIBLE);
        }else{
            localTextView.setText("");
            localImageView.setVisibility(View.INVISIBLE);
        }

        // A tap on the top area outside the sheet dismisses it.
        findViewById(R.id.layout_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors the intent extras so that onCreate can restore the same item after recreation.
        outState.putBoolean("landscape",isLandscape);
        outState.putSerializable("share",shareInfo);
        outState.putString("title",title);
    }

    /**
     * Click handler for the share targets, matched by view id. Most branches finish the sheet
     * right after starting the share. The chat branch stays open when no user is logged in, and
     * save_local does nothing for item types other than 1 and 2.
     */
    public void onItemClick(View item){
        switch (item.getId()){
            case R.id.share_to_weibo:
                //jump to ShareResponseActivity as an intermediate
                Intent intent=getIntent();
                // Reuses the incoming intent, so every extra, including "share", reaches the Weibo
                // activity unchanged.
                intent.setClass(ShareActivity.this,ShareResponseActivity.class);
                startActivity(intent);

                finish();

                break;
            case R.id.share_to_qq_friend:
                shareToQq(shareInfo.getTitle(),summaryParts[0],shareInfo.getImg_url(), shareInfo.getRedirect_url());
                finish();
                break;
            case R.id.share_to_qq_zone:
                ArrayList<String> imageUrls=new ArrayList<String>();
                String img;
                // For Qzone, WeChat and timeline the thumbnail is preferred and the full image is
                // the fallback. If both are null, Qzone gets an empty list and no imageUrl
                // parameter.
                if(shareInfo.getImg_thumb_url()==null){
                    img=shareInfo.getImg_url();
                }else{
                    img=shareInfo.getImg_thumb_url();
                }
                if(img!=null){
                    imageUrls.add(img);
                }
                shareToQzone(shareInfo.getTitle(), summaryParts[0], imageUrls,shareInfo.getRedirect_url());
                finish();
                break;
            case R.id.share_to_weixin:
                String img_url;
                if(shareInfo.getImg_thumb_url()==null){
                    img_url=shareInfo.getImg_url();
                }else {
                    img_url=shareInfo.getImg_thumb_url();
                }
                shareToWeixinSession(shareInfo.getTitle(), summaryParts[0], img_url, shareInfo.getRedirect_url());
                finish();
                break;
            case R.id.share_qq_weixinfriend:
                String imgUrl;

                if(shareInfo.getImg_thumb_url()==null){
                    imgUrl=shareInfo.getImg_url();
                }else{
                    imgUrl=shareInfo.getImg_thumb_url();
                }
                shareToWeixinTimeline(shareInfo.getTitle(), summaryParts[0], imgUrl, shareInfo.getRedirect_url());
                finish();
                break;
            case R.id.share_to_chat:
                // With no logged-in user, a login confirmation is shown instead and the sheet
                // stays open; the answer arrives in onActivityResult.
                if(DongManApplication.currentUser==null){
                    confirmLogin();
                    break;
                }
                Intent intent_chat=new Intent();
                intent_chat.setClass(this, MyGroup.class);
                intent_chat.putExtra("uid", DongManApplication.currentUser.getUid());
                intent_chat.putExtra("from_share",true);
                intent_chat.putExtra("id",""+shareInfo.getId());
                intent_chat.putExtra("name",shareInfo.getTitle());
                intent_chat.putExtra("pic",shareInfo.getImg_url());
                intent_chat.putExtra("share_detail_type",shareInfo.getChat_type());

                // The chat summary is chosen by chat_type. "6" builds a sentence around the
                // video_name extra, "7" uses fixed text, and "8" and "9" pass the item's own
                // summary. Other values send no summary extra.
                if("6".equals(shareInfo.getChat_type())){
                    intent_chat.putExtra("summary", "我在看" + getIntent().getStringExtra("video_name") + "呢，有木有小伙伴一起抱团来追的呀~~");
                }else if("7".equals(shareInfo.getChat_type())){
                    intent_chat.putExtra("summary","我在观看Coser秀，萌妹纸，学生服，重口味，小清新；各类coser应有尽有，小伙伴们快来看啊");
                }else if("8".equals(shareInfo.getChat_type())){
                    intent_chat.putExtra("summary",shareInfo.getSummary());
                }else if("9".equals(shareInfo.getChat_type())){
                    intent_chat.putExtra("summary",shareInfo.getSummary());
                }
                startActivity(intent_chat);
                finish();
                break;
            case R.id.save_local:
                // Type 1 builds a launcher shortcut here. Type 2 only reports RESULT_DOWNLOADED
                // and leaves the download to the caller.
                if(shareInfo.getType()==1){
                    createDesktopShortcut(shareInfo.getId(),shareInfo.getTitle(),shareInfo.getImg_url());
                    finish();
                }else if(shareInfo.getType()==2){
                    setResult(RESULT_DOWNLOADED);
                    finish();
                }
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_CONFIRM from the login confirmation starts LoginActivity. Any other result
        // leaves the user where they are.
        if(requestCode==loginRequestCode&&resultCode==ConfirmDialogActivity.RESULT_CONFIRM){
            Intent intent=new Intent();
            intent.setClass(this,LoginActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Opens ConfirmDialogActivity with the login prompt texts. It is started for a result under
     * loginRequestCode so that a confirm can lead to LoginActivity.
     */
    public void confirmLogin(){
        Intent intent=new Intent();
        intent.setClass(this,ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title","登录提示");
        intent.putExtra("commit","立即登录");
        intent.putExtra("cancel","我再看看");
        startActivityForResult(intent, loginRequestCode);
    }
    /**
     * Scales both axes by the same factor, width divided by the bitmap's width, to keep the aspect
     * ratio. For example, a 300x200 bitmap with width 150 uses scale 0.5 and becomes 150x100.
     */
    private Bitmap scaleBitmapToWidth(Bitmap bitmap,int width){
        float scale=width*1.0f/bitmap.getWidth();
        int w=bitmap.getWidth();
        int h=bitmap.getHeight();



        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap newbmp =Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

       return newbmp;
    }

    /**
     * Scales both dimensions by one factor; for example, 200x100 with scale 0.5 becomes 100x50.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, float scale) {

        int w = bitmap.getWidth();

        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();

        matrix.postScale(scale, scale);

        Bitmap newbmp =Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return newbmp;
    }
    /**
     * Share to weixin timeline
     * @param img_thumb_url  for thumbnail image
     */
    private void shareToWeixinTimeline(String title,String summary,final String img_thumb_url,String redirect_url){
        // The WeChat client is created and registered only on first use and then shared with
        // shareToWeixinSession.
        if(weixinApi==null){
            weixinApi=WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID",true);
            weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
        }
        WXWebpageObject webpageObj=new WXWebpageObject();
        webpageObj.webpageUrl=redirect_url;
        final WXMediaMessage mediaMsg=new WXMediaMessage(webpageObj);
        // The timeline message uses the summary as both title and description; the title argument
        // is not read here.
        mediaMsg.title=summary;
        mediaMsg.description=summary;
        // The thumbnail may need a blocking fetch, so it is loaded in doInBackground.
        // onPostExecute then attaches it and sends the request on the UI thread.
        AsyncTask task=new AsyncTask() {
            @Override
            protected Object doInBackground(final Object[] params) {
                return loadThumb(params);
            }

            @Override
            protected void onPostExecute(final Object result) {
                sendToWeixin((Bitmap)result);
            }

            protected Bitmap loadThumb(final Object... params) {
                Bitmap bitmap= ImageLoader.getInstance().loadImageSync(img_thumb_url);
                // If the image cannot be loaded, the null bitmap skips scaling and is passed on as
                // the thumbnail.
                if (bitmap!= null) {
                    bitmap = scaleBitmapToWidth(bitmap, thumbWidth);
                }
                return bitmap;
            }
            protected void sendToWeixin(Bitmap result){
                mediaMsg.setThumbImage(result);
                SendMessageToWX.Req req=new SendMessageToWX.Req();
                req.scene=SendMessageToWX.Req.WXSceneTimeline;
                // The current time in milliseconds serves as the request's transaction string.
                req.transaction=""+System.currentTimeMillis();
                req.message=mediaMsg;
                weixinApi.sendReq(req);
            }
        };
        task.execute();


    }
    /**
     * Same flow as shareToWeixinTimeline, except that the message title is the item title. The
     * request scene is left at the SDK default rather than set to the timeline.
     */
    private void shareToWeixinSession(String title,String summary,final String img_thumb_url,String redirect_url){
        if(weixinApi==null){
            weixinApi=WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID",true);
            weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
        }
        WXWebpageObject webpageObj=new WXWebpageObject();
        webpageObj.webpageUrl=redirect_url;
        final WXMediaMessage mediaMsg=new WXMediaMessage(webpageObj);
        mediaMsg.title=title;
        mediaMsg.description=summary;
        AsyncTask task=new AsyncTask() {
            @Override
            protected Object doInBackground(final Object[] params) {
                return loadThumb(params);
            }

            @Override
            protected void onPostExecute(final Object result) {
                sendToWeixin((Bitmap)result);
            }

            protected Bitmap loadThumb(final Object... params) {
                Bitmap bitmap= ImageLoader.getInstance().loadImageSync(img_thumb_url);
                if (bitmap!= null) {
                    bitmap = scaleBitmapToWidth(bitmap, thumbWidth);
                }
                return bitmap;
            }
            protected void sendToWeixin(Bitmap result){
                mediaMsg.setThumbImage(result);
                SendMessageToWX.Req req=new SendMessageToWX.Req();
                req.transaction=""+System.currentTimeMillis();
                req.message=mediaMsg;
                weixinApi.sendReq(req);
            }
        };
        task.execute();

    }
    /**
     * Encodes the bitmap as PNG. When needRecycle is true the bitmap is recycled after encoding,
     * so the caller must not use it again.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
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
     * Sends a web-link share to a QQ friend. The image URL is added only when present, and the
     * listener type 0 selects the QQ friend toast texts.
     */
    private void shareToQq(String title,String summary,String img_url,String redirect_url){
        if(tencentApi==null){
            tencentApi=Tencent.createInstance("YOUR_QQ_APP_ID",ShareActivity.this);
        }
        Bundle params=new Bundle();
        params.putString("title",title);
        params.putString("targetUrl",redirect_url);
        params.putString("summary",summary);
        if(img_url!=null) {
            params.putString("imageUrl", img_url);
        }
        tencentApi.shareToQQ(this, params,new QqShareListener(this,0));
    }
    private void shareToQzone(String title,String summary,ArrayList<String> imageUrls,String redirect_url){
        if(tencentApi==null){
            tencentApi=Tencent.createInstance("YOUR_QQ_APP_ID",ShareActivity.this);
        }
        final Bundle params_qzone=new Bundle();
        params_qzone.putString("title",title);
        params_qzone.putString("targetUrl",redirect_url);
        params_qzone.putString("summary",summary);
        // The image list is attached only when it has at least one entry; listener type 1 selects
        // the Qzone toast texts.
        if(imageUrls!=null&&imageUrls.size()>0){
            params_qzone.putStringArrayList("imageUrl",imageUrls);
        }
        tencentApi.shareToQzone(this,params_qzone,new QqShareListener(this,1));
    }

    /**
     * Turns the QQ SDK callback into a short toast. type 0 means a QQ friend share and any other
     * value means Qzone; errors show the SDK's error message.
     */
    public class QqShareListener implements IUiListener{
        Context context;
        String message;
        int type=0;
        public QqShareListener(Context context,int type){
            this.context=context;
            this.type=type;
        }
        @Override
        public void onCancel() {
            message=type==0?"取消分享到QQ好友":"取消分享到QQ空间";
            ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object arg0) {

            message=type==0?"成功分享到QQ好友":"成功分享到QQ空间";
            ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();


        }

        @Override
        public void onError(UiError error) {

            ToastUtil.makeText(context, "分享失败，\n" + error.errorMessage, Toast.LENGTH_SHORT).show();


        }

    }
    /**
     * Broadcasts a launcher install-shortcut request named after the title. The icon is the item
     * image, scaled and given rounded corners, and is left out if the image cannot be loaded. The
     * image loads synchronously before the broadcast is sent.
     */
    private void createDesktopShortcut(String id,String title,String img_url){
        ToastUtil.makeText(this,title+ "桌面快捷创建中...", Toast.LENGTH_SHORT).show();

        Intent shortcut=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // 获取标题
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,title);
        // 是否允许重复创建
        shortcut.putExtra("duplicate", false);

        // 获取bitmap对象
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(img_url);
        if(bmp!=null){
            Bitmap bmp_shortcut=roundCorners(scaleForShortcut(bmp));
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON,bmp_shortcut );
        }

        Intent intent_main=new Intent(Intent.ACTION_MAIN);
        // The id length picks the screen the shortcut opens. Ids of nine or more characters go to
        // CartoonDetailActivity; for example, "123456789" is a cartoon. Shorter ids go to
        // VideoDetailActivity, and each target gets its own extras and flag.
        if(id.length()>=9){
            intent_main.putExtra("cartoon_id",id);
            intent_main.putExtra("video_name",title);
            intent_main.putExtra("from_short_cuts_cartoon",true);
            intent_main.setClassName("com.torbero.kandongman", "com.torbero.kandongman.CartoonDetailActivity");
        }else{
            intent_main.putExtra("id",id);
            intent_main.putExtra("video_name",title);
            intent_main.putExtra("from_short_cuts",true);
            intent_main.setClassName("com.torbero.kandongman", "com.torbero.kandongman.VideoDetailActivity");
        }
        intent_main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent_main );

        // 发送广播
        sendBroadcast(shortcut);
    }
    /**
     * Scales to a square of 0.3 times densityDpi pixels, with each axis scaled separately, so the
     * aspect ratio is not kept. For example, at 480 dpi a 300x200 bitmap scales by 0.48 and 0.72
     * to become 144x144.
     */
    private Bitmap scaleForShortcut(Bitmap mBitmap){
        int width = mBitmap.getWidth();   //获取资源位图的宽
        int height = mBitmap.getHeight(); //获取资源位图的高
        Matrix matrix = new Matrix();   //矩阵
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        int density=metrics.densityDpi;
        float icon_size=(float)(density*0.3);
        matrix.postScale(icon_size/width, icon_size/height);
        //产生缩放后的Bitmap对象
        Bitmap mScaleBitmap= Bitmap.createBitmap(mBitmap, 0 ,0 , width, height, matrix, true);
        return mScaleBitmap;

    }
    /**
     * Draws a black rounded rectangle, then draws the bitmap over it with SRC_IN. The bitmap shows
     * only inside the rectangle, and the corners stay transparent.
     */
    private Bitmap roundCorners(Bitmap bitmap){
        try{
            Bitmap output=Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(output);
            final int color=Color.BLACK;
            final Paint paint=new Paint();
            final Rect rect=new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF=new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            DisplayMetrics metrics=getResources().getDisplayMetrics();
            int density=metrics.densityDpi;
            // Integer division sets the corner radius; for example, 480 dpi gives a radius of 30
            // px.
            final float roundPx=density/16;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            final Rect src=new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, paint);
            return output;
        }catch(Exception e){
            return bitmap;
        }
    }
}
