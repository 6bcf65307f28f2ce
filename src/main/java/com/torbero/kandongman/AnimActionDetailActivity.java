/*
 * Shows one offline anime event and lets a logged-in user mark that they want to go. onCreate
 * reads the AnimAction from the "animAction" extra, fills the views in bindViews, and wires the
 * wish button. A logged-out user gets a login prompt; otherwise a PraiseTask runs in the
 * background while a floating "+1" rises above the button. A successful reply updates the same
 * AnimAction object, and finishWithResult hands that object's state back to the caller when either
 * back path closes the screen.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.sina.weibo.sdk.utils.LogUtil;
import com.qualelio.entity.AnimAction;
import com.torbero.entity.ShareInfo;

import org.json.JSONObject;

import unnamed.AppConstants2;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;
import unnamed.UserRegisterTask;

/***
 * 动漫线下活动
 */
public class AnimActionDetailActivity extends BaseActivity {
	
	private int screenWidth;
	private AnimAction animAction;
	private Button wishButton;
	private ViewGroup animationLayout;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private View imageItem;
	private TextView moreText;
	/**
	 * Set when a PraiseTask starts and cleared in onPostExecute, so only one wish request runs at
	 * a time.
	 */
	private boolean praising;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anim_action_detail);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Must be measured before bindViews, which sizes the banner image from it.
		screenWidth = dm.widthPixels;
		// Must be non-null: bindViews and the listeners below dereference it without a check.
		animAction = (AnimAction) getIntent().getSerializableExtra("animAction");

		bindViews();
	
		preferences = getSharedPreferences("config", MODE_PRIVATE);
		// The flag defaults to true and is written false after the first visit, so this statistics
		// event is sent only once until the app's preferences are cleared, whichever event is
		// opened first.
		if(preferences.getBoolean("person_of_in_activity_detail", true)==true){
			StatService.onEvent(this, "count_of_activity_page", animAction.getName(), 1);
			editor = preferences.edit();
			editor.putBoolean("person_of_in_activity_detail", false);
			editor.commit();
		}

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});

		wishButton = (Button) findViewById(R.id.bt_num);

		// Gray means already wished and yellow means the user can still tap; showPraiseResult
		// switches the button to gray on success.
		wishButton.setBackgroundResource(animAction.isPraised() ? R.drawable.bt_background_gradient_gray : R.drawable.bt_background_gradient_yellow);
		wishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(AnimActionDetailActivity.this, "count_of_go_activity",animAction.getName(), 1);
				if (DongManApplication.currentUser == null){
					confirmLogin();
				}else {
					// Taps on an already-wished event, and taps while a request is pending, do
					// nothing, so the count rises at most once per screen.
					if (!animAction.isPraised() && !praising){
						praising = true;
						new PraiseTask().execute();
						playWishAnimation(wishButton);
					}
				}
			}
		});
		// getDesc_pics must not be null. With no pictures, the image stays unclickable and the
		// "more" hint is hidden.
		if(animAction.getDesc_pics().size()>0){
			imageItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(AnimActionDetailActivity.this, ImgsBrowseActivity.class);
					intent.putExtra("title", animAction.getName());
					intent.putStringArrayListExtra("urls", animAction.getDesc_pics());
					startActivity(intent);
				}
			});
		}else{
			moreText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	public void confirmLogin() {
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		intent.putExtra("action_commit", "login");
		startActivity(intent);
	}

	/**
	 * RESULT_CANCELED is returned even though the intent carries the praised flag and wish count,
	 * so the caller has to read the extras without checking for RESULT_OK.
	 */
	private void finishWithResult() {
		if (animAction != null) {
			Intent intent = new Intent();
			intent.putExtra("praised", animAction.isPraised());
			intent.putExtra("count_wish", animAction.getCount_wish());
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	// 绑定布局
	private void bindViews() {

		ImageView share_app = (ImageView) findViewById(R.id.share_app);
		animationLayout = (ViewGroup) findViewById(R.id.layout_animation);
		TextView textView = (TextView) findViewById(R.id.txt_title);
		TextView item_time = (TextView) findViewById(R.id.item_time);
		TextView item_city = (TextView) findViewById(R.id.item_city);
		TextView item_address = (TextView) findViewById(R.id.item_address);
		TextView item_price = (TextView) findViewById(R.id.item_price);
		TextView item_intro = (TextView) findViewById(R.id.item_intro);
		Button bt_num = (Button) findViewById(R.id.bt_num);
		imageItem =   findViewById(R.id.item_img);
		moreText=(TextView)findViewById(R.id.item_more);
		item_time.setText("时间：" + animAction.getDate());
		item_city.setText("城市：" + animAction.getArea());
		item_address.setText("地点：" + animAction.getAddress());
		item_price.setText("票价：" + animAction.getPrice());
		item_intro.setText(animAction.getIntro());
		bt_num.setText(animAction.getCount_wish() + "人想去");
		
		
		ImageView item_img = (ImageView) findViewById(R.id.item_img);
		ViewGroup.LayoutParams params = item_img.getLayoutParams();
		params.width = screenWidth;
		// Keeps a 690:340 aspect ratio with integer math; a 1080-pixel screen gives 1080 * 340 /
		// 690 = 532 pixels high.
		params.height = screenWidth * 340 / 690;
		item_img.setLayoutParams(params);
		LogUtil.e("----------", animAction.getImg_url()+"");
		ImageLoader.getInstance().displayImage(animAction.getImg_url(), item_img);
		
		
		share_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(AnimActionDetailActivity.this, ShareActivity.class);
				ShareInfo share=new ShareInfo();
				share.setTitle(animAction.getName());
				String summary=animAction.getDate()+","+animAction.getName()+"，求同行，求勾搭，下载猫团动漫，更多漫展信息！  #动漫同好，从此团聚# http://www.anime-app.example";
				share.setSummary(summary);
				share.setImg_url(animAction.getImg_url());
				String url="http://manhua.anime-app.example/?m=Share&a=displayShare&id="+animAction.getId();
				share.setRedirect_url(url);
				intent.putExtra("share", share);
				startActivityForResult(intent, 0);
				
			}
		});

	}

	/**
	 * The text starts at the horizontal center of v, half its height above v's top edge. Over 1.5
	 * seconds it rises 300 pixels, fades to 30% and scales fivefold around its own center. For a
	 * button at screen (100, 800) sized 200 by 100, the text moves from (200, 750) to (200, 450).
	 * Screen coordinates are used directly as offsets inside animationLayout.
	 */
	private void playWishAnimation(View v) {
		int[] start_location = new int[2];
		v.getLocationOnScreen(start_location);// 计算v的左上角坐标
		int fromXDelta = start_location[0] + (v.getWidth() / 2);
		int fromYDelta = start_location[1] - (v.getHeight() / 2);

		int toXDelta = fromXDelta;
		int toYDelta = fromYDelta - 300;
		AnimationSet animationSet = new AnimationSet(true);
		Animation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		Animation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
		Animation scaleAnimation = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(1500);
		animationSet.setFillAfter(true);

		final TextView img_flying = new TextView(this);
		img_flying.setTextColor(Color.parseColor("#FFA859"));
		img_flying.setText("+1");
		animationLayout.addView(img_flying);

		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted so that it runs after this animation callback returns, not
				// while the finished animation is still being dispatched.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						animationLayout.removeView(img_flying);
					}
				});
			}
		});
		img_flying.startAnimation(animationSet);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * doInBackground yields true only when a data connection exists and the server's "error" field
	 * is "0". A "3" starts a UserRegisterTask and still yields false, and so do any other code and
	 * any exception.
	 */
	class PraiseTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			if (NetworkUtil.dataConnected(AnimActionDetailActivity.this)) {
				try {
					// Sends both the device id and the user's uid; currentUser was non-null when
					// the click handler checked it before starting this task.
					String url = AppConstants2.ACTION_WISH_API_URL + "id=" + animAction.getId() + "&uid=" + DongManApplication.deviceId + "&user_id=" + DongManApplication.currentUser.getUid();
					JSONObject json = NetworkUtil.getJsonObject(url, null,5000);
					String res = json.getString("error");
					if ("3".equals(res)) {
						new UserRegisterTask(AnimActionDetailActivity.this, null).execute();
					} else if ("0".equals(res)) {
						return true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared before the result is shown, so a failed attempt can be retried with another
			// tap.
			praising = false;
			showPraiseResult(result);
		}

		protected void showPraiseResult(Boolean result) {
			if (result) {
				// Changing the shared AnimAction, and not only the button, lets finishWithResult
				// report the new state back.
				animAction.setPraised(true);
				animAction.setCount_wish(animAction.getCount_wish() + 1);
				wishButton.setText(animAction.getCount_wish() + "人想去");
				wishButton.setBackgroundResource(R.drawable.bt_background_gradient_gray);
			} else {
				ToastUtil.makeText(AnimActionDetailActivity.this, "操作失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
