/*
 * Shows one group notice fetched from the server by its id and offers pin, unpin, edit and delete
 * through a change popup. initView reads the intent extras and wires the views, then
 * loadNoticeDetail fills them from the response. The click listener either acts here when mode is
 * 1, via postAction, or hands a result code plus is_top, uid and id back to the list screen, which
 * then calls the server itself. Editing goes through the release screen, and onActivityResult
 * turns its success into a refresh result for the caller.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.view.ChangePopup;
import com.torbero.view.ImagePopup;
import com.qualelio.entity.GroupNotice;
import com.qualelio.entity.GroupNoticeInfo;
import com.qualelio.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtils;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;

public class GroupNoticeContextActivity extends BaseActivity {
    private TextView titleView, timeView,creatorNameView,contentView,changeButton;
    private ImageView backView,picView;
    private Activity activity;
    //区别消息详情和编辑详情
    private int mode;
    private String userId,noticeId,picUrl;
    /**
     * In mode 1 this starts empty and is filled from the detail response; otherwise it is the
     * serialized notice from the tapped list row. Either way it is the object the edit screen
     * receives.
     */
    private GroupNoticeInfo noticeObj;
    private LoadingDialog loadingDialog;
    /**
     * Result codes are matched by number against the list screen: resultUpdate 2 equals its
     * resultTop, and resultRefresh 3, resultCancel 4 and resultTopRemoved 6 carry the same numbers
     * there.
     */
    private int releaseRequestCode=1;
    private int resultUpdate=2;
    private int resultRefresh=3;
    private int resultCancel=4;
    private int releaseTag=1;
    /**
     * Pin state as returned by the detail request, compared against "0" and "1"; it stays null
     * until that request succeeds and is sent back in every result intent.
     */
    private String isTop;
    private int resultTopRemoved=6;
    private GroupNotice extraEntity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_content);
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        activity=this;
        initView();
    }


    @SuppressLint("NewApi")
	private void initView(){
    	Intent intent=getIntent();
    	userId=VideoApplication.currentUser.getUid();
    	// A missing tag gives -1; the list screen never sets one, so notices opened from it use
    	// the passed object rather than mode 1.
    	this.mode=intent.getIntExtra("tag", -1);
    	noticeId=intent.getStringExtra("id");
    	if(mode==1){
    		this.noticeObj=new GroupNoticeInfo();
    	}else{
    		this.noticeObj=(GroupNoticeInfo) intent.getSerializableExtra("obj");
    	}
    	changeButton=(TextView) findViewById(R.id.grup_change);
    	// The caller's manage_notice flag only sets the initial visibility; the detail response
    	// later shows or hides the button from is_deputy.
    	if(getIntent().getBooleanExtra("manage_notice",false))
    		changeButton.setVisibility(View.VISIBLE);
    	titleView=(TextView) findViewById(R.id.tv_group_title);
    	creatorNameView=(TextView) findViewById(R.id.tv_group_name);
    	timeView=(TextView) findViewById(R.id.tv_group_time);
    	contentView=(TextView) findViewById(R.id.tv_group_content);
    	// Up to KitKat, links in the content are auto-detected and clickable; on newer versions
    	// the text is made selectable with arrow-key movement instead, and the current text is
    	// re-set as spannable.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
		    contentView.setAutoLinkMask(Linkify.ALL);
		    contentView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
		    contentView.setTextIsSelectable(true);
		    contentView.setFocusableInTouchMode(true);
		    contentView.setFocusable(true);
		    contentView.setClickable(true);
		    contentView.setLongClickable(true);
		    contentView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		    contentView.setText(contentView.getText(), TextView.BufferType.SPANNABLE);
		}
    	picView=(ImageView) findViewById(R.id.iv_group_image);
        backView=(ImageView) findViewById(R.id.iv_group_back);
        backView.setOnClickListener(clickListener);
        picView.setOnClickListener(clickListener);
        changeButton.setOnClickListener(clickListener);
        // The fields above must be assigned before this call, since the response handler writes
        // into them.
        loadNoticeDetail();
    }

    /**
     * With no data connection only a toast is shown; otherwise the loading dialog stays up until
     * the response is handled.
     */
    private void loadNoticeDetail(){
    	 AsyncHttpClient asyncHttp = new AsyncHttpClient();
     	 String temp_url = ApiUrls.NOTICE_INFO_API_URL;
     	 if (!NetworkUtils.dataConnected(this)) {
               Toast.makeText(this,getResources().getString(R.string.no_network),Toast.LENGTH_LONG).show();
           } else{
         	  loadingDialog.show();
         	  RequestParams params=new RequestParams();
         	  params.put("uid", userId);
         	  params.put("id", noticeId);
         	  asyncHttp.get(temp_url, params, new TextResponseHandler(){
         		  @Override
         		public void onSuccess(String response) {
         			super.onSuccess(response);
         			try {
						// An empty body just closes the dialog and leaves the views unfilled.
						if(response==null||response.length()==0){
							loadingDialog.dismiss();
							return;
						}
						JSONObject json=new JSONObject(response);
						if(json==null||"".equals(json)){
							loadingDialog.dismiss();
							return;
						}
						if(json.getBoolean("error")){
							loadingDialog.dismiss();
							// finish() does not return from here, so the handler returns itself.
							finish();
							Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
							return;
						}
						// is_deputy overrides the visibility chosen from manage_notice in
						// initView.
						if(json.getBoolean("is_deputy")){
							changeButton.setVisibility(View.VISIBLE);
						}else{
							changeButton.setVisibility(View.INVISIBLE);
						}
						// Only mode 1 copies the text, so that the object later sent to the edit
						// screen is complete.
						if(mode==1){
							noticeObj.setTitle(json.getString("title"));
							noticeObj.setContent(json.getString("content"));
							noticeObj.setPic(json.getString("pic"));
						}
						contentView.setText(json.getString("content"));
						titleView.setText(json.getString("title"));
						timeView.setText(json.getString("update_time"));
						isTop=json.getString("is_top");
						JSONObject objCreate=json.getJSONObject("create_user");
						creatorNameView.setText(objCreate.getString("nickname"));
						picUrl=json.getString("pic");
						// With no pic URL the image view is removed from the layout, so it can no
						// longer be clicked to open the image popup.
						if(null!=picUrl&&!"".equals(picUrl)){
							ImageLoader.getInstance(GroupNoticeContextActivity.this).addTask(picUrl,picView);
						}else{
							picView.setVisibility(View.GONE);
						}
						loadingDialog.dismiss();
					} catch (JSONException e) {
					   e.printStackTrace();
					}	
         		}
         	  });
           
           }
    }
    //处理RadioButton事件监听
    private View.OnClickListener clickListener=new View.OnClickListener() {
        // Only assigned in the grup_change case; the rb_btn cases dismiss the popup held here.
        ChangePopup changePopup;
        @Override
        @SuppressLint("NewApi") 
        public void onClick(View v) {
	        // Rebuilt on every click, so the result carries the is_top, uid and id current at that
	        // moment; the list screen reads uid and id to call the server.
	        Intent data=new Intent();
            data.putExtra("is_top", isTop);
            data.putExtra("uid", userId);
            data.putExtra("id", noticeId);
	        switch (v.getId()) {
	        case R.id.iv_group_back:
	            finish();
	            break;
	        case R.id.grup_change:
	        	// The popup gets this same listener and the current isTop.
	        	changePopup = new ChangePopup(activity, clickListener, 0,isTop);
	        	changePopup.showAsDropDown(findViewById(R.id.grup_change), 0, 30);
				break;
	        case R.id.iv_group_image:
	        	ImagePopup popWindow = new ImagePopup(activity, clickListener,picUrl);
	        	popWindow.showAsDropDown(findViewById(R.id.group_notic_line), 0, 0);
	        	break;
	        case R.id.rb_btn1:
	        	// In mode 1 this screen sends the toggle itself: "0" posts SET_TOP_API_URL and "1"
	        	// posts CANCEL_TOP_API_URL. Otherwise it returns resultUpdate and the list screen
	        	// sends it and reorders its rows.
	        	if(mode==1){
	        		changePopup.dismiss();
	        		if("0".equals(isTop))
		        		postAction(ApiUrls.SET_TOP_API_URL);
		        	else if("1".equals(isTop))
		        		postAction(ApiUrls.CANCEL_TOP_API_URL);
		        	else
		        		finish();
	        	}else{
	                setResult(resultUpdate,data);
	                changePopup.dismiss();	
	                finish();
	        	}
                break;
	        case R.id.rb_btn2:
            	// The refresh result is set before the edit screen opens, so it stands if this
            	// screen later closes without another result.
            	setResult(resultRefresh,data);
            	changePopup.dismiss();
            	Intent intent1=new Intent();
            	intent1.putExtra("tag", releaseTag);
            	intent1.putExtra("obj", noticeObj);
            	intent1.putExtra("uid", userId);
            	intent1.putExtra("id", noticeId);
            	intent1.setClass(activity, GroupNoticeRelaseActivity.class);
            	// The edit screen gets tag 1 with the notice object; its answer returns here under
            	// releaseRequestCode.
            	startActivityForResult(intent1, releaseRequestCode);
                break;
            case R.id.rb_btn3:
	        // Same split as rb_btn1: mode 1 posts DEL_NOTICE_API_URL here, otherwise the list
	        // screen handles resultCancel.
	        if(mode==1){
	        	changePopup.dismiss();
        		postAction(ApiUrls.DEL_NOTICE_API_URL);
        	}else{
        		setResult(resultCancel,data);
            	changePopup.dismiss();
            	finish();
        	}
            break;
	        }
        }
    };
   
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // Only the edit screen returning 6 is handled: this screen then sets resultRefresh with
    	 // no data and closes, which makes the list reload from the first page.
    	 if(releaseRequestCode==requestCode&&resultTopRemoved==resultCode){
    		 Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
    		 setResult(resultRefresh);
     		 finish();
    	 }
    }
    
    /**
     * Sends uid and id as a GET to the given URL. Flag 1 shows the server msg and closes the
     * screen without setting a result; any other flag, or a parse error, shows a failure toast and
     * keeps the screen open.
     */
    private void postAction(String url_result){
    	AsyncHttpClient asyncHttp = new AsyncHttpClient();
    	RequestParams params=new RequestParams();
    	params.put("uid", userId);
    	params.put("id", noticeId);
    	loadingDialog.show();
      	asyncHttp.get(url_result, params, new TextResponseHandler(){
      		  @Override
      		public void onSuccess(String arg0) {
      			super.onSuccess(arg0);
      			try {
					JSONObject json=new JSONObject(arg0);
					 if(json==null||"".equals(json)){
						 loadingDialog.dismiss();
	                     return;
					 }	
						loadingDialog.dismiss();
						if(1==(json.getInt("flag"))){
							Toast.makeText(activity, ""+json.getString("msg"), Toast.LENGTH_LONG).show();
							finish();
						}else{
							Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
						}
						
					
				} catch (JSONException e) {
					e.printStackTrace();
					loadingDialog.dismiss();
					Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
				}
      		}});
    }   
}
