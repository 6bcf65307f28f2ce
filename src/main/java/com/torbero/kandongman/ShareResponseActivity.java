/*
 * Sends the ShareInfo from the intent's "share" extra to Weibo and shows the outcome. If the Weibo
 * app is missing, only a download listener is registered; cancelling the download shows a toast
 * and closes the screen. Otherwise a background thread builds a text message and an optional image
 * and sends the request. The Weibo reply comes back as a new intent, and onNewIntent hands it to
 * the SDK. The SDK then calls onResponse, which shows a toast for the error code and finishes.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.torbero.entity.ShareInfo;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Weibo share needs a intermediate activity to handle callback
 */
public class ShareResponseActivity extends BaseActivity implements IWeiboHandler.Response {
    /**
     * Weibo client created and registered in onCreate; onNewIntent also reads it to decode
     * replies.
     */
    private IWeiboShareAPI weiboApi;
    private ShareInfo shareData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weiboApi= WeiboShareSDK.createWeiboAPI(ShareResponseActivity.this, "YOUR_WEIBO_APP_KEY");
        //注册到新浪
        weiboApi.registerApp();

        boolean isInstalledWeibo=weiboApi.isWeiboAppInstalled();
        shareData=(ShareInfo)getIntent().getSerializableExtra("share");
        if(!isInstalledWeibo){
            weiboApi.registerWeiboDownloadListener(new IWeiboDownloadListener() {
                @Override
                public void onCancel() {
                    Toast.makeText(ShareResponseActivity.this, "取消下载", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }else{
            if(shareData==null){
                finish();
            }
            // The image may have to be fetched, so the message is built and sent off the UI thread.
            new Thread() {
                public void run() {
                    WeiboMultiMessage weiboMessage=new WeiboMultiMessage();
                    // With no item or no summary, an empty text message is sent.
                    if(shareData!=null&&shareData.getSummary()!=null){
                        String summary_share=shareData.getSummary();
                        // chat_type "8" and "9" share the whole summary. Other types use the part after
                        // the first "####" (empty when nothing follows it), or the whole summary when
                        // it has none. The text is the summary, then ">>", then the redirect URL.
                        if(shareData.getChat_type()!=null&&(shareData.getChat_type().equals("8")||shareData.getChat_type().equals("9"))){
                            weiboMessage.textObject=createTextObject(summary_share+">>"+shareData.getRedirect_url());
                        }else{
                            weiboMessage.textObject=createTextObject((summary_share.contains("####")?summary_share.split("####", -1)[1]:summary_share)+">>"+shareData.getRedirect_url());
                        }
                        String img=shareData.getImg_url();
                        // An image object is attached only when the item has an image URL.
                        if(img!=null){
                            weiboMessage.mediaObject=createImageObjectFromUrl(img);
                        }
                    }else{
                        weiboMessage.textObject=createTextObject("");
                    }
                    SendMultiMessageToWeiboRequest request=new SendMultiMessageToWeiboRequest();
                    request.transaction=String.valueOf(System.currentTimeMillis());
                    request.multiMessage=weiboMessage;
                    weiboApi.sendRequest(request);
                }
            }.start();
        }

    }

    private TextObject createTextObject(String text){
        TextObject textObject=new TextObject();
        textObject.text=text;
        return textObject;
    }

    private ImageObject createImageObjectFromResource(int resId){
        ImageObject imageObject=new ImageObject();
        Bitmap bitmap=BitmapFactory.decodeResource(getResources(), resId);
        imageObject.setImageObject(bitmap);
        return imageObject;
    }
    /**
     * Loads the image synchronously at a 90x120 target size with the EXACTLY scale type, caching
     * it in memory and on disk. If the load returns null, the launcher icon is used, so the
     * message always carries an image. This call blocks, so it is made from the sending thread.
     */
    private ImageObject createImageObjectFromUrl(String url){
        ImageObject imageObject=new ImageObject();
        DisplayImageOptions options_specified=new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        final ImageSize mImageSize = new ImageSize(90,120);
        Bitmap bitmap= ImageLoader.getInstance().loadImageSync(url,mImageSize,options_specified);
        if(bitmap==null){
            bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
        }
        imageObject.setImageObject(bitmap);
        return imageObject;
    }
    private ImageObject createImageObject(Bitmap bitmap){
        ImageObject imageObject=new ImageObject();
        imageObject.setImageObject(bitmap);

        return imageObject;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w("test","ShareResponseActivity onNewIntent");
        // The Weibo app returns its reply as a new intent; the SDK decodes it and calls onResponse
        // on this activity.
        weiboApi.handleWeiboResponse(intent,this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        Log.w("test","ShareResponseActivity onResponse");
        // Error code 0 shows success, 1 shows cancel and 2 shows failure. Any other code shows no
        // toast, but the screen still closes.
        switch(baseResp.errCode){
            case 0:
                Toast.makeText(this,"分享成功",Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(this, "取消分享", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                break;
        }
        finish();
    }
}
