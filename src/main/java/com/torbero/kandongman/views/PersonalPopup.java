/*
 * Builds the personal side panel: it inflates the layout, binds every entry view, routes all their
 * clicks to one caller listener, then fills the views from DongManApplication.currentUser. The
 * four constructor steps must run in that order, since each reads fields the one before it set.
 * Counters and text are set directly. The avatar, and a blurred copy used as the header
 * background, are read from a local cache or the network on a background AsyncTask and applied on
 * the UI thread. With no logged-in user, only the name text changes, to a login prompt.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.io.File;

import unnamed.AppConstants;
import unnamed.FileUtil;
import unnamed.GalleryUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.Md5Util;
import unnamed.NetworkUtil;

public class PersonalPopup extends PopupWindow {

    private Context context;
    private LayoutInflater inflater;
    private View rootView;
    private TextView homeHistoryText;
    private TextView homeDownloadText;
    private TextView homeCollectionText;
    private TextView homeCommentsText;
    private TextView homeCreateGroupText;
    private CircleImageView userImage;
    private ImageView initialImage;
    private TextView userNameText;
    private TextView contentText;

    private LinearLayout filmListLayout;
    private LinearLayout groupChatLayout;
    private LinearLayout groupAttentionLayout;
    private LinearLayout groupFanLayout;

    private TextView filmListText;
    private TextView groupChatText;
    private TextView groupAttentionText;
    private TextView groupFanText;
    private ImageView settingImage;
    private ImageView bgTopImage;
    private ImageView dotFavImage;
    private View dismissView;
    
    /**
     * The listener receives every tappable entry, the dismissView area and settings icon included;
     * nothing in this class dismisses the window on those taps, so that is left to the listener.
     */
    public PersonalPopup(Context context, OnClickListener listener) {
        super(context);
    	this.context = context;
        inflater = LayoutInflater.from(context);
        initWindow(context);
        bindViews(rootView);
        bindListeners(listener);
        fillUserInfo();
    }

    /**
     * 得到content的view，并初始化pop基本信息
     * @param context
     */
    private void initWindow(Context context) {
        // Inflated with a null parent; the window's FILL_PARENT width and WRAP_CONTENT height set
        // below take the place of the root's layout params, and AnimRight animates showing and
        // hiding.
        rootView = inflater.inflate(R.layout.personal_popupwindow_item, null);
        setContentView(rootView);
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimRight);
        ColorDrawable dw = new ColorDrawable(0xCCCCCC);
        setBackgroundDrawable(dw);
    }



    private void bindViews(View view) {
        dotFavImage = (ImageView) view.findViewById(R.id.dot_fav);
        // The update dot is only ever made visible here, never hidden, so when the flag is false
        // it keeps the visibility the layout declares.
        if (DongManApplication.hasSeriesUpdate == true) {
            dotFavImage.setVisibility(View.VISIBLE);
        }
        userImage = (CircleImageView) view.findViewById(R.id.user_img);
        initialImage = (ImageView) view.findViewById(R.id.initial);
        userNameText = (TextView) view.findViewById(R.id.user_name);
        contentText = (TextView) view.findViewById(R.id.user_content);
        
        filmListLayout = (LinearLayout) view.findViewById(R.id.ll_film_list);
        groupChatLayout = (LinearLayout) view.findViewById(R.id.ll_group_chat);
        groupAttentionLayout = (LinearLayout) view.findViewById(R.id.ll_group_attention);
        groupFanLayout = (LinearLayout) view.findViewById(R.id.ll_group_fan);
        
        filmListText = (TextView) view.findViewById(R.id.film_list);
        groupChatText = (TextView) view.findViewById(R.id.group_chat);
        groupAttentionText = (TextView) view.findViewById(R.id.group_attention);
        groupFanText = (TextView) view.findViewById(R.id.group_fan);

        homeHistoryText = (TextView) view.findViewById(R.id.home_history);
        homeDownloadText = (TextView) view.findViewById(R.id.home_download);
        homeCollectionText = (TextView) view.findViewById(R.id.home_collection);
        homeCommentsText = (TextView) view.findViewById(R.id.home_comments);
        homeCreateGroupText = (TextView) view.findViewById(R.id.home_create_group);
        dismissView = view.findViewById(R.id.view_dimiss);
        
        settingImage = (ImageView) view.findViewById(R.id.setting);
        bgTopImage = (ImageView) view.findViewById(R.id.bg_top);

    }

    /**
     * Must run after bindViews, because every view wired here is read from fields that method
     * fills.
     */
    private void bindListeners(OnClickListener listener) {
        userImage.setOnClickListener(listener);
        userNameText.setOnClickListener(listener);
        
        filmListLayout.setOnClickListener(listener);
        groupChatLayout.setOnClickListener(listener);
        groupAttentionLayout.setOnClickListener(listener);
        groupFanLayout.setOnClickListener(listener);
        
        homeHistoryText.setOnClickListener(listener);
        homeDownloadText.setOnClickListener(listener);
        homeCollectionText.setOnClickListener(listener);
        homeCommentsText.setOnClickListener(listener);
        homeCreateGroupText.setOnClickListener(listener);
        
        settingImage.setOnClickListener(listener);
        dismissView.setOnClickListener(listener);

    }
    private void fillUserInfo() {
        // A null user falls to the else branch, which changes only the name text; counters, avatar
        // and background keep the layout's defaults.
        if (DongManApplication.currentUser != null) {
            // 填充用户信息
        	try{
        		userNameText.setText(DongManApplication.currentUser.getName());
        		// Concatenating with an empty string turns each counter into a String, so setText
        		// never treats the value as a string resource id.
        		groupAttentionText.setText(""+DongManApplication.currentUser.getFocus_num());
        		groupFanText.setText(""+DongManApplication.currentUser.getFans());
        		groupChatText.setText(""+DongManApplication.currentUser.getGroup_num());
        		//设置默认头像
        		userImage.setBackgroundResource(AppConstants.GENDER_AVATARS[DongManApplication.currentUser.getSex()]);
        		contentText.setText(DongManApplication.currentUser.getSign());
        		

                // A null or empty sheet count shows "0"; any other string is shown as given.
                if(DongManApplication.currentUser.getSheet_num()!=null&&!"".equals(DongManApplication.currentUser.getSheet_num())){
            		filmListText.setText(DongManApplication.currentUser.getSheet_num());
                }else{
            		filmListText.setText("0");
                }
            		
            	
                // An empty superscript URL hides the badge image; any other value makes the badge
                // visible and loads it by that URL.
                if (DongManApplication.currentUser.getSuperscript().equals("")) {
                    initialImage.setVisibility(View.GONE);
                } else {
                    initialImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(DongManApplication.currentUser.getSuperscript(), initialImage);
                }
        		
        	}catch(Exception e){
        		e.printStackTrace();
        	}
           
            if (DongManApplication.currentUser != null ) {
                // 取得头像url
                final String img_url = DongManApplication.currentUser.getImage();
                // The avatar's tag holds the URL of the last bitmap applied, so a repeat call with
                // the same URL starts no new task; a failed load sets no tag, so the next call
                // tries again.
                if (img_url != null && !img_url.equals(userImage.getTag())) {

                    // 异步任务，从本地缓存或服务取得bitmap，并保存到设备
                    new AsyncTask() {
                        // Written on the background thread in readBitmap and read in applyBitmap
                        // on the UI thread; AsyncTask runs onPostExecute only after doInBackground
                        // has returned, so the read sees the write.
                        private Bitmap blurredBitmap;
						@Override
                        protected Object doInBackground(Object[] params) {
                            // The String[] passed to execute goes unused; readBitmap works only
                            // from the captured img_url.
                            return readBitmap((String[]) params);
                        }
                        @Override
                        protected void onPostExecute(Object result) {
                            applyBitmap((Bitmap)result);
                        }

                        protected Bitmap readBitmap(String... params) {
                            Bitmap bitmap_user = null;
                            try {
                                // The cache file is named by the MD5 hash of the URL, so each
                                // distinct avatar URL maps to one file in the temp directory.
                                String str_md5 = Md5Util.getMD5Str(img_url);
                                String dir_temp = FileUtil.getDefaultLocalDir("/DongMan/tempFile/");
                                File local_img = new File(dir_temp + str_md5);
                                if (dir_temp != null && local_img.exists()) {
                                    bitmap_user = FileUtil.getLocalBitmap(local_img.getAbsolutePath());
                                }
                                // The network is tried only when the cache gave nothing and a data
                                // connection exists; a downloaded bitmap is written back as JPEG,
                                // so the next read hits the cache.
                                if (bitmap_user == null && NetworkUtil.dataConnected(context)) {
                                    bitmap_user = NetworkUtil.getHttpBitmap(img_url, null, 10000);
                                    if (bitmap_user != null) {
                                        FileUtil.saveBitmapToLocal(bitmap_user, local_img, Bitmap.CompressFormat.JPEG);
                                    }
                                }
                                if(bitmap_user != null){
                                    // The blur runs here, off the UI thread, on the same bitmap
                                    // that becomes the avatar.
                                    blurredBitmap = GalleryUtil.fastblur(bitmap_user);
                                    
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return bitmap_user;
                        }

                        protected void applyBitmap(Bitmap bitmap_user){
                            // A null bitmap leaves avatar and header untouched; with a bitmap but
                            // no blurred copy, the header falls back to the us_bg drawable.
                            if (bitmap_user != null) {
                                userImage.setImageBitmap(bitmap_user);
                                userImage.setTag(img_url);
                                if(blurredBitmap != null){
                                    bgTopImage.setImageBitmap(blurredBitmap);
                                }else{
                                	bgTopImage.setImageResource(R.drawable.us_bg);
                                }
                            }
                        }

                    }.execute(new String[0]);
                }
                if (DongManApplication.currentUser.getIs_new() != 0) {
                }

            }

        } else {
            userNameText.setText("点击登录");
        }
    }
}
